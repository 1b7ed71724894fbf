/*
 * Holds an owner account's id and name, set only by the two-argument constructor. The no-argument
 * constructor leaves both null.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;

/**
 * An owner account.
 */
public class Owner implements Serializable {

    private String id;
    private String name;

    public Owner() {
    }

    public Owner(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
