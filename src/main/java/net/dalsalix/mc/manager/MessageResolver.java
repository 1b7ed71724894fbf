/*
 * Declares four overloads that turn an error descriptor, a validity error or an exception into a
 * message string, chosen by argument type.
 */
package net.dalsalix.mc.manager;

import net.dalsalix.mc.error.TkException;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.model.ValidityError;

public interface MessageResolver
{
    public String getMessage(final TkErrorDescriptor descriptor);
    public String getMessage(final ValidityError error);
    public String getMessage(final TkException exception);
    public String getMessage(final Exception exception);
}
