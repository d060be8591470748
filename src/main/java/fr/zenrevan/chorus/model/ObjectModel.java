package fr.zenrevan.chorus.model;

import fr.zenrevan.chorus.interfaces.SQLiteInsertable;

import org.json.JSONObject;

/**
 * Base class for object models that can be inserted in SQLite
 */
public class ObjectModel implements SQLiteInsertable{

    public Boolean parse(JSONObject data, int idx){ return false; }

    public void prepareForInsert() { };

}
