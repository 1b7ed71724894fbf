package net.dalsalix.mc.error;

import net.dalsalix.mc.concurrent.AsyncException;
import net.dalsalix.mc.model.ValidityError;

public class ErrorUtils {

    /**
     * Maps a given {@link Exception} to its validity error.
     *
     * @param e The {@link Exception} to map an error for.
     * @return The mapped {@link ValidityError}.
     */
    public static ValidityError getValidityErrorFromException(Exception e) {
        // Async failures wrap the source exception. Unwrapping it first lets a wrapped TkException
        // still yield its error code.
        if (e instanceof AsyncException) {
            e = ((AsyncException)e).getSyncSrcException();
        }

        if (e instanceof TkException) {
            TkException tkException = (TkException) e;

            if (tkException.getErrorCode() != null) {
                // The code has to match a ValidityError constant name exactly. Any other code
                // makes valueOf throw, and the result falls through to Generic, as it does for a
                // null code or a non-TkException.
                try {
                    return ValidityError.valueOf(tkException.getErrorCode());
                }
                catch (Exception ex) {
                    // ignore.
                }
            }
        }

        return ValidityError.Generic;
    }
}
