package net.dalsalix.mc.model;

/**
 * Signature algorithm of a symmetric key. Gson maps it by constant name.
 */
public enum HashAlgorithm {
    Cmac8,
    Cmac2_8
}
