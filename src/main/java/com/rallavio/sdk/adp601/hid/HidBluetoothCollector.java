/*
 * Connects to a Bluetooth HID device over two L2CAP channels and feeds its input reports to the
 * parser. ReqBTConnect resolves the device and calls setupConnection, which opens the control
 * channel for output and the interrupt channel for input. run then reads the interrupt stream into
 * a 96-byte buffer and hands the bytes to parseInputData, which splits them into reports by header
 * and report code and passes each one to HidHandleMessage. Any incomplete tail is carried over to
 * the next read. m_runflag ends the loop, paused under m_pauseLock suspends it, and
 * HidDisconnectReq closes streams and sockets.
 */
package com.rallavio.sdk.adp601.hid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

public abstract class HidBluetoothCollector extends HidParsor implements Runnable {

  private static final String TAG = "HidBluetoothCollector";
  private static final boolean DEBUG = false;

  /**
   * Passed as the first socket constructor argument; the other two constants are passed as the
   * channel and match the standard HID control and interrupt PSMs.
   */
  private static final int L2CAP_PSM = 0x0003;
  private static final int CONTROL_CHANNEL = 0x0011;
  private static final int INTERRUPT_CHANNEL = 0x0013;
  /**
   * Looked up once through reflection; it stays null when no constructor has this seven-argument
   * signature, and both socket factories then throw NoSuchMethodException.
   */
  private static final Constructor<?> socketConstructor = findConstructor(BluetoothSocket.class,
      new Class<?>[] {
        int.class, int.class, boolean.class, boolean.class, BluetoothDevice.class, int.class,
        ParcelUuid.class
      });

  private static Constructor<?> findConstructor(Class<?> clazz, Class<?>[] parameters) {
    Constructor<?> c = null;
    try {
      c = clazz.getDeclaredConstructor(parameters);
      if (!c.isAccessible()) {
        c.setAccessible(true);
      }
    } catch (Exception e) {
      c = null;
    }
    return c;
  }

  public BluetoothSocket createLCAPSocket(int flag) throws Exception {
    if (socketConstructor == null) {
      throw new NoSuchMethodException("new BluetoothSocket");
    }
    try {
      // Arguments in order: L2CAP_PSM, -1, true, true, the target device, the channel flag and no
      // UUID. The insecure variant differs only in passing false for both booleans.
      return (BluetoothSocket) socketConstructor.newInstance(L2CAP_PSM, -1, true, true,
          m_bluetooth_device, flag, null);
    } catch (InvocationTargetException e) {
      // Unwraps the reflective wrapper so that callers see the exception thrown inside the
      // constructor.
      Throwable cause = e.getCause();
      if (cause instanceof Exception) {
        throw (Exception) cause;
      }
      throw e;
    }
  }

  public BluetoothSocket createInsecureLCAPSocket(int flag) throws Exception {
    if (socketConstructor == null) {
      throw new NoSuchMethodException("new BluetoothSocket");
    }
    try {
      return (BluetoothSocket) socketConstructor.newInstance(L2CAP_PSM, -1, false, false,
          m_bluetooth_device, flag, null);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof Exception) {
        throw (Exception) cause;
      }
      throw e;
    }
  }

  public boolean isRunning() {
    return m_runflag;
  }

  protected HidBluetoothCollector() {
    super();
    // Creates the pause lock before run, onPause or onResume can synchronize on it.
    resetReaderState();
  }

  protected void notifyError(Exception e) {

    // Closes everything first, then reports the loss through onDisconnected.
    HidDisconnectReq();
    onDisconnected();
  }

  private boolean paused;

  protected Object m_pauseLock = null;

  // Prepares the pause lock and resets the paused and running flags.
  private void resetReaderState() {
    if (m_pauseLock == null) {
      m_pauseLock = new Object();
    }

    paused = false;

    // Re-arms the read loop; setupConnection calls this after a successful connect, because
    // HidDisconnectReq clears the flag.
    m_runflag = true;
  }

 
  protected boolean HidIsConnected() {
    return m_bConnected;
  }

  protected InputStream m_inputstream = null;
  protected OutputStream m_outputstream = null;
  protected BluetoothSocket m_interruptSocket = null;
  protected BluetoothSocket m_controlSocket = null;
  /**
   * Volatile, so a clear from a disconnect on another thread is seen by run at its next loop
   * check.
   */
  protected volatile boolean m_runflag = true;
  /**
   * Created only in ReqBTConnect after a successful connect; parseInputData relies on it being
   * non-null.
   */
  protected Hashtable<Integer, byte[]> m_readBuffers;
  protected boolean m_secureflag = false;
  protected BluetoothDevice m_bluetooth_device = null;
  protected boolean m_bConnected = false;

  protected boolean ReqBTConnect(String bluetoothAddress) throws Exception {
    {

      // Also resets the parser side for the Bluetooth pen type before any socket is opened.
      initialize(HidStreamManager.PEN_TYPE_BLUETOOTH);

      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      m_bluetooth_device = adapter.getRemoteDevice(bluetoothAddress);

      try {
        // one retry after a failed first attempt
        int retry = 1;
        // retry starts at 1, so the loop allows two attempts. A first failure leaves retry at 0,
        // closes the half-open interrupt socket and tries again; a second failure leaves retry at
        // -1 and rethrows to the outer catch, which returns false.
        while (retry-- >= 0) {
          try {
            setupConnection();
            break;
          } catch (Exception e) {
            if (retry < 0) {
              throw (e);
            }

            try {
              if (m_interruptSocket != null) {
                m_interruptSocket.close();
              }
            } catch (Exception t) {
            }
            m_interruptSocket = null;
          }
        }

      } catch (Exception e) {
        try {
          if (m_interruptSocket != null) {
            m_interruptSocket.close();
          }
        } catch (Exception t) {
        }
        m_interruptSocket = null;

        return false;
      }

      // Counts as connected only when both streams exist, and gives each connection a fresh
      // body-buffer cache.
      if (m_inputstream != null && m_outputstream != null) {
        m_readBuffers = new Hashtable<Integer, byte[]>();
        
        Log.d(TAG, "[SDK_601]ReqBTConnect] stop");
        m_bConnected = true;
      } else {
        m_bConnected = false;
      }
      return m_bConnected;
    }

  }

  protected int setupConnection() throws Exception {

    boolean issecure = false;
    // With m_secureflag false, a secure control socket is tried first. If that fails, or if the
    // flag is true, the insecure socket below is used, and its connect failure propagates to
    // ReqBTConnect.
    if (m_secureflag == false) {
      try {
        Log.d(TAG, "[SDK_601]setupConnection] try to createLCAPSocket of control channel ");
        m_controlSocket = createLCAPSocket(CONTROL_CHANNEL);
        
        m_controlSocket.connect();
        issecure = true;
        
      } catch (Exception e) {
        Log.e(TAG, "[SDK_601]setupConnection] createLCAPSocket:exception:" + e.getMessage());
        m_controlSocket = null;

      }
    }
    if (m_controlSocket == null) {
      m_controlSocket = createInsecureLCAPSocket(CONTROL_CHANNEL);
      Log.d(TAG, "[SDK_601]setupConnection] try to connect to *InLCAPSocket* of control channel ");
      m_controlSocket.connect();
    }
    m_outputstream = null;
    m_outputstream = m_controlSocket.getOutputStream();
    if (m_outputstream == null) {
      Log.e(TAG, "[SDK_601]setupConnection] m_outputstream is null ");
    }
    
    Log.d(TAG, "[SDK_601]setupConnection] try to createInsecureLCAPSocket of interrupt channel ");
    try {
      // The interrupt channel uses the same security mode that the control channel ended up with.
      m_interruptSocket = issecure ? createLCAPSocket(INTERRUPT_CHANNEL) : createInsecureLCAPSocket(INTERRUPT_CHANNEL);
      
    	 m_interruptSocket.connect();
    } catch (Exception e) {
      Log.e(TAG, "[SDK_601]setupConnection] createLCAPSocketup:exception:" + e.getMessage());
      // Closes the control socket so that a retry from ReqBTConnect starts with no open channel.
      m_controlSocket.close();
      throw e;
    }

    m_inputstream = m_interruptSocket.getInputStream();
    if (m_inputstream == null) {
      Log.e(TAG, "[SDK_601]setupConnection] m_input is null ");
    }

    resetReaderState();
    return 0;
  }
  
  public void HidDisconnectReq() {
    try {
      Thread.sleep(10);
    } catch (InterruptedException e) {

    }

    // Clearing the flag before closing the sockets means the read error caused by the close ends
    // run instead of being counted as a transient loss.
    m_runflag = false;
    if (m_controlSocket != null) {
      if (m_outputstream != null) {
        try {
          m_outputstream.close();
        } catch (IOException e) {

        }
        m_outputstream = null;
      }
      try {
        m_controlSocket.close();
      } catch (IOException e) {

      }
    }
    if (m_interruptSocket != null) {
      try {
        m_interruptSocket.close();
      } catch (Exception e) {
        notifyError(e);
      }
    }
    // The fields are nulled even when a close threw, so the next connect starts from empty state.
    m_controlSocket = null;
    m_interruptSocket = null;
    m_inputstream = null;
    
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

  
  @Override
  public void run() {
    // pos is how many carried-over bytes already sit at the start of buffer.
    int pos = 0;
    byte[] buffer = new byte[96];
    int signal_loss = 0;
    int cnt;

    while (m_runflag) {
      try {
        synchronized (m_pauseLock) {
          // Blocks while paused, then checks the run flag again, so a disconnect that happens
          // during a pause exits instead of reading.
          while (paused) {
            try {
              Log.e(TAG, "[ADP601] #### wait....");
              m_pauseLock.wait();
            } catch (Exception e) {
              Log.e(TAG, "[ADP601] #### wait:exception:" + e.getMessage());

            }
          }
          if (!m_runflag) {
            return;
          }
        }

        // Appends after the carried-over bytes. A return of -1 marks end of stream and is turned
        // into an exception, so it counts toward signal_loss.
        cnt = m_inputstream.read(buffer, pos, buffer.length - pos);
        if (cnt < 0) {
          throw new IOException("interrupt channel closed");
        }
        int total = pos + cnt;
        signal_loss = 0;
        // Receives the number of trailing bytes left unparsed.
        int len = parseInputData(buffer, total);

        if (len < 0) {
          len = 0;
        }

        // A leftover of 86 bytes or more is dropped, so each read still has at least 10 free
        // bytes.
        if (len >= (buffer.length - 10)) {
          len = 0;
        }
        pos = len;

        // Example: with total 40 and len 5, bytes 35 to 39 move to 0 to 4, and the next read fills
        // from index 5 with room for 91 bytes.
        if (len > 0 && total != len) {
          // move the unparsed tail to the start of the buffer
          System.arraycopy(buffer, total - len, buffer, 0, len);
        }
      } catch (Exception e) {
        // signal_loss counts consecutive failures and is reset by every good read; the eleventh
        // failure in a row disconnects and stops the loop.
        if (++signal_loss > 10) {
          Log.e(TAG, "[SDK_601] #### exception:" + e.getMessage());
          notifyError(e);
          m_runflag = false;
        }
      }
    }
  }


  /**
   * pos is the count of valid bytes from index 0. The return value is how many trailing bytes
   * remain unconsumed for the caller to carry over.
   */
  protected int parseInputData(byte[] buffer, int pos) {
    Hashtable<Byte, Integer> hids = getSupportedReportCodes();
    byte reportCode = 0;
    int codeLen = 0;
    int offset = 0;

    // Fewer than three bytes cannot hold a header, a code and a body, so all of them are kept.
    if (pos <= 2) {

      return pos;
    }
    while (pos > 0) {
      byte header = buffer[offset++];
      pos--;

      // Any byte other than 0xA1 or 0xB1 is skipped one at a time while the scan looks for a
      // report start.
      if (header != (byte) 0xA1 && header != (byte) 0xB1) {
        continue;
      }
      if (pos <= 0) {
        // keep the header byte until the report code arrives
        pos = 1;
        break;
      }
      reportCode = buffer[offset++];
      pos--;

      // An unknown report code discards everything that remains, returning 0.
      if (!hids.containsKey(reportCode)) {
        Log.e(TAG, "[ADP601] #### remain data may be padding : remained: " + pos);
        pos = 0;
        break;
      }

      codeLen = hids.get(reportCode).intValue();

      // The table's length includes the report code byte, so the body is one byte shorter.
      int length = codeLen - 1;
      if (length < 0) {
        Log.e(TAG, "[ADP601] #### invalid report length: " + codeLen);
        pos = 0;
        break;
      }
      // Example: 8 bytes remain, starting A1 and a code whose length is 10. After the two header
      // bytes pos is 6, which is less than the body of 9, so pos becomes 8 and all 8 bytes are
      // kept.
      if (length > pos) {
        // incomplete report: keep header and body for the next read
        pos += 2;
        break;
      }
      byte[] body;
      // One body array is reused for each length, so a handler that keeps the array will see it
      // overwritten by the next report of the same length.
      if (!m_readBuffers.containsKey(length)) {
        body = new byte[length];
        m_readBuffers.put(length, body);
      } else {
        body = m_readBuffers.get(length);
      }
      
      
     
      System.arraycopy(buffer, offset, body, 0, length);

      try {
        HidHandleMessage(HidStreamManager.PEN_TYPE_BLUETOOTH, header, reportCode, body);
      } catch (Exception e) {
        // A handler failure drops the rest of this read.
        Log.e(TAG, "[ADP601] #### HidHandleMessage:exception:" + e.getMessage());
        pos = 0;
        break;
      }

      offset += length;
      pos -= length;
    }
    return pos;
  }

  private String toHexString(byte[] data, int offset, int length) {
    StringBuilder builder = new StringBuilder();
    for (int i = offset; i < length; i++) {
      // Pads with a leading zero so that each byte prints as two hex digits.
      if ((data[i] & 0xFF) < 16) {
        builder.append("0");
      }
      builder.append(Integer.toHexString(data[i] & 0xFF)).append(" ");
    }

    return builder.toString();
  }

  
	/**
	 * Does nothing here; output for this collector goes through onSendBluetoothData.
	 */
	@Override
	protected void usbWriteReport(byte[] report, int reportLength) {

	}
  @Override
  protected void onSendBluetoothData(byte[] data, int dataOffset, int dataSize) {
    {
      try {
        // Writes through the control channel's stream. An IOException tears the connection down
        // through notifyError.
        m_outputstream.write(data, dataOffset, dataSize);
        m_outputstream.flush();
      } catch (IOException e) {

        e.printStackTrace();
        Log.d(TAG, "[SDK_601]onSendBluetoothData] Error:" + data.toString());
        notifyError(e);
      }
    }
  }

}
