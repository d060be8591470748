/*
 * Blocks use of an outdated app by showing a two-button dialog that names the product. Either
 * button finishes the activity. The update button opens the app's store listing by package name,
 * first through the market scheme and, if no activity handles that, through the web address.
 */
package se.melterel.goloyalcore.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import se.melterel.goloyalcore.BaseActivity;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.GoPlay;
import se.melterel.goloyalcore.utils.GenericAlertDialog;

/**
 * Shown when the server answers that this app version is too old (410). It only offers the store
 * listing of the app, or closes the app.
 */
public class UpdateActivity extends BaseActivity implements GenericAlertDialog.OnDialogFragmentClickListener {

    private static final String DETAIL_URL = "market://details?id=%s";
    private static final String PLAY_URL = "https://play.google.com/store/apps/details?id=%s";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This activity is passed as the dialog's listener, so its buttons arrive in onOkClicked
        // and onCancelClicked below.
        GenericAlertDialog.newInstance(this,
                getString(R.string.goplay_version_check_fail_title),
                getString(R.string.goplay_version_check_fail_message, GoPlay.getInstance().getProductName()),
                getString(R.string.goplay_version_check_fail_update),
                getString(R.string.goplay_version_check_fail_cancel),
                null).show(getFragmentManager(), "dialog_update");
    }

    /**
     * Left empty, so a loaded session starts nothing on this screen.
     */
    @Override
    public void sessionIdLoaded() {
    }

    @Override
    public void onOkClicked(GenericAlertDialog dialog) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(DETAIL_URL, getPackageName()))));
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app handles the market scheme; the same package id goes
            // into the web address.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(PLAY_URL, getPackageName()))));
        }
        // Closes this screen once a store page has been started.
        finish();
    }

    @Override
    public void onCancelClicked(GenericAlertDialog dialog) {
        finish();
    }

    @Override
    public void onNeutralClicked(GenericAlertDialog dialog) {
    }
}
