/*
 * Extends the platform-neutral service factory with Android-only services: card, exception and
 * message handling plus a cookie store, and narrows the device manager to its Android form.
 */
package net.dalsalix.mc;

import java.net.CookieStore;

import net.dalsalix.mc.manager.AndroidDeviceManager;
import net.dalsalix.mc.manager.CardManager;
import net.dalsalix.mc.manager.ExceptionManager;
import net.dalsalix.mc.manager.MessageResolver;

public interface AndroidTapkeyServiceFactory extends TapkeyServiceFactory {

    @Override
    AndroidDeviceManager getDeviceManager();

    CardManager getCardManager();

    ExceptionManager getExceptionManager();

    MessageResolver getMessageResolver();

    CookieStore getCookieStore();

}
