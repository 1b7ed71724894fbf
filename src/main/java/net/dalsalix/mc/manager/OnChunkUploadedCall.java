package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.model.FirmwarePackage;
import net.dalsalix.mc.utils.Action1;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.Holder;

/**
 * The chunk data array is held by reference, not copied. Writes to it after construction are
 * visible when invoke runs.
 */
final class OnChunkUploadedCall implements Func1 {
    private final CommandExecutionFacadeImpl facade;
    private final Action1 onUploadProgress;
    private final Holder autoActivationOffs;
    private final FirmwarePackage.FirmwareContent fwContent;
    private final byte[] currentChunkData;

    OnChunkUploadedCall(CommandExecutionFacadeImpl facade, Action1 onUploadProgress, Holder autoActivationOffs, FirmwarePackage.FirmwareContent fwContent, byte[] currentChunkData) {
        this.facade = facade;
        this.onUploadProgress = onUploadProgress;
        this.autoActivationOffs = autoActivationOffs;
        this.fwContent = fwContent;
        this.currentChunkData = currentChunkData;
    }

    @Override
    public Object invoke(Object obj) throws Exception {
        // The argument is cast to a raw List. Anything else throws ClassCastException.
        return this.facade.onChunkUploaded(this.onUploadProgress, this.autoActivationOffs, this.fwContent, this.currentChunkData, (List) obj);
    }
}
