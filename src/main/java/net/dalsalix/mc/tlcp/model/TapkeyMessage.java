package net.dalsalix.mc.tlcp.model;

import java.util.List;

/**
 * Class representing a message, a list of records.
 */
public class TapkeyMessage extends Entity {

    private final List<TapkeyRecord> records;

    public TapkeyMessage(List<TapkeyRecord> records) {
        this.records = records;
    }

    public List<TapkeyRecord> getRecords() {
        return records;
    }
}
