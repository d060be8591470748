/*
 * Parses one campaign reference inside a listen entry: its uid ("i"), name ("n") and the networks
 * ("m") that must be met for the campaign to apply. The uid is the key RSiBeaconPlan uses to find
 * the full campaign in its "c" section.
 */
package fr.zenrevan.ibeacon.platform.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 *
 * A campaign into a plan listen
 * 
 */

public class RSiBeaconPlanListenCampaign {

	@SuppressWarnings("unused")
	private final static String TAG = "RSiBeaconPlanListenCampaign";
	private int uid = 0;
	private String name = null;
	private ArrayList<RSiBeaconPlanListenCampaignNetwork> networks = null;
	
	public RSiBeaconPlanListenCampaign() {
		this.uid = 0;
		this.name = null;
		this.networks = null;
	}
	
	public static RSiBeaconPlanListenCampaign fromJson(JsonObject serialized) throws Exception {		
		if (serialized == null)
			throw new Exception("Invalid Json");
		
		RSiBeaconPlanListenCampaign planListenCampaign = new RSiBeaconPlanListenCampaign();
		
		// A missing "i" leaves uid at 0, so the uid lookup in RSiBeaconPlan would match only a
		// full campaign whose uid is also 0.
		if (serialized.get("i") != null)
			planListenCampaign.uid = serialized.get("i").getAsInt();
		if (serialized.get("n") != null)
			planListenCampaign.name = serialized.get("n").getAsString();
		
        // The networks are read from the key "m" here, while "c" holds campaigns one level up; a
        // missing "m" gives an empty list, so the campaign can never be matched.
        JsonArray ajo0 = serialized.getAsJsonArray("m");
        planListenCampaign.networks = new ArrayList<RSiBeaconPlanListenCampaignNetwork>();
        RSiBeaconPlanListenCampaignNetwork plcn0;
        if (ajo0 != null)
        	for(int i=0; i<ajo0.size(); i++) {
        		plcn0 = RSiBeaconPlanListenCampaignNetwork.fromJson(ajo0.get(i).getAsJsonObject());
        		if (plcn0 != null)
        			planListenCampaign.networks.add(plcn0);
        	}
        
        return planListenCampaign;
	}
	
	public int getUid() {
		return uid;
	}
	
	public ArrayList<RSiBeaconPlanListenCampaignNetwork> getNetworks() {
		return networks;
	}
}
