/*
 * Callback that receives the ConnectionManager.Status a finished request ends with.
 */
package fr.zenrevan.chorus.net;

public interface ConnectionManagerListener {
    void onRequestComplete(ConnectionManager.Status status);
}
