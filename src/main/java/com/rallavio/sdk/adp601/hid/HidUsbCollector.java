/*
 * Turns USB pen input into the parser's stroke callbacks along two paths. In one, openUsbDevice
 * claims interface 0 and its interrupt endpoints, and run reads each report with usbReadReport on
 * its own thread and hands it to HidHandleMessage; onPause and onResume hold that loop on
 * m_pauseLock. In the other, a UsbApr and native code deliver events to CallBackCoordinate, which
 * maps each one to a mode and emits onNewSession, onPendown, onCoord, onPenup, onNoCoord or
 * onDisconnected. A ReqUSBConnect overload must run first because it resets the reader state and
 * sets context. HidDisconnectReq stops the loop, releases every handle and reports the disconnect.
 */
package com.rallavio.sdk.adp601.hid;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public abstract class HidUsbCollector extends HidParsor implements Runnable{

    /**
     * Constants
     **/
    /* Page codes of unsupported notes */
    static final String PAGE_CODE_1 = "2237.0.14.92";
    static final String PAGE_CODE_2 = "2237.0.15.0";
    static final String PAGE_CODE_3 = "2237.0.15.16";
    static final String PAGE_CODE_4 = "2237.0.29.72";
    static final String PAGE_CODE_5 = "2237.0.29.88";
    static final String PAGE_CODE_6 = "2237.0.0.20";

    /* Coordinate callback modes */
    static final int MODE_NEW_STROKE = 1;
    static final int MODE_PEN_UP = 2;
    static final int MODE_COORD_EVENT = 3;
    static final int MODE_DISCONNECT = 4;
    static final int MODE_UNSUPPORTED_NOTE = 5;
    static final int MODE_UNDEFINED = 6;

    static {
        // The native methods below are resolved from this library, which is loaded once when the
        // class is initialised.
        System.loadLibrary("apr3_jni");
    }

    /**
     * Called by initUsbPen before the UsbApr device is opened.
     */
    public native void RegisterCallBackCoord();

    /**
     * Set to true by StartUsbPen.
     */
    public native void SetCallBackStartFlag(boolean Flag);


    /**
     * Debug option
     **/
    private static final boolean DEBUG	    = false;

    /* LOG TAG for this class */
    private static final String TAG	    = "HidUsbCollector";


    /**
     * Members
     **/
    private static HidUsbCollector instance = null;		// singleton instance
    private static String deviceAddress = null;

    /**
     * Read and written only while holding m_pauseLock.
     */
    private boolean paused;								// Flag for thread pause/resume
    /**
     * Stays null until resetReaderState creates it, so onPause, onResume and run need a connect
     * request to have happened first.
     */
    protected Object m_pauseLock = null;		//
    /**
     * Volatile so that a stop set from another thread ends the reader loop at its next check.
     */
    protected volatile boolean m_bThread = true;		// Thread started flag
    protected boolean m_bConnected = false;				// Pen connection flag

    Context context = null;


    /**
     * Get static class handle.<br>
     *
     * @return static class instance <br>
     * @throws Exception
     */

    public static synchronized HidUsbCollector CreateInstance(String MacAddress, String Product, Context _context,
                                                              boolean isPresentingMode)throws Exception{
        if (instance == null) {

        }
        return instance;
    }

    public static HidUsbCollector GetInstance() {
        return instance;
    }

    /**
     * Disconnects and drops the singleton. It does nothing if no instance is set.
     */
    public static synchronized void Finalize(){
        if(instance != null) {
            instance.HidDisconnectReq();
            instance = null;
        }
    }

    /**
     * An existing lock is kept, so a thread already waiting on it can still be woken. Clearing
     * sessionStarted makes the next coordinate or new-stroke event open a new session.
     */
    private void resetReaderState() {
        if(m_pauseLock == null) m_pauseLock = new Object();
        paused = false;
        this.m_bThread = true;
        sessionStarted = false;
    }

    protected boolean HidIsConnected() {
        return this.m_bConnected;
    }

    public boolean isRunning(){
        return m_bThread;
    }

    /**
     * m_bThread is cleared before the USB handles are released, so the read loop exits at its next
     * check rather than starting another read.
     */
    public void HidDisconnectReq() {

        try{ Thread.sleep(500); }
        catch(InterruptedException e) { }
        m_bThread = false;
        m_bConnected = false;
        UsbDisconnectReq();
        onDisconnected();
    }

    /**
     * The reader only blocks at the top of its next pass, so a read already under way still
     * completes.
     */
    protected void onPause() {
        synchronized(m_pauseLock) {
            paused = true;
        }
    }

    /**
     * notify wakes the reader thread waiting in run.
     */
    protected void onResume() {
        synchronized (m_pauseLock) {
            paused = false;
            m_pauseLock.notify();
        }
    }

    @Override
    public void onSendBluetoothData(byte[] sendData, int nFlag, int nLength){}

    public void Tt_msg (String msg){
    }

    /**
     * The 96-byte report is reused on every pass. usbReadReport writes at most 46 bytes into it,
     * so it always fits.
     */
    @Override
    public void run() {
        byte[] report = new byte[96];

        synchronized (this) {
            int cnt = 0;
            while (m_bThread) {
                try {
                    synchronized (m_pauseLock) {
                        // paused is checked again after every wake-up, so the thread waits again
                        // if onPause ran before it got the lock.
                        while (paused) {
                            try {
                                m_pauseLock.wait();
                            } catch (Exception e) {
                                Log.e(TAG, "[SDK_601]run] wait pause exception: "+e.getMessage());
                            }
                        }
                    }
                } catch (Exception e) {
                    cnt++;
                    if (cnt > 10) {
                        Log.e(TAG, "[SDK_601] Exception@USBReadThread " + e.getMessage());
                        notifyError(e);
                        m_bThread = false;
                    }
                    continue;
                }
                try {
                    // This blocks until a report arrives. Its first byte is passed as both type
                    // arguments.
                    usbReadReport(report, 0);
                    HidHandleMessage(HidStreamManager.PEN_TYPE_USB_PGD_601, report[0], report[0], report);
                    // Resetting the counter here means only consecutive failures count toward the
                    // limit of 10.
                    cnt = 0;
                } catch (Exception e) {
                    // More than 10 failed reads in a row disconnect and stop the thread.
                    if (++cnt > 10) {
                        Log.e(TAG, "[SDK_601] Exception@USBReadThread " + e.getMessage());
                        notifyError(e);
                        m_bThread = false;
                    }
                }
            }
        }
    }

    /**
     * Any failure tears the connection down completely, including the onDisconnected callback.
     */
    protected void notifyError(Exception e){
        HidDisconnectReq();
    }

    private UsbDeviceConnection m_usb_d_conn = null;
    private UsbEndpoint m_usb_ep_in= null;
    private UsbEndpoint m_usb_ep_out=null;
    private UsbInterface m_usb_interface = null;
    private final LinkedList<UsbRequest> m_usb_requests = new LinkedList<>();
    /**
     * Returns null when there is no device, when the open fails, when interface 0 cannot be
     * claimed, or when the interface has no interrupt IN endpoint. context must already be set
     * because UsbManager is looked up through it.
     */
    private UsbDeviceConnection openUsbDevice(UsbDevice device) {
        if(device == null)
            return null;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDeviceConnection reader = usbManager.openDevice(device);
        if (reader == null) {
            return null;
        }
        // true forces the kernel driver to let go of the interface.
        if (reader.claimInterface(device.getInterface(0), true)) {
            m_usb_interface = device.getInterface(0);

            for (int i = 0; i < m_usb_interface.getEndpointCount(); i++) {
                if (m_usb_interface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    if (m_usb_interface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                        m_usb_ep_in = (m_usb_interface.getEndpoint(i));
                        // The first interrupt IN endpoint ends the search. Interrupt endpoints
                        // listed before it are kept in m_usb_ep_out, and the last one kept wins.
                        return reader;
                    }
                    m_usb_ep_out = (m_usb_interface.getEndpoint(i));
                }
            }
            // Reached when no interrupt IN endpoint was found. The claim is undone before the
            // connection is closed.
            reader.releaseInterface(m_usb_interface);
        }
        reader.close();
        return null;
    }

    @Override
    protected void usbWriteReport(byte[] report, int bLength)
    {
        // Without an open connection the report is silently dropped. A transfer that throws
        // disconnects the device through notifyError.
        if(m_usb_d_conn == null) return;
        try {
            m_usb_d_conn.controlTransfer(0x21, 0x09, 0x0214, 0, report, bLength, 0);
        }catch (Exception e) {
            notifyError(e);
        }
    }

    /**
     * Returns -1 when no device is open. Otherwise it queues a 96-byte read, blocks in
     * requestWait, and copies as many bytes as the report's first byte calls for into buff
     * starting at buff_offset.
     */
    protected int usbReadReport(byte buff[], int buff_offset)
    {
        int recv_len = 0;
        UsbRequest request     = new UsbRequest();
        // The buffer holds 288 bytes, but only the first 96 are queued for the read.
        ByteBuffer buffer = ByteBuffer.allocate(288); // max length 288
        if(m_usb_d_conn == null) {
            recv_len = -1;
        }else{
            synchronized(m_usb_requests) {
                if (m_usb_requests.isEmpty())
                    request.initialize(m_usb_d_conn, m_usb_ep_in);
            }
            request.setClientData(context);
            request.queue(buffer, 96);
            m_usb_d_conn.requestWait();
            request.close();
            // Example: a report starting with 0x0C copies 46 bytes, and one starting with 0x05
            // copies 3.
            switch (buffer.get(0))
            {
                case 0x05:
                case 0x0F:
                case 0x14:
                    recv_len = 3;
                    break;
                case 0x0C:
                    recv_len = 46;
                    break;
                case 0x0B:
                    recv_len = 35;
                    break;
                case 0x09:
                    recv_len = 25;
                    break;
                case 0x0E:
                    recv_len = 11;
                    break;
                case 0x0D:
                    recv_len = 4;
                    break;
                case 0x06:
                    recv_len = 6;
                    break;
                case 0x01:
                    recv_len = 10;
                    break;
                // An unknown first byte leaves the length at 0, so nothing is copied and buff
                // keeps its previous contents.
                default:
                    break;
            }
            System.arraycopy(buffer.array(), 0, buff, buff_offset, recv_len);
        }
        return recv_len;
    }
    /**
     * The reader state and the parser are reset before the device is opened. The result is true
     * only when openUsbDevice returns a connection.
     */
    protected boolean ReqUSBConnect(Context g_app_context, UsbDevice g_usb_device){
        boolean connected = false;


        connected = true;
        deviceAddress = "0:0:0:0:0:0";
        resetReaderState();
        initialize(HidStreamManager.PEN_TYPE_USB_PGD_601);//init DCA & VPEN state
        context = g_app_context;
        // context is assigned on the line above because openUsbDevice needs it, and
        // UsbDisconnectReq sets it back to null.
        m_usb_d_conn = openUsbDevice(g_usb_device);

        if(m_usb_d_conn == null)
        {
            connected = false;
        }
        this.m_bConnected = connected;

        Tt_msg("g_app_context :  " + g_app_context + "  g_usb_device :  " + g_usb_device + "  m_usb_reader :  " + m_usb_d_conn);
        return connected;
    }


    /**
     * Closes the USB connection, then drops the context, the endpoints and the UsbApr, closing the
     * UsbApr first. Every step checks for null, so calling this again after a disconnect does
     * nothing more.
     */
    public void UsbDisconnectReq(){
        Tt_msg("Req_disconnect_usb");
        Log.d(TAG, "[SDK_601] UsbDisconnectReq ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ start!!");
        if(m_usb_d_conn != null){
            if(m_usb_interface == null){
            }
            if(m_usb_d_conn.releaseInterface(m_usb_interface)){

            }
            m_usb_d_conn.close();
        }

        // Clearing this means the next connect must supply a context again.
        if(context != null){
            context = null;
        }

        if(m_usb_d_conn != null){
            m_usb_d_conn = null;
        }

        if(m_usb_ep_in != null){
            m_usb_ep_in = null;
        }

        if(m_usb_ep_out != null){
            m_usb_ep_out = null;
        }

        // This covers the UsbApr path, which never sets m_usb_d_conn.
        if(m_usbApr != null){
            m_usbApr.Close_device();
            m_usbApr = null;
        }

        Log.d(TAG, "[SDK_601] UsbDisconnectReq ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ end!!");
    }

    public UsbApr m_usbApr = null;


    /**
     * After the reset and the parser initialisation this always returns true, unless initUsbPen
     * throws.
     */
    protected boolean ReqUSBConnect(Context g_app_context, UsbApr g_usb_apr, UsbDevice g_usb_device) {
        Log.d(TAG, "[SDK_601] ReqUSBConnect() TDN-601 request connection");
        boolean connected = false;
        resetReaderState();
        initialize(HidStreamManager.PEN_TYPE_USB_TDN_101);

        /*	Set device address	*/
        deviceAddress = "0:0:0:0:0:1";

        /*	Set Application's context	*/
        context = g_app_context;
        // This must be assigned before initUsbPen, because that method and setUsbDeviceInfo both
        // call into m_usbApr.
        m_usbApr = g_usb_apr;

        initUsbPen();
        connected = true;
        this.m_bConnected = connected;
        Tt_msg("g_app_context :  " + g_app_context + "  g_usb_device :  " + g_usb_device + "  m_usb_reader :  " + m_usb_d_conn);

        return m_bConnected;
    }
    /**
     * Reads the serial from UsbApr twice: once as the raw long, and once wrapped in a PenSerial
     * whose string goes into onNewSession.
     */
    private void setUsbDeviceInfo() {
        Log.d(TAG, "[SDK_601]SetUsbDeviceInfo]");
        penSerialValue = getPenSerial();
        penSerial = new PenSerial(m_usbApr.GetPen_serial());

        Log.d(TAG, "[SDK_601]SetUsbDeviceInfo]PenSerial long = " + penSerialValue + ", Pen Serial  = " + penSerial.toString());
    }
    private String getPenSerialString(){
        return penSerial.toString();
    }

    /**
     * The callback is registered first, then the device is opened and started. The serial is read
     * only after the device is open.
     */
    private void initUsbPen(){
        Log.d(TAG, "[SDK_601]InitUsbPenDevice]");
        RegisterCallBackCoord();
        m_usbApr.OpenDevice();
        m_usbApr.SetStartFlag(true);
        setUsbDeviceInfo();
    }

    /**
     * This only enables the native callbacks. The session itself is opened by the first coordinate
     * or new-stroke event in CallBackCoordinate.
     */
    public void StartUsbPen(){
        Log.d(TAG, "[SDK_601][Service]StartusbPen]");
        SetCallBackStartFlag(true);
        if (sessionStarted == false) {
            Log.d(TAG, "[SDK_601]StartUsbPen] onNewSession");
        }
    }

    /**
     * Returns 0 when no UsbApr is attached.
     */
    private long getPenSerial(){

        if(m_usbApr != null)
            return m_usbApr.GetPen_serial();
        else
            return 0;
    }

    /**
     * Set by the first coordinate or new-stroke event and cleared by resetReaderState.
     */
    boolean sessionStarted = false;
    /**
     * 0 means the next coordinate event is dropped. Pen-up and unsupported-note events set it back
     * to 0.
     */
    int skipCount = 0;
    long penSerialValue = 0;
    PenSerial penSerial = null;

    /**
     * Set on an unsupported-note page so that onPenup is sent only once per stay on such a page.
     */
    boolean penNoCoord = false;
    /**
     * Takes the same monitor that run holds for its whole loop, so it waits while a reader thread
     * of this instance is running.
     */
    public synchronized void CallBackCoordinate(int type, int x, int y, int p, int seq, long page_addr_lo, long page_addr_hi) {
        // Example: page_addr_hi 1 and page_addr_lo 5 give 0x100000005. Any set high bits in
        // page_addr_lo are ORed in as well.
        long ullPageAddress = page_addr_hi << 32 | page_addr_lo;

        switch (getMode(type, new PageAddress(ullPageAddress).toString())) {
            case MODE_UNSUPPORTED_NOTE:
                // The first event on an unsupported page ends the current stroke. onNoCoord(2) is
                // sent for every such event.
                if(penNoCoord == false) onPenup();
                penNoCoord = true;
                skipCount = 0;
                onNoCoord(2);
                break;
            case MODE_DISCONNECT:
                onDisconnected();
                break;
            case MODE_COORD_EVENT:
                if(!sessionStarted) {
                    // The event that opens the session uses fixed vid and pid values and is not
                    // itself delivered as a coordinate.
                    onNewSession(System.currentTimeMillis(), 7777, 1281, penSerial.toString());
                    sessionStarted = true;
                } else if(sessionStarted) {
                    /*	Skip the first coordinate after pen up */
                    if(skipCount > 0) {
                        /* Valid receive */
                        byte f8bit = utilForceAdjust((byte)p);
                        // Both axes are shifted by 256, so x 10 is sent as 266. Force is adjusted
                        // by utilForceAdjust before it is sent.
                        onCoord(System.currentTimeMillis(), ullPageAddress, (short) (x + 256), (short) (y + 256), f8bit);
                    } else {
                        // Example: after a pen up, the first coordinate only raises skipCount to
                        // 1, and the second is delivered.
                        skipCount++;
                    }
                }
                penNoCoord = false;
                break;
            case MODE_NEW_STROKE:
                if (!sessionStarted) {
                    onNewSession(System.currentTimeMillis(), 7777, 1281, penSerial.toString());
                    sessionStarted = true;
                }
                onPendown();
                penNoCoord = false;
                break;
            case MODE_PEN_UP:
                // Resetting skipCount means the first coordinate of the next stroke is dropped.
                onPenup();
                skipCount = 0;
                penNoCoord = false;
                break;
            // MODE_UNDEFINED falls here and is ignored.
            default:
                break;
        }

    }

    /* Unsupported note pages map to MODE_UNSUPPORTED_NOTE, other pages use the callback type */
    int getMode(int type, String pageAddress) {
        // Checked before the callback type, so even pen-up or disconnect events on these pages
        // become MODE_UNSUPPORTED_NOTE. Only an address equal to a code matches.
        if(pageAddress.equals(PAGE_CODE_1) ||
                pageAddress.equals(PAGE_CODE_2) ||
                pageAddress.equals(PAGE_CODE_3) ||
                pageAddress.equals(PAGE_CODE_4) ||
                pageAddress.equals(PAGE_CODE_5) ||
                pageAddress.equals(PAGE_CODE_6)){
            return MODE_UNSUPPORTED_NOTE;
        }
        return mapMode(type);
    }

    /**
     * Types 0x01 to 0x04 map to new stroke, pen up, coordinate and disconnect. Every other value
     * gives MODE_UNDEFINED.
     */
    int mapMode(int type) {
        int mode;
        switch (type){//simple mapping
            case 0x01:
                mode = MODE_NEW_STROKE; break;
            case 0x02:
                mode = MODE_PEN_UP; break;
            case 0x03:
                mode = MODE_COORD_EVENT; break;
            case 0x04:
                mode = MODE_DISCONNECT; break;
            default:
                mode = MODE_UNDEFINED; break;
        }
        return mode;
    }
}
