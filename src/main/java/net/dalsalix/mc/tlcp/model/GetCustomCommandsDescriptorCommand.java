/*
 * Request object for listing a device's custom commands, with a nested ResponseData that carries
 * the manufacturer id and the descriptor list in the reply.
 */
package net.dalsalix.mc.tlcp.model;

import java.util.List;

/**
 * Class representing a GetCustomCommandsDescriptor command received
 * from an upper layer.
 */
public class GetCustomCommandsDescriptorCommand extends Command {

    public static class ResponseData {

        private final int manufacturerId;
        private final List<CustomCommandDescriptor> customCommandDescriptors;

        public ResponseData(int manufacturerId, List<CustomCommandDescriptor> customCommandDescriptors) {

            this.manufacturerId = manufacturerId;
            // The list is kept by reference, not copied, so later changes by its provider show
            // through getCustomCommandDescriptors.
            this.customCommandDescriptors = customCommandDescriptors;
        }

        public int getManufacturerId() {
            return manufacturerId;
        }

        public List<CustomCommandDescriptor> getCustomCommandDescriptors() {
            return customCommandDescriptors;
        }
    }

    public GetCustomCommandsDescriptorCommand(byte[] callerData) {
        // Runs in either lock mode.
        super(null, callerData);
    }
}
