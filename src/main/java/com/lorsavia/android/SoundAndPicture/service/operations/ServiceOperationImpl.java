/*
 * Gives each operation its lifecycle. startOperation spawns a new thread that calls the subclass's
 * run() unless stopOperation has already set the volatile stopped flag, and then tells
 * service.operationEnded in a finally block, so that call comes even when run() throws. Subclasses
 * hand results out through deliver, which checks the flag at send time, and fetch data with
 * download, which uses the HttpClient given through setHttpClient before the start. readStream and
 * writeStringToFile are static helpers for byte and file I/O that any caller may use.
 */
package com.lorsavia.android.SoundAndPicture.service.operations;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorsavia.android.SoundAndPicture.service.LorsaviaService;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Base of the service operations: runs run() on a worker thread, delivers one Message to the
 * handler unless stopped, and always frees its slot in the service afterwards.
 */
public abstract class ServiceOperationImpl implements ServiceOperation {

    protected LorsaviaService service;
    protected int operationId;
    protected String url;
    protected Handler handler;
    protected HttpClient httpClient;
    private String requester;
    /**
     * Volatile because stopOperation sets it on the caller's thread while the worker thread reads
     * it, so the worker sees the change without locking.
     */
    protected volatile boolean stopped = false;

    public ServiceOperationImpl(LorsaviaService service, int operationId) {
        this.service = service;
        this.operationId = operationId;
    }

    /**
     * The operation's work, run on the worker thread.
     */
    protected abstract void run() throws Exception;

    @Override
    public void startOperation() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Covers an operation stopped after it was queued but before its thread ran:
                    // run() is skipped, but operationEnded below still fires.
                    if (!stopped) {
                        ServiceOperationImpl.this.run();
                    }
                } catch (Exception e) {
                    // Failures, including the IOException from download, are only printed; nothing
                    // is delivered for them unless run() delivered before throwing.
                    e.printStackTrace();
                } finally {
                    // With no service there is nobody to tell, so the thread just ends.
                    if (service != null) {
                        service.operationEnded(ServiceOperationImpl.this);
                    }
                }
            }
        }.start();
    }

    @Override
    public boolean stopOperation() {
        stopped = true;
        // The flag alone keeps deliver from sending, so this can always answer true; a network
        // call already under way in run() is not interrupted and its result is dropped at deliver.
        return true;
    }

    /**
     * Sends the handler one message, unless the operation was stopped.
     */
    protected void deliver(int what, Bundle data) {
        // The flag is read at send time, so a stop that comes at any point before this check drops
        // the message; with no handler, nothing is sent either.
        if (!stopped && handler != null) {
            Message msg = handler.obtainMessage(what);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * GETs the address and returns the body. A status other than 200 throws an IOException whose
     * message is the server's answer.
     */
    protected byte[] download(String address) throws IOException {
        HttpResponse response = httpClient.execute(new HttpGet(address));
        HttpEntity entity = response.getEntity();
        // An empty body stands in when the response has no entity, so the status check below still
        // has text to work from.
        byte[] body = new byte[0];
        if (entity != null) {
            body = readStream(entity.getContent());
        }
        // The body is read before the status so that a failed answer's text is at hand; reading it
        // through readStream also closes the content stream.
        int code = response.getStatusLine().getStatusCode();
        if (code != 200) {
            String text = new String(body, "UTF-8").trim();
            // For example, a 404 whose body is "not found\n" throws IOException("not found"), and
            // a 500 with an empty body throws with the status line as its message.
            throw new IOException(text.length() > 0 ? text : response.getStatusLine().toString());
        }
        return body;
    }

    public static byte[] readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream; each pass copies up to 8192 bytes.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed even when reading fails, so the caller must not use it again.
            in.close();
        }
    }

    public static void writeStringToFile(String data, String fileName) throws IOException {
        // An existing file is replaced; the text is written as UTF-8 bytes.
        OutputStream out = new FileOutputStream(fileName);
        try {
            out.write(data.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    @Override
    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public String getRequester() {
        return requester;
    }

    @Override
    public void setRequester(String requester) {
        this.requester = requester;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
