/*
 * Proposed gift details read from camelCase keys: oid, name, photo, step count, source and reward
 * message. Getters return values unchanged, and missing ints stay 0.
 */
package fr.zenrevan.chorus.network.model;

public class UserStepinGiftNet {
    private String oid;
    private String name;
    private String photo;
    private int steps;
    private int giftSource;
    private String rewardedMessage;

    public String getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public int getSteps() {
        return steps;
    }

    public int getGiftSource() {
        return giftSource;
    }

    public String getRewardedMessage() {
        return rewardedMessage;
    }
}
