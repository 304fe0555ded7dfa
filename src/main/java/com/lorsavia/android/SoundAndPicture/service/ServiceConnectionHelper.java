/*
 * doBindService asks for the binding on a new thread through the application context. The
 * connection callback stores the service, sets serviceBound, passes the service to a
 * LorsaviaActivity and notifies the delegate. serviceBound and unbindRequested are shared between
 * doUnbindService and the callbacks and decide which side performs the unbind.
 */
package com.lorsavia.android.SoundAndPicture.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lorsavia.android.SoundAndPicture.activities.LorsaviaActivity;

/**
 * Binds an activity to LorsaviaService and relays connection events to a delegate.
 */
public class ServiceConnectionHelper {

    LorsaviaService service;
    boolean serviceBound = false;
    boolean unbindRequested = false;
    Activity activity;
    ServiceDelegate delegate;

    /**
     * The delegate is taken from the activity only when the activity implements ServiceDelegate.
     */
    public ServiceConnectionHelper(Activity activity) {
        this.activity = activity;

        if (activity instanceof ServiceDelegate) {
            delegate = (ServiceDelegate)activity;
        }
    }

    public ServiceConnectionHelper(Activity activity, ServiceDelegate delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    /** Defines callbacks for service binding, passed to bindService() */
    ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            if (unbindRequested) {
                // doUnbindService ran before the connection arrived.
                activity.getApplicationContext().unbindService(this);
                unbindRequested = false;
                return;
            }

            service = ((LorsaviaService.LorsaviaServiceBinder) localBinder).getService();
            if (service != null) {
                serviceBound = true;
            }
            // Only a LorsaviaActivity receives the service here; other callers read it through
            // getLorsaviaService.
            if (activity instanceof LorsaviaActivity) {
                ((LorsaviaActivity)activity).setLorsaviaService(service);
            }
            delegate.serviceConnected();
        }

        // serviceBound is left set, so a later doUnbindService still unbinds the connection.
        public void onServiceDisconnected(ComponentName className) {
            service = null;
            if (activity instanceof LorsaviaActivity) {
                ((LorsaviaActivity)activity).setLorsaviaService(null);
            }
            delegate.serviceDisconnected();
        }

    };

    /**
     * bindService runs on a new thread, so this returns before the binding is requested. Binding
     * and unbinding both use the application context, because unbindService must be called on the
     * context that bound the connection.
     */
    public void doBindService() {
        // Clears a request left by an earlier doUnbindService so this binding is kept.
        unbindRequested = false;
        Thread thread = new Thread(){
            public void run() {
                activity.getApplicationContext().bindService(new Intent(activity, LorsaviaService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            }
        };

        thread.start();
    }

    /**
     * Unbinds once the connection callback has marked the service bound. A call made before then
     * has the callback unbind instead.
     */
    public void doUnbindService() {
        if (serviceBound) {
            // Detach existing connection.
            activity.getApplicationContext().unbindService(serviceConnection);
            serviceBound = false;
        } else {
            // Example: doBindService followed by doUnbindService before the connection arrives
            // sets this flag; onServiceConnected then unbinds and returns without notifying the
            // delegate.
            unbindRequested = true;
        }
    }

    public boolean isServiceIsBound() {
        return serviceBound;
    }

    /**
     * Overrides the flag that decides whether doUnbindService unbinds now or defers to the
     * callback.
     */
    public void setServiceIsBound(boolean serviceIsBound) {
        this.serviceBound = serviceIsBound;
    }

    public LorsaviaService getLorsaviaService() {
        return service;
    }

    public void setLorsaviaService(LorsaviaService service) {
        this.service = service;
    }
}
