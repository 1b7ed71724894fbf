package net.dalsalix.crypt;

/**
 * The name goes as-is into the JCA transformation and key algorithm.
 */
public enum CipherType {
    Aes
}
