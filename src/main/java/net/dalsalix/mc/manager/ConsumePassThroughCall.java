package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.utils.Action;

/**
 * Action returning nothing. It passes the captured list and consumer to a static facade method.
 */
final class ConsumePassThroughCall implements Action {
    private final List arg$1;
    private final PassThroughConsumer arg$2;

    ConsumePassThroughCall(List passThroughRecords, PassThroughConsumer passThroughConsumer) {
        this.arg$1 = passThroughRecords;
        this.arg$2 = passThroughConsumer;
    }

    @Override
    public void invoke() {
        CommandExecutionFacadeImpl.consumePassThrough(this.arg$1, this.arg$2);
    }
}
