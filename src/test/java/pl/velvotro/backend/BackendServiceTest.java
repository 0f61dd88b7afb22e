/*
 * Checks the background service's life cycle with Robolectric. A boot broadcast must start
 * BackendService, the service must not ask to be restarted, and polling must run while the manager
 * is started and stop after the app's task is removed and the service is destroyed. A registered
 * request counts the polls.
 */
package pl.velvotro.backend;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.backend.models.ARequest;
import pl.velvotro.backend.models.BackendManager;
import pl.velvotro.testing.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackendServiceTest extends AppTest {

    @Test
    public void bootStartsTheServiceAndItsEndStopsThePolling() {
        // Language pages being loaded marks the end of the app's start, so signing in cannot race
        // it.
        waitFor("the app's start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LanguagePages.getInstance().get("btn_register", null) != null;
            }
        });
        signIn("anna@example.com", "secret1");
        Application app = RuntimeEnvironment.getApplication();
        // Drains every service started so far, so the next started service read is the one from
        // the boot broadcast.
        while (shadowOf(app).getNextStartedService() != null) {
            // the start of the app's own service
        }

        new OnBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackendService.class.getName(), started.getComponent().getClassName());

        ServiceController<BackendService> controller = Robolectric.buildService(BackendService.class, started).create();
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(started, 0, 1));

        // The poll sends every registered request, so a request counts the polls.
        final int[] polls = {0};
        BackendManager.addRequest(new ARequest() {
            @Override
            public String getName() {
                return "count";
            }

            @Override
            public Map<String, Object> getData() {
                // Incremented each time the poll gathers this request's data, which happens once
                // per poll.
                polls[0]++;
                return new HashMap<>();
            }

            @Override
            public void handler(Map<String, Object> response) {
            }
        });
        BackendManager.getInstance().start();
        waitFor("a poll", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each check advances the main looper by one simulated second, so delayed polls
                // can run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return polls[0] > 0;
            }
        });

        // Swiping the app away stops the service, and its end stops the polling.
        controller.get().onTaskRemoved(new Intent());
        // Removing the task must make the service stop itself.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // Runs anything that destroy posted before the baseline count is taken.
        shadowOf(Looper.getMainLooper()).idle();
        int before = polls[0];
        // Thirty simulated seconds without a poll show that polling has stopped.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(before, polls[0]);
    }
}
