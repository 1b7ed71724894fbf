package net.dalsalix.mc.manager;

import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.utils.Func1;

/**
 * Shared stateless handler for the Response of the custom command descriptor request. It expects a
 * Response and fails the cast otherwise.
 */
final class ExtractCustomCommandsDescriptorCall implements Func1 {
    static final Func1 INSTANCE = new ExtractCustomCommandsDescriptorCall();

    private ExtractCustomCommandsDescriptorCall() {
    }

    @Override
    public Object invoke(Object obj) {
        return CommandExecutionFacadeImpl.extractCustomCommandsDescriptor((Response) obj);
    }
}
