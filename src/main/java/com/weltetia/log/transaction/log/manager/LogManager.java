package com.weltetia.log.transaction.log.manager;

import android.content.Context;

public class LogManager {
	/**
	 * The single instance of this class manager
	 */
	private static ILogManager sManager;	

	/**
	 * Create and/or retrieve the single instance of our class log manager
	 * @param aContext the context
	 * @return the log manager, or null if the context is null
	 */
	public static synchronized ILogManager getManager(Context aContext) {
		// A null context returns null without creating or touching the shared instance.
		if (aContext == null) {
			return null;
		}
		// Only the first non-null context is used; later calls get the same instance whatever
		// context they pass.
		if (sManager == null) {
			sManager = new LogManagerImpl(aContext);
		}
		return sManager;
	}

}
