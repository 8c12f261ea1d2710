/*
 * Stand-in for the pen maker's USB-serial prober (not served by any registry): the first device
 * the UsbManager lists with an id that the pen SDK looks for (vendor 0x1E61, product 0x0501 or
 * 0x1F00) gets a driver; with none listed there is no driver.
 */
package com.rallavio.sdk.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class UsbSerialProber {

    public static UsbSerialDriver acquire(UsbManager usbManager) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == 0x1E61 && (device.getProductId() == 0x0501 || device.getProductId() == 0x1F00)) {
                return new UsbSerialDriver(usbManager, device);
            }
        }
        return null;
    }
}
