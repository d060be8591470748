/*
 * A type that fills itself from a JSON object and returns a Boolean.
 */
package fr.zenrevan.chorus.interfaces;

import org.json.JSONObject;

public interface JsonParcelable {

    Boolean parse(JSONObject resp);
}
