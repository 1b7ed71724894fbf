package net.dalsalix.mc.tlcp.model;

/**
 * Base class of the objects that records decode to.
 */
public abstract class Entity {
}
