/*
 * Holds one shared CipherFactoryImpl, created at class load, for every caller.
 */
package net.dalsalix.crypt;

public class CipherFactories {

    /**
     * Built once at class initialization, so each getInstance call returns this same object.
     */
    private static final CipherFactory instance = new CipherFactoryImpl();

    public static CipherFactory getInstance() {
        return instance;
    }
}
