/*
 * Relays the stream callbacks of the Bluetooth collector to a single OnPenStreamListener, which
 * HidStreamManager sets or clears before each connection, and opens the link through ReqBTConnect.
 */
package com.rallavio.sdk.adp601.hid;

public class HidBluetoothStreamer extends HidBluetoothCollector {
	/**
	 * Constants 
	 **/	
	private static final boolean DEBUG	= false;
	private static final String	TAG = "HidBluetoothStreamer";
	
	/** Members **/			
	private OnPenStreamListener listener = null;

	/**
	 * Passing null clears the listener; callbacks that come after that are dropped. Every callback
	 * below returns 0.
	 */
	protected void SetListener(OnPenStreamListener eventListener){
		if(eventListener == null) listener = null;
		else listener = eventListener;
	}
	
	/**
	 * Returns ReqBTConnect's result as is. HidStreamManager.HidConnectReq sets the pen state to
	 * connected or disconnected from this value.
	 */
	boolean connect(String deviceAddress) throws Exception{
		return ReqBTConnect(deviceAddress);
	}

	@Override
	public int onDisconnected() {
		if(listener != null) listener.onDisconnected();
		return 0;
	}

	@Override
	public int onNewSession(long nTimeStamp, int nVid, int nPid, String penSerial) {
		// The listener's return value is dropped. The USB streamer passes it on instead.
		if(listener != null) listener.onNewSession(nTimeStamp, nVid, nPid, penSerial);
		return 0;
	}

	@Override
	public int onCoord(long nTimeStamp, long ullPageAddress, short nX, short nY, byte nForce) {
		if(listener != null) listener.onCoord(nTimeStamp, ullPageAddress, nX, nY, nForce);
		return 0;
	}

	@Override
	public int onPendown() {
		if(listener != null) listener.onPendown();
		return 0;
	}
	
	@Override
	public int onPenup() {
		if(listener != null) listener.onPenup();
		return 0;
	}

	@Override
	public int onNoCoord(int m_nEventType) {
		if(listener != null) listener.onNoCoord(m_nEventType);
		return 0;
	}	
}
