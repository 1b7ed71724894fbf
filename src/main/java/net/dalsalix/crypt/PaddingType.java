/*
 * Lists the two padding choices a cipher can be created with.
 */
package net.dalsalix.crypt;

public enum PaddingType {
    None,
    Pkcs5
}
