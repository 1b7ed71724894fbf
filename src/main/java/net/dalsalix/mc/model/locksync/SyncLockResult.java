/*
 * Immutable outcome of a lock sync: a validity error code, optionally with the resulting lock
 * state and an error descriptor. The shorter constructors leave the omitted fields null, so
 * callers must null-check getLockState and getTkErrorDescriptor.
 */
package net.dalsalix.mc.model.locksync;

import net.dalsalix.mc.model.LockState;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.model.ValidityError;

/**
 * Result of a lock synchronization attempt.
 */
public class SyncLockResult
{

	private final ValidityError errorCode;
	private final LockState lockState;
	private final TkErrorDescriptor tkErrorDescriptor;

	/**
	 * Only the error code is set; lock state and descriptor stay null.
	 */
	public SyncLockResult(ValidityError errorCode)
	{
		this.errorCode = errorCode;
		this.lockState = null;
		this.tkErrorDescriptor = null;
	}

	public SyncLockResult(ValidityError errorCode, LockState lockState)
	{
		this.errorCode = errorCode;
		this.lockState = lockState;
		this.tkErrorDescriptor = null;
	}

	public SyncLockResult(ValidityError errorCode, LockState lockState, TkErrorDescriptor tkErrorDescriptor) {
		this.errorCode = errorCode;
		this.lockState = lockState;
		this.tkErrorDescriptor = tkErrorDescriptor;
	}

	public TkErrorDescriptor getTkErrorDescriptor() { return this.tkErrorDescriptor; }

	public ValidityError getErrorCode()
	{
		return errorCode;
	}

	public LockState getLockState() { return lockState; }
}
