package net.dalsalix.mc.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import net.dalsalix.mc.nfc.TkTag;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.nfc.DataConnection;
import net.dalsalix.nfc.DisconnectableNdefConnection;
import net.dalsalix.nfc.Iso7816Client;
import net.dalsalix.nfc.IsoDepConnection;
import net.dalsalix.nfc.NdefConnection;
import net.dalsalix.nfc.TapkeyExtendedIso7816Client;
import net.dalsalix.nfc.TkTagTechnology;
import net.dalsalix.nfc.Type4NdefTagClient;
import net.dalsalix.nfc.Utils;

public class NfcUtils
{
    private static final String LOG_TAG = NfcUtils.class.getSimpleName();
    private static String CHARSET = "UTF-8";
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Resolvers are consulted in insertion order, and the first non-null result wins.
     */
    private static List<Func2<TkTag, Integer, Object, RuntimeException>> technologyResolvers = new ArrayList<>();

    public static void addTechnologyResolver(Func2<TkTag, Integer, Object, RuntimeException> resolver) { technologyResolvers.add(resolver); }

    /**
     * Gets a NdefConnection for the receving NFC tag.
     * The NdefConnection wraps an android built in Ndef instance.
     * @return NdefConnection or null if the tag isn't a valid NDEF tag.
     */
    public static NdefConnection getNdefConnectionFromNativeNdef(Tag tag) {
        // Returns null when the tag does not offer NDEF.
        Ndef ndef = Ndef.get(tag);
        if (ndef == null)
            return null;
        return getNdefConnection(ndef, tag.getId());
    }

    /**
     * Gets an NFC connection for the receiving tag. The connection can be a Type 4 type NDEF connection over ISO-DEP,
     * or even a native NDEF compatible tag.
     * @param tag The Tag instance received with the Intent.
     * @return A valid NdefConnection instance, or null if the tag isn't supported.
     */
    public static NdefConnection getNdefConnection(Tag tag) {

        // 1. check if we have a native Ndef tag
        Ndef nativeNdef = Ndef.get(tag);
        // A tag without native NDEF yields null even if it offers ISO-DEP.
        if (nativeNdef == null)
            return null;

        NdefMessage ndefMessage = nativeNdef.getCachedNdefMessage();

        // 2. if the tag also offers ISO-DEP and has a cached NDEF message, talk Type 4 NDEF over ISO-DEP
        IsoDepConnection possiblyInnerIsoDep = getIsoDepConnection(tag);
        // The ISO-DEP path is only taken when a cached NDEF message exists, because that message
        // is handed to the Type 4 client.
        if (possiblyInnerIsoDep != null && ndefMessage != null) {
            TapkeyExtendedIso7816Client extClient = new TapkeyExtendedIso7816Client(possiblyInnerIsoDep, true);
            return new Type4NdefTagClient(extClient, ndefMessage.toByteArray());
        }

        // 3. get a non personalized connection to the NDEF device, coming natively from the android stack.
        return getNdefConnection(nativeNdef, tag.getId());
    }

    /**
     * Uses the supplied connection to initialiaze a NDEF tag, and returns a ready-to-use ndef connection instance.
     * The function blocks as long as the initialization lasts.
     * Warning!: Even if the initalization doesn't last long, it is not recommended to
     * execute this action on the UI thread.
     * @param connection connection to the requested device.
     * @return NDEF device controller.
     * @throws IOException
     */
    public static DisconnectableNdefConnection getAndInitNdefConnectionInBackground(DataConnection connection) throws IOException {
        return Type4NdefTagClient.getInBackground(new Iso7816Client(connection));
    }

    /**
     * Returns a ready to use NdefConnection instance around an android Ndef. This can be used to handle
     * legacy NDEF tags.
     * @param ndef native NDEF instance from the Android SDK.
     * @param uid used to describe this instance. No functionality other than describe() has been implemented so far.
     * @return NdefConnection
     */
    public static NdefConnection getNdefConnection(final Ndef ndef, final byte[] uid) {
        return new NdefConnection() {
            @Override
            @SneakyThrows
            public void writeNdefMessage(byte[] message) {
                try {
                    ndef.writeNdefMessage(new NdefMessage(message));
                } catch (FormatException e) {
                    throw new IOException(e);
                }
            }

            @Override
            @SneakyThrows
            public byte[] getNdefMessage() {
                final NdefMessage message;
                try {
                    message = ndef.getNdefMessage();
                } catch (FormatException e) {
                    throw new IOException(e);
                }
                // A null message from the tag is passed on as null.
                return message == null ? null : message.toByteArray();
            }

            @Override
            public byte[] getCachedNdefMessage() {
                NdefMessage message;
                try {
                    message = ndef.getCachedNdefMessage();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return message == null ? null : message.toByteArray();
            }

            @Override
            public void connect() throws IOException {
                ndef.connect();
            }

            @Override
            public void close() throws IOException {
                ndef.close();
            }

            @Override
            public String describe() {
                return "Ndef(" + CodecUtils.toHex(uid) + ";" + ndef + ")";
            }

            @Override
            public int getMaxSize() { return ndef.getMaxSize(); }
        };
    }

    /**
     * INTERNAL: gets a ISO-DEP connection for the recieving device.
     * @param tag A Tag instance.
     * @return An ISO7816 Connection
     */
    public static IsoDepConnection getIsoDepConnection(Tag tag) {
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null)
            return null;
        return getIsoDepConnection(isoDep, tag.getId());
    }

    public static IsoDepConnection getIsoDepConnection(final IsoDep tag, final byte[] uid) {
        return new IsoDepConnection() {

            // Guards against a second connect. close resets it, so the connection can be reopened.
            private boolean connected = false;

            public void connect() throws IOException {
                // Connecting twice without an intervening close throws IllegalStateException.
                if (connected)
                    throw new IllegalStateException();
                tag.connect();
                connected = true;
            }

            public byte[] transceive(byte[] bytes) throws IOException {
                return tag.transceive(bytes);
            }

            public void close() throws IOException {
                // The flag is cleared before closing, so a later connect is allowed even if close
                // throws.
                connected = false;
                tag.close();
            }

            @Override
            public int getTimeout() {
                return tag.getTimeout();
            }

            @Override
            public void setTimeout(int timeoutInMilliseconds) {
                tag.setTimeout(timeoutInMilliseconds);
            }

            public String describe() {
                return "isoDep(" + CodecUtils.toHex(uid) + ";" + tag + ")";
            }
        };
    }

    private static Object getTechnology(TkTag tag, int technology) {
        for (Func2<TkTag, Integer, Object, RuntimeException> technologyResolver : technologyResolvers) {
            // Each resolver receives the technology id and returns null when it cannot supply that
            // technology.
            Object ret = technologyResolver.invoke(tag, technology);
            if (ret != null)
                return ret;
        }
        return null;
    }

    /**
     * Gets an NDEF connection for the receving NFC tag.
     * @param tag A TkTag instance.
     * @return A valid NDEFConnection instance.
     */
    public static NdefConnection getNdefConnection(final TkTag tag) {

        // 6: NDEF technology
        NdefConnection technology = (NdefConnection) getTechnology(tag, TkTagTechnology.NDEF);
        // A resolver result that is not an NdefConnection would fail the cast above with a
        // ClassCastException.
        if (technology != null)
            return technology;
        // Never returns null for a TkTag. Without a resolver result it returns a connection that
        // behaves like a lost tag: all I/O throws TagLostException, there is no cached message and
        // the maximum size is 0.
        return new NdefConnection() {
                @Override
                public void writeNdefMessage(byte[] message) throws IOException {
                    throw new TagLostException();
                }

                @Override
                public byte[] getNdefMessage() throws IOException {
                    throw new TagLostException();
                }

                @Override
                public byte[] getCachedNdefMessage() {
                    return null;
                }

                @Override
                public void connect() throws IOException {
                    throw new TagLostException();
                }

                @Override
                public void close() {
                }

                @Override
                public String describe() {
                    return "[TkTag not found substitute]";
                }

                @Override
                public int getMaxSize() { return 0; }
            };
    }

    /**
     * Gets an ISO7816 connection for the receving NFC tag.
     * @param tag A TkTag instance.
     * @return An ISO7816 Connection
     */
    public static IsoDepConnection getIsoDepConnection(TkTag tag) {
        // 3: ISO7816 technology
        return (IsoDepConnection) getTechnology(tag, TkTagTechnology.ISO_DEP);
    }

    /**
     * Gets an ISO-DEP connection for the NFC tag contained in the supplied intent.
     * @param intent Intent received along the NFC intent action.
     * @return An ISO-DEP connection, or null if the intent contains no NFC tag.
     */
    public static IsoDepConnection getIsoDepConnection(final Intent intent) {

        // check for Android native tag
        Tag nativeTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // A native tag takes precedence; a wrapped tag in the same intent is then ignored.
        if (nativeTag != null) {
            return getIsoDepConnection(nativeTag);
        }

        // check for wrapped tag
        TkTag wrappedTag = intent.getParcelableExtra(TkTag.EXTRA_TK_TAG);
        if (wrappedTag != null)
        {
            return getIsoDepConnection(wrappedTag);
        }

        return null;
    }

    /**
     * True for any intent carrying a TkTag, because the TkTag path never returns null. True for a
     * native tag only if that tag offers NDEF.
     */
    public static boolean isNfcIntent(final Intent intent) { return getNdefConnection(intent) != null; }

    public static TransportChannel getTransportMode(final Intent intent) {

        if (intent == null)
            return null;

        // instanceof also rejects a missing extra. The check order matches the native-first order
        // used elsewhere.
        if (intent.getParcelableExtra(NfcAdapter.EXTRA_TAG) instanceof Tag)
            return TransportChannel.NFC_RW;

        if (intent.getParcelableExtra(TkTag.EXTRA_TK_TAG) instanceof TkTag)
            return TransportChannel.NFC_HCE;

        return null;
    }

    /**
     * Gets a connection instance to the received NFC tag. The connection is wrapping NDEF and ISO-DEP
     * technologies.
     * @param intent Intent received along the NFC intent action.
     * @return a NDEF connection if the intent activates a valid NDEF tag.
     */
    public static NdefConnection getNdefConnection(Intent intent) {

        // check for Android native tag
        Tag nativeTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (nativeTag != null) {
            return getNdefConnection(nativeTag);
        }

        // check for wrapped tag
        TkTag wrappedTag = intent.getParcelableExtra(TkTag.EXTRA_TK_TAG);
        if (wrappedTag != null)
        {
            return getNdefConnection(wrappedTag);
        }

        return null;
    }

    /**
     * Gets the UID of the received NFC tag.
     * @param intent Intent received along the NFC intent action.
     * @return Returns the UID of the received NFC tag or null, if there isn't a tag activated by the intent.
     */
    public static byte[] getTagId(Intent intent) {
        // Only native tags are considered, so an intent carrying only a TkTag yields null.
        Tag t = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (t != null)
            return t.getId();
        return null;
    }

    /**
     * This method exists for compatibility only.
     * @param uid the uid to transform
     * @return The corresponding string
     */
    @Deprecated
    public static String getReadableUid(byte[] uid) {
        return Utils.getReadableUid(uid);
    }

    /**
     * Build a forwarding intent for a discovered tag.
     *
     * The new intent targets the given activity class.
     * It will have the NFC specific tag extras from the given discoveredTagIntent.
     *
     * @param context the context for the new intent
     * @param discoveredTagIntent intent which was received with this activity and contains the NFC information
     * @param activity the class of the activity to create a new intent for.
     * @return a new intent with all NFC tag extras set.
     */
    public static android.content.Intent createForwardNfcIntent(Context context, android.content.Intent discoveredTagIntent, Class<? extends Activity> activity) {
        android.content.Intent forwardNfcIntent = new Intent(context, activity);
        // Both tag extras are copied, so the receiving activity resolves the tag the same way as
        // the original intent.
        copyExtra(discoveredTagIntent, forwardNfcIntent, NfcAdapter.EXTRA_TAG);
        copyExtra(discoveredTagIntent, forwardNfcIntent, TkTag.EXTRA_TK_TAG);
        return forwardNfcIntent;
    }

    /**
     * Copy a single extra from one intent to another.
     */
    private static void copyExtra(android.content.Intent source, android.content.Intent target, String name) {
        android.os.Parcelable extra = source.getParcelableExtra(name);
        // An extra missing from the source leaves the target without it.
        if (extra != null)
            target.putExtra(name, extra);
    }

}
