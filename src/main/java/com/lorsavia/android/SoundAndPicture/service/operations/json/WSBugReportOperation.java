/*
 * Sends a bug report to the bug report endpoint as a fire-and-forget HTTP GET on a new background
 * thread. The factory collects the app, OS and report fields in a map and turns them into a query
 * string with getParamString. It then starts the thread and returns at once with an operation
 * object that holds no request state, so the reply never reaches the caller. Any failure,
 * including a socket timeout, ends in a logged stack trace.
 */
package com.lorsavia.android.SoundAndPicture.service.operations.json;

import android.content.Context;
import android.net.Uri;

import com.lorsavia.android.SoundAndPicture.service.LorsaviaService;
import com.lorsavia.android.SoundAndPicture.service.operations.JSONServiceOperation;
import com.lorsavia.android.SoundAndPicture.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class WSBugReportOperation {
    private static final String logTag = "BugReportOperation";
    
    private static final String endpointName = "WSBugReport.json";
    
    private static final Class metadataClass = PagesMetadata.class;
    
    public static WSBugReportOperation createBugReportOperation(Context context, String appName, 
                String appVersion, String sysVersion, String shortName, String bugReport,
                BugType bugReportType) {
        WSBugReportOperation operation = new WSBugReportOperation();
        
        // A HashMap keeps no fixed order, so the query parameters can appear in any order.
        Map<String, String> args = new HashMap<String, String>();
        args = addArgument(args, "appName", appName);
        args = addArgument(args, "appVersion", appVersion);
        args = addArgument(args, "os", "Android");
        args = addArgument(args, "osVersion", sysVersion);
        // The enum's toString gives the constant name, so the value sent is EXCEPTION or
        // DEV_REPORT.
        args = addArgument(args, "bugReportType", bugReportType.toString());
        args = addArgument(args, "shortName", shortName);
        args = addArgument(args, "bugReport", bugReport);
        
        final String requestUrl = JSONServiceOperation.createServiceUrl(context, endpointName, null, args) + getParamString(args);
        LogWrapper.e(logTag, requestUrl);
        // The client is fetched on the calling thread and captured, along with the final URL, by
        // the anonymous thread.
        final HttpClient httpclient = LorsaviaService.getThreadSafeHttpClient();
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpGet httpget = new HttpGet(requestUrl);
                    HttpResponse response = httpclient.execute(httpget);
                    
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
    
                        // Closing the unread body releases the connection. Only its declared
                        // length is logged.
                        entity.getContent().close();
                        LogWrapper.d(logTag, "Response from exception handler " + entity.getContentLength());
                    }
                } catch (SocketTimeoutException e) {
                    LogWrapper.e(logTag, LogWrapper.getStackTraceString(e));
                } catch (Exception e) {
                    LogWrapper.e(logTag, LogWrapper.getStackTraceString(e));
                }
                
            }
        }.start();
        
        
        return operation;
    }
    
    /**
     * Stores the value, which getParamString encodes, and returns the same map, so calls can be
     * chained.
     */
    public static Map<String, String> addArgument(Map<String, String> map, String key, String value) {
        map.put(key, value);
        return map;
    }
    
    /**
     * Returns an empty string for a null map. Keys are appended as they are, and only values go
     * through Uri.encode; for example, {appName: My App} becomes ?appName=My%20App.
     */
    public static String getParamString(Map<String, String> paramMap) {
        if (paramMap == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder("?");
        for (String key : paramMap.keySet()) {
            sb.append(key);
            sb.append("=");
            sb.append(Uri.encode(paramMap.get(key)));
            sb.append("&");
        }
        
        // remove trailing ampersand 
        sb.deleteCharAt(sb.length() - 1);
        
        LogWrapper.d(logTag, "getParamString: " + sb.toString());
        return sb.toString();
    }
    
    /**
     * These are the kinds of bug report a caller can pass to createBugReportOperation.
     */
    public enum BugType {
        EXCEPTION,
        DEV_REPORT
    }

}
