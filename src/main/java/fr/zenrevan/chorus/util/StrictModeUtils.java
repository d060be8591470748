package fr.zenrevan.chorus.util;

/**
 * Helpers to manage Android's StrictMode
 */
public class StrictModeUtils {

    // StrictMode activation indicator
    public static boolean ENABLE_STRICT_MODE;

    /**
     * Has no effect; ENABLE_STRICT_MODE is not read here.
     */
    public static void startIfDebugBuild() {
    }
}
