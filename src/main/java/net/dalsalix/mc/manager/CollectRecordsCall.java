package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.utils.Func1;

/**
 * The two captured lists are untyped and passed by position, first list then second, around the
 * provider.
 */
final class CollectRecordsCall implements Func1 {
    private final List arg$1;
    private final CommandProtocolManager.CommandNdefMessageProvider arg$2;
    private final List arg$3;

    CollectRecordsCall(List providerResponses, CommandProtocolManager.CommandNdefMessageProvider ndefMessageProvider, List bodyItems) {
        this.arg$1 = providerResponses;
        this.arg$2 = ndefMessageProvider;
        this.arg$3 = bodyItems;
    }

    @Override
    public Object invoke(Object obj) {
        return CommandExecutionFacadeImpl.collectRecords(this.arg$1, this.arg$2, this.arg$3, (Void) obj);
    }
}
