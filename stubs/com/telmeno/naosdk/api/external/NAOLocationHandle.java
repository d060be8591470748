/*
 * Local stand-in for the NAO SDK's NAOLocationHandle (not the vendor's code; the NAO SDK is not
 * served by Maven Central). An indoor-positioning engine is not rebuilt: the positions come from
 * Android's LocationManager, GPS provider (on a host, fed by the test or the start program), and
 * are handed to the NAOLocationListener as they are. As with the real SDK, the altitude carries
 * the level (the app reads level = altitude / 5). The handle runs its service class while started.
 */
package com.telmeno.naosdk.api.external;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class NAOLocationHandle {

    private static final long MIN_INTERVAL_MS = 1000;

    private final Context context;
    private final Class<?> serviceClass;
    private final String apiKey;
    private final NAOLocationListener locationListener;
    private final NAOSensorsListener sensorsListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean started = false;
    private boolean fixAvailable = false;

    private final LocationListener source = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            report(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            setFixAvailable(false);
            sensorsListener.requiresLocationOn();
        }
    };

    public NAOLocationHandle(Context context, Class<?> serviceClass, String apiKey,
                             NAOLocationListener locationListener, NAOSensorsListener sensorsListener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.serviceClass = serviceClass;
        this.apiKey = apiKey;
        this.locationListener = locationListener;
        this.sensorsListener = sensorsListener;
    }

    /** There is no site data to fetch for the local source; only the key is checked. */
    public void synchronizeData(final NAOSyncListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (apiKey == null || apiKey.isEmpty()) {
                    listener.onSynchronizationFailure(NAOERRORCODE.INVALID_API_KEY, "No API key");
                } else {
                    listener.onSynchronizationSuccess();
                }
            }
        });
    }

    public void start() {
        if (started) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            locationListener.onError(NAOERRORCODE.GENERIC_ERROR, "No location service");
            return;
        }
        try {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_INTERVAL_MS, 0, source, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            locationListener.onError(NAOERRORCODE.GENERIC_ERROR, e.getMessage());
            return;
        }
        started = true;
        if (serviceClass != null) {
            context.startService(new Intent(context, serviceClass));
        }
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            sensorsListener.requiresLocationOn();
        }
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            manager.removeUpdates(source);
        }
        if (serviceClass != null) {
            context.stopService(new Intent(context, serviceClass));
        }
        setFixAvailable(false);
    }

    private void report(Location location) {
        if (!started || location == null) {
            return;
        }
        setFixAvailable(true);
        locationListener.onLocationChanged(location);
    }

    private void setFixAvailable(boolean available) {
        if (fixAvailable != available) {
            fixAvailable = available;
            locationListener.onLocationStatusChanged(available ? TNAOFIXSTATUS.NAO_FIX_AVAILABLE : TNAOFIXSTATUS.NAO_FIX_UNAVAILABLE);
        }
    }
}
