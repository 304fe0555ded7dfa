/*
 * Bound service that limits HTTP operations through two independent queues, one for
 * JSONServiceOperation and one for every other operation, each with at most two active at once. An
 * added operation starts at once with the shared static client if its queue has a free slot;
 * otherwise it waits in that queue's pending list, at the back or the front. A finished operation
 * must be reported through operationEnded, which frees its slot and starts the next pending one.
 * Each queue has its own lock, and cancellation matches operations by the requester string stored
 * when they were queued.
 */
package com.lorsavia.android.SoundAndPicture.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.lorsavia.android.SoundAndPicture.service.operations.ImageServiceOperation;
import com.lorsavia.android.SoundAndPicture.service.operations.JSONServiceOperation;
import com.lorsavia.android.SoundAndPicture.service.operations.ServiceOperation;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * A service that runs JSON and non-JSON service operations on separate queues.
 * All operations share one static multi-threaded HttpClient.
 */
public class LorsaviaService extends Service {

    private final static String logTag = "LorsaviaService";

    /**
     * Guards activeOperations and pendingOperations; the JSON lists use their own lock, so the two
     * queues never wait on each other.
     */
    private final Object operationLock = new Object();
    private final Object jsonOperationLock = new Object();
    
    /**
     * All four lists are null until onCreate runs.
     */
    private LinkedList<ServiceOperation> pendingOperations;
    private LinkedList<ServiceOperation> activeOperations;
    /**
     * Counts only active non-JSON operations; the JSON queue has its own cap of two, so up to four
     * operations can be active at once.
     */
    private static final int MAX_CONCURRENT_OPERATIONS = 2;
    private LinkedList<JSONServiceOperation> activeJsonOperations;
    private LinkedList<JSONServiceOperation> pendingJsonOperations;
    private static final int MAX_CONCURRENT_JSON_OPERATIONS = 2;
    /**
     * Each bind gets this same binder, whose getService hands the running instance to clients in
     * the same process.
     */
    private final IBinder binder = new LorsaviaServiceBinder();

    // Thread safe HTTP client object.
    private static DefaultHttpClient httpClient = getThreadSafeHttpClient();


    public class LorsaviaServiceBinder extends Binder {
        public LorsaviaService getService() { 
            return LorsaviaService.this;
        }
    }

    /**
     * ThreadSafeClientConnManager lets all concurrently active operations share one client; plain
     * http is registered on port 80 and https on port 443.
     */
    public static DefaultHttpClient getThreadSafeHttpClient() {
        HttpParams params = new BasicHttpParams();
        SchemeRegistry registry = new SchemeRegistry();
        registry.register( new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register( new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // Values are milliseconds: a 60 s socket read timeout and a 3 s connect timeout; stale
        // checking tests pooled connections before reuse.
        HttpConnectionParams.setSoTimeout(params, 60000);
        HttpConnectionParams.setConnectionTimeout(params, 3000);
        HttpConnectionParams.setStaleCheckingEnabled(params, true);

		// Set an explicit socket buffer size for this HTC model.
        if( Build.MODEL.equalsIgnoreCase("ARD6400L") && Build.PRODUCT.equalsIgnoreCase("htc_mecha")) {
            HttpConnectionParams.setSocketBufferSize(params, 8192);
        }

        ClientConnectionManager manager =
                new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(manager, params);
    }

    /**
     * Operations already started keep the client they were given; those started afterwards get the
     * new one from startServiceOperation or startJsonOperation.
     */
    public static void refreshHttpClient() {
        httpClient = getThreadSafeHttpClient();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The queue methods dereference these lists, so they must not be called before onCreate.
        activeOperations = new LinkedList<ServiceOperation>();
        activeJsonOperations = new LinkedList<JSONServiceOperation>();
        pendingOperations = new LinkedList<ServiceOperation>();
        pendingJsonOperations = new LinkedList<JSONServiceOperation>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

    }

    /**
     * Adds an operation to the queue for processing. Operations processed in a FIFO manner.
     * @param operation
     */
    public void addOperationToQueue(ServiceOperation operation, Object requester) {

        // With assertions disabled, a null requester instead fails with NullPointerException at
        // toString.
        assert requester != null : "Service requester should not be null";
        // JSON operations go to their own queue and never take a slot in the non-JSON lists.
        if (operation instanceof JSONServiceOperation) {
            addJsonOperationToQueue((JSONServiceOperation)operation, requester);
        } else {
            // Non-JSON service operation
            operation.setRequester(requester.toString());

            synchronized (operationLock) {
                // Example: with two operations active, a third call appends to pending; when one
                // ends, operationEnded starts the head of pending.
                if (activeOperations.size() < MAX_CONCURRENT_OPERATIONS) {
                    startServiceOperation(operation);
                } else {
                    pendingOperations.add(operation);
                }
            }
        }
    }

    /**
     * Adds an operation to the queue, but will put it in front of any pending operations (not active
     * operations).
     * @param operation
     * @param requester
     */
    public void addOperationToFrontOfQueue(ServiceOperation operation, Object requester) {

        assert requester != null : "Service requester should not be null";

        if (operation instanceof JSONServiceOperation) {
            // Pass through to the JSON version of this method.
            addJsonOperationToFrontOfQueue((JSONServiceOperation)operation, requester);
        } else {
            // Non-JSON service operation
            operation.setRequester(requester.toString());

            synchronized (operationLock) {
                if (activeOperations.size() < MAX_CONCURRENT_OPERATIONS) {
                    startServiceOperation(operation);
                } else {
                    // Both branches put the operation at the head, since add(0, x) on an empty
                    // list equals add(x). Repeated front inserts run newest first: pending [A, B],
                    // then X, then Y, gives [Y, X, A, B].
                    if (pendingOperations.size() > 0) {
                        pendingOperations.add(0, operation);
                    } else {
                        pendingOperations.add(operation);
                    }
                }
            }
        }
    }

    /**
     * Adds a JSON operation to the queue.  This is kept separate from the non-JSON request queue.
     * @param operation
     */
    public void addJsonOperationToQueue(JSONServiceOperation operation, Object requester) {

        assert requester != null : "Service requester should not be null";
        operation.setRequester(requester.toString());

        // The operation starts while the lock is held, so startOperation runs with
        // jsonOperationLock taken.
        synchronized (jsonOperationLock) {
            if (activeJsonOperations.size() < MAX_CONCURRENT_JSON_OPERATIONS) {
                startJsonOperation(operation);
            } else {
                pendingJsonOperations.add(operation);
            }
        }
    }

    /**
     * Adds an operation to the json queue, but will put it in front of any pending operations (not active
     * operations).
     * @param operation
     * @param requester
     */
    public void addJsonOperationToFrontOfQueue(JSONServiceOperation operation, Object requester) {

        assert requester != null : "Service requester should not be null";

        operation.setRequester(requester.toString());

        synchronized (jsonOperationLock) {
            if (activeJsonOperations.size() < MAX_CONCURRENT_JSON_OPERATIONS) {
                startJsonOperation(operation);
            } else {
                if (pendingJsonOperations.size() > 0) {
                    pendingJsonOperations.add(0, operation);
                } else {
                    pendingJsonOperations.add(operation);
                }
            }
        }
    }

    /**
     * Called only with operationLock held; the operation joins activeOperations before starting so
     * its slot is counted while it runs.
     */
    private void startServiceOperation(ServiceOperation operation) {
        activeOperations.add(operation);
        operation.setHttpClient(httpClient);
        operation.startOperation();
    }

    private void startJsonOperation(JSONServiceOperation operation) {
        // Callers already hold jsonOperationLock; Java monitors are reentrant, so taking it again
        // here does not block.
        synchronized (jsonOperationLock) {
        activeJsonOperations.add(operation);
        operation.setHttpClient(httpClient);
        operation.startOperation();
    }
    }

    /**
     * Slots are freed only here, so an operation that never reports its end keeps its slot and can
     * stall the pending work behind it.
     */
    public void operationEnded(ServiceOperation operation) {
        if (operation instanceof JSONServiceOperation) {
            // Pass through to the JSON version of this method.
            jsonOperationEnded((JSONServiceOperation) operation);
        } else {
            // Non-JSON operation.
            synchronized (operationLock) {
                // Removing first and then starting at most one pending operation keeps the active
                // count within the cap.
                activeOperations.remove(operation);
                startNextOperation();
            }
        }
    }

    public void jsonOperationEnded(JSONServiceOperation operation) {

        synchronized (jsonOperationLock) {
            activeJsonOperations.remove(operation);
            startNextJsonOperation();
        }

    }

    /**
     * Runs under operationLock from operationEnded; it does nothing when pending is empty or the
     * cap is still reached.
     */
    private void startNextOperation() {
        if (pendingOperations.size() > 0) {
            if (activeOperations.size() < MAX_CONCURRENT_OPERATIONS) {
                startServiceOperation(pendingOperations.removeFirst());
            }
        }
    }

    private void startNextJsonOperation() {

        if (pendingJsonOperations.size() > 0) {
            if (activeJsonOperations.size() < MAX_CONCURRENT_JSON_OPERATIONS) {
                startJsonOperation(pendingJsonOperations.removeFirst());
            }
        }

    }

    /**
     * Pending operations are dropped only if stopOperation returns true; active ones are only told
     * to stop and stay in the active list until operationEnded removes them. An exception ends the
     * scan of that queue, but the JSON queue is still checked.
     */
    public void cancelRequests(Object requester) {
        String requestString = requester.toString();
        
        synchronized (operationLock) {            
            try {
                // Matches are collected and removed after the loop, since changing the list during
                // iteration would make the iterator throw ConcurrentModificationException.
                LinkedList<ServiceOperation> removeList = new LinkedList<ServiceOperation>();            


                // Check pending.
                Iterator<ServiceOperation> iterPending = pendingOperations.iterator();
                Object operationRequester;
                ServiceOperation operation;

                while(iterPending.hasNext()) {
                    operation = iterPending.next();
                    operationRequester = operation.getRequester();

                    // Requesters are stored as strings at enqueue, so equal toString values match;
                    // operations with no requester never match.
                    if (operationRequester != null && operationRequester.equals(requestString)) {
                        if (operation.stopOperation()) {
                            removeList.add(operation);
                        }
                    }
                }

                if (removeList.size() > 0) {
                    pendingOperations.removeAll(removeList);
                }

                // Check active.
                Iterator<ServiceOperation> iterActive = activeOperations.iterator();

                while(iterActive.hasNext()) {
                    operation = iterActive.next();
                    operationRequester = operation.getRequester();

                    if (operationRequester != null && operationRequester.equals(requestString)) {
                        operation.stopOperation();
                    }
                }

            } catch (Exception ex) {
                //Do nothing.
            }
        }


        // The JSON queue is scanned after operationLock is released, so this method never holds
        // both locks together.
        synchronized (jsonOperationLock) {
            try {
                LinkedList<JSONServiceOperation> removeList = new LinkedList<JSONServiceOperation>();            

                // Check pending.
                Iterator<JSONServiceOperation> iterPending = pendingJsonOperations.iterator();
                Object operationRequester;
                JSONServiceOperation operation;

                while(iterPending.hasNext()) {
                    operation = iterPending.next();
                    operationRequester = operation.getRequester();

                    if (operationRequester != null && operationRequester.equals(requestString)) {
                        if (operation.stopOperation()) {
                            removeList.add(operation);
                        }
                    }
                }
                if (removeList.size() > 0) {
                    pendingJsonOperations.removeAll(removeList);
                }

                // Check active.
                Iterator<JSONServiceOperation> iterActive = activeJsonOperations.iterator();

                while(iterActive.hasNext()) {
                    operation = iterActive.next();
                    operationRequester = operation.getRequester();

                    if (operationRequester != null && operationRequester.equals(requestString)) {
                        operation.stopOperation();
                    }
                }

            } catch (Exception ex) {
                //Do nothing.
            }
        }
    }

    /**
     * Cancels only image operations for this URL whose returnData is set; others for the same URL
     * keep running. Active matches are stopped but stay listed until operationEnded.
     */
    public void cancelImageRequests(String url) {
        synchronized (operationLock) {
            try {
                LinkedList<ServiceOperation> removeList = new LinkedList<ServiceOperation>();

                // Check pending.
                Iterator<ServiceOperation> iterPending = pendingOperations.iterator();
                ServiceOperation operation;

                while(iterPending.hasNext()) {
                    operation = iterPending.next();

                    // Because && short-circuits, stopOperation is called only on operations that
                    // pass all the other checks.
                    if (operation instanceof ImageServiceOperation && operation.getUrl().equals(url)
                            && ((ImageServiceOperation)operation).isReturnData() && operation.stopOperation()) {
                        removeList.add(operation);
                    }
                }

                if (removeList.size() > 0) {
                    pendingOperations.removeAll(removeList);
                }

                // Check active.
                Iterator<ServiceOperation> iterActive = activeOperations.iterator();

                while(iterActive.hasNext()) {
                    operation = iterActive.next();

                    if (operation instanceof ImageServiceOperation && operation.getUrl().equals(url)
                            && ((ImageServiceOperation)operation).isReturnData()) {
                        operation.stopOperation();
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the current static client, which refreshHttpClient may replace.
     */
    public static HttpClient getHttpClient() {
        return httpClient;
    }

}
