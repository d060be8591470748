package fr.zenrevan.chorus.data;

import com.octo.android.robospice.request.listener.RequestListener;

/**
 * Adds a no-network case beside the success and failure callbacks of a Boolean request.
 */
public interface ExtendedRequestListener extends RequestListener<Boolean> {

    /**
     * This method is called when data can't be loaded because the network is unavailable
     */
    public void onRequestNonetwork();
}
