package net.dalsalix.mc.model;

import java.io.Serializable;

/**
 * Type of a lock, as part of a bound lock.
 */
public class LockType implements Serializable {

    private static final long serialVersionUID = 1L;

    String id;

    Integer manufacturerId;

    String modelName;

    public String getId() {
        return id;
    }

    public Integer getManufacturerId() {
        return manufacturerId;
    }

    public String getModelName() {
        return modelName;
    }
}
