package fr.zenrevan.chorus;

import com.sun.net.httpserver.HttpServer;

import java.net.BindException;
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
            running.add(start(name));
        }
    }

    /** Another test run on this machine may hold the port for a while: wait for it (3 min at most). */
    private static HttpServer start(String name) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return LocalServers.start(name);
            } catch (BindException e) {
                if (i == 360) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @Override
    protected void after() {
        for (HttpServer server : running) {
            server.stop(0);
        }
        running.clear();
    }
}
