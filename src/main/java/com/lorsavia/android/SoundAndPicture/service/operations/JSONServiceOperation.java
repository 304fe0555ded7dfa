/*
 * Runs a GET for url plus the query string built from paramMap, with an optional file cache named
 * after that full request. run resolves cacheFile first, then either answers from the cache and
 * optionally refreshes the file, or downloads and delivers the text with a flag asking the
 * receiver to cache it; download errors are delivered with status ERROR. Secure operations encrypt
 * the file on write and decrypt it on read. The static helpers build service URLs and add the
 * standard request arguments.
 */
package com.lorsavia.android.SoundAndPicture.service.operations;

import android.content.Context;
import android.os.Bundle;

import com.lorsavia.android.SoundAndPicture.LorsaviaApplication;
import com.lorsavia.android.SoundAndPicture.R;
import com.lorsavia.android.SoundAndPicture.auth.AuthenticationHelper;
import com.lorsavia.android.SoundAndPicture.auth.EncryptionHelper;
import com.lorsavia.android.SoundAndPicture.service.LorsaviaService;
import com.lorsavia.android.SoundAndPicture.service.handlers.LorsaviaServiceHandler;
import com.lorsavia.android.SoundAndPicture.service.operations.json.WSBugReportOperation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GETs url + getParamString() and hands the JSON text to its handler. With readFromCache a cached
 * copy answers first; with updateInBackground the cache is then refreshed from the network.
 */
public abstract class JSONServiceOperation extends ServiceOperationImpl {

    protected String cacheFile;
    /**
     * Insertion order keeps the query string, and so the cache file name, the same for the same
     * parameters added in the same order.
     */
    private final Map<String, String> paramMap = new LinkedHashMap<String, String>();
    private boolean cacheData = true;
    private boolean readFromCache = true;
    private boolean updateInBackground = false;
    private boolean secure = false;

    public JSONServiceOperation(LorsaviaService service, int operationId) {
        super(service, operationId);
    }

    @Override
    protected void run() throws Exception {
        String paramString = getParamString();
        // Must run before getCachedData or cache, which both read cacheFile.
        cacheFile = getCacheFileName(url, paramString);
        if (readFromCache) {
            String cached = getCachedData();
            if (cached != null) {
                // cacheIt is false because this text already came from the file.
                deliver(LorsaviaServiceHandler.SUCCESS, cached, null, false);
                if (updateInBackground && !stopped) {
                    // The refresh is written straight to the file without a second delivery, so
                    // the new text shows on the next run; a download failure here is thrown out of
                    // run after the cached answer went out.
                    cache(new String(download(url + paramString), "UTF-8").trim());
                }
                return;
            }
        }
        try {
            // Unlike the background refresh, this text is not trimmed, and storing it is left to
            // the receiver through CACHE_DATA.
            deliver(LorsaviaServiceHandler.SUCCESS, new String(download(url + paramString), "UTF-8"), null, cacheData);
        } catch (Exception e) {
            deliver(LorsaviaServiceHandler.ERROR, null, e.getMessage(), false);
        }
    }

    private void deliver(int status, String payload, String error, boolean cacheIt) {
        Bundle b = new Bundle();
        b.putInt(LorsaviaServiceHandler.STATUS_MESSAGE_KEY, status);
        b.putString(LorsaviaServiceHandler.PAYLOAD_MESSAGE_KEY, payload);
        b.putString(LorsaviaServiceHandler.ERROR_MESSAGE_KEY, error);
        b.putString(LorsaviaServiceHandler.CACHE_FILE_MESSAGE_KEY, cacheFile);
        b.putBoolean(LorsaviaServiceHandler.CACHE_DATA, cacheIt);
        b.putBoolean(LorsaviaServiceHandler.ENCRYPT_DATA, secure);
        // The message what is the operationId given to the constructor.
        deliver(operationId, b);
    }

    private void cache(String json) throws Exception {
        if (secure) {
            EncryptionHelper.encryptFile(new ByteArrayInputStream(json.getBytes("UTF-8")),
                    new FileOutputStream(cacheFile), EncryptionHelper.getEncryptCipher());
        } else {
            writeStringToFile(json, cacheFile);
        }
    }

    /**
     * The cached text for cacheFile, decrypted when the operation is secure; null when there is
     * none.
     */
    public String getCachedData() {
        try {
            File file = new File(cacheFile);
            // No file yet means a cache miss, and run goes on to download.
            if (!file.exists()) {
                return null;
            }
            byte[] data = secure ? EncryptionHelper.decryptFile(new FileInputStream(file))
                    : readStream(new FileInputStream(file));
            return new String(data, "UTF-8");
        } catch (Exception e) {
            // Any read or decrypt failure, including a cacheFile still null before run, also
            // counts as a miss.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A file in the application's cache folder named after the full request.
     */
    public String getCacheFileName(String url, String paramString) {
        // Names the file after the String hash of url plus parameters in hex; hashCode may be
        // negative, and toHexString then prints its unsigned form, so the name holds only hex
        // digits, never a minus sign.
        String name = "ws_" + Integer.toHexString((url + paramString).hashCode()) + ".json";
        return new File(LorsaviaApplication.getAppContext().getCacheDir(), name).getAbsolutePath();
    }

    /**
     * "?k=v&k=v" with the values Uri-encoded, or "" without parameters.
     */
    public String getParamString() {
        return WSBugReportOperation.getParamString(paramMap);
    }

    /**
     * Base URL + endpoint + document path. The standard arguments are added to params when it is
     * not null.
     */
    public static String createServiceUrl(Context context, String endpoint, String docPath, Map<String, String> params) {
        String base = context.getString(R.string.base_url);
        // A leading slash is added if missing: "items" and "/items" both give "/items", and null
        // gives "".
        String path = docPath == null ? "" : (docPath.startsWith("/") ? docPath : "/" + docPath);
        if (params != null) {
            // Only platform arguments are added here, not verification ones; params is changed in
            // place, while the returned URL carries no query.
            addStandardArguments(context, params, false, true);
        }
        return base + endpoint + path;
    }

    /**
     * Adds the verification arguments when verify is set, and the platform and app version when
     * platform is set. A null map is replaced by a new one.
     */
    public static Map<String, String> addStandardArguments(Context context, Map<String, String> map, boolean verify, boolean platform) {
        if (map == null) {
            map = new LinkedHashMap<String, String>();
        }
        if (verify) {
            AuthenticationHelper.getVerificationArgs(map);
        }
        if (platform) {
            // putIfAbsent keeps any os or appVersion the caller already set.
            map.putIfAbsent("os", "android");
            map.putIfAbsent("appVersion", context.getString(R.string.app_version));
        }
        return map;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public boolean isCacheData() {
        return cacheData;
    }

    public void setCacheData(boolean cacheData) {
        this.cacheData = cacheData;
    }

    public boolean isReadFromCache() {
        return readFromCache;
    }

    public void setReadFromCache(boolean readFromCache) {
        this.readFromCache = readFromCache;
    }

    public void setUpdateInBackground(boolean updateInBackground) {
        this.updateInBackground = updateInBackground;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }
}
