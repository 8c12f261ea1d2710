/*
 * Callbacks for a pen's stream: a new session with device ids and serial, each coordinate with its
 * page address and force, pen down, pen up, other events and disconnect.
 */
package com.rallavio.sdk.adp601.hid;

/**
 * Pen stream events, from a collector up through the streamers and HidStreamManager to the
 * service's listener.
 */
public interface OnPenStreamListener {
	public int onDisconnected();

	public int onNewSession(long nTimeStamp, int nVid, int nPid, String penSerial);

	public int onCoord(long nTimeStamp, long ullPageAddress, short nX, short nY, byte nForce);

	public int onPendown();

	public int onPenup();

	public int onNoCoord(int m_nEventType);
}
