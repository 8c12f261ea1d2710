package com.rallavio.sdk.adp601.hid;

/**
 * Reports connection outcomes only; pen data events go through OnPenStreamListener instead.
 */
public interface OnPenConnectListener
{
	/** 
     * Called when the pen is connected.
     * @see com.rallavio.sdk.adp601.hid.HidStreamManager
	 * @param penType current pen type configuration.
	 */
	public void onConnected(PenState.PEN_TYPE penType);
	
	/** 
     * Callback for a failed pen connection request.
     * @see com.rallavio.sdk.adp601.hid.HidStreamManager
     * @see PG_Service
	 * @param errorcode specific error code about pen connect fail to connect.
	 */
	public void onConnectFailed(PG_Service.PG_CONNECT_RESULT_CODE errorcode);
	
	/** 
     * Callback for the pen service started.
     * @see OnPenConnectListener
     * @see PG_Service
	 */
	public void onPenServiceStarted();
}
