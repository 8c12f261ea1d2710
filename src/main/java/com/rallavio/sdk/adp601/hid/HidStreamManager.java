package com.rallavio.sdk.adp601.hid;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

public class HidStreamManager {
	/**
	 * Constants 
	 **/
	/* Pen connection type */
	public static final int PEN_TYPE_NONE	=  0;
	public static final int PEN_TYPE_USB_TDN_101= 1;
	public static final int PEN_TYPE_USB_PGD_601= 2;
	public static final int PEN_TYPE_BLUETOOTH = 3;

	/* LOG TAG for this class */
	private static final String TAG = "HidStreamManager";

	/* Debug option */
	private static final boolean DEBUG = false;

	/** Bluetooth device state : initial, stopped, connected, connecting, connect fail */
	public enum DEV_BLUETOOTH_STATE {
		DEV_BT_INIT,
		DEV_BT_STATE_STOP,
		DEV_BT_STATE_CONNECTED,
		DEV_BT_STATE_CONNECTTING,
		DEV_BT_STATE_CONNECT_FAIL;
	}

	/** Manager instance */
	private static HidStreamManager instance = null;

	/** Bluetooth data controller instance */
	private static HidBluetoothStreamer bluetoothStreamer = null;

	/** USB data controller instance */
	private static HidUsbStreamer usbStreamer = null;

	/** pen status (type, state) */
	private static HidPenState penState = null;

	/** bluetooth connection state */
	private static DEV_BLUETOOTH_STATE btState = DEV_BLUETOOTH_STATE.DEV_BT_INIT;

	/** Parameter for USB pen management */
	static Context context = null;
	
	/**
	 * Get static class handle.<br>
	 *
	 * @return static class instance <br>
	 */

	public static synchronized HidStreamManager CreateInstance(Context appContext) {
		// Only the first call stores the context and builds the streamers; later calls ignore
		// their argument.
		if (instance == null) {
			instance = new HidStreamManager();

			/* Intialize static instance */

			context = appContext;
			
			bluetoothStreamer = new HidBluetoothStreamer();
			usbStreamer = new HidUsbStreamer();

			penState = HidPenState.getInstance();
		}

		return instance;
	}

	/**
	 * Request Disconnect from device.
	 * This function releases the link (Bluetooth or USB) and frees the gathering control variables
	 * 
	 */

	public void HidDisconnectReq() {
		/* If the user have disconnected the pen, skip this operation */
		if(penState.getPenState().devState != PenState.PEN_STATE.DISCONNECTED){
			// Marked DISCONNECTED before tearing down, so a repeated call skips all of this.
			penState.setDevState(PenState.PEN_STATE.DISCONNECTED);
			PenState.PEN_TYPE p_type = penState.getPenState().devType;
			if(p_type == PenState.PEN_TYPE.USB_TDN_101 || p_type == PenState.PEN_TYPE.USB_PGD_601){
				usbStreamer.HidDisconnectReq();
			} else if(p_type == PenState.PEN_TYPE.BLUETOOTH_ADP_601){
				// PGC gathering is closed and its listener told PGC_DONE before the Bluetooth link
				// is dropped; the listener is then cleared so it is notified at most once.
				if(pgcStarted) {
					pgcControl.Close();
					if(pgcListener != null) {
						pgcListener.onResult(OnPgcListener.PGC_DONE);
						pgcListener = null;
					}
					pgcStarted = false;
				}
				bluetoothStreamer.HidDisconnectReq();			
			}
			m_bConnected = false;
		}
	}

	/**
	 * Start reading data stream. <br>
	 * (Generate new thread and read data stream from read buffer over Bluetooth or USB interface.)
	 *
	 */
	public void HidStartReader(PenState.PEN_TYPE type){
		/* If connection between Pen and Application is not established
		 * this function just return (to prevent app hanged). */
		if(penState.getPenState().devState != PenState.PEN_STATE.CONNECTED){
			// Starting a reader thread without a link could block it on reads, so nothing starts
			// unless CONNECTED.
			Log.e(TAG, "[SDK_601] devState is not connected so just return!!!!!");
			return;
		}
		/* Controller thread generate and start */
		if(type == PenState.PEN_TYPE.BLUETOOTH_ADP_601){
			Thread thread = new Thread(bluetoothStreamer);
			thread.start();
			// Priority is raised only after start; the thread may already be running at normal
			// priority.
			thread.setPriority(Thread.MAX_PRIORITY);
		} else if(type == PenState.PEN_TYPE.USB_PGD_601){
			Thread thread = new Thread(usbStreamer);
			thread.start();
			thread.setPriority(Thread.MAX_PRIORITY);
		} else if(type == PenState.PEN_TYPE.USB_TDN_101){
			// No thread for this type: data arrives through native coordinate callbacks once they
			// are enabled.
			usbStreamer.StartUsbPen();
		}
	}

	protected void HidPauseStream(){
		bluetoothStreamer.onPause();
		usbStreamer.onPause();
	}

	protected void HidResumeStream(){
		bluetoothStreamer.onResume();
		usbStreamer.onResume();
	}

	public void ReqUsbDisconnect(){
		usbStreamer.UsbDisconnectReq();
	}

	/**
	 * Event listener setter <br>
	 * (Event listener is called a function to process the event occured by core services.
	 * - Set new listener<br>
	 * - Remove current listener<br>
	 *
	 * @param eventListener <br>
	 *            Event listener that can be one of those two. (Event occured by core
	 *            services)
	 *            <li>If you want to set new listener, set this field as object address that will work
	 *            <li>If you want to remove you current listener, set this field as null.
	 */
	protected void SetListener(OnPenStreamListener eventListener) {
		m_EventListener = eventListener;
	}

	protected void RemoveListener() {
		// Closes the link and marks the pen disconnected before the listener goes.
		HidDisconnectReq();
		SetListener(null);
	}

	protected PenState HidGetPenState(){
		return penState.getPenState();
	}

	public boolean HidConnectReq(PenState.PEN_TYPE type, String addr) throws Exception {

		// Any other type returns false and leaves type and state untouched.
		if(type == PenState.PEN_TYPE.BLUETOOTH_ADP_601){
			/* Set pen type to Bluetooth and generate new connection */
			penState.setDevType(type);
			penState.setDevState(PenState.PEN_STATE.CONNECTING);
			// Only the streamer in use gets the routing listener; the other one's listener is
			// cleared.
			bluetoothStreamer.SetListener(streamListener);
			usbStreamer.SetListener(null);

			// If connect throws, devState stays CONNECTING.
			m_bConnected = bluetoothStreamer.connect(addr);
			if(m_bConnected == false) penState.setDevState(PenState.PEN_STATE.DISCONNECTED);
			else penState.setDevState(PenState.PEN_STATE.CONNECTED);
			return m_bConnected;
		}
		return false;
	}
	public boolean HidConnectReq(Context context, PenState.PEN_TYPE type, UsbApr apr, UsbDevice usbd) throws Exception {

		// Both USB types share usbStreamer but use different Connect overloads: USB_TDN_101 needs
		// the UsbApr, USB_PGD_601 opens the UsbDevice directly.
		if(type == PenState.PEN_TYPE.USB_TDN_101 || type == PenState.PEN_TYPE.USB_PGD_601){
			/* Set pen type to switch controller and generate new connection ;*/

			usbStreamer.SetListener(streamListener);
			bluetoothStreamer.SetListener(null);

			if(type == PenState.PEN_TYPE.USB_TDN_101){
				penState.setDevType(PenState.PEN_TYPE.USB_TDN_101);
				penState.setDevState(PenState.PEN_STATE.CONNECTING);
				m_bConnected = usbStreamer.Connect(context, type, apr, usbd);
				if(m_bConnected == false) penState.setDevState(PenState.PEN_STATE.DISCONNECTED);
				else penState.setDevState(PenState.PEN_STATE.CONNECTED);
			} else if(type == PenState.PEN_TYPE.USB_PGD_601){
				penState.setDevType(PenState.PEN_TYPE.USB_PGD_601);
				penState.setDevState(PenState.PEN_STATE.CONNECTING);
				m_bConnected = usbStreamer.Connect(context, type, usbd);
				if(m_bConnected == false) penState.setDevState(PenState.PEN_STATE.DISCONNECTED);
				else penState.setDevState(PenState.PEN_STATE.CONNECTED);
			}
			return m_bConnected;
		}
		return false;
	}

	/* Listener */

	protected boolean m_bConnected = false;
	private PenState.PEN_TYPE penType = PenState.PEN_TYPE.NONE;
	protected OnPenStreamListener m_EventListener = null; // Service listener for external link

	/**
	 * Routes streamer events either into PGC gathering (pgcStarted) or to the external
	 * m_EventListener, never both.
	 */
	private OnPenStreamListener streamListener = new OnPenStreamListener() {
		@Override
		public int onDisconnected() {
			// While gathering, the external listener is not told about the disconnect; the PGC
			// listener gets PGC_DONE instead.
			if(pgcStarted){
					pgcControl.Close();
				if(pgcListener != null) {
					pgcListener.onResult(OnPgcListener.PGC_DONE);
					pgcListener = null;
				}
				pgcStarted = false;
			} else {
					if(m_EventListener != null) {
						Log.d(TAG, "[SDK_601]onDisconnected] Event is not null");
						m_EventListener.onDisconnected();
					}
			}
			// State is updated whichever path ran.
			penState.setDevState(PenState.PEN_STATE.DISCONNECTED);
			m_bConnected = false;
			return 0;
		}

		@Override
		public int onNewSession(long nTimeStamp, int nVid, int nPid, String penSerial) {
			if(pgcStarted){
				// PGC_START is sent to the PGC listener before the output at pgcPath is opened.
				if(pgcListener != null) pgcListener.onResult(OnPgcListener.PGC_START);
				pgcControl.Open(pgcPath, 0L);
				pgcControl.SetPenID(usbStreamer.penSerial.getValue());
			} else {
				// Returns -1 when no external listener is set; HidUsbStreamer.onNewSession passes
				// this back.
				if(m_EventListener == null) return -1;
				else m_EventListener.onNewSession(nTimeStamp, nVid, nPid, penSerial);
			}
			return 0;
		}

		@Override
		public int onCoord(long nTimeStamp, long ullPageAddress, short nX, short nY, byte nForce) {
			if(pgcStarted){
				pgcControl.GatheringStrokes(nTimeStamp, ullPageAddress, nX, nY, nForce);
			} else {
				if(m_EventListener != null) {
					m_EventListener.onCoord(nTimeStamp, ullPageAddress, nX, nY, nForce);
				}
			}
			return 0;
		}

		@Override
		public int onPendown() {
			if(pgcStarted){

			} else {
				if(m_EventListener != null) m_EventListener.onPendown();
			}
			return 0;
		}

		@Override
		public int onPenup() {
			if(pgcStarted){
				// Each pen up finishes the current page in the gathered data.
				pgcControl.UpdatePage();
			} else {
				if(m_EventListener != null) m_EventListener.onPenup();
			}
			return 0;
		}

		@Override
		public int onNoCoord(int m_nEventType) {
			if(!pgcStarted){
				if(m_EventListener != null) m_EventListener.onNoCoord(m_nEventType);
			}
			return 0;
		}
	};

	/**
	 * pgcStarted is set last, after the path and listener it depends on.
	 */
	public void penGetPGC(String pgcPath, OnPgcListener pgcListener) {
			Log.d("PGCT", "penGetPGC");
			this.pgcListener = pgcListener;
			bluetoothStreamer.SetPgcStart(true);
			this.pgcPath = pgcPath;
			this.pgcStarted = true;
	}

	/**
	 * Unlike a disconnect, this neither closes pgcControl nor calls pgcListener.
	 */
	public void penCancelPGC(){
		Log.d("PGCT", "penCancelPGC");
		bluetoothStreamer.SetPgcStart(false);
		this.pgcPath = null;
		this.pgcStarted = false;
	}

	PGCControl pgcControl = new PGCControl();
	String pgcPath = null;
	boolean pgcStarted = false;
	OnPgcListener pgcListener = null;
}
