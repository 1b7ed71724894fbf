package net.dalsalix.mc.manager;

import net.dalsalix.mc.model.FirmwarePackage;
import net.dalsalix.mc.model.PublicStateInfo;
import net.dalsalix.mc.utils.Func1;

/**
 * Passes each PublicStateInfo to the static upgrade helper together with the firmware info
 * captured at construction.
 */
final class CheckFirmwareCompatibilityCall implements Func1 {
    private final FirmwarePackage.FirmwareInfo info;

    CheckFirmwareCompatibilityCall(FirmwarePackage.FirmwareInfo firmwareInfo) {
        this.info = firmwareInfo;
    }

    @Override
    public Object invoke(Object obj) {
        return CommandExecutionFacadeImpl.checkFirmwareCompatibility(this.info, (PublicStateInfo) obj);
    }
}
