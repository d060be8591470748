/*
 * Parses one network of a listen campaign and decides whether a ranged beacon belongs to it. A
 * beacon matches when the text "id2-id3" fully matches the network's regular expression. The "m"
 * object is kept as raw JSON for later users through getMeta.
 */
package fr.zenrevan.ibeacon.platform.model;

import com.google.gson.JsonObject;

import fr.zenrevan.ibeacon.platform.utils.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.altbeacon.beacon.Beacon;

/**
 *
 * A network into a plan listen campaign
 * 
 */

public class RSiBeaconPlanListenCampaignNetwork {

	private final static String TAG = "RSiBeaconPlanListenCampaignNetwork";
	private final static Logger logger = Logger.getInstance();
	
	private int uid = 0;
	private String ref = null;
	private String name = null;
	private String regex = null;
	private JsonObject meta = null;
	
	public RSiBeaconPlanListenCampaignNetwork() {
		this.uid = 0;
		this.ref = null;
		this.name = null;
		this.regex = null;
		this.meta = null;
	}
	
	public static RSiBeaconPlanListenCampaignNetwork fromJson(JsonObject serialized) throws Exception {		
		if (serialized == null)
			throw new Exception("Invalid Json");
		
		RSiBeaconPlanListenCampaignNetwork net = new RSiBeaconPlanListenCampaignNetwork();
		
		if (serialized.get("i") != null)
			net.uid = serialized.get("i").getAsInt();
		if (serialized.get("e") != null)
			net.ref = serialized.get("e").getAsString();
		if (serialized.get("n") != null)
			net.name = serialized.get("n").getAsString();
		if (serialized.get("r") != null)
			net.regex = serialized.get("r").getAsString();
		// Unlike the other keys, "m" is read with no null check; getAsJsonObject returns null when
		// the key is absent, so meta is null then.
		net.meta = serialized.getAsJsonObject("m");
		
        return net;
	}
	
	// GETTER
	public int getUid() {
		return uid;
	}
	
	public String getRef() {
		return ref;
	}
	
	public JsonObject getMeta() {
		return meta;
	}
	
	/**
	 * Returns false rather than throwing both when no regex was given and when the regex cannot be
	 * compiled; a bad pattern is logged on every call, since it is compiled again each time.
	 */
	public boolean checkIfNetworkMatchWithBeacon(Beacon b) throws Exception {
		if (regex == null)
			return false;
		// The beacon is identified by "id2-id3"
		String bid = b.getId2() + "-" + b.getId3();
		try {
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(bid);
			if (m.matches())
				return true;
		} catch(Exception e) {
			logger.e(TAG, "Invalid pattern " + regex);			
		}
		return false;
	}
}
