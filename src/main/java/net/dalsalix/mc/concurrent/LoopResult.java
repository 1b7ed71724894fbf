package net.dalsalix.mc.concurrent;

/// <summary>
/// Tells whether an asynchronous loop should stop or go on.
public enum LoopResult {
    /**
     * Break ends the loop; Continue requests another iteration.
     */
    Break,
    Continue
}
