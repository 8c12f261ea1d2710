/*
 * Queues pen reports in a LinkedList that every accessor locks on. Each public add overload wraps
 * its arguments in a fresh PenData tagged with a kind id and appends it through SetReportBuffer.
 * Readers peek at the head with GetFirstReportBuffer, check the size with GetReportBufferCount and
 * empty the list with Clear, so producer and consumer threads see one consistent queue. A separate
 * paused flag, guarded by m_pauseLock, is set by onPause and cleared by onResume, which also wakes
 * one thread waiting on that lock.
 */
package com.rallavio.sdk.adp601.hid;

import android.content.Context;
import android.util.Log;

import java.util.LinkedList;

public class BufferManager {
	 private static final String TAG = "BufferManager";
	  private static final boolean DEBUG = false;
	  private static BufferManager instance = null;
	  public void Tt_msg(String s) {

	  }
		  
	 
	  private boolean paused;	
	  /**
	   * onResume calls notify on this object, so any thread that waits for a resume has to wait on
	   * this same instance.
	   */
	  protected Object m_pauseLock = new Object();	
	  protected boolean m_bConnected = false;
	  
	  Context context = null;
	 
	  /**
	   * Recreates the lock only when it is null, so an existing waiter keeps its lock object; it
	   * also clears the paused flag.
	   */
	  private void initialize() {
		  
	    Log.d(TAG, "[SDK 601]init]");
	    if (m_pauseLock == null) {
	      m_pauseLock = new Object();
	    }	    
	    paused = false;

	  }
	  
	  public void stop() {
		  
		    Log.d(TAG, "[SDK 601]stop]");
		    // Only clears the connection flag; queued records stay until Clear is called.
		    m_bConnected = false;

		  } 
	  protected void onPause() {
	    synchronized (m_pauseLock) {	      
	        paused = true;
	    }
	  }

	  protected void onResume() {
	    synchronized (m_pauseLock) {
	        paused = false;
	        m_pauseLock.notify();
	        
	    }
	  }
	  
	  /**
	   * PenData is an inner, non-static class, so each record needs an enclosing BufferManager;
	   * the wrapper add methods below create records through this instance.
	   */
	  public class PenData {  
		  public long m_nTimeStame;
		  public int m_nVid;
		  public int m_nPid;
		  public String m_penSerial;
		  public long m_ullPageAddress;
		  public short m_nX;
		  public short m_nY;
		  public byte m_nForce;
		  public boolean m_penState;
		  public int m_nEventTypt;
		  /**
		   * Records which overload filled the record: 1 is device identity, 2 is a position
		   * sample, 3 is pen state and 4 is an event. A record that no add call has touched keeps
		   * 0.
		   */
		  private int id = 0;
		  public int GetId() {
			  return id;
			}
		  private void setId(int id) {
		      this.id = id;
		  }
		  
		  public void add(long nTimeStamp, int nVid, int nPid, String penSerial ) {
		        setId(1);
				m_nTimeStame=nTimeStamp;
				m_nVid=nVid;
				m_nPid=nPid;
				m_penSerial=penSerial;
			}
		  
		  /**
		   * Each wrapper builds a new record, so fields that belong to other overloads stay at
		   * their Java defaults, for example m_nVid stays 0 in a kind-2 record.
		   */
		  public void add(long nTimeStamp,long ullPageAddress, short nX, short nY, byte nForce ) {
		        setId(2);
				m_nTimeStame=nTimeStamp;
				m_ullPageAddress=ullPageAddress;
				m_nX=nX;
				m_nY=nY;
				m_nForce=nForce;
			}
		  
		  public void add(boolean penState) {
		        setId(3);
				m_penState=penState;
			}
		  
		  public void add(int m_nEventType) {
		        setId(4);

			}
	  }
	  
	  private final LinkedList<PenData> reportBuffers = new LinkedList<PenData>();
	  
	 
		 	  /**
		 	   * Returns false only when the list add throws; otherwise the record is appended at
		 	   * the tail.
		 	   */
		 	  public boolean SetReportBuffer(PenData penData) {
		 		  
		 		  Log.d(TAG, "[SDK 601]SetReportBuffer]");
			    synchronized (reportBuffers) {
			      try {
			        reportBuffers.add(penData);
			        return true;
			      } catch (Exception e) {
			      }
			    }
			    return false;
		 	  }

		 	  
			  /**
			   * Peeks at the head without removing it, so repeated calls return the same record
			   * until Clear runs. Returns null on an empty queue.
			   */
			  public PenData GetFirstReportBuffer() {
				  
				  Log.d(TAG, "[SDK 601]GetFirstReportBuffer]");
			    synchronized (reportBuffers) {
			      PenData penData = null;
			      try {
			        if (!reportBuffers.isEmpty()) {
			          penData = reportBuffers.getFirst();
			          
			        } else {
			          return null;
			        }
			      } catch (Exception e) {
			      }

			      return penData;
			    }
			  }		 

			  /**
			   * Drops every queued record at once; no method here removes a single record.
			   */
			  public void Clear() {
			    synchronized (reportBuffers) {
			      try {
			        reportBuffers.clear();
			      } catch (Exception e) {

			      }
			    }
			  }


				public void add(long nTimeStamp, int nVid, int nPid, String penSerial) {
					  Log.d(TAG, "[SDK_601]add]"+" add");
					  PenData penData = new PenData();	
					 
					  penData.add(nTimeStamp, nVid, nPid, penSerial);
						if (!this.SetReportBuffer(penData)) {
							  Log.d(TAG, "[SDK_601]add]"+" error");
						}
							
					}

				public void add(long nTimeStamp,long ullPageAddress, short nX, short nY, byte nForce ) {
					  Log.d(TAG, "[SDK_601]add]"+" add");
					  PenData penData = new PenData();						 
					  penData.add(nTimeStamp, ullPageAddress, nX, nY, nForce);
					  
					  if (!this.SetReportBuffer(penData)) {
						  Log.d(TAG, "[SDK_601]add]"+" error");
					  }
						
					}

				public void add(boolean penState) {
					 Log.d(TAG, "[SDK_601]add]"+" add");
					  PenData penData = new PenData();
					  penData.add(penState);
					  if (!this.SetReportBuffer(penData)) {
						  Log.d(TAG, "[SDK_601]add]"+" error");
					  }
					}

				public void add(int m_nEventType) {
					 Log.d(TAG, "[SDK_601]add]"+" add");
					  PenData penData = new PenData();
					  penData.add(m_nEventType);			  
					  if (!this.SetReportBuffer(penData)) {
						  Log.d(TAG, "[SDK_601]add]"+" error");
					  }
					}
	
	  int bufferCount = 0;	  
	  /**
	   * Reads the size under the same lock that the writers use; 0 is also the fallback if size
	   * throws.
	   */
	  public int GetReportBufferCount() {
	    synchronized (reportBuffers) {
	      try {
	        return reportBuffers.size();
	      } catch (Exception e) {
	      }
	    }
	    return 0;
	  }

}
