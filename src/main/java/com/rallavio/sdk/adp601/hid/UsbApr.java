/*
 * Bridges a USB serial pen device to the native library apr3_jni, which is loaded when the class
 * is initialised. The caller sets the UsbManager, then calls Device_Open or GetSerialDevice to
 * acquire serialDriver, then calls OpenDevice. OpenDevice opens the driver, gives 127 EEPROM bytes
 * to native code, takes the pen serial from them, starts the IO manager on the single-thread
 * executor and starts the native thread. Data_parser splits a byte stream into
 * 0xC0/0xC1-delimited, 0x7D-escaped frames, checks each with CRC-16 and passes good ones to
 * Updaterecvdata2. USB_Pause releases the driver; Close_device also stops the executor and the
 * native thread.
 */
package com.rallavio.sdk.adp601.hid;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.rallavio.sdk.usbserial.driver.UsbSerialDriver;
import com.rallavio.sdk.usbserial.driver.UsbSerialProber;
import com.rallavio.sdk.usbserial.util.HexDump;
import com.rallavio.sdk.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class UsbApr implements Parcelable
{

  static {
    System.loadLibrary("apr3_jni");
  }

  public native void StartNative();

  public native void Stopthread();

  public native void Updaterecvdata(byte[] data, int len);

  public native void Updaterecvdata2(byte[] data, int len, int frame_type);

  public native byte[] CallBackLogData();

  public native void UpdateEEpromdata(byte[] data, int len);

  public native void SetCallBackStartFlag(boolean flag);

  public native void RegisterCallBackCoord();

  private final String                    tag                  = UsbApr.class.getSimpleName();

  /**
   * Runs the SerialInputOutputManager. Once Close_device or a failed OpenDevice shuts it down it
   * rejects submissions, so this instance cannot start an IO manager again.
   */
  private final ExecutorService           executor             = Executors.newSingleThreadExecutor();

  private UsbManager	                  usbManager           = null;

  /**
   * Set true only at the end of a successful OpenDevice.
   */
  boolean                                 streamOpen           = false;

  public boolean                          bfaccess             = false;

  /**
   * Consecutive read failures counted by test_read; any successful read resets it to 0.
   */
  int                                     _errorcount          = 0;

  boolean                                 debugEnabled         = true;

  private SerialInputOutputManager        ioManager;

  private Handler                         handler;

  private UsbSerialDriver                 serialDriver;

  private final SerialInputOutputManager.Listener ioListener = new SerialInputOutputManager.Listener() {
	@Override
    public void onRunError(Exception e) {
                if (debugEnabled)
                    Log.d(tag, "Runner stopped.");
	}

	@Override
	public void onNewData(final byte[] data) {
	}

    private void postRunnable(Runnable r) {
    }
 };

 /**
  * Reset to 0 at the start of each OpenDevice, then taken from EEPROM bytes 90-97.
  */
 long penSerial=0;
 /**
  * Result array shared by every test_read2 call; each call overwrites it and returns the same
  * reference.
  */
 byte [] readBuffer = new byte[4096];
 Context context = null;
 
 
 /**
  * Frame-parser state kept between Data_parser calls, so one frame may span several chunks;
  * OpenDevice clears it right after StartNative.
  */
 int  crc;
 byte[]  frameBuffer = new byte[11000];
 int        frameIndex = 0;
 boolean  escapeNext = false;
 boolean  frameStarted = false;
 boolean  frameValid = false;
 boolean frameReady = false;

 public UsbApr( ) {

	if (debugEnabled)   Log.d(tag, "Start Usb Apr Manager");

   }

  public void SetStartFlagCallBack(boolean flag)
  {
	SetCallBackStartFlag(flag);
  }

  public void SetCallBackResgiter()
  {
	RegisterCallBackCoord();
  }

  /**
   * Must be called before Device_Open, which passes this manager to UsbSerialProber.acquire.
   */
  public void SetUsbManager(UsbManager usbManager  )
  {
    this.usbManager =usbManager;
  }

  public void SetStartFlag(boolean bflag  )
  {
    this.bfaccess =bflag;
  }

  /**
   * Runs Device_Open on every call, so serialDriver is replaced by a newly acquired driver before
   * its device is returned; returns null when none is found.
   */
  public UsbDevice GetSerialDevice(  )
  {
	Device_Open() ;
	UsbDevice dev;
    if (serialDriver!=null) {
        dev = serialDriver.getDevice();
    } else {
        if (debugEnabled)   Log.e(tag, "GetSerialDevice() - trying to get serial but mSerialDevice is null!!!!");
        dev = null;
    }
    return ( dev );
  }

  /**
   * serialDriver stays null when no device is found, and OpenDevice needs it non-null.
   */
  public void Device_Open( )
  {

  	serialDriver = UsbSerialProber.acquire(usbManager);
    if (debugEnabled) Log.d(tag, "Resumed, mSerialDevice=" + serialDriver);
    if (serialDriver == null) {
    	if (debugEnabled) Log.d(tag, "No serial device.");
    }
  }


   /**
    * Restores only parcelValue; the driver, USB manager and native state do not travel through a
    * Parcel.
    */
   public UsbApr(Parcel in){
      parcelValue = in.readInt();
   }

   @Override
   public int describeContents() {
      return 0;
   }

   public void ReadData() {
   }

	/**
	 * Little-endian, bytes[0] low: {0x34, 0x12} gives 0x1234.
	 */
	short parseShort(byte[] bytes) {
		return (short) ((bytes[0] & 0xff) | (bytes[1] & 0xff) << 8);
	}

	/**
	 * Little-endian over four bytes, computed in int before widening, so a top byte of 0x80 or
	 * more gives a negative long.
	 */
	long parseInt32(byte[] bytes) {
		long a = ((bytes[0] & 0xff) |
           (bytes[1] & 0xff) << 8 |
				(bytes[2] & 0xff) << 16 |
				(bytes[3] & 0xff) << 24) ;
		return a ;
   	}

	/**
	 * Little-endian over the first eight bytes; each byte is widened to long first so shifts of 32
	 * and more keep their bits.
	 */
	long parseInt64(byte[] bytes) {
		long a = (((long) (bytes[0] & 0xff)) |
           ((long) (bytes[1] & 0xff)) << 8 |
				((long) (bytes[2] & 0xff)) << 16 |
				((long) (bytes[3] & 0xff)) << 24 |
				((long) (bytes[4] & 0xff)) << 32 |
				((long) (bytes[5] & 0xff)) << 40 |
				((long) (bytes[6] & 0xff)) << 48 |				
				((long) (bytes[7] & 0xff)) << 56 
				) ;
		return a ;
   	}

	public long GetPen_serial()
	{
		return penSerial;
	}

  @Override
  public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(parcelValue);

  }


    public static final Parcelable.Creator<UsbApr> CREATOR =new Parcelable.Creator<UsbApr>() {

	  public UsbApr[] newArray(int size) {

              return new UsbApr[size];
          }

          public UsbApr createFromParcel(Parcel in) {
             return new UsbApr(in);
          }
       };

     private int parcelValue;


     /**
      * Copies byteNum right-aligned into eight bytes and reads them little-endian. Eight input
      * bytes give the same result as parseInt64, while a shorter array lands in the high bytes:
      * {0x01, 0x02} gives 0x0201000000000000.
      */
     public static long ByteArrayToLong(byte[] byteNum) {

	  ByteBuffer buffer_the_long= ByteBuffer.allocate(8);
	  byte[] the_long=new byte[8];

	  for(int i=0;i<8;i++)
        	the_long[i]=0;

      	  for(int i=0;i<byteNum.length;i++)
        	the_long[7-i]=byteNum[byteNum.length-1-i];
    	    ByteBuffer buffer= ByteBuffer.wrap(the_long);
    	    buffer.order(ByteOrder.LITTLE_ENDIAN);
	  return buffer.getLong();
     }

  public void OpenDevice()
  {
	boolean flag = false;
	byte [] readBuff = new byte[128];
	byte [] readserial = new byte[8];
	byte [] readdata = new byte[10];
	int [] IntBuff = new int[4];
	int Htemp=0;

	try
	{
		penSerial=0;	
		serialDriver.open();
		// Offsets read below: 90-97 serial, 98-101 X float, 102-105 Y float, 106 and 107
		// thresholds, 108-109 hardware version, 110-113 status, 114-121 timestamp, 124-125 area
		// version.
		serialDriver.Read_eeprom(readBuff);

		UpdateEEpromdata(readBuff , 127);

		// For Get Pen Serial Number 
		for(int i=0;i<8;i++) readserial[i] = readBuff[i+90];
	
    		// This and the parseInt64 below both read bytes 90-97 little-endian, so penSerial and
    		// mPenSerialNumber are equal.
    		penSerial=	ByteArrayToLong ( readserial);

		for(int i=0;i<10;i++) readdata[i] = readBuff[i+90];
		long mPenSerialNumber = parseInt64(readdata);		

		// Hardware version
		readdata[0] = readBuff[108];
		readdata[1] = readBuff[109];
		short mHardwareVersion = parseShort(readdata);

		// Area version
		readdata[0] = readBuff[124];
		readdata[1] = readBuff[125];
		short readAreaVersion = parseShort(readdata);

		// Production time stamp
		readdata[0] = readBuff[114];
		readdata[1] = readBuff[115];
		readdata[2] = readBuff[116];
		readdata[3] = readBuff[117];
		readdata[4] = readBuff[118];
		readdata[5] = readBuff[119];
		readdata[6] = readBuff[120];
		readdata[7] = readBuff[121];
		long mProductionTimestamp = parseInt64(readdata);
		
		// Production status
		readdata[0] = readBuff[110];
		readdata[1] = readBuff[111];
		readdata[2] = readBuff[112];
		readdata[3] = readBuff[113]; 

		long mProductionStatus = parseInt32(readdata);			

		if(debugEnabled) Log.d("DEV", "mPenSerialNumber : "+Long.toHexString(mPenSerialNumber));	
		if(debugEnabled) Log.d("DEV", "mHardwareVersion  : "+Long.toHexString(mHardwareVersion));
		if(debugEnabled) Log.d("DEV", "readAreaVersion      : "+Long.toHexString(readAreaVersion));
		if(debugEnabled) Log.d("DEV", "mProductionTimestamp : "+Long.toHexString(mProductionTimestamp));
		if(debugEnabled) Log.d("DEV", "mProductionStatus : "+Long.toHexString(mProductionStatus));	

		if(debugEnabled) Log.d("DEV", "mPenSerialNumber : "+mPenSerialNumber);	
		if(debugEnabled) Log.d("DEV", "mHardwareVersion  : "+mHardwareVersion);
		if(debugEnabled) Log.d("DEV", "readAreaVersion      : "+readAreaVersion);
		if(debugEnabled) Log.d("DEV", "mProductionTimestamp : "+mProductionTimestamp);
		if(debugEnabled) Log.d("DEV", "mProductionStatus : "+mProductionStatus);				

		// Calibration values are stored as little-endian floats
		int offset_y=102;
		for(int i=offset_y;i<offset_y+4;i++) {
			IntBuff[i-offset_y] = readBuff[i];
		}

		// Rebuilds the float's raw bits little-endian; the & 0xff masks undo the sign extension
		// from copying signed bytes into IntBuff.
		Htemp=  IntBuff[0] & 0xff |
           (IntBuff[1] & 0xff) << 8 |
           (IntBuff[2] & 0xff) << 16 |
           (IntBuff[3] & 0xff) << 24 ;
          float Yvalue= Float.intBitsToFloat(Htemp);

		offset_y=98;
		for(int i=offset_y;i<offset_y+4;i++) {
			IntBuff[i-offset_y] = readBuff[i];
		}
		Htemp=  IntBuff[0] & 0xff |
           (IntBuff[1] & 0xff) << 8 |
           (IntBuff[2] & 0xff) << 16 |
           (IntBuff[3] & 0xff) << 24 ;
		float Xvalue= Float.intBitsToFloat(Htemp);
		// Signed bytes, so both thresholds range from -128 to 127.
		int NDPressure = readBuff[107];
		int NUPressure= readBuff[106];

		if(debugEnabled) Log.d("DEV", "Calc = X  :  "+Xvalue);
		if(debugEnabled) Log.d("DEV", "Calc = Y  :  "+Yvalue);
		if(debugEnabled) Log.d("DEV", "mPenDownThres :  "+NDPressure);
		if(debugEnabled) Log.d("DEV", "mPenUpThres  :  "+NUPressure);

		// The second startIo at the end of the method finds ioManager already set and does
		// nothing.
		startIo();
		long track_time = 0;
		readfunctionregister();
		writefunctionregister();
		StartNative();
  	  frameIndex=0;
	  escapeNext = false;
  	  frameStarted = false;
  	  frameValid=false;
  	  frameReady=false;
	  crc = 0;
	  String request = stringFromJNIppp();		


		if (debugEnabled) Log.i("TAG", request );	
		if (debugEnabled) Log.d(tag, "####################################");
		if (debugEnabled) Log.d(tag, "Start USB Device ");
		if (debugEnabled) Log.d(tag, "####################################");

		// Spins until more than 50 ms have passed, then sleeps 10 ms, so streamOpen is set about
		// 60 ms after the native start; an interrupt also ends the wait.
		long startTime = System.currentTimeMillis();
		while( !flag)
		{
			track_time = System.currentTimeMillis();
			if (track_time-startTime >  50) {
				try {
					Thread.sleep(10);
					flag =true;
				} catch (InterruptedException e) {
					e.printStackTrace();
					flag =true;
				}
			}
		}

		streamOpen = true;

	} catch (IOException e) {
            if (debugEnabled)   Log.e(tag, "Error setting up device: " + e.getMessage(), e);
            if (debugEnabled)   Log.d(tag, "Error opening device: " + e.getMessage());
            try {
                serialDriver.close();
	executor.shutdownNow();
            } catch (IOException e2) {
	}
            // Nulled so that Device_Open must acquire a driver again before another attempt.
            serialDriver = null;
            return;
        }
        if (debugEnabled)   Log.d(tag, "Serial device: " + serialDriver);

	startIo();
}

  /**
   * Unlike Close_device, this leaves the executor running, so a later Device_Open and OpenDevice
   * can start a new IO manager.
   */
  public void USB_Pause(){		
	stopIoManager();
        if (serialDriver != null) {
            try {
                serialDriver.close();
            } catch (IOException e) {
                // Ignore.
            }
            serialDriver = null;
        }
  }

	public void USB_Resume( ){
    }


    /**
     * Big-endian, unlike the parse helpers: {0, 0, 1, 2} gives 258.
     */
    public int bToI(byte[] b) {
	return ((b[0] & 0xFF) << 24) 
		+((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8) 
		+ ((b[3] & 0xFF) << 0);
    }


	private void stopIoManager() {
        if (ioManager != null) {
            if (debugEnabled)   Log.i(tag, "Stopping io manager ..");
            ioManager.stop();
            ioManager = null;
        }
    }

    private void startIoManager() {
        // Creates a manager only when a driver exists and none is active, which makes repeated
        // calls harmless.
        if (serialDriver != null && ioManager == null) {
            if (debugEnabled)   Log.i(tag, "Starting io manager ..");
            ioManager = new SerialInputOutputManager(serialDriver, ioListener);
            executor.submit(ioManager);
        }
    }

    private void startIo() {
        startIoManager();
    }

	private void logReadData(byte[] data){
		String message = "Read " + data.length + " bytes: \n" + HexDump.dumpHexString(data) + "\n\n";
		if (debugEnabled) Log.d(tag, message);
    }

   /* called for debug */
    public void cbDirectVoidStringParam(String mesg) {
	if (debugEnabled) Log.d("DEV", ">>>>> : "+mesg);
	if (debugEnabled) Log.i("TAG", mesg);
	
    }

    /**
     * Returns 0 both on an IOException and when no driver is open.
     */
    public int test_write(byte[] data, int len)
    {
	int result=0;
	try {
			result = USB_write_op(data, len) ;		  	
			} catch (IOException e) {
			e.printStackTrace();
		}

	return result;
    }
 

	public void Set_activity_context(Context context)
	{
		this.context = context;
	}

	public int USB_write_op(byte[] buf, int size) throws IOException {
        int result=0;
        if (serialDriver != null)
        {
        	 result = serialDriver.write(buf, 2000);
        }
	return result;
    }

    public int  USB_read_op(byte[] buf, int size) throws IOException {
        int result=0;
		// Locks this, the same monitor as the synchronized native register methods, so a read
		// never overlaps them or another read.
		synchronized (UsbApr.this)  {
        if (serialDriver != null) {
                result = serialDriver.read(buf, 2000);
        }

		}
    	return result;
    }


    public void Data_parsing(){
    }
    public  void Start_signal(){
    }
	public int Get_status(){
	return 0;
    }
    public void End_signal(){
    }

	/**
	 * Closes the driver but leaves serialDriver set, then stops the IO manager, executor and
	 * native thread.
	 */
	public void Close_device( )
	{
    if (serialDriver != null) {
	  		Log.d(tag, "[DEV] USB Driver is stopped.......................!");
			try {
				serialDriver.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
			stopIoManager();
		if( executor != null )	shutdownExecutor(executor);
		Stopthread();

	}

	void shutdownExecutor(ExecutorService pool)  {
    /*
     * Disable new tasks from being submitted
     */
    pool.shutdown();
    try {
      // Wait a while for existing tasks to terminate
      // Wait [1] second...
      if (!pool.awaitTermination(1, TimeUnit.SECONDS)) {
        // Cancel currently executing tasks
        pool.shutdownNow();

        // Wait a while for tasks to respond to being canceled
        if (!pool.awaitTermination(1, TimeUnit.SECONDS)) 
	System.err.println("Pool did not terminate");
      }
    }
    catch (InterruptedException ie) {
      // (Re-)Cancel if current thread also interrupted
      pool.shutdownNow();

      // Preserve interrupt status
      Thread.currentThread().interrupt();
    }
  }
  public synchronized native void readfunctionregister();
  public synchronized native void readfunctionregister2();  
  public  native String  stringFromJNIppp();
  public synchronized native void writefunctionregister();


  // CRC-16 update, reflected polynomial 0x8408, one byte at a time
  int updateCrc16(int currentCrc, int data) {
		// Each of the eight steps XORs the next data bit (lowest first) with the CRC's low bit and
		// shifts right, folding in 0x8408 when that XOR is 1. Only data's low eight bits matter,
		// so a sign-extended byte gives the same result.
		int crc;

		if(((( currentCrc >> 0) ^ data) & 0x1) == 1) {
		   crc = (( currentCrc >> 1) ^ 0x8408);
		} else {
		   crc = ( currentCrc >> 1);
		}

		if((((crc >> 0) ^ (data >> 1)) & 0x1) == 1) {
		   crc = ((crc >> 1) ^ 0x8408);
		} else {
		   crc = (crc >> 1);
		}

		if((((crc >> 0) ^ (data >> 2)) & 0x1) == 1) {
		   crc = ((crc >> 1) ^ 0x8408);
		} else {
		   crc = (crc >> 1);
		}

		if((((crc >> 0) ^ (data >> 3)) & 0x1) == 1) {
		   crc = ((crc >> 1) ^ 0x8408);
		} else {
		   crc = (crc >> 1);
		}

		if((((crc >> 0) ^ (data >> 4)) & 0x1) == 1) {
		   crc = ((crc >> 1) ^ 0x8408);
		} else {
		   crc = (crc >> 1);
		}

		if((((crc >> 0) ^ (data >> 5)) & 0x1) == 1) {
		   crc = ((crc >> 1) ^ 0x8408);
		} else {
		   crc = (crc >> 1);
		}

		if((((crc >> 0) ^ (data >> 6)) & 0x1) == 1) {
		   crc = ((crc >> 1) ^ 0x8408);
		} else {
		   crc = (crc >> 1);
		}

		if((((crc >> 0) ^ (data >> 7)) & 0x1) == 1) {
		   crc = ((crc >> 1) ^ 0x8408);
		} else {
		   crc = (crc >> 1);
		}
		return crc;
	 }

    public void Data_parser(byte[] data)
    {
	int num_of_byte  =  data.length;

	byte input_byte;
	int set_data;
	// A chunk shorter than eight bytes is skipped whole, and none of its bytes reach the frame
	// state.
	if(num_of_byte < 8 )	return;

		for( int ix=0;ix<num_of_byte;ix++)
		{
			input_byte = data[ix];
			// Each byte is one of four kinds: 0xC0 starts or restarts a frame, 0xC1 ends it and
			// checks the CRC, 0x7D escapes the next byte (XORed with 0x20), and any other byte is
			// data stored only inside a started frame.
			switch(input_byte)
			{
				case(byte)(0xc0):
					// After an escape, 0xC0 is stored as 0xE0, but the frame is then still closed
					// below without delivery.
					if(escapeNext)
					{
						set_data = input_byte;
						if(escapeNext) set_data ^= 0x20;
						crc = updateCrc16( crc,set_data);
						if( frameIndex < /*MAX_FRAME_BUFFER_SIZE*/11000) {
							frameBuffer[frameIndex++] = (byte)set_data;
						}
						escapeNext = false;	
					}
					if(frameStarted)
					{
						// Reprocesses this 0xC0 after the reset below, so it ends the current
						// frame and starts the next one. A frame without its end byte is not checked.
						ix--;
						frameValid = false;
						frameReady = true;
					}
					else
					{
						// The CRC starts at 0xffff; frameIndex was already zeroed when the
						// previous frame was handled.
						crc = 0xffff;
						escapeNext = false;
						frameStarted = true;
					}
					break;
				case(byte)(0xc1):
					// 0xC1 ends a frame whether or not one was started; without a start,
					// frameIndex is 0 and the handler below only logs.
					if(escapeNext)
					{
						set_data = input_byte;
						if(escapeNext) set_data ^= 0x20;
						crc = updateCrc16( crc,set_data);
						if( frameIndex < /*MAX_FRAME_BUFFER_SIZE*/11000) {
							frameBuffer[frameIndex++] = (byte)set_data;
						}

						escapeNext = false;	
					}
					escapeNext = false;
					// The CRC runs over the frame's trailing check bytes too, so an intact frame
					// leaves the fixed remainder 0xf0b8. Those two bytes stay in frameBuffer and
					// in the length given to native code.
					if(crc == 0xf0b8 /*CRC_OK*/)
					{
						frameValid = true;
					}
					else
					{
						frameValid = false;
					}

					frameReady = true;
					break;
				case(byte)(0x7D):
					// After an escape, 0x7D is stored as 0x5D and then starts a new escape, so 7D
					// 7D 41 stores 0x5D then 0x61.
					if(escapeNext )
					{
						set_data = input_byte;
						if(escapeNext) set_data ^= 0x20;
						crc = updateCrc16( crc,set_data);
						if( frameIndex <11000) {
							frameBuffer[frameIndex++] = (byte)set_data;
						}

						escapeNext = false;	
					}
					if(frameStarted)
					{
						escapeNext = true;
					}
					break;

				default:
					if(frameStarted) 
					{
						// set_data keeps the byte's sign, but only its low eight bits reach
						// updateCrc16 and frameBuffer.
						set_data = input_byte;
						if(escapeNext) set_data ^= 0x20;
	
						crc = updateCrc16( crc,set_data);
						// Bytes past 11000 still update the CRC but are not stored.
						if( frameIndex <11000)	frameBuffer[frameIndex++] = (byte)set_data;

						escapeNext = false;	
					}
					break;
			}

			if(frameReady)
			{
				if( frameIndex >= 2) //데이터의 최소 길이가 frame_type(1byte)+ 최소데이터(1byte), header포함 총 최소길이는 2
				{
					if(frameValid)
					{
						// Bit 7 of the first byte is ignored. Any other type goes to native code
						// as frame type 0. Type 5 goes as type 1 only when longer than 27 bytes
						// and is otherwise dropped.
						if( (frameBuffer[0] & 0x7f) != 0x5) {
							Updaterecvdata2(frameBuffer, frameIndex, 0);
						} else {
							if(frameIndex > 27) {
								Updaterecvdata2(frameBuffer, frameIndex, 1);
							}
						}
					}
				}
				else
				{
					if (debugEnabled)   Log.e("PARSER", "mUartFrameByteIndex : " + frameIndex);
				}
				
				// Reset after every finished frame, valid or not, so the next byte starts from
				// idle unless the 0xC0 above is reprocessed.
				frameIndex = 0;
				frameStarted = false;
				frameReady = false;
				escapeNext = false;
			}

		}

    }

	
    public byte []  test_read2(int  size)
    {

	try
	{
		// The byte count is discarded, so callers get the whole 4096-byte readBuffer. On an
		// IOException the IO manager and native thread stop at once and null is returned.
		USB_read_op(readBuffer, size);
	} catch (IOException e) {
	       e.printStackTrace();	   
 
       if (debugEnabled) Log.e(tag, "[DEV] Read error : -------------------------------------------------------------------------------------- You should stop Native Thread and Close connection...");

		stopIoManager();
		Log.d(tag, "[SDK_601]test_read2] Call stop thread");
		Stopthread();
	    return null;
        }
	return   readBuffer;
    }
 
    public int test_read(byte[] _param, int size)
    {
			int result = 0;
	try
	{
		result = USB_read_op(_param, size);
		_errorcount=0;
	} catch (IOException e) {
	        e.printStackTrace();	   
 
       Log.e(tag, "[DEV] Read error : ------- You should stop Native Thread and Close connection...");
		// Failures one to three only log and return 0, the same value a read returns with no
		// driver open. The fourth consecutive failure stops the IO manager and native thread.
		_errorcount++;
		if(_errorcount>3) {
			stopIoManager();
			Log.d(tag, "[SDK_601]test_read] Call stop thread");
			Stopthread();
		}
		return 0;
        }
	return   result;
    }	


}
