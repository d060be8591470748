/*
 * Holds a user's step count and email, read from JSON or set directly. It uses the same empty()
 * placeholder and fillUp pattern as the gift model.
 */
package fr.zenrevan.chorus.model;

import org.json.JSONException;
import org.json.JSONObject;

public class StepinUser {

    /**
     * Stays -1 when the JSON is null or has no "steps" key.
     */
    private int steps = -1;

    private boolean empty = false;

    /**
     * Defaults to an empty string, not null.
     */
    private String email = "";

    public StepinUser() {
    }

    /**
     * Keys are copied only if present; a value of the wrong type throws JSONException to the
     * caller.
     */
    public StepinUser(JSONObject json) throws JSONException {
        if (json == null)
            return;

        if (json.has("steps")) {
            steps = json.getInt("steps");
        }

        if (json.has("email")) {
            email = json.getString("email");
        }
    }

    public static StepinUser empty() {
        StepinUser user = new StepinUser();
        user.empty = true;
        return user;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public StepinUser fillUp() {
        empty = false;
        return this;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public boolean isEmpty() {
        return empty;
    }
}
