package fr.lorlerex.oceanotron;

import fr.lorlerex.oceanotron.manager.SessionManager;

/**
 * Hands out the framework's services.
 */
public final class ServiceLocator {

    private static final ServiceLocator INSTANCE = new ServiceLocator();

    private ServiceLocator() {
    }

    public static ServiceLocator instance() {
        return INSTANCE;
    }

    /** A new session manager: one per query, with its own units. */
    public SessionManager getSessionManager() {
        return new SessionManager();
    }
}
