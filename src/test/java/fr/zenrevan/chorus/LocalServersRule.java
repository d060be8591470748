package fr.zenrevan.chorus;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServers;

import org.junit.rules.ExternalResource;

/** Starts the named local servers (stubs/localserver) before each test and stops them after it. */
public class LocalServersRule extends ExternalResource {

    private final String[] names;
    private final List<HttpServer> running = new ArrayList<>();

    public LocalServersRule(String... names) {
        this.names = names;
    }

    @Override
    protected void before() throws Throwable {
        for (String name : names) {
            running.add(LocalServers.start(name));
        }
    }

    @Override
    protected void after() {
        finishBackgroundWork();
        stop();
    }

    /** Stops the servers now: from here on the app cannot reach them. */
    public void stop() {
        for (HttpServer server : running) {
            server.stop(0);
        }
        running.clear();
    }

    /**
     * The app's AsyncTasks (the home's refresh) still running at the end of a test would deliver
     * their results into the next one: let them finish and run their results here.
     */
    private static void finishBackgroundWork() {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            done.await(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
