/*
 * Finds cached keys whose grant lock id ends with the hex form of a lock's incomplete id. The
 * grant's physical lock id is Base64-decoded and converted to hex, and a key matches when the
 * incomplete id's hex is found exactly at the end.
 */
package net.dalsalix.mc.utils;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dalsalix.mc.model.BleLock;
import net.dalsalix.mc.model.webview.CachedKeyInformation;
import net.dalsalix.mc.tlcp.codec.CodecUtils;

public class BleLockUtils {

    public static List<CachedKeyInformation> findKeysForBleLocks(Collection<BleLock> locks, List<CachedKeyInformation> cachedKeys) {

        List<CachedKeyInformation> keys = new ArrayList<>();

        // Results from each lock are appended in order, and duplicates are not removed, so a key
        // that matches two locks appears twice.
        for (BleLock lock : locks) {
            List<CachedKeyInformation> keysForLock = BleLockUtils.findKeysForIncompleteLockId(lock.getIncompleteLockId(), cachedKeys);
            keys.addAll(keysForLock);
        }

        return keys;
    }

    public static List<CachedKeyInformation> findKeysForIncompleteLockId(byte[] incompleteLockId, List<CachedKeyInformation> cachedKeys) {

        List<CachedKeyInformation> keys = new ArrayList<>();

        for (CachedKeyInformation key : cachedKeys) {
            byte[] grantLockId = Base64.decode(key.getGrant().getBoundLock().getPhysicalLockId(), Base64.DEFAULT);
            String grantLockIdHex = CodecUtils.toHex(grantLockId);
            String incompleteLockIdHex = CodecUtils.toHex(incompleteLockId);

            // For example, with grant hex "01020304" and incomplete hex "0304", lastIndexOf
            // returns 4, which equals 8 minus 4, so the key matches.
            int ix = grantLockIdHex.toLowerCase().lastIndexOf(incompleteLockIdHex);
            if (ix == grantLockIdHex.length() - incompleteLockIdHex.length()) {
                // Found matching lock
                keys.add(key);
            }
        }

        return keys;
    }
}
