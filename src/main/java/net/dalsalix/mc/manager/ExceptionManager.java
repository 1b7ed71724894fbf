package net.dalsalix.mc.manager;

/**
 * Handles exceptions of the application.
 */
public interface ExceptionManager {
}
