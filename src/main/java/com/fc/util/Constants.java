/*
 * Holds shared constants: a 64 KiB buffer size, the UTF-8 charset name, success and failure flags,
 * and the broadcast action and extra keys for dialog requests.
 */
package com.fc.util;

public interface Constants {

	public static final int BUFFER_SIZE = 64 * 1024;
	public static final String UTF8_CHARSET = "UTF-8";
	public static final int FLAG_SUCCESS = 0;
	public static final int FLAG_FAIL = -1;
	
	public interface DIALOG {
	    public static final String ACTION_DIALOG = "com.fc.util.action.DIALOG";
		public static final String TITLE = "title";
		public static final String CONTENT = "content";
	}
	
}
