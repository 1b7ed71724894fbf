package net.dalsalix.mc;

/**
 * Component that provides access to the Tapkey services.
 */
public interface TapkeyAppContext {

    /**
     * Access to the android service factory.
     */
    AndroidTapkeyServiceFactory getTapkeyServiceFactory();

}
