/*
 * Replays recorded beacon sightings from a JSON asset as a simulated scan. The constructor groups
 * the recording into one-second buckets, and getBeacons() returns the bucket matching the seconds
 * elapsed since its own first call, so playback starts on first use and stops after the last
 * bucket.
 */
package fr.zenrevan.chorus.iBeaconV2;

import android.content.res.AssetManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.simulator.BeaconSimulator;

public class RSiBeaconV2Simulator implements BeaconSimulator
{
	private static final String 			TAG = RSiBeaconV2Simulator.class.getName() ;
	private static final RSiBeaconV2Logger logger = RSiBeaconV2Logger.getInstance() ;
	
	/**
	 * One entry per second of recording, in order; an entry is null when that second had no
	 * beacons.
	 */
	private ArrayList< ArrayList<Beacon> > CYCLE = new ArrayList< ArrayList<Beacon> >() ;
	public RSiBeaconV2Simulator(android.content.Context pCtx, String pAsset) throws Exception
	{
		AssetManager am = pCtx.getAssets() ;
		
		JsonParser parser = new JsonParser() ;
		JsonArray datas   = null ;
		InputStream stream = null ;
		JsonReader jreader = null ;
		try
        {
            stream = am.open(pAsset);
            if (stream != null)
            {
                jreader = new JsonReader(new InputStreamReader(stream, "UTF-8")); 
                if (jreader != null)
                    datas = parser.parse(jreader).getAsJsonArray();
            }
        }
        catch(Exception e)
        {
           throw e ;
        }
        finally
        {
            // Each close sits in its own try, so a null reader or stream after a failed open is
            // ignored.
            try{ jreader.close() ; 		} catch(Exception e) {}
            try{ stream.close() ; 		} catch(Exception e) {}
        }
		
		// GO THROUGH RECORD -----------------------------------------------------------------------------------------
		if (datas == null || datas.size() <= 0) throw new Exception("Invalid cycle") ;

		// The asset is a flat array read in steps of three: a millisecond timestamp first, and at
		// offset 2 the array of beacons seen.
		long tsFirst = datas.get(0).getAsLong() ;
		boolean atEnd = true ;
		// atEnd is true while records remain past the current bucket. Each pass rescans from index
		// 0 and keeps records with tsSeconde <= ts < tsSecondeNext, which needs ascending
		// timestamps because the scan stops at the first one past the bucket. Example: timestamps
		// 1000, 1500, 3200 give bucket 0 with two records, a null bucket 1 with idx stopping at 6,
		// then bucket 2 with one record and idx 9, which ends the loop.
		for(int idxSec=0;atEnd;idxSec++)
		{
			long tsSeconde = tsFirst + (idxSec*1000) ;
			long tsSecondeNext = tsFirst + ((idxSec+1)*1000) ;

			ArrayList<Beacon> collecteSecondes = null ;

			int idx = 0 ;
			for(   ; (idx<datas.size() && datas.get(idx).getAsLong() < tsSecondeNext); idx+=3)
			{
				if (datas.get(idx).getAsLong() < tsSeconde) continue ;
				
				JsonArray beaconsArray = datas.get(idx+2).getAsJsonArray() ;
				if (beaconsArray != null && beaconsArray.size() > 0)
				{
					if (collecteSecondes == null) collecteSecondes = new ArrayList<Beacon>() ;

					for(int indexBeacon=0;indexBeacon<beaconsArray.size();indexBeacon++)
					{
						JsonObject beaconObject = beaconsArray.get(indexBeacon).getAsJsonObject() ;
						if (beaconObject == null) continue ;

						String beaconMajor = beaconObject.get("mi").getAsString() ;
						String beaconMid   = beaconObject.get("ma").getAsString() ;
						String uuid		   = beaconObject.get("reg").getAsString() ; // UUID
						int rssi		   = beaconObject.get("rssi").getAsInt() ; 

						// CREATE BEACON FROM RSSI !!
						Beacon beacon = new Beacon.Builder().setId1(uuid).setId2(beaconMid).setId3(beaconMajor).setRssi(rssi).setTxPower(-55).build() ;
						collecteSecondes.add(beacon) ;
					}
				}
			}

			CYCLE.add(collecteSecondes) ;

			atEnd = (idx<datas.size()) ;
		}
		
		firstGet = -1 ;
	}

	@Override
	public List<Beacon> getBeacons() 
	{
		if (CYCLE == null) return null ;

		long now = System.currentTimeMillis() ;
		// Subtracting 1 makes the first call see a 1 ms delta, which still maps to index 0.
		if (firstGet == -1) firstGet = now-1 ;
		long delta = (now-firstGet) ;
		// Elapsed ms divided by 1000 picks the bucket, e.g. 2500 ms gives index 2. Past the last
		// bucket null is returned, and firstGet is never reset, so playback does not repeat.
		int indexCycle = (int)delta/1000 ;
		if (indexCycle >= CYCLE.size()) return null ;
		
		return CYCLE.get(indexCycle) ;
	}
	private long firstGet = -1 ;
}
