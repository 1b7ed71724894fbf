package net.dalsalix.crypt;

/**
 * The name goes as-is into the JCA transformation.
 */
public enum ChainingMode {
    ECB,
    CBC
}
