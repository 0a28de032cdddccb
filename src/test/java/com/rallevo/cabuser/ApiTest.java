package com.rallevo.cabuser;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import apistub.ApiServer;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the API stand-in for each test, points the app at it, and runs the app's AsyncTasks. */
public abstract class ApiTest {
    protected ApiServer api;

    @Before
    public void startApi() throws IOException {
        api = ApiServer.start(0);
        System.setProperty("api.url", api.url());
        // An AsyncTask's background work runs at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** Delivers what the main thread has pending: the AsyncTasks' results among it. */
    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }
}
