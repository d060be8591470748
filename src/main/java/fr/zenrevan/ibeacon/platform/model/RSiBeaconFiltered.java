/*
 * Pairs a campaign with a list of network entries. Both start null and change only through the
 * setters, and the getters return the same references they were given.
 */
package fr.zenrevan.ibeacon.platform.model;

import java.util.ArrayList;

public class RSiBeaconFiltered   {

    private final static String TAG = "RSiBeaconFiltered";
    private RSiBeaconCampaign campaign = null;
    private ArrayList<RSiBeaconPlanListenCampaignNetwork> matrix = null;

    public RSiBeaconFiltered(){
    }

    public void setCampaign(RSiBeaconCampaign campaign) {
        this.campaign = campaign;
    }

    public void setMatrix(ArrayList<RSiBeaconPlanListenCampaignNetwork> matrix) {
        this.matrix = matrix;
    }

    public RSiBeaconCampaign getCampaign() {
        return campaign;
    }

    public ArrayList<RSiBeaconPlanListenCampaignNetwork> getMatrix() {
        return matrix;
    }
}
