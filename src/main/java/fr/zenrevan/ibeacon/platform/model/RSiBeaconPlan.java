/*
 * Turns one synchronisation's JSON into a plan and matches nearby beacons against it. fromJson
 * reads the settings ("s"), listen ("l"), campaign ("c") and geofence ("g") sections and stamps
 * the plan with the current time. The plan is saved to and reloaded from private shared
 * preferences as Gson reflection JSON, so every instance field is part of the stored format.
 * filterCampaignsDuringRange walks the listen entries for one UUID and pairs each listen campaign
 * whose networks were met with the full campaign of the same uid from the "c" section.
 */
package fr.zenrevan.ibeacon.platform.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.zenrevan.ibeacon.platform.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;

import org.altbeacon.beacon.Beacon;

/**
*
* A plan.
* Plan is the global object, one received per syncronisation
* 
*/

public class RSiBeaconPlan {

	private final static String TAG = "RSiBeaconPlan";
	private final static Logger logger = Logger.getInstance();	
	private final static String PREFS_NAME = "RSiBeacon";
	
	/**
	 * Milliseconds since the epoch; fromJson sets it to the parse time, not to a value sent by the
	 * server.
	 */
	private long last = 0; // The date of the last sync
	private boolean echo = false; // Echo flag of the settings (s) section
	private ArrayList<RSiBeaconPlanListen> listen = null;
	private ArrayList<RSiBeaconCampaign> campaigns = null;
	private ArrayList<RSiBeaconGeofence> geofences = null;
	
	public RSiBeaconPlan() {
		this.last = 0;
		this.echo = false;
		this.listen = null;
		this.campaigns = null;
		this.geofences = null;
	}
	
	/**
	 * A missing section yields an empty list rather than null, so a plan built here always has all
	 * three lists, and an entry whose parser returns null is skipped.
	 */
	public static RSiBeaconPlan fromJson(JsonObject serialized) throws Exception {		
		if (serialized == null)
			throw new Exception("Invalid Json");
		
		RSiBeaconPlan plan = new RSiBeaconPlan();
		plan.last = System.currentTimeMillis();
		
        JsonArray ajo0;
        JsonObject jo0;
        int i;
        RSiBeaconPlanListen pl0;
        RSiBeaconCampaign c0;
        RSiBeaconGeofence gf0;
		
		// S section (settings)
        jo0 = serialized.getAsJsonObject("s");
        // Echo is on only when "s.echo" reads as "t" in any case; a missing section, a missing key
        // or any other value such as "true" leaves it false.
        if ((jo0 != null) && (jo0.get("echo") != null) && (jo0.get("echo").getAsString().equalsIgnoreCase("t")))
        	plan.echo = true;
        else
        	plan.echo = false;
        // L section (listen)
        ajo0 = serialized.getAsJsonArray("l");
        plan.listen = new ArrayList<RSiBeaconPlanListen>();
        if (ajo0 != null)
        	for(i=0; i<ajo0.size(); i++) {
        		pl0 = RSiBeaconPlanListen.fromJson(ajo0.get(i).getAsJsonObject());
        		if (pl0 != null)
        			plan.listen.add(pl0);
        	}
        // C section (campaigns)
        ajo0 = serialized.getAsJsonArray("c");
        plan.campaigns = new ArrayList<RSiBeaconCampaign>();
        if (ajo0 != null)
        	for(i=0; i<ajo0.size(); i++) {
        		c0 = RSiBeaconCampaign.fromJson(ajo0.get(i).getAsJsonObject());
        		if (c0 != null)
        			plan.campaigns.add(c0);
        	}
        // G section (geofences)
        ajo0 = serialized.getAsJsonArray("g");
        plan.geofences = new ArrayList<RSiBeaconGeofence>();
        if (ajo0 != null)
        	for(i=0; i<ajo0.size(); i++) {
        		gf0 = RSiBeaconGeofence.fromJson(ajo0.get(i).getAsJsonObject());
        		if (gf0 != null)
        			plan.geofences.add(gf0);
        	}
        
        return plan;
	}
	
	/**
	* Get from local the last plan 
	*/	
    public static RSiBeaconPlan getFromLocalDefault(Context context) throws Exception {
   	   
    	// Gson fills the private fields by reflection, so renaming a field makes plans saved
    	// before the rename lose that field on reload.
    	Gson gson = new Gson();
    	JsonParser parser = new JsonParser();
    	
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String plan = settings.getString("RSiBeaconPlan", "");
        // No stored plan, stored as the default empty string, gives null rather than an empty
        // plan.
        if ((plan != null) && (!plan.isEmpty())) {
        	JsonObject sp = parser.parse(plan).getAsJsonObject();
        	return gson.fromJson(sp, RSiBeaconPlan.class);
        }
        
        return null;
    }

    /**
	 * Save the local plan 
	 */	
    public void saveToLocalDefault(Context context) throws Exception {
    	
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        Gson gson = new Gson();
        // Gson writes the instance fields, including last and echo; the static TAG, logger and
        // PREFS_NAME are not written.
        String plan = gson.toJson(this);
        editor.putString("RSiBeaconPlan", plan);
        
        // commit writes synchronously and its boolean result is ignored here.
        editor.commit();

    }
    
	/**
	 * Filter campaign according to the list of beacons in the vicinity
	 */	
    public ArrayList<RSiBeaconFiltered> filterCampaignsDuringRange(String UUID, Collection<Beacon> beacons) throws Exception {
   	   
    	ArrayList<RSiBeaconFiltered> filtered = new ArrayList<RSiBeaconFiltered>();
        
        // Only listen entries whose UUID equals the ranged UUID, ignoring case, are considered;
        // the others are skipped.
        for(RSiBeaconPlanListen ppl:listen) {
        	if (!ppl.getUuid().equalsIgnoreCase(UUID))
        		continue;
        	
        	for(RSiBeaconPlanListenCampaign pplc:ppl.getCampaigns()) {
        		ArrayList<RSiBeaconPlanListenCampaignNetwork> metNetwork = new ArrayList<RSiBeaconPlanListenCampaignNetwork>();
        		
        		for(RSiBeaconPlanListenCampaignNetwork pplcn:pplc.getNetworks()) {
        			for(Beacon b:beacons) {
        				// A beacon counts only when its distance is known (not -1) and below 20;
        				// the contains test keeps a network listed once even when several beacons
        				// match it. Example: beacons X and Y both match network A and Y also
        				// matches B, so metNetwork becomes [A, B].
        				if ((b.getDistance() != -1) && (b.getDistance() < 20) && (!metNetwork.contains(pplcn)) && pplcn.checkIfNetworkMatchWithBeacon(b)) { // When the network is found on a beacon located into 20meters around
        					logger.d(TAG, "Beacon " + b.toString() + " matches with network " + pplcn.toString() + " of campaign " + pplc.toString());
        					metNetwork.add(pplcn);
        				}
        			}
        		}
        	
        		if (metNetwork.size() > 0) {
        			RSiBeaconFiltered filteredPlan = new RSiBeaconFiltered();
        			
        			// The loop does not stop at the first hit, so if several campaigns share the
        			// uid, the last one in the list is kept.
        			for(RSiBeaconCampaign c:campaigns)
        				if (pplc.getUid() == c.getUid())
        					filteredPlan.setCampaign(c);
        			
        			// A listen campaign with no full campaign of the same uid is logged and
        			// dropped, and the loop moves on to the next listen campaign.
        			if (filteredPlan.getCampaign() == null) {
        				logger.e(TAG, "Campaign " + pplc.getUid() + " is not ready in the campaign (c) section");
        				continue;
        			}
        			filteredPlan.setMatrix(metNetwork);
        			filtered.add(filteredPlan);
        		}
        	}
        }
        
        return filtered;
    }    
    
    // SETTER
    public void setLast(long last) {
		this.last = last;
	}
    
    // GETTER
    public ArrayList<RSiBeaconPlanListen> getListen() {
		return listen;
	}
    
    public ArrayList<RSiBeaconGeofence> getGeofences() {
    	return geofences;
    }
    
    public boolean echo() {
    	return this.echo;
    }
}
