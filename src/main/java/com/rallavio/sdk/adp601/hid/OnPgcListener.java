/*
 * Declares integer result codes and a single callback method that reports one such code to a
 * listener.
 */
package com.rallavio.sdk.adp601.hid;

public interface OnPgcListener {
	public static final int PGC_ERROR = -1;
	public static final int PGC_START = 0x01;
	public static final int PGC_DONE = 0x02;
	public static final int PGC_CONNECTION_SUCCESS = 0x03;
	public static final int PGC_CONNECTION_FAIL = 0x04;

	public void onResult(int result);

}
