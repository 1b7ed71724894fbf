package net.dalsalix.mc.manager;

import net.dalsalix.mc.model.HostConfigDto;

/**
 * Interface of the android specific extension of {@link DeviceManager}.
 */
public interface AndroidDeviceManager extends DeviceManager {
    /**
     * Gets the current host configuration from the underlying platform.
     *
     * @return The current host configuration.
     */
    HostConfigDto getHostConfig();
}
