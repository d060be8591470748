package fr.zenrevan.ibeacon.platform.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fr.zenrevan.ibeacon.platform.utils.Logger;

import java.util.ArrayList;

public class RSiBeaconCampaign {

    private final static String TAG = "RSiBeaconCampaign";
    private final static Logger logger = Logger.getInstance();

    private int uid = 0;
    private String name = null;
    private String filter = null;
    /**
     * Default used when meta has no usable RSiOption_1 value.
     */
    private int matrix_size = 30;
    private JsonObject meta = null;
    private ArrayList<RSiBeaconCampaignTodo> todo = null;

    public static RSiBeaconCampaign fromJson(JsonObject json) throws Exception {

        // si il n'y a pas de data
        if (json==null) {
            throw new Exception("Invalid Json");
        }

        // on prépare l'objet
        RSiBeaconCampaign campaign = new RSiBeaconCampaign();

        // on charge l'objet
        campaign.uid = json.get("i").getAsInt();
        campaign.name = json.get("n").getAsString();
        campaign.filter = json.get("f").getAsString();
        campaign.meta = json.getAsJsonObject("m");

        // For example, m {"RSiOption_1":45,"x":1} gives matrix_size 45 and meta {"x":1}. A
        // non-integer value is logged and leaves the size at 30. The finally block strips the
        // option whether or not the read succeeded.
        try {

            if ( campaign.meta.has("RSiOption_1") ) {
                // on essaie de méttre à jour la taille de la matrice
                try {
                    campaign.matrix_size = campaign.meta.get("RSiOption_1").getAsInt();
                } catch(Exception e) {
                    logger.e(TAG,"Campaign.fromJson RSiOption_1",e);
                }
            }

        } finally {
            if ( campaign.meta.has("RSiOption_1") ) {
                // on supprime cet attribut
                campaign.meta.remove("RSiOption_1");
            }
        }

        // on charge les TODO
        JsonArray list = json.getAsJsonArray("t");
        campaign.todo = new ArrayList<RSiBeaconCampaignTodo>();
        // Every element of t must be a JSON object; only non-null parsed entries are kept, in
        // their original order.
        for (int i=0; i<list.size(); i++) {
            RSiBeaconCampaignTodo entry = RSiBeaconCampaignTodo.fromJson( list.get(i).getAsJsonObject() );
            if (entry!=null) {
                campaign.todo.add(entry);
            }
        }

        return campaign;
    }

    public JsonObject toJson(){
        JsonObject json = new JsonObject();
        json.addProperty("i",uid);
        json.addProperty("n",name);
        json.addProperty("f",filter);
        json.add("m",meta);

        JsonArray list = new JsonArray();
        for (int i=0; i<todo.size(); i++) {
            list.add(todo.get(i).toJson());
        }
        json.add("t",list);

        return json;
    }


    public int getUid() {
        return uid;
    }

    public int getMatrixSize() {
        return matrix_size;
    }

    public String getName() {
        return name;
    }

    public JsonObject getMeta() {
        return meta;
    }

    public String getFilter() {
        return filter;
    }

    public ArrayList<RSiBeaconCampaignTodo> getTodo() {
        return todo;
    }
}
