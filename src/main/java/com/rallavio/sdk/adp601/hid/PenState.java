/*
 * Holds a device's connection state and pen type in public fields, initially DISCONNECTED and
 * NONE.
 */
package com.rallavio.sdk.adp601.hid;

public class PenState {

	public enum PEN_STATE {
		CONNECTED,
		CONNECTING,
		DISCONNECTED
	}
	
	public enum PEN_TYPE {
		NONE,
		BLUETOOTH_ADP_601,
		USB_TDN_101,
	    USB_PGD_601,		
	}
	
	public PEN_STATE devState = null;
	public PEN_TYPE devType = null;

	public PenState() {
		devState = PEN_STATE.DISCONNECTED;
		devType = PEN_TYPE.NONE;
	}
}
