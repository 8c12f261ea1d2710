/*
 * Stand-in for the pen maker's USB-serial utilities (not served by any registry): reads the
 * driver in a loop and hands each chunk to the listener until stopped or an error occurs.
 */
package com.rallavio.sdk.usbserial.util;

import com.rallavio.sdk.usbserial.driver.UsbSerialDriver;

import java.io.IOException;
import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        public void onNewData(byte[] data);

        public void onRunError(Exception e);
    }

    private final UsbSerialDriver driver;
    private final Listener listener;
    private volatile boolean running = true;

    public SerialInputOutputManager(UsbSerialDriver driver, Listener listener) {
        this.driver = driver;
        this.listener = listener;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int len = driver.read(buffer, 200);
                if (len > 0) {
                    listener.onNewData(Arrays.copyOf(buffer, len));
                }
            }
        } catch (IOException e) {
            listener.onRunError(e);
        }
    }
}
