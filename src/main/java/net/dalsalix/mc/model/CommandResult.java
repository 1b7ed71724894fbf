package net.dalsalix.mc.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.utils.LockUtils;

/**
 * Outcome of one lock command: an overall result code plus one result per user.
 */
public class CommandResult
{
	final static String TAG = CommandResult.class.getSimpleName();

	private final CommandResultCode commandResultCode;
	/**
	 * Typed as Object, so callers cast it to whatever type their command returns.
	 */
	private final Object responseData;
	private final List<UserCommandResult> userCommandResults;
	private final boolean isAdminMode;
	private final Boolean isBound;
	private final Date lockTime;
	private final ServerClockTime serverTime;
    private final Double batteryWarnLevel;

	public CommandResult(boolean isAdminMode, Date lockTime, ServerClockTime serverTime,
			CommandResultCode commandResultCode, Object responseData, List<UserCommandResult> userCommandResults, PublicState state)
	{
		this.commandResultCode = commandResultCode;
		this.responseData = responseData;
		this.userCommandResults = userCommandResults;
		this.lockTime = lockTime;
		this.serverTime = serverTime;
		this.isAdminMode = isAdminMode;

		// Both values come from the lock's public state. Without a state they stay null, meaning
		// not known, which is why Boolean and Double are boxed here.
		this.isBound = state == null ? null : state.isBound();
		this.batteryWarnLevel = state == null ? null : LockUtils.getBatteryWarnLevel(state);
	}

	public Date getLockTime()
	{
		return lockTime;
	}

	public ServerClockTime getServerTime()
	{
		return serverTime;
	}

	public boolean isAdminMode()
	{
		return isAdminMode;
	}

	public CommandResultCode getCommandResultCode()
	{
		return commandResultCode;
	}

	public Object getResponseData()
	{
		return responseData;
	}

	public List<UserCommandResult> getUserCommandResults()
	{
		return userCommandResults;
	}

    public Double getBatteryWarnLevel()
    {
        return batteryWarnLevel;
    }

	/**
	 * Null when the constructor got no PublicState.
	 */
	public Boolean getBound()
	{
		return isBound;
	}


	/**
	 * Serializable, unlike the enclosing CommandResult. The user and responseData objects must
	 * also be serializable at runtime, or writing fails with NotSerializableException.
	 */
	public static class UserCommandResult implements Serializable
	{
		/**
		 * A fixed serialVersionUID keeps serialized instances readable after compatible class
		 * changes. Changing it makes previously written instances unreadable.
		 */
		private static final long serialVersionUID = 2299993261077959965L;

		private final User user;
		private final UserCommandResultCode userCommandResultCode;
		private final Object responseData;

		public UserCommandResult(User user, UserCommandResultCode userCommandResultCode, Object responseData)
		{
			this.user = user;
			this.userCommandResultCode = userCommandResultCode;
			this.responseData = responseData;
		}

		public User getUser()
		{
			return user;
		}

		public UserCommandResultCode getUserCommandResultCode()
		{
			return userCommandResultCode;
		}

		public Object getResponseData()
		{
			return responseData;
		}

		/**
		 * User specific command errors
		 */
		public enum UserCommandResultCode
		{
			/**
			 * Everything fine.
			 */
			Ok,
			
			/**
			 * The user wanted to execute an admin-only command, but he is not an admin.
			 */
			Unauthorized,

			/**
			 * Server is temporarily not reachable
			 */
			ServerCommunicationError,
			
			/**
			 * NFC tag is not reachable (out of range)
			 */
			NfcCommunicationError,
			
			/**
			 * Binding command failed because of some reason.
			 */
			BindingError,
			
			/**
			 * User tried to execute a command at a time where he was not authorized.
			 */
			UnauthorizedAtThisTime,

			/**
			 * User temporarily not authorized.
			 */
			TemporarilyUnauthorized,

			/**
			 * User tried to execute a command on a not fully assembled lock, which is not allowed.
			 */
			LockNotFullyAssembled,
			
			/**
			 * A technical error occurred
			 */
			TechnicalError,
			
			/**
			 * Failed to authenticate. Reauthentication required
			 */
			ReauthenticationRequired,
			
			/**
			 * The lock date is invalid.
			 */
			LockDateTimeInvalid
		}
	}




	/**
	 * An error that lock command execution can produce.
	 */
	public enum CommandResultCode
	{
		/**
		 * Everything fine.
		 */
		Ok,

		/**
		 * The lock is in a different mode.
		 */
		WrongLockMode,

		/**
		 * The version of the lock is too old
		 */
		LockVersionTooOld,

		/**
		 * The version of the lock is too young
		 */
		LockVersionTooYoung,

		/**
		 * The lock is not fully assembled. This means it is not possible to execute
		 * commands on it.
		 */
		LockNotFullyAssembled,

		/**
		 * The server could not be reached, or there was a communication error.
		 */
		ServerCommunicationError,

		/**
		 * The lock and the server clocks have an invalid offset to each other.
		 */
		LockDateTimeInvalid,

		/**
		 * Access is/has been temporarily denied.
		 */
		TemporarilyUnauthorized,

		/**
		 * Not authorized, as the authorization is not yet valid.
		 */
		Unauthorized_NotYetValid,

		/**
		 * Failed to authenticate. Reauthentication required
		 */
		Unauthorized,

		/**
		 * The communication between the device and the lock failed.
		 */
		LockCommunicationError,

		/**
		 * The lock yielded a tag type we do not know.
		 */
		UnknownTagType,
		
		/**
		 * An error occurred that is specific to a user
		 */
		UserSpecificError,

		/**
		 * A technical error occurred
		 */
		TechnicalError
	}

}
