package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.model.FirmwarePackage;
import net.dalsalix.mc.utils.Action1;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.Holder;

/**
 * The signature array is held by reference, not copied. Writes to it after construction are
 * visible when invoke runs.
 */
final class OnChunkUploadedCall implements Func1 {
    private final CommandExecutionFacadeImpl arg$1;
    private final Action1 arg$2;
    private final Holder arg$3;
    private final FirmwarePackage.FirmwareContent arg$4;
    private final byte[] arg$5;

    OnChunkUploadedCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, Action1 progressCb, Holder progressHolder, FirmwarePackage.FirmwareContent content, byte[] secchipSign) {
        this.arg$1 = commandExecutionFacadeImpl;
        this.arg$2 = progressCb;
        this.arg$3 = progressHolder;
        this.arg$4 = content;
        this.arg$5 = secchipSign;
    }

    @Override
    public Object invoke(Object obj) throws Exception {
        // The argument is cast to a raw List. Anything else throws ClassCastException.
        return this.arg$1.onChunkUploaded(this.arg$2, this.arg$3, this.arg$4, this.arg$5, (List) obj);
    }
}
