/*
 * Base message handler that fixes the bundle keys and the SUCCESS and ERROR status codes the
 * service handlers read.
 */
package com.lorsavia.android.SoundAndPicture.service.handlers;

import android.os.Handler;

public class LorsaviaServiceHandler extends Handler
{
	public static final String STATUS_MESSAGE_KEY = "com.lorsavia.status";
	public static final String PAYLOAD_MESSAGE_KEY = "com.lorsavia.payload";
	public static final String ERROR_MESSAGE_KEY = "com.lorsavia.error";
	public static final String CACHE_FILE_MESSAGE_KEY = "com.lorsavia.cachefile";
	public static final String CACHE_DATA = "com.lorsavia.cacheData";
	public static final String ENCRYPT_DATA = "com.lorsavia.encryptData";
	public static final String URL_MESSAGE_KEY = "com.lorsavia.url";
	
	public static final int SUCCESS = 0;
	public static final int ERROR = 1;
	
	/**
	 * Compared with the view's id by the image handlers; zero or less on either side disables the
	 * check.
	 */
	public long handlerId;

}
