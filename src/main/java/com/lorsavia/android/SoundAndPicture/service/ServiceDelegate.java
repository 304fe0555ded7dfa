package com.lorsavia.android.SoundAndPicture.service;

import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * Callbacks for a requester: an operation's success or failure with its result and service id, and
 * the service connecting or disconnecting.
 */
public interface ServiceDelegate {
    public void didFinishServiceOperation(WSBase result, int serviceId);
    public void didFailServiceOperation(WSBase result, int serviceId);
    public void serviceConnected();
    public void serviceDisconnected();
}
