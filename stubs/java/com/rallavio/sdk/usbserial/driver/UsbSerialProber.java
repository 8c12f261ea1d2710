/*
 * Stand-in for the pen maker's USB-serial prober (not served by any registry): the first device
 * the UsbManager lists gets a driver; with none listed there is no driver.
 */
package com.rallavio.sdk.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class UsbSerialProber {

    public static UsbSerialDriver acquire(UsbManager usbManager) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            return new UsbSerialDriver(usbManager, device);
        }
        return null;
    }
}
