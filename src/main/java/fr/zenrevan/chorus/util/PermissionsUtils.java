/*
 * Checks a set of runtime permissions and, when any is missing, shows a dialog whose OK button
 * starts the system request for just the missing ones. It returns true only when all were already
 * granted. A false result means the caller must wait for the activity's permission callback
 * carrying requestCode, or for cancelListener if the user cancels the dialog.
 */
package fr.zenrevan.chorus.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtils {

    public static boolean checkAndRequest(@NonNull final Activity activity, @NonNull final String[] permissions, final String message, final int requestCode, final DialogInterface.OnClickListener cancelListener) {
        boolean ok = true;

        // Build permissions list
        List<String> tmpPerms = new ArrayList<>();
        boolean deniedPerm = false;
        for (int i =0 ; i < permissions.length ; i++) {
            String tmpStr = permissions[i];
            // Collects only the permissions not yet granted, so an empty array means there is
            // nothing to ask for.
            if (ContextCompat.checkSelfPermission(activity, tmpStr)
                    != PackageManager.PERMISSION_GRANTED) {
                tmpPerms.add(tmpStr);
                deniedPerm = true;
            }
        }

        // Request permissions
        final String[] permissionsToRequestArray = tmpPerms.toArray(new String[tmpPerms.size()]);
        // An empty list skips the dialog and the request, and leaves ok true.
        if ( permissionsToRequestArray.length > 0 ) {
            if (deniedPerm) {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(activity.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The listener captures the final array; the request runs only
                                // after the user taps OK.
                                ActivityCompat.requestPermissions(activity, permissionsToRequestArray, requestCode);
                            }
                        })
                        .setNegativeButton(activity.getResources().getString(android.R.string.cancel), cancelListener)
                        .show();
            } else {
                ActivityCompat.requestPermissions(activity, permissionsToRequestArray, requestCode);
            }
            ok = false;
        }

        return ok;
    }

}
