/*
 * Stand-in for the pen maker's USB-serial utilities (not served by any registry): hex dump for
 * debug logs.
 */
package com.rallavio.sdk.usbserial.util;

public class HexDump {

    public static String dumpHexString(byte[] array) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                result.append(i % 16 == 0 ? '\n' : ' ');
            }
            result.append(String.format("%02X", array[i]));
        }
        return result.toString();
    }
}
