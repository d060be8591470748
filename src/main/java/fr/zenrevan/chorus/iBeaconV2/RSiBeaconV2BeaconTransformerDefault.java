/*
 * Turns an AltBeacon beacon into an RSiBeaconV2Object holding its three identifiers as JSON and a
 * coarse distance band. It also builds a grouping key from those identifiers and picks the nearer
 * of two objects.
 */
package fr.zenrevan.chorus.iBeaconV2;

import com.google.gson.JsonObject;

import org.altbeacon.beacon.Beacon;

public class RSiBeaconV2BeaconTransformerDefault {
	//**************************************************************************************
	//iBeacon
	//**************************************************************************************
	public RSiBeaconV2Object transform(Beacon beacon)
			throws Exception
	{
		if (beacon == null)
		{
			return null;
		}
		double d = beacon.getDistance();

		//max 25m
		//-1 invalid distance
		if ((d == -1) || (d >= 25))
		{
			return null;
		}
		JsonObject src = new JsonObject();
		src.addProperty("reg", beacon.getId1().toString());
		src.addProperty("ma", beacon.getId2().toInt());
		src.addProperty("mi", beacon.getId3().toInt());

		RSiBeaconV2Object ret = new RSiBeaconV2Object();
		ret.src = src;

		// Bands: below 3 m is 0, 3 to 6 is 1, 6 to 10 is 2, 10 to 15 is 3, 15 to 20 is 4, 20 to 25
		// is 5; e.g. 7.2 m falls to band 2.
		if (d < 3)
		{
			ret.range = 0;
		} else
		{
			if (d < 6)
			{
				ret.range = 1;
			} else
			{
				if (d < 10)
				{
					ret.range = 2;
				} else
				{
					if (d < 15)
					{
						ret.range = 3;
					} else
					{
						if (d < 20)
						{
							ret.range = 4;
						} else
						{
							ret.range = 5;
						}
					}
				}
			}
		}

		return ret;
	}

	//return string compatible with JSON base key map
	public String getCompilationGroupByKey(RSiBeaconV2Object bef)
			throws Exception {
		if (bef == null) {
			throw new Exception("Not consistent");
		}
		// Joins the three identifiers with hyphens, e.g. major 10 and minor 4 give "<reg>-10-4".
		return (bef.src.get("reg").getAsString() + "-" + bef.src.get("ma").getAsString() + "-" + bef.src.get("mi").getAsString());
	}


	public RSiBeaconV2Object merge(RSiBeaconV2Object mdi1, RSiBeaconV2Object mdi2)
			throws Exception {
		if ((mdi1 == null) && (mdi2 == null)) {
			throw new Exception("Not consistent");
		}
		if (mdi1 == null) {
			return mdi2;
		}
		if (mdi2 == null) {
			return mdi1;
		}
		if (mdi1.range < mdi2.range) {
			return mdi1;
		}
		if (mdi1.range > mdi2.range) {
			return mdi2;
		}
		// A lower band wins, and equal bands keep the first argument.
		return mdi1;
	}
}
