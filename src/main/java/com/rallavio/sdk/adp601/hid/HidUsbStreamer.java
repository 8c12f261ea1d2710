/*
 * Connects a USB pen through either of the collector's two paths and passes every stream callback
 * on to one listener, which HidStreamManager sets before connecting and clears with null when it
 * switches to Bluetooth. The connect overload that takes a UsbApr uses the native callback path;
 * the other reads HID reports itself.
 */
package com.rallavio.sdk.adp601.hid;

import android.content.Context;
import android.hardware.usb.UsbDevice;

public class HidUsbStreamer extends HidUsbCollector { 
	
	/**
	 * Constants 
	 **/
	
	private static final boolean DEBUG	= false;
	private static final String	TAG = "StreamerUsbController";
	
	/** Members **/			
	private OnPenStreamListener streamListener = null;
	
	
	/**
	 * Passing null clears the listener; callbacks that come after that are dropped.
	 */
	protected void SetListener(OnPenStreamListener eventListener) {
		if(eventListener == null) streamListener = null;
		else streamListener = eventListener;
	}
	
	/**
	 * UsbApr path: the native code feeds CallBackCoordinate once StartUsbPen enables the
	 * callbacks.
	 */
	public boolean Connect(Context context, PenState.PEN_TYPE type, UsbApr ServiceReq, UsbDevice device){
	return ReqUSBConnect(context, ServiceReq, device);
	}
	
	/**
	 * Direct-read path: the caller then runs this object on a thread so that run reads the
	 * reports.
	 */
	public boolean Connect(Context context, PenState.PEN_TYPE type, UsbDevice device){
		return ReqUSBConnect(context, device);
	}

	@Override
	public int onDisconnected() {
		// The listener's return value is dropped and 0 is always returned.
		if(streamListener != null) streamListener.onDisconnected();
		return 0;
	}

	@Override
	public int onNewSession(long nTimeStamp, int nVid, int nPid, String penSerial) {
		// Unlike the other callbacks, this returns the listener's result, such as -1 when
		// HidStreamManager has no external listener, and -1 without a listener.
		return streamListener == null ? -1 : streamListener.onNewSession(nTimeStamp, nVid, nPid, penSerial);
	}

	@Override
	public int onCoord(long nTimeStamp, long ullPageAddress, short nX, short nY, byte nForce) {
		if(streamListener != null) streamListener.onCoord(nTimeStamp, ullPageAddress, nX, nY, nForce);
		return 0;
	}

	@Override
	public int onPendown() {
		if(streamListener != null) streamListener.onPendown();
		return 0;
	}
	
	@Override
	public int onPenup() {
		if(streamListener != null) streamListener.onPenup();
		return 0;
	}

	@Override
	public int onNoCoord(int m_nEventType) {
		if(streamListener != null) streamListener.onNoCoord(m_nEventType);
		return 0;
	}
}
