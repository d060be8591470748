/*
 * Turns each scanned beacon within 15 distance units into an object the engine can compile. It
 * decodes bit fields of the major and minor into named properties and buckets the distance into
 * ranges 0–5. Objects are grouped by the decoded "mi" value, so beacons sharing it are compiled
 * together.
 */
package fr.zenrevan.chorus.beacon.afapark;

import com.google.gson.JsonObject;

import fr.zenrevan.chorus.iBeaconV2.RSiBeaconV2BeaconTransformerDefault;
import fr.zenrevan.chorus.iBeaconV2.RSiBeaconV2Object;

import org.altbeacon.beacon.Beacon;

public class BeaconMillenaireTransformer extends RSiBeaconV2BeaconTransformerDefault {

	/**
	 * Bits 0 and 12–15. Clearing them keeps bits 1–11 for "mi".
	 */
	private static int mi_mask = Integer.parseInt("1111000000000001", 2);
	private static int mi_mask1 = Integer.parseInt("0010000000000000", 2);
	private static int mi_mask2 = Integer.parseInt("0100000000000000", 2);
	private static int mi_mask3 = Integer.parseInt("1000000000000000", 2);		
	
	/**
	 * Not read in the shown code.
	 */
	private static int ma_mask = Integer.parseInt("1111111111110001", 2);				
	/**
	 * Each bit-field mask here has a companion "_" constant equal to its lowest bit. Dividing by
	 * it shifts the field down, giving 0–15.
	 */
	private static int ma_mask1 = Integer.parseInt("0000000011110000", 2);
	private static int ma_mask1_ = Integer.parseInt("0000000000010000", 2);
	private static int ma_mask2 = Integer.parseInt("0000111100000000", 2);
	private static int ma_mask2_ = Integer.parseInt("0000000100000000", 2);
	private static int ma_mask3 = Integer.parseInt("1111000000000000", 2);
	private static int ma_mask3_ = Integer.parseInt("0001000000000000", 2);
	
	@Override
	public RSiBeaconV2Object transform(Beacon beacon) throws Exception {
		if ( beacon == null )
			return null;
		
		double nearestDistance = beacon.getDistance();
		// A distance of -1 means it could not be estimated. Both that and distances over 15 return
		// null, and no object is produced for the beacon.
		if ( nearestDistance == -1 ||
			 nearestDistance > 15 )  /* Hardcode 15 */
				return null;
		
		JsonObject src = new JsonObject();
		
		int valMajor = beacon.getId2().toInt();
		int valMinor = beacon.getId3().toInt();

		// Decode Minor
		int decodedVal = valMinor;
		
		// OR then subtract clears bits 0 and 12–15, and dividing by 2 drops bit 0. Example: minor
		// 8198 (0010000000000110) gives mi 3, e1 1, e2 0, e3 0.
		int valMi = (( decodedVal | mi_mask ) - mi_mask) / 2;
		
		decodedVal = valMinor;
		// Dividing by the single-bit mask gives 0 or 1.
		int valE1 = (( decodedVal & mi_mask1 )) / mi_mask1;
		
		decodedVal = valMinor;
		int valE2 = (( decodedVal & mi_mask2 )) / mi_mask2;
		
		decodedVal = valMinor;
		int valE3 = (( decodedVal & mi_mask3 )) / mi_mask3;
		
		// Decode Major
		decodedVal = valMajor;
		// Example: major 0x1230 gives t1 3, t2 2, t3 1.
		int valT1 = (( decodedVal & ma_mask1 )) / ma_mask1_;
		
		decodedVal = valMajor;
		int valT2 = (( decodedVal & ma_mask2 )) / ma_mask2_;
		
		decodedVal = valMajor;
		int valT3 = (( decodedVal & ma_mask3 )) / ma_mask3_;
		
		
		// Encode data
		src.addProperty("rssi", beacon.getRssi());
		// The distance is truncated for the script, while the range below uses the full value.
		src.addProperty("d", (int)beacon.getDistance());
		src.addProperty("mi", new Integer(valMi));
		src.addProperty("e1", new Integer(valE1));
		src.addProperty("e2", new Integer(valE2));
		src.addProperty("e3", new Integer(valE3));
		src.addProperty("t1", new Integer(valT1));
		src.addProperty("t2", new Integer(valT2));
		src.addProperty("t3", new Integer(valT3));
		
		RSiBeaconV2Object result = new RSiBeaconV2Object();
		double distance = nearestDistance;

		/* Hardcode */
		if ( distance < 2 )
			result.range = 0;
		else if ( distance < 4 )
			result.range = 1;
		else if ( distance < 6 )
			result.range = 2;
		else if ( distance < 8 )
			result.range = 3;
		else if ( distance < 10 )
			result.range = 4;
		else
			result.range = 5;
		
		result.src = src;
		return result;
	}

	@Override
	public String getCompilationGroupByKey(RSiBeaconV2Object object) throws Exception {
		if ( object == null )
			throw new Exception("Not consistent");

		// Throws for null, and a missing "mi" would throw NullPointerException.
		return object.src.get("mi").getAsString();
	}

}
