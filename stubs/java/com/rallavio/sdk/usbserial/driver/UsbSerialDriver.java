/*
 * Stand-in for the pen maker's USB-serial driver layer (not served by any registry): a plain
 * driver over the first interface of a UsbDevice, with only the members the pen SDK calls.
 */
package com.rallavio.sdk.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;

public class UsbSerialDriver {

    private final UsbManager manager;
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbEndpoint in, out;

    UsbSerialDriver(UsbManager manager, UsbDevice device) {
        this.manager = manager;
        this.device = device;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public void open() throws IOException {
        connection = manager.openDevice(device);
        if (connection == null || device.getInterfaceCount() == 0) {
            throw new IOException("Cannot open " + device.getDeviceName());
        }
        UsbInterface intf = device.getInterface(0);
        connection.claimInterface(intf, true);
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                in = ep;
            } else {
                out = ep;
            }
        }
    }

    public void close() throws IOException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    public int read(byte[] dest, int timeoutMillis) throws IOException {
        if (connection == null || in == null) {
            throw new IOException("Device not open");
        }
        return Math.max(connection.bulkTransfer(in, dest, dest.length, timeoutMillis), 0);
    }

    public int write(byte[] src, int timeoutMillis) throws IOException {
        if (connection == null || out == null) {
            throw new IOException("Device not open");
        }
        int written = connection.bulkTransfer(out, src, src.length, timeoutMillis);
        if (written < 0) {
            throw new IOException("Write failed");
        }
        return written;
    }

    /**
     * Reads the device's EEPROM into buffer, one 16-bit word per vendor control request.
     */
    public void Read_eeprom(byte[] buffer) throws IOException {
        byte[] word = new byte[2];
        for (int i = 0; i + 1 < buffer.length; i += 2) {
            if (connection.controlTransfer(0xC0, 0x90, 0, i / 2, word, 2, 1000) != 2) {
                throw new IOException("EEPROM read failed at " + i);
            }
            buffer[i] = word[0];
            buffer[i + 1] = word[1];
        }
    }
}
