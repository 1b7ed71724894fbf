package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.AsyncResult;
import net.dalsalix.mc.utils.Func1;

/**
 * Stateless AsyncResult handler shared through INSTANCE. It captures nothing from the sync call
 * it follows.
 */
final class ToValidityResultCall implements Func1 {
    static final Func1 INSTANCE = new ToValidityResultCall();

    private ToValidityResultCall() {
    }

    @Override
    public Object invoke(Object obj) {
        return CommandExecutionFacadeImpl.toValidityResult((AsyncResult) obj);
    }
}
