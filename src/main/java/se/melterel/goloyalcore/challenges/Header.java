package se.melterel.goloyalcore.challenges;

/**
 * A group title row among the rewards of RewardsAdapter.
 */
class Header {

    private String mTitle;

    public Header(String title) {
        mTitle = title;
    }

}
