package com.rallavio.sdk.adp601.hid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

/**
 * Client facade that binds to PG_Service and forwards calls. Most calls do nothing until
 * onServiceConnected sets service.
 */
public class PenManager {
	private final static String SDK_VERSION = "0.5";
	private static final String LOG_TAG = "PenManager";
	   private static final boolean DEBUG = false;
	
	private Context context = null;
    private PG_Service service = null;
    private static PenManager instance 					= null;
    /**
     * Static, so it is shared by all instances. createInstance replaces it on an existing
     * instance.
     */
    private static OnPenConnectListener connectListener = null;
    private OnPgcListener pgcListener = null;
    private	boolean serviceBound  = false;	
    
    public PenManager(Context context){
        this.context = context;
    }

    /**
     * Binding is asynchronous. service stays null until onServiceConnected runs, so calls made
     * right after construction are dropped.
     */
    public PenManager(Context context, OnPenConnectListener connectInterface){
        this.context = context;
        this.connectListener = connectInterface;
        bindPgService(connectListener);
    }

	/**
	 * Returns null for null arguments. Later calls keep the first context and only replace the
	 * listener.
	 */
	public synchronized static PenManager createInstance(Context context, OnPenConnectListener connectInterface) {
		if( context == null || connectInterface == null) return null;
		
		if(instance == null) {
			instance = new PenManager(context, connectInterface);
		} else {
			connectListener = connectInterface;
		}
		return instance;
	}

	public synchronized static PenManager getInstance() {
		return instance;
	}	

	/**
	 * After this, getInstance returns null and the next createInstance binds again.
	 */
	public synchronized void closeInstance() {
		releaseService();
		context = null;
		instance = null;
	}
	    
    public String penGetSDKVersion() {       
    	return SDK_VERSION;
    }	    

    public void penRegisterStreamingListener(OnPenStreamListener penStreamEvent)	     throws NullPointerException {
        if(penStreamEvent==null)
        {
            throw new NullPointerException("PenStreamEvent is null");
        }
        if(service != null) {
        	service.penSetStreamListener(penStreamEvent);
        }            
    }

    public void penDeregisterStreamingListener() {
        if(service != null) {
        	service.penSetStreamListener(null);
        }            
    }

    
    public void penBtConnectReq(String targetBtAddress ) throws IllegalArgumentException {
    	if(targetBtAddress == null) {
    		throw new IllegalArgumentException("ConnectType is not valid");
    	}
    	if(service != null) {
    		service.penBtConnectReq(targetBtAddress , connectListener);
    	}
    }

    /**
     * Throws only when both arguments are null. A null address alone reaches the service, which
     * throws.
     */
    public void penBtConnectReq(String targetBtAddress, OnPenConnectListener connectInterface) throws IllegalArgumentException {
    	if( targetBtAddress == null && connectInterface == null) {
    		throw new IllegalArgumentException("Invalid parameter");
    	}
    	connectListener = connectInterface;
    	if(service != null) {
    		service.penBtConnectReq(targetBtAddress, connectListener);
    	}
    }
    
    public void penDisconnectReq(){
    	 if(service != null) {
        	service.penDisconnectReq();
         }
    }
       
    public void penCancelConnectReq() {
    	if(service != null) {
    		service.penBtCancelReq();
    	}
    }
    
    public void penResumeStreaming() {
    	if(service != null) {
        	service.penResumeStreaming();
    	}
    }
     
    public void penPauseStreaming() {
    	if(service != null) {
        	service.penPauseStreaming();
    	}
    }

    public PenState penGetPenState() {
    	PenState penState = null;
    	if(service != null){
    		penState = service.penGetPenState();
    	}
    	return penState;	
    }    	

    private	void bindPgService(OnPenConnectListener connectInterface) {
    	if (!serviceBound){
    		// A started service outlives unbinding, which is why releaseService stops it
    		// explicitly.
    		PG_Service.penStartService(context); //start the service
    		Intent service = new Intent(context, PG_Service.class);
    		context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
    	}
    }
	        
    private	void releaseService() {
    	if (serviceBound){
    		// Only runs while bound. The pen is disconnected before unbinding, then the service is
    		// stopped through the reference kept from binding.
    		penDisconnectReq();
    		context.unbindService(serviceConnection);
    		service.penStopService();
    		serviceBound = false;	
    		connectListener = null;
    	}
	}

    ServiceConnection serviceConnection = new ServiceConnection() {
    	public void onServiceConnected(ComponentName className, IBinder binder) {
    		// This is called when the connection with the service has been
    		// established, giving us the service object we can use to
    		// interact with the service.  Because we have bound to a explicit
    		// service that we know is running in our own process, we can
    		// cast its IBinder to a concrete class and directly access it.
    		service	   = ((PG_Service.PG_sdk_binder) binder).getService();
    	  	serviceBound  = true;
    	  	// USB monitoring starts only when a connect listener is present.
    	  	if( connectListener != null ) {
    	  	   connectListener.onPenServiceStarted();
    	  	   service.startUsbMonitor(connectListener);
    	  	}
    	}

    	public void onServiceDisconnected(ComponentName className) {
    		// This is called when the connection with the service has been
    		// unexpectedly disconnected -- that is, its process crashed.
    		// Because it is running in our same process, we should never
    		// see this happen.
    	   service	   = null;
    	}
    };

    /*PGC */
    public void penGetPGC(String btAddr, String path, OnPgcListener onPgcResultInterface){
    	
    	// Reports PGC_ERROR when there is no service or the directory cannot be created. After that,
    	// PGC_CONNECTION_SUCCESS means connected and PGC_CONNECTION_FAIL means the connect failed;
    	// invalid arguments are only logged.
    	Log.d(LOG_TAG, "[SDK_601] penGetPGC() ~~~");
    	if(btAddr == null || path == null || onPgcResultInterface == null){
    		Log.e(LOG_TAG, "[SDK_601] Invalid parameter!!!");
    		return;
    	}
    	
    	if(service == null){
    		onPgcResultInterface.onResult(OnPgcListener.PGC_ERROR);
    		Log.e(LOG_TAG, "[SDK_601] g_serviceBinder is null!!. just return");
    		return;   		
    	}    		
    	
    	// mkdirs also creates any missing parent directories.
    	File destDir = new File(path);
    	if (!destDir.exists()){
    		if(!destDir.mkdirs()){
    			Log.d(LOG_TAG, "[SDK_601] Failed to create directory. just return");
    			onPgcResultInterface.onResult(OnPgcListener.PGC_ERROR);
    			return; 
    		}
    	}
    	
        this.pgcListener = onPgcResultInterface;

        
		if (service != null) { // if service exists 
			// The target file is handed over before the connect is requested. If a Bluetooth
			// connect is already running, the service drops this request and neither connect
			// result is reported.
			service.penGetPGC(path, pgcListener);		
			service.penBtConnectReq(btAddr, new OnPenConnectListener() {

	               @Override
	               public void onConnected(PenState.PEN_TYPE type) {
	            	   if(pgcListener != null)
	            		   pgcListener.onResult(OnPgcListener.PGC_CONNECTION_SUCCESS);
	               }

	               @Override
	               public void onConnectFailed(PG_Service.PG_CONNECT_RESULT_CODE failReason) {
	            	   if(pgcListener != null)
	            		   pgcListener.onResult(OnPgcListener.PGC_CONNECTION_FAIL);
	               }

				@Override
				public void onPenServiceStarted() {					
				}				
			});		
		}

    }
	    
    public void penCancelPGC(){
    	// Cancelling only closes the Bluetooth connection.
    	this.penDisconnectReq(); // close BT
    }
}
