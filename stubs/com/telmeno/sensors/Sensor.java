/*
 * Local stand-in for the NAO SDK's sensors (not the vendor's code): the state that every sensor
 * proxy of the stand-in keeps. The engine that would read the sensors is not rebuilt (see
 * NAOLocationHandle), so a sensor only keeps its observer and listeners and is switched on and off.
 */
package com.telmeno.sensors;

import android.content.ContextWrapper;

import com.telmeno.models.SensorEvent;
import com.telmeno.models.SensorEventListener;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.ISensorProxy;

import java.util.concurrent.CopyOnWriteArrayList;

abstract class Sensor implements ISensorProxy {

    /** setState's first argument: 0 starts the sensor, 1 stops it. */
    private static final int STATE_START = 0;

    protected final ContextWrapper context;
    protected ISensorObserver observer;
    private final CopyOnWriteArrayList<SensorEventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean running = false;

    Sensor(ContextWrapper context, ISensorObserver observer) {
        this.context = context;
        this.observer = observer;
    }

    public void setObserver(ISensorObserver observer) {
        this.observer = observer;
    }

    /** A listener is added once, however often it is passed. */
    public void addListener(SensorEventListener listener) {
        listeners.addIfAbsent(listener);
    }

    /** state 0 starts the sensor, 1 stops it; source tells who asked (1: the logger). */
    public void setState(int state, int source) {
        if (state == STATE_START) {
            if (!running) {
                running = true;
                onStart();
            }
        } else {
            stop();
        }
    }

    public void stop() {
        running = false;
    }

    protected void onStart() {
    }

    protected void notifyListeners(SensorEvent event) {
        for (SensorEventListener listener : listeners) {
            listener.onSensorEvent(event);
        }
    }
}
