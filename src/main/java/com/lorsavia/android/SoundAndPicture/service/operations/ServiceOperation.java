package com.lorsavia.android.SoundAndPicture.service.operations;

import org.apache.http.client.HttpClient;

/**
 * A unit of work that LorsaviaService queues and runs. It reports back through its handler and
 * ends by calling LorsaviaService.operationEnded.
 */
public interface ServiceOperation {
    public void startOperation();
    /**
     * Asks the operation to stop. A stopped operation delivers nothing. Returns true when the
     * operation will not deliver, so a pending one can be dropped from the queue.
     */
    public boolean stopOperation();
    public void setHttpClient(HttpClient httpClient);
    public String getRequester();
    public void setRequester(String requester);
    public String getUrl();
}
