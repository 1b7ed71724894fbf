package net.dalsalix.mc.manager;

/**
 * Gives access to the state of the device.
 */
public interface DeviceManager {

    /**
     * @return true if the device is currently locked.
     */
    boolean isInLockScreen();
}
