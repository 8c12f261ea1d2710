package com.rallavio.sdk.adp601.hid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the report decoding and of the pen's links that its strokes rest on. */
@RunWith(RobolectricTestRunner.class)
public class HidParsorTest {

    /** Collects the events a collector decodes. */
    static class Events implements OnPenStreamListener {
        final List<String> seen = new ArrayList<String>();

        public int onDisconnected() { seen.add("disconnected"); return 0; }
        public int onNewSession(long t, int vid, int pid, String serial) { seen.add("session " + vid + " " + pid + " " + serial); return 0; }
        public int onCoord(long t, long page, short x, short y, byte force) { seen.add("coord " + page + " " + x + " " + y + " " + force); return 0; }
        public int onPendown() { seen.add("down"); return 0; }
        public int onPenup() { seen.add("up"); return 0; }
        public int onNoCoord(int type) { seen.add("nocoord " + type); return 0; }
    }

    public static byte[] coord(int x, int y, int force) {
        return new byte[]{0x0E, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8), (byte) force, 0x34, 0x12, 0x01, 0x00, 7};
    }

    @Test
    public void decodingDropsUnknownAndShortReportsAndReadsBluetoothBodies() throws Exception {
        HidUsbStreamer usb = new HidUsbStreamer();
        Events events = new Events();
        usb.SetListener(events);

        usb.HidHandleMessage(2, (byte) 0x33, (byte) 0x33, new byte[]{0x33, 1, 2, 3});
        usb.HidHandleMessage(2, (byte) 0x0E, (byte) 0x0E, new byte[]{0x0E, 1, 2, 3});
        assertTrue(events.seen.isEmpty());

        usb.HidHandleMessage(2, (byte) 0x0E, (byte) 0x0E, coord(300, 200, 0x7F));
        usb.HidHandleMessage(2, (byte) 0x0F, (byte) 0x0F, new byte[]{0x0F, 0, 0});
        byte[] body = java.util.Arrays.copyOfRange(coord(300, 200, 0x7F), 1, 11);
        usb.HidHandleMessage(HidStreamManager.PEN_TYPE_BLUETOOTH, (byte) 0xA1, (byte) 0x0E, body);
        usb.HidHandleMessage(HidStreamManager.PEN_TYPE_BLUETOOTH, (byte) 0xA1, (byte) 0x0E, java.util.Arrays.copyOf(body, 9));
        assertEquals("coord 70196 300 200 -2", events.seen.get(0));
        assertEquals("up", events.seen.get(1));
        assertEquals(events.seen.get(0), events.seen.get(2));
        assertEquals(3, events.seen.size());
    }

    @Test
    public void bluetoothReaderOutlivesOneErrorThenStopsAtEndOfStreamAndFailedWriteDisconnects() throws Exception {
        HidBluetoothStreamer bt = new HidBluetoothStreamer();
        Events events = new Events();
        bt.SetListener(events);
        bt.m_readBuffers = new Hashtable<Integer, byte[]>();
        byte[] report = new byte[12];
        report[0] = (byte) 0xA1;
        System.arraycopy(coord(300, 200, 0x7F), 0, report, 1, 11);
        // The interrupt channel: a lost signal once, one report, then the pen closes the channel.
        bt.m_inputstream = new InputStream() {
            int reads;

            public int read() {
                return -1;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                if (reads++ == 0) {
                    throw new IOException("signal lost");
                }
                if (reads == 2) {
                    System.arraycopy(report, 0, b, off, report.length);
                    return report.length;
                }
                return -1;
            }
        };
        Thread reader = new Thread(bt);
        reader.start();
        reader.join(5000);
        assertFalse(reader.isAlive());
        assertEquals(Arrays.asList("coord 70196 300 200 -2", "disconnected"), events.seen);

        bt.m_outputstream = new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("control channel closed");
            }
        };
        Thread writer = new Thread(() -> bt.onSendBluetoothData(new byte[]{1}, 0, 1));
        writer.start();
        writer.join(5000);
        assertFalse(writer.isAlive());
        assertEquals("disconnected", events.seen.get(2));
    }

    @Test
    public void onlyListedPagesAreUnsupportedAndClearedListenersDropLateEvents() {
        HidUsbStreamer usb = new HidUsbStreamer();
        assertEquals(HidUsbCollector.MODE_UNSUPPORTED_NOTE, usb.getMode(3, "2237.0.0.20"));
        assertEquals(HidUsbCollector.MODE_COORD_EVENT, usb.getMode(3, "2237.0.0.200"));

        // A USB connect clears the Bluetooth streamer's listener; its reader may still report.
        new HidBluetoothStreamer().onCoord(0, 0, (short) 1, (short) 1, (byte) 1);
        usb.onPenup();
    }

    @Test
    public void lowercaseSerialsParseAndNegativePageFieldsAreRefused() throws Exception {
        PenSerial serial = new PenSerial(5, 7);
        assertEquals(serial.getValue(), new PenSerial(serial.toString().toLowerCase()).getValue());

        try {
            new PageAddress("-3.2.3.4");
            fail("a negative segment was packed");
        } catch (PageAddress.PageAddressException e) {
            // refused
        }
    }

    @Test
    public void loggerWritesOnAfterItsFileIsDeleted() throws Exception {
        PGLogger log = PGLogger.CreateInstance(RuntimeEnvironment.getApplication());
        log.LOG("before\n");
        log.pgDeleteLogFile();
        log.LOG("after\n");
        String text = IOUtils.toString(log.pgGetLogFileInputStream(), StandardCharsets.UTF_8);
        log.pgCloseLogFileInputStream();
        assertTrue(text.endsWith("after\n") && !text.contains("before"));
    }
}
