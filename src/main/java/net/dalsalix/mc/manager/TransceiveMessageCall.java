package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.Holder;

/**
 * Static target. The captured provider and token come before the two raw lists and the holder. The
 * call argument, another raw List, is passed last.
 */
final class TransceiveMessageCall implements Func1 {
    private final TlcpConnection connection;
    private final CommandProtocolManager.CommandNdefMessageProvider commandNdefMessageProvider;
    private final CancellationToken cancellationToken;
    private final List allLockResponseItems;
    private final Holder shouldRetry;
    private final List passThroughRecords;

    TransceiveMessageCall(TlcpConnection connection, CommandProtocolManager.CommandNdefMessageProvider commandNdefMessageProvider, CancellationToken cancellationToken, List allLockResponseItems, Holder shouldRetry, List passThroughRecords) {
        this.connection = connection;
        this.commandNdefMessageProvider = commandNdefMessageProvider;
        this.cancellationToken = cancellationToken;
        this.allLockResponseItems = allLockResponseItems;
        this.shouldRetry = shouldRetry;
        this.passThroughRecords = passThroughRecords;
    }

    @Override
    public Object invoke(Object obj) {
        // A non-List, non-null argument throws ClassCastException here.
        return CommandExecutionFacadeImpl.transceiveMessage(this.connection, this.commandNdefMessageProvider, this.cancellationToken, this.allLockResponseItems, this.shouldRetry, this.passThroughRecords, (List) obj);
    }
}
