/*
 * Parses one listen entry of a plan: the beacon UUID under "i" and the campaigns to watch for
 * under that UUID from the "c" array. A missing "c" gives an empty list, and a campaign whose
 * parser returns null is left out.
 */
package fr.zenrevan.ibeacon.platform.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 *
 * A plan listen section into a plan.
 * 
 */
public class RSiBeaconPlanListen {

	@SuppressWarnings("unused")
	private final static String TAG = "RSiBeaconPlanListen";
	private String uuid = null; // Only UUID is used
	private ArrayList<RSiBeaconPlanListenCampaign> campaigns = null;
	
	public RSiBeaconPlanListen() {
		this.uuid = null;
		this.campaigns = null;
	}
	
	/**
	 * Throws on null input; a missing "i" leaves uuid null, and
	 * RSiBeaconPlan.filterCampaignsDuringRange then calls equalsIgnoreCase on that value.
	 */
	public static RSiBeaconPlanListen fromJson(JsonObject serialized) throws Exception {		
		if (serialized == null)
			throw new Exception("Invalid Json");
		
		RSiBeaconPlanListen planListen = new RSiBeaconPlanListen();
		
		if (serialized.get("i") != null)
			planListen.uuid = serialized.get("i").getAsString();
		
        JsonArray ajo0 = serialized.getAsJsonArray("c");
        planListen.campaigns = new ArrayList<RSiBeaconPlanListenCampaign>();
        RSiBeaconPlanListenCampaign plc0;
        // Each array element must be a JSON object, because getAsJsonObject throws on any other
        // element type and stops the whole parse.
        if (ajo0 != null)
        	for(int i=0; i<ajo0.size(); i++) {
        		plc0 = RSiBeaconPlanListenCampaign.fromJson(ajo0.get(i).getAsJsonObject());
        		if (plc0 != null)
        			planListen.campaigns.add(plc0);
        	}
        
        return planListen;
	}
	
	// GETTER
	public String getUuid() {
		return uuid;
	}
	
	public ArrayList<RSiBeaconPlanListenCampaign> getCampaigns() {
		return campaigns;
	}
}
