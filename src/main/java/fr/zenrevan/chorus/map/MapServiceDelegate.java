/*
 * Lets the linked map screen receive typed position updates and report its current geolocation
 * type and deadline.
 */
package fr.zenrevan.chorus.map;

import android.app.Activity;

public interface MapServiceDelegate {
    void geolocUpdateCurrentPosType(int geolocType, int altitudeLevel, double x, double y, boolean removeCurrent) throws Exception;
    Activity getCurrentActivityForAuthorisations();
    int getGeolocType();
    long getGeolocDate();
} ;
