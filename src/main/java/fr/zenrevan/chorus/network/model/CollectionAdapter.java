/*
 * Gson deserializer that removes listed members arriving as JSON arrays before normal parsing, so
 * a type expecting an object there gets null instead of a parse error. Each target type names
 * those members through WrongElement.
 */
package fr.zenrevan.chorus.network.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class CollectionAdapter<T extends WrongElement> implements JsonDeserializer<T> {

    private Gson gson;

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // Registers this adapter for nested UserStepinDataNet values so they get the same cleanup.
        gson = new GsonBuilder()
                .registerTypeAdapter(UserStepinDataNet.class, new CollectionAdapter<UserStepinDataNet>())
                .create();
        try {
            // typeOfT must be a concrete class with an accessible no-argument constructor; if
            // instantiation fails, the error is printed and parsing goes ahead without stripping.
            WrongElement wrongEl = ((Class<WrongElement>)typeOfT).newInstance();

            // Drop the elements the API sends as arrays instead of objects
            for(String elementName : wrongEl.getElementName()){
                // For UserInfosNet, {"user": []} loses its user key, so getUser() returns null.
                if(json.getAsJsonObject() != null) {
                    if (json.getAsJsonObject().get(elementName) != null && json.getAsJsonObject().get(elementName).isJsonArray()) {
                        json.getAsJsonObject().remove(elementName);
                    }
                }
            }
            // Parsed with a bare Gson, since the configured one would hand this same type back to
            // this adapter without end.
            if(wrongEl instanceof UserStepinDataNet){
                return new Gson().fromJson(json.toString(), typeOfT);
            }
        }catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return gson.fromJson(json.toString(), typeOfT);
    }
}
