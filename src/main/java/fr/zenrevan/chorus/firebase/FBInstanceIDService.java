/*
 * Reacts to Firebase instance-ID token refreshes: onTokenRefresh reads the new token and passes it
 * to sendRegistrationToServer, which only writes it to the debug log and sends nothing over the
 * network.
 */
package fr.zenrevan.chorus.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import fr.zenrevan.ibeacon.platform.utils.Logger;

public class FBInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = FBInstanceIDService.class.getName();
    private static final Logger logger = Logger.getInstance();

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        logger.d(TAG, "Token: " + token);
    }
}
