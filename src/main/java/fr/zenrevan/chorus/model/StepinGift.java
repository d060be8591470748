/*
 * Holds a gift's id, name, photo, step count, source and reward message, filled from JSON or
 * through setters. A separate empty flag marks a placeholder created by empty(). fillUp clears
 * that flag and returns the same instance, so callers can mark an instance as filled in a chained
 * call.
 */
package fr.zenrevan.chorus.model;

import org.json.JSONException;
import org.json.JSONObject;

public class StepinGift {

    private boolean empty = false;

    private String oid;

    private String name;

    private String photo;

    private int steps;

    private int giftSource;

    private String rewardedMessage;

    public StepinGift() {
    }

    /**
     * With null JSON every field keeps its default value. Otherwise each key is copied only if
     * present, and a value of the wrong type makes getString or getInt throw JSONException to the
     * caller.
     */
    public StepinGift(JSONObject json) throws JSONException {
        if (json == null)
            return;

        if (json.has("oid"))
            oid = json.getString("oid");
        if (json.has("name"))
            name = json.getString("name");
        if (json.has("photo"))
            photo = json.getString("photo");
        if (json.has("steps"))
            steps = json.getInt("steps");
        if (json.has("giftSource"))
            giftSource = json.getInt("giftSource");
        if (json.has("rewardedMessage"))
            rewardedMessage = json.getString("rewardedMessage");
    }

    /**
     * Only the flag distinguishes the placeholder; all data fields stay at their defaults.
     */
    public static StepinGift empty() {
        StepinGift gift = new StepinGift();
        gift.empty = true;
        return gift;
    }

    /**
     * Clears the placeholder flag without changing any data field.
     */
    public StepinGift fillUp() {
        empty = false;
        return this;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getGiftSource() {
        return giftSource;
    }

    public void setGiftSource(int giftSource) {
        this.giftSource = giftSource;
    }

    public String getRewardedMessage() {
        return rewardedMessage;
    }

    public void setRewardedMessage(String rewardedMessage) {
        this.rewardedMessage = rewardedMessage;
    }

    public boolean isEmpty() {
        return empty;
    }
}
