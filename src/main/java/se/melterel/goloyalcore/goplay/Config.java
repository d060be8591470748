/*
 * Holds the name, API host and key passed to GoPlay.init, plus a favorites switch that is on
 * unless disabled.
 */
package se.melterel.goloyalcore.goplay;

/**
 * Configuration class used to create a configuration that can be passed into the GoPlay.init method.
 */
public class Config {
    private String mApiHost;
    private String mApiKey;
    private String mName;
    private boolean mFavoritesEnabled = true;

    public Config(String name, String apiHost, String apiKey) {
        mApiHost = apiHost;
        mApiKey = apiKey;
        mName = name;
    }

    /**
     * Returns this, so the call can be chained after the constructor.
     */
    public Config enableFavorites(boolean favoritesEnabled) {
        mFavoritesEnabled = favoritesEnabled;
        return this;
    }

    public boolean isFavoritesEnabled() {
        return mFavoritesEnabled;
    }

    public String getApiHost() {
        return mApiHost;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public String getName() {return mName;}
}
