package net.dalsalix.mc.tlcp.manager;

import net.dalsalix.mc.tlcp.model.Entity;

/**
 * Holds a decoded record while it is visited.
 */
public class RecordContainer {

    private final Entity payload;

    public RecordContainer(Entity payload) {
        this.payload = payload;
    }

    public Entity getPayload() {
        return payload;
    }
}
