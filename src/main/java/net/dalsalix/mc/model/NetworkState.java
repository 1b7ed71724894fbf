/*
 * Three connection levels declared from none through slow to fast, so ordinal() runs from 0 to 2.
 */
package net.dalsalix.mc.model;

public enum NetworkState {
    NO_CONNECTION,
    SLOW_CONNECTION,
    FAST_CONNECTION
}
