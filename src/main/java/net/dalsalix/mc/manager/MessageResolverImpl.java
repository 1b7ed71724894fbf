/*
 * Turns exceptions, error descriptors and validity error values into user-facing strings taken
 * from the Android context's string resources. The exception entry point unwraps an AsyncException
 * to its source and passes a TkException on to a lookup keyed by error code. Any other exception
 * is logged and gets the generic text. The code lookup first checks a fixed card-capacity code,
 * then reads the code as a ValidityError constant name. For UnexpectedLockResponseError it prefers
 * a more specific text chosen from a "responseCode" entry in the descriptor's details. The
 * network-related message also depends on whether the device currently reports a mobile or Wi-Fi
 * connection.
 */
package net.dalsalix.mc.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Map;

import net.dalsalix.mc.common.R;
import net.dalsalix.mc.concurrent.AsyncException;
import net.dalsalix.mc.error.TkException;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.utils.Log;

public class MessageResolverImpl implements MessageResolver {
    /**
     * Supplies both the string resources and the connectivity service, so every message lookup
     * goes through it.
     */
    private Context context;

    public MessageResolverImpl(Context context) {
        this.context = context;
    }

    /**
     * Shared fallback for null inputs, unrecognized codes, Generic and exceptions that are not
     * TkException.
     */
    private String unkownMessage() {
        return getString(R.string.tk_validityerror_generic);
    }

    @Override
    public String getMessage(Exception exception) {
        // Only one level is unwrapped; the source exception then gets the same TkException check
        // as one passed in directly.
        if (exception instanceof AsyncException){
            exception = ((AsyncException)exception).getSyncSrcException();
        }
        if (exception instanceof TkException){
            return getMessage((TkException)exception);
        }
        // Logged at debug level so the real cause is still traceable while the user only sees the
        // generic text.
        Log.d(getClass().getName(), "Unknown Exception", exception);
        return unkownMessage();
    }


    @Override
    public String getMessage(TkErrorDescriptor errorDescriptor) {
        if (errorDescriptor == null) {
            return unkownMessage();
        }
        return getMessage(errorDescriptor.getErrorCode(), errorDescriptor);
    }

    @Override
    public String getMessage(TkException exception) {
        if (exception == null) {
            return unkownMessage();
        }
        // The exception's own code is paired with its descriptor, whose details can refine an
        // UnexpectedLockResponseError message.
        return getMessage(exception.getErrorCode(), exception.getTkErrorDescriptor());
    }

    /**
     * Checks run in a fixed order: the literal card-capacity code, then a response-code-specific
     * text, then the plain ValidityError text, and finally the generic fallback.
     */
    private String getMessage(String errorCode, TkErrorDescriptor errorDescriptor) {
        switch (errorCode) {
            case "CardCapacityExceeded":
                return getString(R.string.tk_tkexception__card_capacity_exceeded);
            default: {
                ValidityError validityError = null;
                try {
                    // valueOf needs the exact, case-sensitive constant name, so "Forbidden"
                    // resolves but "forbidden" throws and leaves validityError null.
                    validityError = ValidityError.valueOf(errorCode);
                } catch (IllegalArgumentException e) {
                    // Not a validity error
                }

                // Example: code "UnexpectedLockResponseError" with details {"responseCode":
                // "NotFullyAssembled"} returns the not-fully-assembled text; a missing or unlisted
                // response code falls through to the general UnexpectedLockResponseError text.
                if (validityError == ValidityError.UnexpectedLockResponseError) {
                    String responseCode = getResponseCode(errorDescriptor);
                    if (responseCode != null) {
                        String respMsg = getMessageForResponseCode(responseCode);
                        if (respMsg != null) {
                            return respMsg;
                        }
                    }
                }
                if (validityError != null) {
                    return getMessage(validityError);
                }

                return unkownMessage();
            }
        }
    }

    /**
     * Returning null means no specific text exists, which lets the caller fall back to the general
     * message.
     */
    private String getMessageForResponseCode(String responseCode) {
        if (responseCode == null) {
            return null;
        }
        switch (responseCode) {
            case "NotFullyAssembled":
                return getString(R.string.tk_response_code_message_NotFullyAssembled);
            default:
                return null;
        }
    }

    private static String getResponseCode(TkErrorDescriptor errorDescriptor) {
        if (errorDescriptor == null) {
            return null;
        }
        // Details of any other type, including null, yield no response code.
        if (!(errorDescriptor.getErrorDetails() instanceof Map)) {
            return null;
        }
        Object result = ((Map)errorDescriptor.getErrorDetails()).get("responseCode");
        // toString lets non-string values match too, for example an enum whose name is
        // NotFullyAssembled.
        return result == null ? null : result.toString();
    }

    @Override
    public String getMessage(ValidityError error) {
        switch (error) {
            case Ok:
                return getString(R.string.tk_validityerror_ok);
            case NfcTransportError:
                return getString(R.string.tk_validityerror_nfctransporterror);
            case IllegalCardState:
                return getString(R.string.tk_validityerror_illegalcardstate);
            case Forbidden:
                return getString(R.string.tk_validityerror_forbidden);
            case ConcurrencyError:
                return getString(R.string.tk_validityerror_concurrencyerror);
            case LockProtocolError:
                return getString(R.string.tk_validityerror_lockprotocolerror);
            case UnexpectedLockResponseError:
                return getString(R.string.tk_validityerror_unexpectedlockresponseerror);
            case UnknownCard:
                return getString(R.string.tk_validityerror_unknowncard);
            case IllegalLockState:
                return getString(R.string.tk_validityerror_illegallockstate);
            case WrongLockMode:
                return getString(R.string.tk_validityerror_wronglockmode);
            case LockFwTooOld:
                return getString(R.string.tk_validityerror_lockfwtooold);
            case DifferentDevice:
                return getString(R.string.tk_validityerror_differentdevice);
            case SessionBroken:
                return getString(R.string.tk_validityerror_session_broken);
            case RecoverableCardProtocolError:
                return getString(R.string.tk_validityerror_cardprotocolerror_recoverable);
            case CardProtocolError:
                return getString(R.string.tk_validityerror_cardprotocolerror);
            // The wording depends on live connectivity, so the same error can produce different
            // texts at different moments.
            case NetworkRelatedError:
                if (isNetworkOnline()) {
                    return getString(R.string.tk_validityerror_networkrelatederror);
                } else {
                    return getString(R.string.tk_validityerror_networkrelatederror_nointernet);
                }
            case ServerSideError:
                return getString(R.string.tk_validityerror_serversideerror);
            case NfcCommunicationError:
                return getString(R.string.tk_validityerror_nfccommunicationerror);
            case TransportProtocolError:
                return getString(R.string.tk_validityerror_transportprococolerror);
            case Generic:
                // Logs and then deliberately falls through to default, so Generic shows the same
                // text as unlisted constants.
                Log.d(getClass().getName(), "Generic Exception");
                // nobreak
            default:
                return unkownMessage();
        }
    }

    private String getString(int resourceId) {
        return context.getString(resourceId);
    }

    /**
     * Mobile is checked first and Wi-Fi only if mobile is not CONNECTED; no other network type
     * counts, and a connecting or suspended state counts as offline.
     */
    public boolean isNetworkOnline() {
        boolean isOnline;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing connectivity service is treated as offline rather than as an error.
            if (cm == null) {
                return false;
            }

            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                isOnline = true;
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                isOnline = (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED);
            }
            return isOnline;
        } catch (Exception e) {
            // Any failure while querying connectivity is logged and reported as offline, so
            // building a message never throws from here.
            Log.d(getClass().getName(), "Can't load ConnectivityManager", e);
            return false;
        }
    }
}
