package pl.velvotro.datingpro.application;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import pl.velvotro.application.models.Settings;

/**
 * Firebase hands it the device's registration token, which it keeps; MobileApiClient sends it to
 * the site after sign-in.
 */
public class InstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        Settings.getInstance().saveFcmRegToken(FirebaseInstanceId.getInstance().getToken());
    }
}
