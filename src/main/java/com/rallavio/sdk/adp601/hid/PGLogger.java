/*
 * Keeps one process-wide log file under external storage and appends millisecond-timestamped
 * strings to it. CreateInstance builds the single instance and opens the file, deleting any
 * earlier log; later calls return that instance. The streams are static, so every instance writes
 * through the same stream, and Close or pgDeleteLogFile act on all of them.
 */
package com.rallavio.sdk.adp601.hid;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class PGLogger {
	public static final String PACKAGE_NAME						= "/Android/data/com.rallavio.sdk.adp601.hid";
	
	// file io
	static PGLogger instance								= null;
	static File logFile										= null;	
	static FileOutputStream logStream						= null;
	static FileInputStream readStream						= null;
	/**
	 * Built once at class initialization from the external storage directory at that moment.
	 */
	public static final String EXTERNAL_ROOT				= Environment.getExternalStorageDirectory() + PGLogger.PACKAGE_NAME;
	public static final String LOG_PATH						= EXTERNAL_ROOT + "/log";
	public static final String LOG_FILE						= LOG_PATH + "/adp601.log";
	private static SimpleDateFormat dateFormat				= null;
	
	// context
	Context context											= null;
	
	public PGLogger(Context context) {
		this.context = context;
		dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA);
	}

	/**
	 * Only the first call creates the instance and opens the file; later calls ignore context.
	 */
	public synchronized static PGLogger CreateInstance(Context context) {
		if(instance == null) {
			instance = new PGLogger(context);
			openLogFile();
		}
		
		return instance;
	}
	
	public synchronized static PGLogger GetInstance() {
		return instance;
	}
	
	public synchronized static void Close() {
		closeStreams();
	}

	/**
	 * An existing log is deleted, otherwise its directory is created; if the stream cannot be
	 * opened the error is only printed.
	 */
	private static void openLogFile() {
		logFile = new File(PGLogger.LOG_FILE);
		// delete the previous log file
		
		if(logFile.exists()) {
			logFile.delete();
		}
		else {
			// make work directory
			File dir = new File(PGLogger.LOG_PATH);
			dir.mkdirs();
		}
		
		try {
			logStream = new FileOutputStream(logFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	private static void closeStreams() {
		try {
			if(logStream != null) {
				logStream.close();
			}
			
			if(readStream != null) {
				readStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The log then starts again in a new, empty file.
	 */
	public void pgDeleteLogFile() {
		closeStreams();
		logFile.delete();
		openLogFile();
	}

	/**
	 * Prefixes the time in milliseconds, as in "[12345] text", and adds no line break; nothing is
	 * written while logStream is null.
	 */
	public void LOG(String strlog) {
		try {
			if(logStream != null) {
				String time = "[" + System.currentTimeMillis() + "]" + " ";
				strlog = time + strlog;
				logStream.write(strlog.getBytes());
				logStream.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public FileInputStream pgGetLogFileInputStream() {
		File log = new File(PGLogger.LOG_FILE);
		try {
			readStream = new FileInputStream(log);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			readStream = null;
		}
		return readStream;
	}
	
	/**
	 * Needs a prior successful pgGetLogFileInputStream, since readStream is closed without a null
	 * check.
	 */
	public void pgCloseLogFileInputStream() {
		try {
			readStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		readStream = null;
	}
}
