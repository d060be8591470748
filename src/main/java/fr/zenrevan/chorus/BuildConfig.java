package fr.zenrevan.chorus;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "fr.zenrevan.chorus.valdeurope";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "valeurope";
    public static final int VERSION_CODE = 5795;
    public static final String VERSION_NAME = "4.6.1";
    public static final boolean ENABLE_BEACON_SIMULATOR = false;
}
