/*
 * Installs itself as the JVM-wide default uncaught-exception handler and counts registrations, so
 * several screens can share it; the handler it displaced is kept and put back when the count
 * returns to zero. On a crash it appends the thread name and stack trace to a file named by the
 * current second, then forwards the exception to the displaced handler.
 */
package com.weltetia.log.transaction.log.manager;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes each uncaught exception to crash-<time>.log in the app's files folder, then hands it on
 * to the handler that was there before, which ends the app.
 */
public class LogManagerImpl implements ILogManager, Thread.UncaughtExceptionHandler {

	private Context context;
	private Thread.UncaughtExceptionHandler previousHandler;
	/** Screens that registered the handler and are alive: it stays while any of them is. */
	private int registrations;

	public LogManagerImpl(Context aContext) {
		context = aContext;
	}

	@Override
	public synchronized void registerCrashHandler() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Without this check a second registration would store this object as the previous
		// handler, and forwarding would call itself endlessly.
		if (current != this) {
			previousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
		registrations++;
	}

	@Override
	public synchronized void unregisterCrashHandler() {
		// A handler set later by other code is left alone.
		if (--registrations == 0 && Thread.getDefaultUncaughtExceptionHandler() == this) {
			Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		File log = new File(context.getFilesDir(), "crash-" + time + ".log");
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(log, true));
			writer.println("Thread: " + thread.getName());
			ex.printStackTrace(writer);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}
}
