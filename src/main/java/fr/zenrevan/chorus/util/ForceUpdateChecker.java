package fr.zenrevan.chorus.util;

import android.content.Context;
import android.support.annotation.NonNull;

import fr.zenrevan.chorus.data.SharedPreferencesStorage;

import timber.log.Timber;

/**
 * ForceUpdateChecker
 * It's a static builder class that checks if an app's update is needed by getting the current minimal version number
 * from the stored technical configuration
 */
public class ForceUpdateChecker {

    public static final String KEY_MIN_VERSION = "force_update_min_version";

    /**
     * OnUpdateNeededListener - Interface of force update listener
     */
    public interface OnUpdateNeededListener {
        /**
         * Called when the forceUpdate is needed
         *
         * @param updateUrl - Url to update
         */
        void onUpdateNeeded(String updateUrl);
    }

    /**
     * Builder - Builder for Force update listener
     */
    public static class Builder {
        private Context context;
        private OnUpdateNeededListener onUpdateNeededListener;

        /**
         * Builder constructor
         *
         * @param context - application context
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * onUpdateNeeded
         *
         * @param onUpdateNeededListener - onUpdateNeededListener object that will be notified
         */
        public Builder onUpdateNeeded(OnUpdateNeededListener onUpdateNeededListener) {
            this.onUpdateNeededListener = onUpdateNeededListener;
            return this;
        }

        /**
         * build - Build an instance of force update listener
         */
        public ForceUpdateChecker build() {
            return new ForceUpdateChecker(context, onUpdateNeededListener);
        }

        /**
         * check - Check for the update
         */
        public ForceUpdateChecker check() {
            // The returned checker has already run its check.
            ForceUpdateChecker forceUpdateChecker = build();
            forceUpdateChecker.check();
            return forceUpdateChecker;
        }
    }

    private OnUpdateNeededListener onUpdateNeededListener;
    private Context context;

    /**
     * Builder constructor
     *
     * @param context                - application context
     * @param onUpdateNeededListener - onUpdateNeeded
     */
    public ForceUpdateChecker(@NonNull Context context, OnUpdateNeededListener onUpdateNeededListener) {
        this.context = context;
        this.onUpdateNeededListener = onUpdateNeededListener;
    }

    /**
     * with - Return a builder instance
     *
     * @param context - application context
     */
    public static Builder with(@NonNull Context context) {
        return new Builder(context);
    }

    /**
     * Calls the listener only when the installed versionCode is below the stored minimum, e.g. 41
     * against 42. A value that cannot be read stays 0, so a missing minimum never triggers the
     * listener. A missing app version triggers it whenever the minimum is above 0.
     */
    public void check() {

        long minVersion = 0;

        // Get Minimal version code
        try {
            // A null technical configuration throws here and is treated as minimum 0.
            minVersion = SharedPreferencesStorage.getTechnicalConf().getVersionMin();
        }
        catch (Exception e) {
            Timber.e("Error getting minVersion", e);
            minVersion = 0;
        }

        Timber.d("ForceUpdateChecker - currentMinVersion="+minVersion);

        // Get app version code
        long appVersion = 0;
        try
        {
            appVersion  = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (Exception e) {
            Timber.e("Error getting versionCode", e);
        }

        Timber.d("ForceUpdateChecker - appVersion="+appVersion);


        String updateUrl = null;
        try
        {
            String packageName = context.getPackageName();

            // This is the Play Store page for this package. It is null only if getPackageName
            // throws.
            updateUrl = "https://play.google.com/store/apps/details?id=" + packageName;
            Timber.d("ForceUpdateChecker - updateUrl="+updateUrl);
        }
        catch (Exception e)
        {
            Timber.e("Error getting Android App URL", e);
            updateUrl = null;
        }

        // Compare versions, and ask to update if needed
        if (appVersion<minVersion && updateUrl!=null)
        {
            // The listener is not null-checked, so it must be set whenever an update is needed.
            onUpdateNeededListener.onUpdateNeeded(updateUrl);
        }

    }

}
