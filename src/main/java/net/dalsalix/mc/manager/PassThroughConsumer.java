/*
 * Callback interface that receives a batch of pass-through records.
 */
package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.tlcp.model.PassThroughRecord;

public interface PassThroughConsumer
{
    void consume(List<PassThroughRecord> records);
}
