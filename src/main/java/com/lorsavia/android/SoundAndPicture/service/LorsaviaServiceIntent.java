/*
 * Intent subclass that carries, besides its extras, a service id, a ServiceDelegate, an operation
 * type and three cache flags that all default to true. The constructors differ in which of these
 * they set. None of these fields go into the extras Bundle.
 */
package com.lorsavia.android.SoundAndPicture.service;

import android.content.Intent;
import android.os.Bundle;

public class LorsaviaServiceIntent extends Intent {

    public static final String LORSAVIA_EXTRA_URL = "lorsavia:url";
    /**
     * operationType starts at 0, so every constructor except the one taking a type leaves it at
     * OPERATION_TYPE_JSON.
     */
    public static final int OPERATION_TYPE_JSON = 0;
    public static final int OPERATION_TYPE_IMAGE = 1;

    private ServiceDelegate delegate;
    private int serviceId;
    private int operationType;

    // Options, defaulted to true
    private boolean cacheData = true;
    private boolean readFromCache = true;
    private boolean returnData = true;

    public LorsaviaServiceIntent(int serviceId, ServiceDelegate delegate) {
        this.serviceId = serviceId;
        this.delegate = delegate;
    }

    /**
     * The Bundle's entries are copied into this intent's extras.
     */
    public LorsaviaServiceIntent(int serviceId, ServiceDelegate delegate, Bundle data) {
        this.serviceId = serviceId;
        this.delegate = delegate;

        this.putExtras(data);
    }

    public LorsaviaServiceIntent(ServiceDelegate delegate, int serviceId, int operationType) {
        this.delegate = delegate;
        this.serviceId = serviceId;
        this.operationType = operationType;
    }

    /**
     * Runs the Bundle constructor first, then replaces the three defaults; operationType stays 0.
     */
    public LorsaviaServiceIntent(int serviceId, ServiceDelegate delegate, boolean cacheData,
                                  boolean readFromCache, boolean returnData, Bundle data) {

        this(serviceId, delegate, data);
        this.cacheData = cacheData;
        this.readFromCache = readFromCache;
        this.returnData = returnData;
    }

    /**
     * Merges into the existing extras; a key already present takes the new value.
     */
    public void addData(Bundle data) {

        this.putExtras(data);
    }

    public ServiceDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(ServiceDelegate delegate) {
        this.delegate = delegate;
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

    public boolean isReturnData() {
        return returnData;
    }

    public void setReturnData(boolean returnData) {
        this.returnData = returnData;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public void setOperationType(int type) {
        operationType = type;
    }

    public int getOperationType() {
        return operationType;
    }
}
