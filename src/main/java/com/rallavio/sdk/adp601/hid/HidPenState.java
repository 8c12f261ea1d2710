/*
 * Holds one shared PenState that records the pen's type and connection state, created on first use
 * by getInstance. Because penState is static, running the constructor again replaces the PenState
 * that every holder reads.
 */
package com.rallavio.sdk.adp601.hid;

public class HidPenState {
	/**
	 * Constants 
	 **/	
	private static final String TAG = "HidPenState";
	private static final boolean DEBUG = false;

	/** Members **/	
	private static HidPenState instance = null;
	private static PenState penState = null;

	public HidPenState(){
		// Assigns the static field, so any earlier PenState reference held elsewhere stops being
		// updated.
		this.penState = new PenState();	
	}

	public static HidPenState getInstance() {
		if(instance == null)
			instance = new HidPenState();
		return instance;
	}

	public void setDevState(PenState.PEN_STATE newState)
	{
		penState.devState = newState;
	}

	public void setDevType(PenState.PEN_TYPE newType)
	{
		penState.devType = newType;
	}
	
	public PenState getPenState() {
		return penState;
	}
		
}
