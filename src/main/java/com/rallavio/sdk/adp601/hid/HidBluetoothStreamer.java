package com.rallavio.sdk.adp601.hid;

public class HidBluetoothStreamer extends HidBluetoothCollector {
	/**
	 * Constants 
	 **/	
	private static final boolean DEBUG	= false;
	private static final String	TAG3 = "HidBluetoothStreamer";
	
	/** Members **/			
	private OnPenStreamListener listener = null;

	/**
	 * Passing null clears the listener. Every callback below calls it without a null check and
	 * always returns 0.
	 */
	protected void SetListener(OnPenStreamListener eventListener){
		if(eventListener == null) listener = null;
		else listener = eventListener;
	}
	
	/**
	 * Returns the outcome reported by ReqBTConnect; exceptions propagate to
	 * HidStreamManager.HidConnectReq.
	 */
	boolean connect(String deviceAddress) throws Exception{
		return ReqBTConnect(deviceAddress);
	}

	@Override
	public int onDisconnected() {
		listener.onDisconnected();
		return 0;
	}

	@Override
	public int onNewSession(long nTimeStamp, int nVid, int nPid, String penSerial) {
		listener.onNewSession(nTimeStamp, nVid, nPid, penSerial);
		return 0;
	}

	@Override
	public int onCoord(long nTimeStamp, long ullPageAddress, short nX, short nY, byte nForce) {
		listener.onCoord(nTimeStamp, ullPageAddress, nX, nY, nForce);
		return 0;
	}

	@Override
	public int onPendown() {
		listener.onPendown();
		return 0;
	}
	
	@Override
	public int onPenup() {
		listener.onPenup();
		return 0;
	}

	@Override
	public int onNoCoord(int m_nEventType) {
		listener.onNoCoord(m_nEventType);
		return 0;
	}	
}
