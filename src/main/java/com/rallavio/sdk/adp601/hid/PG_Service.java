/*
 * Connects a pen device either over Bluetooth or over USB, and passes streaming, pen state and PGC
 * capture requests through to a HidStreamManager that onCreate creates. A Bluetooth connect runs
 * on a ConnectThread with retries. A USB connect runs from a monitor thread that polls the
 * attached devices about once a second, finds a matching device, then either connects at once or
 * asks the system for permission. The answer to that request arrives in usbReceiver, which starts
 * the same connect. The caller's thread, both worker threads and the receiver share the fields
 * usbDevice, usbConnected, permissionPending, monitorStopped, connecting and cancelRequested, and
 * results go to the stored OnPenConnectListener.
 */
package com.rallavio.sdk.adp601.hid;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class PG_Service extends Service{
	private static final String LOG_TAG = "PG_Service";
	private static final boolean DEBUG = false;
	
	/**
	 * Ids are compared as four uppercase hex digits of vendor id, a colon, then four of product
	 * id, the text that String.format("%04X:%04X") builds below.
	 */
	private static final String PGD601_ID = "1E61:1F00";
	private static final String TDN101_ID = "1E61:0501";
	
	static Context  context 			= null; // for binding
	
	public  HidStreamManager m_hidManager = null;
	/**
	 * Static, so shared across instances; while true the monitor thread makes no new permission
	 * request, and it is cleared only by a granted permission or a matching detach.
	 */
	private static boolean permissionPending = false;
	private UsbManager usbManager  		= null; 
	private UsbDevice  usbDevice   		= null; 
	/**
	 * Action of the broadcast fired by the PendingIntent given to requestPermission; onCreate
	 * registers usbReceiver for it.
	 */
	protected static final String ACTION_USB_PERMISSION = "ch.serverbox.android.USB";	
	private boolean  usbConnected   	= false; 
	private OnPenStreamListener streamListener = null;
	private OnPenConnectListener connectListener = null;
	public String m_targetBtAddress = null;
	/**
	 * Only the monitor loop reads this; it ends the loop at its next check.
	 */
	private boolean monitorStopped = false;
	/**
	 * Read by ConnectThread only after an attempt has failed, and cleared there.
	 */
	private boolean cancelRequested = false;
	/**
	 * True while a ConnectThread runs; penBtConnectReq ignores requests until the thread clears
	 * it.
	 */
	private boolean connecting = false;
	
	public static ComponentName penStartService(Context context){
		// the service is started by its action name, within this app's package: Android 5+ warns
		// about an implicit service intent and the Robolectric host refuses one; the context is
		// kept for binding
		PG_Service.context = context;
    	return context.startService(new Intent("com.rallavio.sdk.adp601.hid.PG_Service").setPackage(context.getPackageName()));
	}
	
	/**
	 * Listeners, permissionPending and m_hidManager are left as they are.
	 */
	private void resetState() {
		m_targetBtAddress = null;
		usbDevice = null;
		usbConnected   = false;
		usbManager = null;
	}
	
	/**
	 * stopMonitorThread only sets a flag, so the monitor thread may run up to one more pass, about
	 * a second, after this returns.
	 */
	public void penStopService() {
		stopMonitorThread();
		resetState();
		this.stopSelf();
	}

	/**
	 * Needs m_hidManager, which exists after onCreate; PenManager passes null here to deregister.
	 */
	public void penSetStreamListener(OnPenStreamListener penStreamEvent) {
		this.streamListener = penStreamEvent;
		m_hidManager.SetListener(streamListener);
	}
	
	public PenState penGetPenState() {
		return m_hidManager.HidGetPenState();
	}
	
	/**
	 * A null or empty address throws; a call made while a connect is running is dropped without
	 * replacing the address or listener, and without any callback.
	 */
	public void penBtConnectReq(String targetBtAddress, OnPenConnectListener connectInterface) throws IllegalArgumentException {		
		if( targetBtAddress == null || targetBtAddress.length() == 0 )	{
			throw new IllegalArgumentException("Invalid parameters in targetBtAddress");
		} else if( !connecting ) {
			m_targetBtAddress = targetBtAddress;
			this.connectListener = connectInterface;
			connecting = true;
			Thread connThread = new ConnectThread();
			connThread.start();
		}
	}
	
	public void penDisconnectReq() {
		if( m_hidManager != null) {
			m_hidManager.HidDisconnectReq();			
		}
	   	// Clearing usbDevice and usbConnected lets a running monitor thread search for a USB
	   	// device again once the HID manager also reports it is not connected.
	   	resetState();
	}

	public void penBtCancelReq() {
		cancelRequested = true;
	}
	
	public void penResumeStreaming() {
		if( m_hidManager != null )
			m_hidManager.HidResumeStream();
	}
	
	public void penPauseStreaming() {
		if( m_hidManager != null )
			m_hidManager.HidPauseStream();
	}
	
	
	/**
	 * Success means HidConnectReq returned true; onConnected is called before the reader starts. A
	 * false return maps to CAUSE_TIMEOUT, and an exception is mapped by its message text.
	 */
	private PG_CONNECT_RESULT_CODE connectBluetooth(String targetBtAddress) {
		PG_CONNECT_RESULT_CODE result = PG_CONNECT_RESULT_CODE.CAUSE_SUCCESS;
		PenState.PEN_TYPE penType = PenState.PEN_TYPE.BLUETOOTH_ADP_601;
		
    	try{	    	
    		if( m_hidManager.HidConnectReq(penType, targetBtAddress )) {
				if( connectListener != null ) {
					connectListener.onConnected(penType);
				}
				m_hidManager.HidStartReader(penType);
			} else {
		    	result = PG_CONNECT_RESULT_CODE.CAUSE_TIMEOUT;        						
			}
	    } catch(Exception e){
	    	// String.valueOf turns a null message into "null", which falls through to
	    	// CAUSE_UNKNOWN; "down" is tested first, so a message containing both words gives
	    	// CAUSE_POWER_OFF.
	    	if( String.valueOf(e.getMessage()).contains("down")) {
	        	result = PG_CONNECT_RESULT_CODE.CAUSE_POWER_OFF;
	    	} else {
	    		if( String.valueOf(e.getMessage()).contains("busy")) {
	    			result = PG_CONNECT_RESULT_CODE.CAUSE_DEVICE_BUSY;
	    		} else {
		        	result = PG_CONNECT_RESULT_CODE.CAUSE_UNKNOWN;
	    		}
	    	}
	    }	
		return result;
	}
	
	// USB connect routines
	public void startUsbMonitor(OnPenConnectListener onPenConnectInterface) {
		this.connectListener = onPenConnectInterface;
    	// Each call starts another thread; monitorStopped is cleared after construction so that an
    	// earlier stop request does not end this one.
    	Thread monitorThread = new UsbMonitorThread(connectListener);
    	monitorStopped = false;
    	monitorThread.start();
	}

	public void stopMonitorThread() {
		monitorStopped = true;
	}
	
	/**
	 * Returns the first device, in the map's iteration order, whose id matches either constant, or
	 * null. Only a TDN101 match also stores the UsbManager in usbManager, which connectUsbTdn101
	 * needs.
	 */
	private UsbDevice findConnectedDevice() {
    	UsbManager usbManagerTemp = (UsbManager)getSystemService(Context.USB_SERVICE);
      	Map<String, UsbDevice> deviceList = usbManagerTemp.getDeviceList();
      	Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
      	UsbDevice returnDevice = null;
      	UsbDevice device = null;
      	while(deviceIterator.hasNext()) {
        	device = deviceIterator.next();          	
        	if( String.format("%04X:%04X", device.getVendorId(), device.getProductId()).equals(PGD601_ID)) {
        		returnDevice = device;
        		break;
          	} else {
          		if( String.format("%04X:%04X", device.getVendorId(), device.getProductId()).equals(TDN101_ID)) {
            		returnDevice = device;	
            			usbManager = usbManagerTemp;
            			break;
          		}               		
          	}
      	}

      	return returnDevice;
      }
	
    /**
     * Returns true only for a matching device that already has permission; then usbConnected is
     * set and the caller connects directly. Otherwise permission is requested, permissionPending
     * holds off the monitor, and the answer goes to usbReceiver. A device matching neither id
     * changes nothing and returns false.
     */
    private boolean requestUsbPermission(UsbDevice device) {
    	boolean success = false;
		UsbManager usbManagerTemp = (UsbManager)this.getSystemService(Context.USB_SERVICE);
		// Request code 0 and flags 0; the system adds EXTRA_PERMISSION_GRANTED and EXTRA_DEVICE to
		// this intent when it broadcasts the answer.
		PendingIntent usbIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
		if( String.format("%04X:%04X", device.getVendorId(), device.getProductId()).equals(PGD601_ID)) {
	    	if(!usbManagerTemp.hasPermission(device)){
				usbConnected = false;
	    		this.permissionPending = true;
	    		usbManagerTemp.requestPermission(device, usbIntent);
	    		setUsbDevice(device);
	    		
	    	} else {
				usbConnected = true;
				setUsbDevice(device);
				success = true;   
	    	}
		} else {
	  		if( String.format("%04X:%04X", device.getVendorId(), device.getProductId()).equals(TDN101_ID)) {
		    	if(!usbManagerTemp.hasPermission(device)){
					usbConnected = false;
		    		this.permissionPending = true;
		    		usbManagerTemp.requestPermission(device, usbIntent);
		    		setUsbDevice(device);
		    		
		    	} else {
					usbConnected = true;
					setUsbDevice(device);
					success = true;   
		    	}	  			
	  		}
		}
		return success;
    }
	
    public boolean getUsbConnectionState() {
    	return usbConnected;
    }

    private void setUsbDevice(UsbDevice device) {
    	usbDevice = device;
    }
          
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
				// usb attached, nothing to do here
	        } else {
	        	if (intent.getAction().equals(ACTION_USB_PERMISSION)) { 
                    // response to requestPermission()
	            	if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) { 
	                    Tt_msg("Permission not granted :(");
						if( connectListener != null ) {
							connectListener.onConnectFailed(PG_CONNECT_RESULT_CODE.CAUSE_TIMEOUT);
						}
	            	} else { 
	            		Tt_msg("Permission granted");	       
	            		permissionPending = false;
	            		// usb permission granted, use the new device
	            		UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	            		if(device != null){
	            			if(String.format("%04X:%04X", device.getVendorId(), device.getProductId()).equals(PGD601_ID)) {
								usbConnected = true;
	    						connectUsbPgd601();
	            			} else {
			            		if(String.format("%04X:%04X", device.getVendorId(), device.getProductId()).equals(TDN101_ID)) {
									usbConnected = true;
	    							connectUsbTdn101();   		            			
			            		} else {
									connectListener.onConnectFailed(PG_CONNECT_RESULT_CODE.CAUSE_TIMEOUT);            					
			            		}
	            			}
	            		} else {
							connectListener.onConnectFailed(PG_CONNECT_RESULT_CODE.CAUSE_TIMEOUT);
	            		}	            		
	            	}
	            } else {
	            	// A detach is handled only when no device is tracked or the detached one is
	            	// the tracked one. The HID manager is disconnected only if usbConnected was
	            	// set, and clearing usbDevice makes the monitor search again.
	            	if(intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)
	            			&& (usbDevice == null || usbDevice.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)))){
	            		permissionPending = false;
	    				if( connectListener != null ) {
	    					connectListener.onConnectFailed(PG_CONNECT_RESULT_CODE.CAUSE_TIMEOUT);
	    				}	            		
	    				if( usbConnected ) {
			          		m_hidManager.HidDisconnectReq();
	    				}
		            	usbConnected = false;
		            	usbDevice = null;
					}
	            }
	         }
		}
	};
          
	/**
	 * Uses the usbDevice stored by requestUsbPermission. An exception is logged and reported as
	 * CAUSE_UNKNOWN, and the monitor thread may try again.
	 */
	private void connectUsbPgd601() throws IllegalArgumentException {
		if( m_hidManager != null ) {
			PenState.PEN_TYPE penType = PenState.PEN_TYPE.USB_PGD_601;
    		try {			
				if( m_hidManager.HidConnectReq(this, penType, null, usbDevice )) {
					if( connectListener != null ) {
						connectListener.onConnected(penType);
					}
					m_hidManager.HidStartReader(penType);
				} else {
					if( connectListener != null ) {
						connectListener.onConnectFailed(PG_CONNECT_RESULT_CODE.CAUSE_TIMEOUT);
					}
				}
    		} catch(Exception e){
    			Log.e(LOG_TAG, "[SDK_601]startListenUsbConnect] exception:" + e.getMessage());
    			usbConnected = false;
    			if( connectListener != null ) {
    				connectListener.onConnectFailed(PG_CONNECT_RESULT_CODE.CAUSE_UNKNOWN);
    			}
	        } 
		}
	}
	
	/**
	 * Needs usbManager, which findConnectedDevice sets only on a TDN101 match. It is cleared after
	 * every attempt and set again only when findConnectedDevice runs, which the monitor does only
	 * while usbDevice is null.
	 */
	private void connectUsbTdn101() throws IllegalArgumentException {
		if( m_hidManager != null ) {
			PenState.PEN_TYPE penType = PenState.PEN_TYPE.USB_TDN_101;	    	
			if( usbManager != null ) {    		
	    		UsbApr  usbApr  = new UsbApr();

	    		usbApr.Set_activity_context(this);
	    		usbApr.SetUsbManager(usbManager);
	    		// the serial device is queried, its result is not used
	    		usbApr.GetSerialDevice();
	    			
	    		try {
					if( m_hidManager.HidConnectReq(this, penType, usbApr, usbDevice )) {
						if( connectListener != null ) {
							connectListener.onConnected(penType);
						}
						m_hidManager.HidStartReader(penType);
					} else if( connectListener != null ) {
						connectListener.onConnectFailed(PG_CONNECT_RESULT_CODE.CAUSE_TIMEOUT);        						
					}
	    		} catch(Exception e) {
	    			Log.e(LOG_TAG, "[SDK_601] penStartListenUsbPenConnect] exception" + e.getMessage());
		        }	
		    	usbManager = null;
			} else {
	    		Log.e(LOG_TAG, "[SDK_601] penStartListenUsbPenConnect] m_usbMng is null !!! there is ciritical error!!");
			}
		}
	}

	@Override
	public void onCreate() {
		// Created first because the pen methods dereference m_hidManager; the receiver then
		// listens for the permission answer and for detach.
		m_hidManager = HidStreamManager.CreateInstance(this);

		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        	filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        	this.registerReceiver(usbReceiver, filter);
        	Tt_msg("PG Service is started");
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // keep the service running until it is stopped explicitly
        return START_STICKY;
    }
  
	@Override
	public void onDestroy() {
		// Unregisters the receiver and flags the monitor to stop; the HID connection is not closed
		// here.
		unregisterReceiver(usbReceiver);
		stopMonitorThread();
	}
  
	/**
	 * The binder hands callers this same instance in-process; PenManager casts to PG_sdk_binder
	 * and calls getService.
	 */
	private final IBinder binder = new PG_sdk_binder();
	
	public class PG_sdk_binder extends Binder {
		public PG_Service getService() {
			return PG_Service.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	public void Tt_msg(String msg)
	{
		// messages are not shown
	}
		
/**
 * The name is the directory plus "/" if missing, then "pen_", the month abbreviation, "_", the
 * time as yy_HH.mm.ss and ".pgc"; for example, dir "/x" in month index 2 at 14:05:09 gives
 * "/x/pen_Mar_<yy>_14.05.09.pgc", where yy is the two-digit year. A null fileName throws at
 * endsWith.
 */
public void penGetPGC(String fileName, OnPgcListener onPgcResultInterface) {
	Log.d(LOG_TAG, "[SDK_601]PG_Service]PgcStart");

     	long now = System.currentTimeMillis();
     	Date nowDate = new Date(now);
	  String strNowTime = null;
	     SimpleDateFormat sdfNow = new SimpleDateFormat("yy_HH.mm.ss");
	     strNowTime = sdfNow.format(nowDate);

		Calendar cal = Calendar.getInstance();
	    // Calendar.MONTH is zero-based, so it indexes monthNames directly.
	    int month = cal.get(Calendar.MONTH);

	    // Show user friendly month names instead
	    String monthNames[] = {"Jan", "Feb", "Mar", "Apr", "May",
	      "Jun",  "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};	
	    
	    String temp = "";
	    if( !fileName.endsWith("/") ) {
	    	temp = fileName + "/";
	    } else {
	    	temp = fileName;
	    }

	    temp += "pen_" + monthNames[month];
	    temp += "_" + strNowTime + ".pgc";
	    
	    Log.d("DAY", "Full path name = " + temp);
			    
		m_hidManager.penGetPGC(temp, onPgcResultInterface);
}
	
	public void penCancelPGC() {
		m_hidManager.penCancelPGC();
	}
	
	class UsbMonitorThread extends Thread{
		public UsbMonitorThread(OnPenConnectListener connectInterface) {
	    	connectListener = connectInterface;
		}
		public void run(){
			while( !monitorStopped ) {
		    	// Polls only while neither the USB flag nor the HID manager's m_bConnected shows a
		    	// connection.
		    	if(!usbConnected && !m_hidManager.m_bConnected){
		    		// A device found once is kept until a detach or resetState clears usbDevice.
		    		if( usbDevice == null ) {
	    				usbDevice = findConnectedDevice();
	    			}
		    		if(usbDevice != null && !permissionPending){
		    			// initiation of usb attach was successful
		    			// now permission must be granted
	        			if(requestUsbPermission(usbDevice)){
	        				// permission is granted, call models setup routine	
	    					if(String.format("%04X:%04X", usbDevice.getVendorId(), usbDevice.getProductId()).equals(PGD601_ID)) {
	    						connectUsbPgd601();
	    					} else {
	    						if( String.format("%04X:%04X", usbDevice.getVendorId(), usbDevice.getProductId()).equals(TDN101_ID)) {
	    							connectUsbTdn101();
	    						}
	    					}
	        			}
		    		}
		    		// A stop seen during a disconnected pass reports CAUSE_CANCELLED and leaves at
		    		// once; a stop while connected ends the loop quietly at the while check.
		    		if( monitorStopped ) {
						connectListener.onConnectFailed(PG_CONNECT_RESULT_CODE.CAUSE_CANCELLED);
						break;
					}
				}
		    	try {
					// An interrupt also ends the loop, through monitorStopped.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					monitorStopped = true;
				}
			}
			// Cleared on exit so that the stop request does not linger for a later monitor thread.
			monitorStopped = false;
       }//end of run()
	 }
		
	/**
	 * With retries at 3 and the post-decrement test, there are up to four attempts (tests 3, 2, 1
	 * pass; 0 fails). Only the last failure cause is reported, once, and connecting is cleared so
	 * a new request is accepted.
	 */
	class ConnectThread extends Thread{
		PG_CONNECT_RESULT_CODE returnValue;
		int retries = 3;
		public void run(){		
			do {
				returnValue = connectBluetooth(m_targetBtAddress);
				if( PG_CONNECT_RESULT_CODE.CAUSE_SUCCESS == returnValue ) {
					retries = 0;
					break;
				} else {
					if( cancelRequested ) {
						returnValue = PG_CONNECT_RESULT_CODE.CAUSE_CANCELLED;
						cancelRequested = false;
						retries = 0;
						break;
					}
				}
			} while( retries-- > 0 );
			if( returnValue != PG_CONNECT_RESULT_CODE.CAUSE_SUCCESS && connectListener != null) {
				connectListener.onConnectFailed(returnValue);
			}
			connecting = false;
		}
	}
	
	/**
	 * CAUSE_SUCCESS is only returned by connectBluetooth, and it is never passed to
	 * onConnectFailed.
	 */
	public static enum PG_CONNECT_RESULT_CODE {
		CAUSE_SUCCESS,
		CAUSE_TIMEOUT,
		CAUSE_POWER_OFF,
		CAUSE_DEVICE_BUSY,
		CAUSE_CANCELLED,
		CAUSE_UNKNOWN;
	}
}
