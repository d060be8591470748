/*
 * Request body for a spend action that Gson serializes with an input method, a code that is never
 * null, and the device's coordinates when they can be found. Both constructors call setLatLng
 * during construction. setLatLng takes the most accurate cached fix from getLastKnownLocation.
 * When there is no permission, no provider or no fix, lat and lng stay null, and Gson omits them
 * by default.
 */
package se.melterel.goloyalcore.models;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SpendBody {

    @SerializedName("input")
    @Expose
    private String input;
    @SerializedName("code")
    @Expose
    private String code;
    @SerializedName("lat")
    @Expose
    private Double lat;

    @SerializedName("lng")
    @Expose
    private Double lng;

    public SpendBody(String inputMethod, String code, Context context) {
        this.input = inputMethod;
        this.code = (code == null) ? "" : code;
        setLatLng(context);
    }

    /**
     * This constructor is meant for the input method "none". Other methods only log a debug hint
     * and still send an empty code.
     */
    public SpendBody(String inputMethod, Context context) {
        if (!"none".equals(inputMethod)) {
            Log.d(UseOfferBody.class.getSimpleName(), "You specified an input method but didn't provide a code");
        }
        this.input = inputMethod;
        this.code = "";
        setLatLng(context);
    }

    private void setLatLng(Context context) {
        Location bestLocation = getLastKnownLocation(context);
        if(bestLocation != null) {
            lat = bestLocation.getLatitude();
            lng = bestLocation.getLongitude();
        }
    }

    // Picks the most accurate last known location among the enabled providers
    private Location getLastKnownLocation(Context context) {
        Location bestLocation = null;
        // Only coarse location permission is checked. Without it, no provider is queried and null
        // comes back.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if(lm != null) {
                // getProviders(true) lists only enabled providers. A provider may have no cached
                // fix, and that provider is skipped.
                List<String> providers = lm.getProviders(true);
                for (String provider : providers) {
                    Location l = lm.getLastKnownLocation(provider);
                    if (l == null) {
                        continue;
                    }
                    // getAccuracy is an error radius in meters, so smaller is better. For example,
                    // a fix at 20 replaces one at 50.
                    if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                        bestLocation = l;
                    }
                }
            }
        }
        return bestLocation;
    }
}
