/*
 * Groups a gift, a user, a list of shops and a configuration. isEmpty combines the empty flags of
 * the gift and the user with the size of the shop list. The configuration is never consulted.
 */
package fr.zenrevan.chorus.model;

import java.util.ArrayList;
import java.util.List;

public class StepinData {

    private StepinGift gift;
    private StepinUser user;
    private List<StepinShop> shopList;
    private StepinConfiguration stepinConfiguration;

    public StepinData() {
    }

    /**
     * Dereferences user, shopList and gift, so all three must be non-null, as they are after
     * empty() or after the setters. It returns true if any one of them is empty.
     */
    public boolean isEmpty() {
        return user.isEmpty() || shopList.size() == 0 || gift.isEmpty();
    }

    /**
     * Gives the gift and the user their flagged-empty forms and uses an empty list, so isEmpty
     * returns true; the configuration stays null.
     */
    public static StepinData empty() {
        StepinData data = new StepinData();
        data.gift = StepinGift.empty();
        data.user = StepinUser.empty();
        data.shopList = new ArrayList<>();
        return data;
    }

    public StepinConfiguration getStepinConfiguration() {
        return stepinConfiguration;
    }

    public void setStepinConfiguration(StepinConfiguration stepinConfiguration) {
        this.stepinConfiguration = stepinConfiguration;
    }

    public List<StepinShop> getShopList() {
        return shopList;
    }

    public void setShopList(List<StepinShop> shopList) {
        this.shopList = shopList;
    }

    public StepinGift getGift() {
        return gift;
    }

    public void setGift(StepinGift gift) {
        this.gift = gift;
    }

    public StepinUser getUser() {
        return user;
    }

    public void setUser(StepinUser user) {
        this.user = user;
    }

    public StepinData fillUp() {
        return this;
    }
}
