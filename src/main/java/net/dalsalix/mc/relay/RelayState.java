package net.dalsalix.mc.relay;

/**
 * State of a recoverable relay.
 */
public enum RelayState {
    /**
     * A tag connection is present.
     */
    Normal,

    /**
     * No tag connection is present.
     */
    WaitingForTag,

    /**
     * The relay has finished.
     */
    Completed
}
