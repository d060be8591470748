package fr.zenrevan.chorus.data;

import android.content.Context;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;

import fr.zenrevan.chorus.R;

/**
 * Listener for shopping course
 */
public class ShoppingCourseExtendedRequestListener implements ExtendedRequestListener {

    /**************************************/
    /* FIELDS                             */
    /**************************************/

    /** Android context (needed for toast) */
    private Context context;

    /**************************************/
    /* CONSTRUCTOR                        */
    /**************************************/

    public ShoppingCourseExtendedRequestListener(Context context) {
        // The context is used by all three callbacks. Success shows the same toast whatever
        // Boolean is returned, and every SpiceException gets the same failure message.
        this.context = context;
    }

    /**************************************/
    /* LISTENER                           */
    /**************************************/

    @Override
    public void onRequestNonetwork() {

        // Toasts need a Looper thread; RoboSpice calls listener methods on the main thread.
        // Nothing is retried here.
        Toast.makeText(context, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
    }

    /**
     * Executed if insertion of shopping course failed
     * @param spiceException
     */
    @Override
    public void onRequestFailure(SpiceException spiceException) {

        // Warn failure to the user
        Toast.makeText(context, R.string.insertion_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Executed if insertion of shopping course succeeded
     * @param aBoolean
     */
    @Override
    public void onRequestSuccess(Boolean aBoolean) {

        // Warn success to the user
        Toast.makeText(context, R.string.insertion_succeeded, Toast.LENGTH_SHORT).show();
    }
}
