/*
 * Starts BackendService for any broadcast it receives, without checking the intent's action.
 */
package pl.velvotro.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, BackendService.class));
    }
}
