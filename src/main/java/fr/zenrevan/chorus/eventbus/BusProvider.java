/*
 * Holds one process-wide Otto event bus that accepts posts and registrations from any thread,
 * handed out by the synchronized getInstance.
 */
package fr.zenrevan.chorus.eventbus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import javax.annotation.concurrent.GuardedBy;

public final class BusProvider {
    @GuardedBy("BusProvider.class")
    private final static Bus BUS = new Bus(ThreadEnforcer.ANY);

    public static synchronized Bus getInstance() {
        return BUS;
    }

    private BusProvider() {
    }
}
