package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.utils.Func1;

/**
 * The two captured lists are untyped and passed by position, first list then second, around the
 * provider.
 */
final class CollectRecordsCall implements Func1 {
    private final List providerResponses;
    private final CommandProtocolManager.CommandNdefMessageProvider ndefMessageProvider;
    private final List bodyItems;

    CollectRecordsCall(List providerResponses, CommandProtocolManager.CommandNdefMessageProvider ndefMessageProvider, List bodyItems) {
        this.providerResponses = providerResponses;
        this.ndefMessageProvider = ndefMessageProvider;
        this.bodyItems = bodyItems;
    }

    @Override
    public Object invoke(Object obj) {
        return CommandExecutionFacadeImpl.collectRecords(this.providerResponses, this.ndefMessageProvider, this.bodyItems, (Void) obj);
    }
}
