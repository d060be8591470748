package fr.zenrevan.ibeacon.platform.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import fr.zenrevan.ibeacon.platform.utils.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * _matrix maps region uid to step to network ref, where 1 means seen in that step and 0 not seen;
 * _conf maps region uid to meta key to an array of collected values.
 */
public class RSiBeaconMatrix {

    private final static String TAG = "RSiBeaconMatrix";
    private final static Logger logger = Logger.getInstance();

    private long _ref        = System.currentTimeMillis();
    private HashMap<String, HashMap<Integer,HashMap<String,Integer>>> _matrix = new HashMap<String,HashMap<Integer,HashMap<String,Integer>>>();
    private JsonObject _conf = new JsonObject();


    public RSiBeaconMatrix(){
    }

    /**
     * A missing ref becomes -1 and a missing conf or matrix becomes empty; Gson turns the JSON
     * string keys of matrix back into Integer steps through the type token.
     */
    public static RSiBeaconMatrix fromJson ( JsonObject json )
    {
        // on crée un objet vide
        RSiBeaconMatrix matrix = new RSiBeaconMatrix();

        // on charge la référence
        matrix._ref  = (json.getAsJsonPrimitive("ref")!=null) ? json.getAsJsonPrimitive("ref").getAsLong() : -1;
        matrix._conf = json.getAsJsonObject("conf");
        if (matrix._conf == null) {
            logger.w(TAG,"Conf est null");
            matrix._conf = new JsonObject();
        }
        Type type = new TypeToken<HashMap<String,HashMap<Integer,HashMap<String,Integer>>>>(){}.getType();
        Gson gson = new Gson();
        matrix._matrix = gson.fromJson( json.getAsJsonObject("matrix"), type);
        if (matrix._matrix == null) matrix._matrix = new HashMap<String, HashMap<Integer,HashMap<String,Integer>>>();

        return matrix;
    }

    /**
     * conf is always written, as an empty object when unset.
     */
    public JsonObject toJson () {
        JsonObject json = new JsonObject();
        Gson gson = new Gson();

        // on assigne la conf, il faut toujours une config, quitte à la définir vide.
        if (_conf!=null) {
            json.add("conf", _conf);
        } else {
            json.add("conf", new JsonObject() );
        }

        json.addProperty( "ref", _ref );

        Type type = new TypeToken<HashMap<String,HashMap<Integer,HashMap<String,Integer>>>>(){}.getType();
        if (_matrix==null) _matrix = new HashMap<String,HashMap<Integer,HashMap<String,Integer>>>();
        json.add( "matrix", gson.toJsonTree(_matrix,type) );

        return json;
    }

    /**
     * Replaces any collected meta for the region with an empty object.
     */
    public void resetMetaForRegion(String region_uid) throws Exception {
        _conf.add(region_uid, new JsonObject() );
    }

    /**
     * Marks the networks seen in the current step for the region and appends each network's meta
     * values to the region conf.
     */
    public void updateNetworkInMatrix( String region_uid, ArrayList<RSiBeaconPlanListenCampaignNetwork> campnet ) throws Exception {

        // on récupère la configuration pour cette région
        HashMap<Integer,HashMap<String,Integer>> region = null;
        if (_matrix.containsKey(region_uid)) {
            region = _matrix.get(region_uid);
        }

        // on assigne un tableau au besoin
        if (region==null) {
            region = new HashMap<Integer,HashMap<String,Integer>>();
            _matrix.put(region_uid, region);
        }

        // on calcul le cran
        int crono = (int)((System.currentTimeMillis()-_ref)/1000);
        Integer crono_buffer = new Integer(crono);

        // on récupère le réseau pour ce cran        
        HashMap<String,Integer> cran = null;
        if (region.containsKey(crono_buffer)) {
            cran = region.get(crono_buffer);            
        }

        // on créé l'objet si il n'existe pas
        if (cran==null) {
            cran = new HashMap<String,Integer>();
            region.put(crono_buffer, cran);              
        } else {
            // tout mettre à 0
            for (String key : cran.keySet()) {
                // Reusing a step clears every network to 0 first, so only networks passed in the
                // latest call count as seen, while earlier keys stay listed.
                cran.put(key, 0);
            }
        }

        // on charge la configuration existante ou une conf vide
        JsonObject conf = null;
        if ( _conf.has(region_uid) ) {
            conf = _conf.getAsJsonObject(region_uid);
        }

        if (conf==null) {
            conf = new JsonObject();
            // Creates the region conf on demand when resetMetaForRegion has not set it.
            _conf.add(region_uid,conf);         
            logger.w(TAG,"Conf is not properly initialized for region " + region_uid);
        }

        // on parcourt le réseau enregistré
        if (campnet!=null) {

            // Pour chaque spot dans la liste
            for (RSiBeaconPlanListenCampaignNetwork network : campnet) {

                // on définit le réseau comme vu dans ce cran
                cran.put(network.getRef() , 1);

                // on parcourt les valeurs meta
                for (Map.Entry<String, JsonElement> entry : network.getMeta().entrySet()) {

                    // Values are appended, never merged, so each call grows the arrays even when
                    // the same meta repeats.
                    JsonArray conf_entry = null;

                    // on récupère la propriété de configuration
                    if ( conf.has(entry.getKey()) ) {
                        conf_entry = conf.getAsJsonArray(entry.getKey());
                    }

                    // on la crée si elle existe pas
                    if (conf_entry==null) {
                        conf_entry = new JsonArray();
                        conf.add(entry.getKey(),conf_entry);
                    }

                    // on ajoute ce type de meta dans la configuration
                    conf_entry.add(network.getMeta().get(entry.getKey()));
                }
            }
        }

    }

    public void compactMatrix(int max_crono) throws Exception {
        // on boucle sur les visites
        int crono = (int)((System.currentTimeMillis()-_ref)/1000);
        // Keeps steps in (crono - max_crono, crono]: with crono 100 and max_crono 30, steps 71 to
        // 100 stay. Steps ahead of crono are removed too, and regions left empty remain in
        // _matrix.
        int min_crono = crono-max_crono;
        for (String key: _matrix.keySet() ) {
            HashMap<Integer,HashMap<String,Integer>> services = _matrix.get(key);
            ArrayList<Number> krono_toremove = new ArrayList<Number>();

            // On boucle sur chaque cran de la matrice
            for (Integer krono : services.keySet()) {
                // on garde les crans dans la fenêtre, sinon on les supprime
                if (krono<=crono && krono>min_crono) {
                } else {
                    krono_toremove.add(krono);
                }
            }

            // on supprime les vues dans le tableau
            for (Number krono : krono_toremove) {
                // Removal runs after the scan because removing while iterating the key set would
                // throw ConcurrentModificationException.
                services.remove(krono);
            }
        }

    }

    /**
     * Drops both the steps and the collected meta of the region.
     */
    public void cleanRegion( String region_uid ) throws Exception {

        if (_matrix.containsKey(region_uid)) {
            _matrix.remove(region_uid);
        }

        if (_conf.has(region_uid))
            _conf.remove(region_uid);

    }

    /**
     * Each region conf must be an object whose values are all arrays.
     */
    public JsonObject prepareConfForJS () {

        JsonObject conf = new JsonObject();

        // On parcourt l'objet de conf (map region[uid])
        for (Map.Entry<String,JsonElement> kventry : _conf.entrySet()) {

            String uid = kventry.getKey();

            // on prends la region
            JsonObject region_conf = _conf.getAsJsonObject(uid);

            // on parse les clés de cette région de conf
            for (Map.Entry<String,JsonElement> rventry : region_conf.entrySet()) {

                String vkey = rventry.getKey();

                // On récupère l'entrée
                JsonArray vset_region = region_conf.getAsJsonArray(vkey);

                // On crée l'entrée si elle n'existe pas
                JsonArray vset = null;

                if (conf.has(vkey))
                    vset = conf.getAsJsonArray(vkey);

                if (vset==null) {
                    vset = new JsonArray();
                    conf.add(vkey,vset);
                }

                // ajout de toutes les entrées de cette région (copies)
                JsonParser jp = new JsonParser();
                for (int i=0; i<vset_region.size(); i++) {
                    // Each element is copied by reparsing, so the result shares no element with
                    // _conf. Regions merge per key: A {k:[1]} and B {k:[2]} give {k:[1,2]}.
                    vset.add( jp.parse( vset_region.get(i).toString() ) );
                }

            }

        }

        return conf;
    }

    public JsonArray prepareMatrixForJS ( int max_crono ) {

        JsonArray json = new JsonArray();

        // on boucle sur les visites pour obtenir la liste de
        // tous les réseaux vu mais distinct pour préparer le tableau de données
        int crono = (int)((System.currentTimeMillis()-_ref)/1000);
        int min_crono = crono-max_crono;

        // Distinct networks seen in the window, in first-seen order; their positions fix the
        // column order of every row.
        ArrayList<String> network = new ArrayList<String>();

        // Dans toutes les zones de la campagne (region)
        for (String key: _matrix.keySet() ) {

            // On récupère toutes les entrées de tableau des réseaux
            HashMap<Integer,HashMap<String,Integer>> services = _matrix.get(key);

            // on boucle sur toutes les entrées crono
            for (Integer krono : services.keySet()) {
                if (krono>min_crono && krono<=crono) {

                    // on recupère les services vue
                    HashMap<String,Integer> domains = services.get(krono);

                    // on boucle toutes les entrée du réseau
                    for (String domain : domains.keySet()) {

                        // Si c'est vue
                        if (domains.get(domain)==1) {
                            if (!network.contains(domain)) {
                                network.add(domain);
                            }
                        }
                    }

                }
            }

        }

        // maintenant on construit la matrice en finalisant le tableau
        // tab[] = [(total):nb cran, nb_domain]
        //
        //          [(nb_domain_g)][3,2,3,4,5,5,5,5]
        //          [(nb_domain_g)][3,2,3,4,5,5,5,5]
        //          [(nb_domain_g)][2,2,3,4,5,5,5,5]

        // on prépare la partie HEADER du tableau
        JsonArray head = new JsonArray();
        // Result is a header row ["total", ref...] followed by one row per step from newest to
        // oldest, max_crono rows in all.
        head.add( new JsonPrimitive("total") );

        // les services vu
        for (String domain: network) {
            head.add( new JsonPrimitive(domain) );
        }
        json.add(head);

        // Pour chaque cran, du plus récent au plus ancien
        for (;crono>min_crono; crono--) {
            // With crono 100 and max_crono 3, rows are built for steps 100, 99 and 98.
            JsonArray body = new JsonArray();
            body.add(new JsonPrimitive(0));

            // générer tableau
            for (int i=0; i<network.size(); i++) {
                body.add(new JsonPrimitive(0));
            }

            for (String key: _matrix.keySet() ) {

                // On récupère toutes les entrées de tableau des réseaux
                HashMap<Integer,HashMap<String,Integer>> services = _matrix.get(key);

                // Si il y a une entrée dans ce cran on marque les services vus
                if ( services.containsKey(crono)) {

                    // on recupère les services vue
                    HashMap<String,Integer> domains = services.get(crono);

                    // on boucle toutes les entrée du réseau
                    for (String domain : domains.keySet()) {

                        // Si c'est vue
                        if (domains.get(domain)==1) {
                            int idx = network.indexOf(domain);

                            // on applique la vue dans ce cran dans le tableau
                            if ((idx+1)<body.size()) {
                                // +1 à cause du header
                                body.set( (idx+1), new JsonPrimitive( 1 ) );
                            } else {
                                logger.w(TAG,"Improbable : idx " + idx + " > line.count " + body.size());
                            }
                        }

                    }

                }

                // on regarde aussi le cran précédent
                if (crono>min_crono+1 && services.containsKey(crono-1)) {
                    // A network seen in the previous step also counts as seen here, so one missed
                    // step does not clear it. The oldest row skips this because its previous step
                    // lies outside the window: with min_crono 97, row 98 reads only step 98.
                    HashMap<String,Integer> domains = services.get(crono-1);

                    // on boucle toutes les entrée du réseau
                    for (String domain : domains.keySet()) {

                        // Si c'est vue
                        if (domains.get(domain)==1) {
                            int idx = network.indexOf(domain);

                            // on applique la vue dans ce cran dans le tableau
                            if ((idx+1)<body.size()) {
                                // +1 à cause du header
                                body.set( (idx+1), new JsonPrimitive( 1 ) );
                            } else {
                                logger.w(TAG,"Improbable : idx " + idx + " > line.count " + body.size());
                            }
                        }

                    }
                }

            }

            // on compte les réseaux vus dans cette ligne
            int total = 0;
            // Cell 0 still holds 0 here, so total counts only the network columns set to 1.
            for (JsonElement item : body) {
                if (item.getAsInt()==1) total += 1;
            }

            // actualisation du total
            body.set(0, new JsonPrimitive( total ) );
            json.add(body);
        }

        return json;
    }
}
