/*
 * Process-wide singleton that polls the backend on an Android Handler. Every registered ARequest
 * is batched by name into one map and sent through BackendApiClient, and each request's part of
 * the reply goes to its handler. While inactive, execute only reposts the tick. While active, it
 * sends a batch and onFinish posts the next tick, so the wait is timeout seconds after each reply.
 * The flag `active` gates sending, and isRunning marks a batch in flight so start and setTimeout
 * do not add a second tick.
 */
package pl.velvotro.backend.models;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pl.velvotro.backend.api.BackendApiClient;
import pl.velvotro.backend.handlers.BackendResponseHandler;

public class BackendManager {
    private static BackendManager instance = null;
    protected ArrayList<ARequest> requests = new ArrayList<>();

    private boolean active = false;
    private static final int DEFAULT_TIMEOUT = 10;
    private int timeout = DEFAULT_TIMEOUT;
    private boolean isRunning = false;

    /**
     * new Handler() binds to the Looper of the thread that first calls getInstance, and every tick
     * runs on that thread.
     */
    public Handler handler = new Handler();

    private BackendManager() {
        // active starts false, so construction only schedules an idle tick after the default 10
        // seconds.
        execute();
    }

    public static synchronized BackendManager getInstance() {

        if (instance == null) {
            instance = new BackendManager();
        }

        return instance;
    }

    public static void addRequest(ARequest request) {
        getInstance().requests.add(request);
    }
    public static void addRequests(ARequest []requests) {

        for(ARequest request: requests) {
            addRequest(request);
        }
    }

    public static void setRequests(ArrayList<ARequest> requests) {

        // Replaces the list reference itself, so later changes to the caller's list also change
        // what gets sent.
        getInstance().requests = requests;
    }

    public static void removeRequests(ARequest []requests) {
        for(ARequest request: requests) {
            removeRequest(request);
        }
    }

    public static void removeRequest(ARequest request) {

        getInstance().requests.remove(request);
    }

    /**
     * Requests whose name is missing from the reply are skipped. A reply part that is not a map
     * throws a cast error, which execute's callback reports.
     */
    public void handleResponse(Map<String, Object> responses) {

        for(ARequest request: requests) {
            if(responses.containsKey(request.getName())) {
                request.handler((Map<String, Object>)responses.get(request.getName()));
            }
        }
    }

    public void start() {

        // After stop() no tick is pending, so the next one is posted again.
        if (!active && !isRunning) {
            handler.removeCallbacks(runnable);
            // Seconds are converted to milliseconds: the default 10 becomes 10000.
            handler.postDelayed(runnable, timeout * 1000);
        }
        active = true;
    }

    public void stop() {
        Log.d("BackendManager", "Stopping backend");
        active = false;
        handler.removeCallbacks(runnable);
    }

    public void setTimeout(int timeout) {

        this.timeout = timeout;

        // With no batch in flight, the pending tick is dropped and execute runs now. Otherwise the
        // new timeout applies when onFinish posts the next tick.
        if(!isRunning) {
            handler.removeCallbacks(runnable);
            execute();
        }
    }

    public void resetTimeout() {

        // Does not reschedule; the default applies to the next tick posted.
        timeout = DEFAULT_TIMEOUT;
    }

    // Sends all registered requests in one call and reschedules itself after `timeout` seconds.
    private void execute() {

        if (!active) {
            handler.postDelayed(runnable, timeout * 1000);
            return;
        }

        // Requests that share a name overwrite each other here, so only the last one's data is
        // sent. All of them still receive that name's reply.
        Map<String, Object> requestsMap = new HashMap<>();

        for(ARequest request: requests) {
            requestsMap.put(request.getName(), request.getData());
        }

        // Set before sending, so start and setTimeout do not post a second tick while the reply is
        // pending.
        isRunning = true;

        BackendApiClient.getInstance().backend(requestsMap, new BackendResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data) {

                try {
                    handleResponse(data);
                }
                catch (Exception e) {
                    FirebaseCrash.report(e);
                }
            }

            @Override
            public void onFailure(String[] errors) {
                Log.e("Heartbeat show", TextUtils.join(", ", errors));
            }

            @Override
            public void onFinish() {

                // Cleared before rescheduling. The tick is posted after both success and failure,
                // so a failed call does not end the loop.
                isRunning = false;

                handler.postDelayed(runnable, timeout * 1000);

                super.onFinish();
            }
        });
    }

    private Runnable runnable = new Runnable() {
        public void run() {
            execute();
        }
    };
}
