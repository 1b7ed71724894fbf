/*
 * Robolectric tests for UriRecord: a record from NdefRecord.createUri parses back to the same URI,
 * and isUri rejects text, external-type and malformed URI records.
 */
package com.example.android.nfc.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UriRecordTest {

    @Test
    public void parsesTheUriPrefixCode() {
        assertEquals("https://www.example.org/door", UriRecord.parse(NdefRecord.createUri("https://www.example.org/door")).getUri().toString());
        // A tel: URI counts as well, so the check is not limited to web addresses.
        assertTrue(UriRecord.isUri(NdefRecord.createUri("tel:+431234")));
    }

    @Test
    public void isUriIsFalseForRecordsThatAreNoUri() {
        assertFalse(UriRecord.isUri(NdefRecord.createTextRecord("en", "https://example.org")));
        assertFalse(UriRecord.isUri(NdefRecord.createExternal("tapkey.net", "1", new byte[] {1})));
        // Record type and type name are right here, yet isUri must still look into the payload,
        // where a prefix byte of 0x24 is rejected.
        assertFalse(UriRecord.isUri(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], new byte[] {0x24, 'x'})));
        // An empty payload lacks even the prefix byte.
        assertFalse(UriRecord.isUri(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], new byte[0])));
    }
}
