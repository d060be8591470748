package fr.zenrevan.ibeacon.platform.model;

import com.google.gson.JsonObject;

public class RSiBeaconCampaignTodo {

    private final static String TAG = "RSiBeaconCampaignTodo";

    private int uid = 0;
    private String name = null;
    private String filter = null;
    private String execute = null;
    private JsonObject meta = null;

    public static RSiBeaconCampaignTodo fromJson(JsonObject json) throws Exception {

        // si il n'y a pas de data
        if (json==null) {
            throw new Exception("Invalid Json");
        }

        // on prépare l'objet
        RSiBeaconCampaignTodo todo = new RSiBeaconCampaignTodo();

        // on charge l'objet
        if ( json.get("i") != null )
            todo.uid = json.get("i").getAsInt();

        // A missing key or a JSON null value leaves name, filter, execute and meta at null, so a
        // partial object still parses.
        if ( json.get("n") != null && !json.get("n").isJsonNull() )
            todo.name = json.get("n").getAsString();

        if ( json.get("f") != null && !json.get("f").isJsonNull() )
            todo.filter = json.get("f").getAsString();

        if ( json.get("e") != null && !json.get("e").isJsonNull() )
            todo.execute = json.get("e").getAsString();

        if ( json.get("m") != null && !json.get("m").isJsonNull() )
            todo.meta = json.getAsJsonObject("m");

        return todo;
    }

    /**
     * Unset strings and meta are written as JSON null, which fromJson reads back as unset, so
     * nulls survive a round trip.
     */
    public JsonObject toJson(){
        JsonObject json = new JsonObject();
        json.addProperty("i",uid);
        json.addProperty("n",name);
        json.addProperty("f",filter);
        json.addProperty("e",execute);
        json.add("m",meta);
        return json;
    }

    public JsonObject getMeta() {
        return meta;
    }

    public String getFilter() {return filter;}

    public String getExecute() {return execute;}

    public String getName() {return name;}
}
