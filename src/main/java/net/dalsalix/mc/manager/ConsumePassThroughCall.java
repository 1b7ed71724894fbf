package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.utils.Action;

/**
 * Action returning nothing. It passes the captured list and consumer to a static facade method.
 */
final class ConsumePassThroughCall implements Action {
    private final List passThroughRecords;
    private final PassThroughConsumer passThroughConsumer;

    ConsumePassThroughCall(List passThroughRecords, PassThroughConsumer passThroughConsumer) {
        this.passThroughRecords = passThroughRecords;
        this.passThroughConsumer = passThroughConsumer;
    }

    @Override
    public void invoke() {
        CommandExecutionFacadeImpl.consumePassThrough(this.passThroughRecords, this.passThroughConsumer);
    }
}
