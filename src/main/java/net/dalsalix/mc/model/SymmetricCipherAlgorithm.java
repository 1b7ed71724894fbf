package net.dalsalix.mc.model;

/**
 * Cipher algorithm of a symmetric key. Gson maps it by constant name.
 */
public enum SymmetricCipherAlgorithm {
    Aes
}
