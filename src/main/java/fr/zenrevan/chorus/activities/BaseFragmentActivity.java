package fr.zenrevan.chorus.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.facebook.CallbackManager;
import com.trello.rxlifecycle2.components.support.RxFragmentActivity;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.abstracts.AbstractCustomActionBar;
import fr.zenrevan.chorus.abstracts.CustomActionBar;
import fr.zenrevan.chorus.adapters.CustomActionBarAdapter;
import fr.zenrevan.chorus.util.StrictModeUtils;

import java.util.ArrayList;

import timber.log.Timber;

public class BaseFragmentActivity extends RxFragmentActivity {
    /**
     * Set only in onCreate, when the activity implements CustomActionBar and returns a non-null
     * config. Otherwise it stays null.
     */
    private CustomActionBarAdapter actionBarAdapter;

    /**
     * Request code for permission requests made here (BaseActivity uses 3). Results carrying any
     * other code are ignored in onRequestPermissionsResult.
     */
    private static final int RC_HANDLE_PERM = 2;
    /**
     * Callback of the one pending permission request. A second request made before the result
     * arrives replaces it, so only the latest caller is notified.
     */
    private KLPermissionsCheckCallback currentPermissionsCallback = null;
    private CallbackManager callbackManager;

    /**
     * Appelée à la création de l'activité.
     *
     * Si l'activité implémente l'interface CustomActionBar elle appelle la méthode createCustomActionBar()
     * qui doit indiquer comment la customiser. (permet d'uniformiser l'apparence et de centraliser la customization)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictModeUtils.startIfDebugBuild();
        // Created before any result can reach onActivityResult, which forwards every result to it.
        callbackManager = CallbackManager.Factory.create();
        if (this instanceof CustomActionBar) {
            AbstractCustomActionBar config = ((CustomActionBar) this).createCustomActionBar();
            // A null config leaves actionBarAdapter null, so updateTitle does nothing and
            // updateActionBar throws.
            if (config != null) {
                actionBarAdapter = new CustomActionBarAdapter(getActionBar(), config);
                actionBarAdapter.apply();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Modifie le titre de l'activité si celle-ci implémente l'interface CustomActionBar
     *
     * @param newTitle Le nouveau titre à affiché
     */
    public void updateTitle(String newTitle) {
        if (actionBarAdapter != null) {
            actionBarAdapter.updateTitle(newTitle);
        }
    }

    /**
     * Mets à jour l'actionBar par une nouvelle (avec un nouveau bouton par exemple), l'activité doit implémenter
     * l'interface CustomActionBar pour que cela fonctionne
     *
     * @param config La nouvelle config
     */
    public void updateActionBar(AbstractCustomActionBar config) {
        // Unlike updateTitle, this throws NullPointerException instead of doing nothing when no
        // custom action bar exists.
        if (actionBarAdapter != null) {
            actionBarAdapter.updateConfig(config);
        }
        else {
            throw new NullPointerException("Actionbar adapter is null");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Timber.i("BaseFragmentActivity - onResume");

        App application = (App) (this.getApplication());
        // When the application reports it was in the background, data is reloaded before the
        // transition timer is stopped.
        if (application.wasInBackground) {
            Timber.d("onRestartApp - reloadData");
            application.reloadData(this.getBaseContext(), false);
        }

        // Paired with the timer started in onPause. Resuming any activity stops it.
        application.stopActivityTransitionTimer();
    }

    @Override
    protected void onPause() {
        // Started on every pause. If another activity resumes next, its onResume stops it again.
        super.onPause();

        ((App) this.getApplication()).startActivityTransitionTimer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult " + requestCode + " - " + resultCode);
        // Every result goes to the Facebook callback manager first, whatever its request code,
        // then to the default handling.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Check permissions and ask if they are not already requested
     * @param permissions list of permissions required
     * @param callback the callback to be called if all permissions are accepted, or if any is refused
     */
    public void checkPermissions(final String[] permissions, KLPermissionsCheckCallback callback) {
        // Only permissions not yet granted are requested. An empty input array counts as all
        // granted, and accepted() runs at once without a request.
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
        }
        else {
            // Permission is not granted, need to request permission.
            Timber.w("Permissions are not granted. Requesting permission");
            String[] permissionsRequiredArray = new String[permissionsRequired.size()];
            permissionsRequired.toArray(permissionsRequiredArray);
            // The callback is kept until onRequestPermissionsResult reports the outcome.
            currentPermissionsCallback = callback;
            ActivityCompat.requestPermissions(this, permissionsRequiredArray, RC_HANDLE_PERM);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_PERM) {
            return;
        }
        // Empty result arrays mean the request was interrupted, which is reported as a refusal.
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
        // Indexes grantResults by position in permissions. A single refusal makes the whole
        // request refused.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Timber.w("Permissions " + permissions[i] + " refused");
                allGranted = false;
            }
        }
        // The callback is cleared after use, so a later result cannot call it a second time.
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
     * Receives the outcome of checkPermissions: accepted when every requested permission is
     * granted, refused otherwise.
     */
    public interface KLPermissionsCheckCallback {
        void accepted();
        void refused();
    }
}
