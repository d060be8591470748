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
        for (HttpServer server : running) {
            server.stop(0);
        }
        running.clear();
    }
}
