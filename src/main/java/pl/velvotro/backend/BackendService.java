/*
 * Runs the backend in the background: it starts work only on its first start command, never binds,
 * and stops itself when its task is removed. On destruction it halts the BackendManager polling
 * loop.
 */
package pl.velvotro.backend;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import pl.velvotro.backend.models.BackendManager;

public class BackendService extends Service {

    private ScheduledExecutorService scheduleTaskExecutor;

    @Override
    public void onCreate() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // startId is 1 only for the first start since creation, so repeated starts do not create
        // more executors.
        if(startId == 1) {

            scheduleTaskExecutor = Executors.newScheduledThreadPool(5);

            // Runs an empty task immediately and then every 12 hours on a pool of five threads.
            scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {

                @Override
                public void run() {

                }
            }, 0, 12, TimeUnit.HOURS);
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        Log.d("BackendService1", "on task removed");

        super.onTaskRemoved(rootIntent);

        stopSelf();
    }

    @Override
    public void onDestroy() {

        Log.d("BackendService1", "on destroy");

        // Stopping the manager clears its pending tick, so no further batch is scheduled from the
        // service's side.
        BackendManager.getInstance().stop();

        super.onDestroy();
    }
}
