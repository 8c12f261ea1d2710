/*
 * Decodes one report per HidHandleMessage call into the matching OnPenStreamListener callback,
 * which the subclasses implement. The table built in the static block decides which codes and
 * lengths are accepted. Fields are read through uint16 and utilForceAdjust, at offsets shifted by
 * one when the code byte is absent.
 */
package com.rallavio.sdk.adp601.hid;

import java.util.Hashtable;

/**
 * Base of the USB and Bluetooth collectors: turns the HID reports they read into pen stream
 * events (OnPenStreamListener), which the subclasses hand on.
 *
 * Reports, by report code; the length counts the code byte, values are little-endian, and the
 * offsets below count from the code byte (Bluetooth hands over the body without it):
 * <pre>
 *   0x01 (10)  new session: 1-2 vendor id, 3-4 product id, 5-8 pen serial
 *   0x05 (3)   pen down
 *   0x0E (11)  coordinate: 1-2 x, 3-4 y, 5 force (7 bits), 6-9 page address, 10 sequence
 *   0x0F (3)   pen up
 *   0x14 (3)   no coordinate: 1 event type
 *   0x0D (4)   the pen disconnects
 *   0x06 (6), 0x09 (25), 0x0B (35), 0x0C (46)   status and settings answers, not stream events
 * </pre>
 * A report of an unknown code, or shorter than its code's length, is dropped here. Over USB,
 * HidUsbCollector.run hands on its one buffer whatever usbReadReport answers: after a read that
 * copies nothing (0 for an unknown code, -1 without a connection) the buffer still holds the
 * previous report, which is handled again.
 */
public abstract class HidParsor implements OnPenStreamListener {

	private static final Hashtable<Byte, Integer> REPORT_LENGTHS = new Hashtable<Byte, Integer>();

	static {
		// The two arrays pair by index, so a code and its length must be added at the same
		// position in both.
		byte[] codes = {0x01, 0x05, 0x06, 0x09, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x14};
		int[] lengths = {10, 3, 6, 25, 35, 46, 4, 11, 3, 3};
		for (int i = 0; i < codes.length; i++) {
			REPORT_LENGTHS.put(codes[i], lengths[i]);
		}
	}

	/**
	 * Called for each new connection of the given pen type; the parser keeps no state between
	 * reports, so there is nothing to reset.
	 */
	protected void initialize(int penType) {
	}

	/**
	 * Report code -> report length, the code byte included.
	 */
	protected Hashtable<Byte, Integer> getSupportedReportCodes() {
		return REPORT_LENGTHS;
	}

	/**
	 * Handles one report. Bluetooth (PEN_TYPE_BLUETOOTH) passes the body without the code byte, USB
	 * the whole report.
	 */
	protected void HidHandleMessage(int penType, byte header, byte reportCode, byte[] data) throws Exception {
		Integer length = REPORT_LENGTHS.get(reportCode);
		// Bluetooth's offset of -1 makes offset + 1 read index 0 of the body, and the length check
		// adds the missing code byte back. A 10-byte Bluetooth coordinate body therefore counts as
		// 11 and passes.
		int offset = penType == HidStreamManager.PEN_TYPE_BLUETOOTH ? -1 : 0;
		if (length == null || data.length + (offset < 0 ? 1 : 0) < length) {
			return;
		}
		switch (reportCode) {
			case 0x01:
				onNewSession(System.currentTimeMillis(), uint16(data, offset + 1), uint16(data, offset + 3),
						String.format("%08X", uint16(data, offset + 7) << 16 | uint16(data, offset + 5)));
				break;
			case 0x05:
				onPendown();
				break;
			case 0x0E:
				// The cast to long happens before the shift, so a high word of 0xFFFF gives
				// 0xFFFF0000 rather than a negative int.
				long page = (long) uint16(data, offset + 8) << 16 | uint16(data, offset + 6);
				// x and y are cast to short, so values from 0x8000 upward arrive negative; for
				// example, 0xFFFF arrives as -1.
				onCoord(System.currentTimeMillis(), page, (short) uint16(data, offset + 1), (short) uint16(data, offset + 3),
						utilForceAdjust(data[offset + 5]));
				break;
			case 0x0F:
				onPenup();
				break;
			case 0x14:
				onNoCoord(data[offset + 1]);
				break;
			case 0x0D:
				onDisconnected();
				break;
			default:
				break;
		}
	}

	private static int uint16(byte[] data, int at) {
		// Reads little-endian: bytes 0x34, 0x12 give 0x1234. Each byte is masked so that a
		// negative byte adds no sign bits.
		return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
	}

	protected abstract void usbWriteReport(byte[] report, int reportLength);

	protected abstract void onSendBluetoothData(byte[] data, int dataOffset, int dataSize);

	/**
	 * The pen's 7-bit force to the 8-bit force of onCoord.
	 */
	protected byte utilForceAdjust(byte force) {
		// Drops the top bit and doubles the rest: 127 becomes 254, which the signed byte holds as
		// -2.
		return (byte) ((force & 0x7F) << 1);
	}

	/**
	 * HidStreamManager routes the events of PGC gathering itself; the decoding stays the same.
	 */
	public void SetPgcStart(boolean start) {
	}
}
