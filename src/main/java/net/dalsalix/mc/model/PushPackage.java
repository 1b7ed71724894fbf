package net.dalsalix.mc.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A record the server pushes to a lock through the mobile.
 */
public class PushPackage {

    private byte[] record;

    public PushPackage() {
    }

    public byte[] getRecord() {
        return record;
    }

    /**
     * The stored form of a lock's push packages.
     */
    public static class List extends ArrayList<PushPackage> {

        public List() {
        }

        public List(Collection<PushPackage> pushPackages) {
            super(pushPackages);
        }
    }
}
