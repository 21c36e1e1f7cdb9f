package com.zentetor.flirone.sdk.log;

import android.util.Log;

/*
 * Log printing helper that filters messages by a global log level.
 */

public class Logme
{
	
    public static boolean ALLOW_STACK_TRACE = true;
    
    // when true, messages are not written to the local log
    private static boolean sUseRemoteLogging = false;
    
    // global LOG level var. 
    private static LogLevel sLogLevel = LogLevel.ALL;
    
    /**
     * The order of these constants is the filter. A message prints when the configured level's
     * ordinal is at least the message's ordinal, so moving a constant changes what is logged. INFO
     * sits above VERBOSE, so info messages appear only at INFO or ALL, and NONE blocks everything.
     */
    public static enum LogLevel 
    {
    	NONE,
    	ERROR,
    	WARNING,
    	DEBUG,
    	VERBOSE,
    	INFO,
    	ALL
    }
	
	public Logme()
	{
		
	}
	
	public static void setRemoteLogging(boolean enableRemoteLogging) {
		sUseRemoteLogging = enableRemoteLogging;
	}

	public static void initLogLevel(LogLevel lev) 
	{
		sLogLevel = lev;
	}
	
	/**
	 * Send a DEBUG log message
	 * @param TAG
	 * @param message
	 */
	public static void d(String TAG, String message) {
		// A null tag or message is dropped without a word instead of being passed to Log.
		if ((TAG != null) && (message != null)) {
			if (sLogLevel.ordinal() >= LogLevel.DEBUG.ordinal()) {
				// When remote logging is on, this method writes nothing at all.
				if (!sUseRemoteLogging) {
					Log.d(TAG, message);
				}
			}
		}
	}
	
	
	
	/**
	 * Send an ERROR log message
	 * @param TAG
	 * @param message
	 */
	public static void e(String TAG, String message) {
		if ((TAG != null) && (message != null)) {
			if (sLogLevel.ordinal() >= LogLevel.ERROR.ordinal()) {
				if (!sUseRemoteLogging) {
					Log.e(TAG, message);
				}
			}
		}
	}
	
	

	/**
	 * Send an INFO log message
	 * @param TAG
	 * @param message
	 */
	public static void i(String TAG, String message) {
		if ((TAG != null) && (message != null)) {
			if (sLogLevel.ordinal() >= LogLevel.INFO.ordinal()) {
				if (!sUseRemoteLogging) {
					Log.i(TAG, message);
				}
			}
		}
	}

	
	/**
	 * Send a VERBOSE log message
	 * @param TAG
	 * @param message
	 */
	public static void v(String TAG, String message) {
		if ((TAG != null) && (message != null)) {
			if (sLogLevel.ordinal() >= LogLevel.VERBOSE.ordinal()) {
				if (!sUseRemoteLogging) {
					Log.v(TAG, message);
				}
			}
		}
	}

	/**
	 * Send a WARNING log message
	 * @param TAG
	 * @param message
	 */
	public static void w(String TAG, String message) {
		if ((TAG != null) && (message != null)) {
			if (sLogLevel.ordinal() >= LogLevel.WARNING.ordinal()) {
				if (!sUseRemoteLogging) {
					Log.w(TAG, message);
				}
			}
		}
	}

	
}
