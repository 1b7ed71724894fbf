/*
 * Stands in for the phone's NFC controller on the ISO-DEP path: a Robolectric shadow of android.nfc.tech.IsoDep
 * that carries connect and transceive to the stand-in tag a mock Tag was made for (StubIsoDepTag.tag()).
 * Register it with @Config(shadows = IsoDepTagShadow.class).
 */
package net.dalsalix.stubs;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import net.dalsalix.nfc.IsoDepConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

@Implements(IsoDep.class)
public class IsoDepTagShadow extends ShadowIsoDep {
    private static final Map<Tag, IsoDepConnection> TAGS = Collections.synchronizedMap(new IdentityHashMap<>());

    private IsoDepConnection target;

    static void attach(Tag tag, IsoDepConnection connection) {
        TAGS.put(tag, connection);
    }

    @Override
    @Implementation
    protected void __constructor__(Tag tag) {
        super.__constructor__(tag);
        target = TAGS.get(tag);
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        if (target != null) target.connect();
        super.connect();
    }

    @Override
    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (target == null) return super.transceive(data);
        if (!isConnected()) throw new IllegalStateException("Call connect() first!");
        return target.transceive(data);
    }
}
