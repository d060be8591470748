/*
 * Gives every activity that extends it shared behaviour: debug StrictMode, a Facebook
 * CallbackManager fed from onActivityResult, an optional custom action bar and one permission
 * flow. onCreate builds the action bar adapter only when the subclass implements CustomActionBar
 * and returns a config, and updateTitle and updateActionBar act on that adapter. onPause starts
 * the application's transition timer and onResume stops it, reloading data first when the App
 * reports it was in the background. checkPermissions keeps one pending callback, which
 * onRequestPermissionsResult calls once and then clears.
 */
package fr.zenrevan.chorus.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.facebook.CallbackManager;
import com.trello.rxlifecycle2.components.RxActivity;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.abstracts.AbstractCustomActionBar;
import fr.zenrevan.chorus.abstracts.CustomActionBar;
import fr.zenrevan.chorus.adapters.CustomActionBarAdapter;
import fr.zenrevan.chorus.util.StrictModeUtils;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Activité de bases définissant quelques comportements utiles et nécessaires à toutes les activitées :
 *      - transmission des résultats d'activité au CallbackManager facebook
 *      - gestion du timer de transition entre activités
 *      - synchronisation des data au retour de l'arrière-plan
 *      - gestion des strictmode de Android pour le debbug
 *      - gestion uniforme des permissions
 */
public class BaseActivity extends RxActivity {
    /**
     * Stays null unless the subclass implements CustomActionBar and createCustomActionBar returns
     * a non-null config, so callers must allow for no adapter.
     */
    private CustomActionBarAdapter actionBarAdapter;

    /**
     * Request code for permission requests; onRequestPermissionsResult ignores results that carry
     * any other code.
     */
    private static final int RC_HANDLE_PERM = 3;
    /**
     * Callback for the one pending permission request; a new request replaces it, and it is
     * cleared after accepted or refused runs.
     */
    private KLPermissionsCheckCallback currentPermissionsCallback = null;
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        StrictModeUtils.startIfDebugBuild();
        // Created before any result can arrive, because onActivityResult forwards to it on every
        // call.
        callbackManager = CallbackManager.Factory.create();
        // The action bar is built from the subclass's own config, so the subclass must be able to
        // answer createCustomActionBar while super.onCreate is still running.
        if (this instanceof CustomActionBar) {
            AbstractCustomActionBar config = ((CustomActionBar) this).createCustomActionBar();
            if (config != null) {
                actionBarAdapter = new CustomActionBarAdapter(getActionBar(), config);
                actionBarAdapter.apply();
            }
        }
    }

    /**
     * Silently does nothing when there is no adapter, unlike updateActionBar.
     */
    public void updateTitle(String newTitle) {
        if (actionBarAdapter != null) {
            actionBarAdapter.updateTitle(newTitle);
        }
    }

    /**
     * Throws NullPointerException when no adapter exists, that is, when the activity is not a
     * CustomActionBar or it returned a null config.
     */
    public void updateActionBar(AbstractCustomActionBar config) {
        if (actionBarAdapter != null) {
            actionBarAdapter.updateConfig(config);
        }
        else {
            throw new NullPointerException("Actionbar adapter is null");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Timber.i("BaseActivity - onResume");

        App application = (App) (this.getApplication());
        // Data is reloaded only when the App flag says the whole application was in the
        // background, not on each resume.
        if (application.wasInBackground) {
            Timber.d("onRestartApp - reloadData");
            application.reloadData(this.getBaseContext(), false);
        }

        // Stopping the timer here pairs with starting it in onPause, so moving between two of
        // these activities starts and then stops it.
        application.stopActivityTransitionTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();

        ((App) this.getApplication()).startActivityTransitionTimer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult " + requestCode + " - " + resultCode);
        // Forwarded before super so the Facebook SDK sees each result, whatever its request code.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only permissions not yet granted are requested; for example, with CAMERA already granted,
     * [CAMERA, RECORD_AUDIO] asks only for RECORD_AUDIO. An empty array, or all granted, calls
     * accepted at once.
     */
    public void checkPermissions(final String[] permissions, KLPermissionsCheckCallback callback) {
        ArrayList<String> permissionsRequired = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsRequired.add(permission);
            }
        }
        // Check whether any permission is missing
        if (permissionsRequired.size() == 0) {
            // All permissions already granted
            currentPermissionsCallback = null;
            callback.accepted();
        } else {
            // Permission is not granted, need to request permission.
            Timber.w("Permissions are not granted. Requesting permission");
            String[] permissionsRequiredArray = new String[permissionsRequired.size()];
            permissionsRequired.toArray(permissionsRequiredArray);
            // Stored before the request so onRequestPermissionsResult can find it when the system
            // answers.
            currentPermissionsCallback = callback;
            ActivityCompat.requestPermissions(this, permissionsRequiredArray, RC_HANDLE_PERM);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_PERM) {
            return;
        }
        // Empty arrays mean the request was interrupted; this counts as a refusal.
        if (permissions.length == 0 || grantResults.length == 0) {
            Timber.w("Permissions cancelled");
            if (currentPermissionsCallback != null) {
                currentPermissionsCallback.refused();
                currentPermissionsCallback = null;
            }
            return;
        }
        // Check if all permissions are granted
        boolean allGranted = true;
        // One denied entry is enough to call refused; each denial is logged, not only the first.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Timber.w("Permissions " + permissions[i] + " refused");
                allGranted = false;
            }
        }
        if (allGranted) {
            if (currentPermissionsCallback != null) {
                currentPermissionsCallback.accepted();
                currentPermissionsCallback = null;
            }
        }
        else {
            if (currentPermissionsCallback != null) {
                currentPermissionsCallback.refused();
                currentPermissionsCallback = null;
            }
        }
    }

    /**
     * Exactly one of the two methods runs for each checkPermissions call that reaches a result.
     */
    public interface KLPermissionsCheckCallback {
        void accepted();
        void refused();
    }
}
