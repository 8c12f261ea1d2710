package com.weltetia.log.transaction.log.manager;

/**
 * Writes uncaught exceptions to a log file.
 */
public interface ILogManager {
	/**
	 * Installs the crash handler in front of the current default handler.
	 */
	public void registerCrashHandler();

	/**
	 * Undoes one registerCrashHandler; the last one restores the default handler that was in place
	 * before the first.
	 */
	public void unregisterCrashHandler();
}
