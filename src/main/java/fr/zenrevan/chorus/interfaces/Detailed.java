/*
 * An identifiable type that fills itself from a JSON array and returns a Boolean.
 */
package fr.zenrevan.chorus.interfaces;

import org.json.JSONArray;

public interface Detailed extends Identifiable {

    Boolean parse(JSONArray jsonArray);
}
