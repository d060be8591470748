/*
 * Pairs a beacon's JSON record with an integer range; the manager sorts by range and copies it
 * into the record as "_RK".
 */
package fr.zenrevan.chorus.iBeaconV2;

import com.google.gson.JsonObject;

public class RSiBeaconV2Object {
    public int range = 0;
    public JsonObject src = null;
}
