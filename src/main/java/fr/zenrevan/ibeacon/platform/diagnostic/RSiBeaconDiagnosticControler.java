/*
 * Records what the beacon service monitors, ranges and holds as topologies, persists that snapshot
 * as JSON in shared preferences and renders it as readable text. Service-side callers change an
 * instance with the update methods, then call saveToLocalDefaultAndSendChangeBroadcast, which
 * writes the whole object and notifies listeners. Readers rebuild an instance with
 * getFromLocalDefault and call echo. Only the instance fields travel through Gson, so any state a
 * reader needs must live in them.
 */
package fr.zenrevan.ibeacon.platform.diagnostic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import fr.zenrevan.ibeacon.platform.model.RSiBeaconTopology;
import fr.zenrevan.ibeacon.platform.service.RSiBeaconManager;
import fr.zenrevan.ibeacon.platform.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

public class RSiBeaconDiagnosticControler {
    private static final String PREFS_NAME = "RSiBeacon";
    private static final String TAG = "RSiBeaconDiagnosticControler";

    private static final Logger logger = Logger.getInstance();

    /**
     * Time of the last ranging start or finish; echo prints the current time instead while it is
     * null.
     */
    private Date                    last        = null;
    /**
     * Maps a region unique id to a map of list name to entries; echo reads the keys "campaigns"
     * and "ranged" from each inner map.
     */
    private HashMap<String, HashMap<String, ArrayList<String>>> lstRanged     = new HashMap<String, HashMap<String, ArrayList<String>>>();
    private ArrayList<String>       lstMonitored= new ArrayList<String>();
    /**
     * Holds preformatted text fragments, which echo concatenates verbatim.
     */
    private ArrayList<String>       lstTopologies=new ArrayList<String>();


    /**
     * Removes only the saved snapshot key, leaving any other values in the same preferences file.
     */
    public static void resetLocalDefault(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("RSiBeaconCDiagnostic");
        editor.commit();
    }

    public static RSiBeaconDiagnosticControler getFromLocalDefault(Context context) {
        RSiBeaconDiagnosticControler diag = null;
        Gson gson = new Gson();
        JsonParser parser = new JsonParser();
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // An empty default marks a missing snapshot, which falls through to a new empty instance
        // below.
        String jsonDiag = sp.getString("RSiBeaconCDiagnostic", "");
        if(jsonDiag != null && !jsonDiag.isEmpty()) {
            try {
                diag = gson.fromJson(parser.parse(jsonDiag).getAsJsonObject(), RSiBeaconDiagnosticControler.class);
            }catch(JsonSyntaxException e) {
                logger.e(TAG, "Cannot parse json from cache");
            }
        }

        if(diag == null) {
            diag = new RSiBeaconDiagnosticControler();
        }

        return diag;
    }

    public void saveToLocalDefaultAndSendChangeBroadcast(RSiBeaconManager rsiManager) {
        SharedPreferences sp = rsiManager.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        Gson gson = new Gson();
        // commit writes synchronously, so receivers that reload from preferences on the broadcast
        // below see the new snapshot.
        editor.putString("RSiBeaconCDiagnostic", gson.toJson(this));
        editor.commit();

        // The intent carries no data; each receiver must reload the snapshot itself.
        Intent intent = new Intent(RSiBeaconManager.DIAGNOSTIC_BROADCAST);
        LocalBroadcastManager.getInstance(rsiManager.getContext()).sendBroadcast(intent);
        logger.d(TAG, "Send diagnostic changed broadcast");
    }

	public void startRangingRegion(Region region) {
		// Clearing first keeps a single region in the ranging map, with an empty inner map ready
		// for updateRange.
		lstRanged.clear();
		lstRanged.put(region.getUniqueId(), new HashMap<String, ArrayList<String>>());
		last = new Date();
	}

	public void updateRange(Region region, Collection<Beacon> beacons) {
		ArrayList<String> arr = new ArrayList<String>();

		HashMap<String, ArrayList<String>> mapLast = lstRanged.get(region.getUniqueId());
		if(mapLast == null) {
			mapLast = new HashMap<String, ArrayList<String>>();
		}
		
		for(Beacon beacon : beacons) {
			arr.add(beacon.toString());
		}
		
		// Each call replaces, rather than appends to, the "ranged" list of the region's inner map.
		mapLast.put("ranged", arr);
	}

	public void finishRangingRegion(Region region) {
        if(lstRanged == null) return;

		// Once no region remains, echo prints the out-of-coverage notice.
		lstRanged.remove(region.getUniqueId());
		last = new Date();
	}

	public void updateMonitoredRegionList(Collection<Region> regions) {
		// The list is rebuilt from scratch, so a region no longer passed in drops out of the
		// report.
		lstMonitored.clear();
		
		for(Region region: regions) {
			lstMonitored.add(region.toString());
		}
	}

    public void updateWithTopologyList(Collection<RSiBeaconTopology> topologies) {
        // Uses the same day/month and time pattern as echo, with no year.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.getDefault());
        lstTopologies.clear();
        for(RSiBeaconTopology topology : topologies) {
            lstTopologies.add("C: " + topology.getCampaign().getName());
            if(topology.getLastExecute() != null) {
                lstTopologies.add("\n Execute : " + sdf.format(topology.getLastExecute()));
            } else {
                lstTopologies.add("\n Execute : " + "--");
            }
            lstTopologies.add("\n Matrice \n");
            int index = 0;
            // Each prepared row must be a JSON array; the first row is labelled "-- " and later
            // rows by their index, so rows [a,b] and [c,d] become "-- a ,b" and "1:c ,d".
            for(JsonElement element : topology.getMatrix().prepareMatrixForJS(topology.getCampaign().getMatrixSize())) {
                String str =  ((index > 0) ? (index + ":") : "-- ");
                int i= 0;
                for(JsonElement jsonElement: element.getAsJsonArray()) {
                    // The first value is appended bare and each later one after " ,".
                    str = (i++ == 0) ? (str + jsonElement.getAsString()) : (str + " ," + jsonElement.getAsString());
                }

                index++;
                str += "\n";
                lstTopologies.add(str);
            }

            lstTopologies.add("\n");
        }
    }
	
	public String echo() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.getDefault());
		StringBuilder sb = new StringBuilder();
		// The header date falls back to now when no ranging has happened yet.
		sb.append("Diagnostic du " + sdf.format(last == null ? new Date() : last) + "\n\n");
		
		// check if dianostic is enabled
		if(!RSiBeaconManager.isDiagnosticEnabled()) {
			sb.append("Diagnostic désactivé !");
			return sb.toString();
		}
		
		sb.append("Monitoring :\n");
		if(lstMonitored.size()>0) {
			for(String region : lstMonitored) {
				sb.append("  " + region + "\n");
			}
		} else {
			sb.append("<Aucune région écoutée !>\n");
		}
		
		sb.append("\nLast activity :\n");
		for(String region : lstRanged.keySet()) {
            HashMap<String, ArrayList<String>> mapLast = lstRanged.get(region);
			ArrayList<String> lstCampaigns = mapLast.get("campaigns");
			// This local hides the field of the same name only inside the loop; after the loop the
			// name refers to the map again.
			ArrayList<String> lstRanged = mapLast.get("ranged");
            
            // A region with neither list is skipped entirely, heading included.
            if(lstCampaigns == null && lstRanged == null) continue;
			
            sb.append("\nRegion " + region + "\n");
            if(lstCampaigns != null) {
                sb.append("- Campaigns :\n");
                for(String campaign : lstCampaigns) {
                    sb.append(campaign + "\n");
                }
            }
            
            if(lstRanged != null) {
                sb.append("- Beacons in range :\n");
                for(String beacon : lstRanged) {
                    sb.append("  " + beacon + "\n\n");
                }
            }
		}
        
        // Checks the field map, so the notice appears only when no region is tracked at all, not
        // when tracked regions have empty lists.
        if(lstRanged.keySet().isEmpty()) {
            sb.append("<Hors zône de couverture>\n");
        }

        StringBuilder strArr = new StringBuilder();
        for(String str : lstTopologies) {
		    strArr.append(str);
        }

        // An empty topology list, or one whose fragments are all empty strings, gives the
        // no-campaign notice.
        if(strArr.toString().isEmpty()) {
            sb.append("<Pas de campagne>\n");
        } else {
            sb.append(strArr.toString());
        }

        return sb.toString();
	}
}
