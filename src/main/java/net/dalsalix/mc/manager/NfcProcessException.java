/*
 * Checked exception that carries the user and the two result codes of a failed NFC command, so a
 * handler can read the outcome as fields instead of parsing text. The constructor sets no message
 * or cause, so getMessage() returns null.
 */
package net.dalsalix.mc.manager;

import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.User;

public class NfcProcessException extends Exception {
    private final User user;

    private final CommandResult.CommandResultCode commandResultCode;

    private final CommandResult.UserCommandResult.UserCommandResultCode userCommandResultCode;

    public NfcProcessException(User user, CommandResult.CommandResultCode commandResultCode, CommandResult.UserCommandResult.UserCommandResultCode userCommandResultCode) {
        this.user = user;
        this.commandResultCode = commandResultCode;
        this.userCommandResultCode = userCommandResultCode;
    }

    public User getUser() {
        return user;
    }

    public CommandResult.CommandResultCode getCommandResultCode() {
        return commandResultCode;
    }

    public CommandResult.UserCommandResult.UserCommandResultCode getUserCommandResultCode() {
        return userCommandResultCode;
    }
}
