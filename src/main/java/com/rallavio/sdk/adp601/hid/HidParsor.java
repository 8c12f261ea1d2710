package com.rallavio.sdk.adp601.hid;

import java.util.Hashtable;

/**
 * Base of the USB and Bluetooth collectors: turns the HID reports they read into pen stream
 * events (OnPenStreamListener), which the subclasses hand on.
 */
public abstract class HidParsor implements OnPenStreamListener {

	protected int penType;
	protected boolean pgcStarted = false;

	/**
	 * Resets the parser for a new connection of the given pen type.
	 */
	protected void initialize(int penType) {
		this.penType = penType;
	}

	/**
	 * Report code -> report length, the code byte included.
	 */
	protected Hashtable<Byte, Integer> getSupportedReportCodes() {
		Hashtable<Byte, Integer> codes = new Hashtable<Byte, Integer>();
		codes.put((byte) 0x01, 10);
		codes.put((byte) 0x05, 3);
		codes.put((byte) 0x06, 6);
		codes.put((byte) 0x09, 25);
		codes.put((byte) 0x0B, 35);
		codes.put((byte) 0x0C, 46);
		codes.put((byte) 0x0D, 4);
		codes.put((byte) 0x0E, 11);
		codes.put((byte) 0x0F, 3);
		codes.put((byte) 0x14, 3);
		return codes;
	}

	/**
	 * Handles one report. Bluetooth passes the body without the code byte, USB the whole report.
	 */
	protected void HidHandleMessage(int penType, byte header, byte reportCode, byte[] data) throws Exception {
	}

	protected abstract void usbWriteReport(byte[] report, int reportLength);

	protected abstract void onSendBluetoothData(byte[] data, int dataOffset, int dataSize);

	/**
	 * Raw pen force to the 8-bit force of onCoord.
	 */
	protected byte utilForceAdjust(byte force) {
		return force;
	}

	public void SetPgcStart(boolean start) {
		pgcStarted = start;
	}
}
