/*
 * Accepts a user's pass-through records for processing; returns nothing.
 */
package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.tlcp.model.PassThroughRecord;

public interface PassThroughManager
{
    void processPassThroughRecords(String userId, List<PassThroughRecord> records);
}
