/*
 * Step data block holding configuration, user, proposed gift and shop list. getElementName lists
 * user, proposedGift and conf so that arrays in those slots are dropped, while whereToShop is read
 * as an array.
 */
package fr.zenrevan.chorus.network.model;

public class UserStepinDataNet implements WrongElement {
    private StepinConfNet conf;
    private UserStepinUserNet user;
    private UserStepinGiftNet proposedGift;
    private UserStepinShopNet[] whereToShop;

    public UserStepinUserNet getUser() {
        return user;
    }

    public StepinConfNet getConf() {
        return conf;
    }

    public UserStepinGiftNet getProposedGift() {
        return proposedGift;
    }

    public UserStepinShopNet[] getWhereToShop() {
        return whereToShop;
    }

    @Override
    public String[] getElementName() {
        return new String[] { "user", "proposedGift", "conf" };
    }
}
