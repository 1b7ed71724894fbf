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
    private final TlcpConnection arg$1;
    private final CommandProtocolManager.CommandNdefMessageProvider arg$2;
    private final CancellationToken arg$3;
    private final List arg$4;
    private final Holder arg$5;
    private final List arg$6;

    TransceiveMessageCall(TlcpConnection tlcpConnection, CommandProtocolManager.CommandNdefMessageProvider ndefMessageProvider, CancellationToken cancellationToken, List list, Holder sessionAndBoundUserHolder, List list2) {
        this.arg$1 = tlcpConnection;
        this.arg$2 = ndefMessageProvider;
        this.arg$3 = cancellationToken;
        this.arg$4 = list;
        this.arg$5 = sessionAndBoundUserHolder;
        this.arg$6 = list2;
    }

    @Override
    public Object invoke(Object obj) {
        // A non-List, non-null argument throws ClassCastException here.
        return CommandExecutionFacadeImpl.transceiveMessage(this.arg$1, this.arg$2, this.arg$3, this.arg$4, this.arg$5, this.arg$6, (List) obj);
    }
}
