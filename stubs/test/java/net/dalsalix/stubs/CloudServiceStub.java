/*
 * Stands in for the locks' cloud service: the REST API under {base}/api/v1 that the SDK's managers call
 * (shared/analysis/services.md §5, endpoints R1..R25; commands.md §7-§8), served on one loopback port by
 * okhttp's MockWebServer. It keeps users, identity tokens, sessions (cookie), mobiles, owners, locks, grants,
 * keys, bound cards, notifications, push packages, revocation lists, firmware packages and the received Ttcp
 * records in memory and computes every reply from the request and that state. The WebSocket relay is
 * served on the same port (relay(), CloudRelay).
 */
package net.dalsalix.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class CloudServiceStub implements Closeable {

    public static final String SESSION_COOKIE = "sid";
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);

    // ---- state ------------------------------------------------------------------------------------------------

    static final class UserRec { String id, ipId, ipUserName; }
    static final class MobileRec { String id, userId, deviceId, osId, cloudMessagingKey; }
    static final class OwnerRec { String id, name; final Set<String> members = new LinkedHashSet<>(); }
    static final class LockRec {
        String id, physicalB64, ownerId, title, hashAlgorithm = "Cmac2_8";
        long created, rclSerialNo;
        byte[] rcl, secret;
        int manufacturerId = 1;
        final List<byte[]> pushRecords = new ArrayList<>();
    }
    static final class GrantRec {
        String id, lockId, contactId, boundCardId, state = "Active", timeRestrictionIcal;
        Long validFrom, validBefore;
    }
    static final class KeyRec {
        String id, mobileId, lockId, grantId;
        byte[] key, keyRef;
        long createdAt, validBefore;
        boolean replace;
    }
    static final class CardRec { String id, uidB64, ownerId, label, title; int capacity; }
    static final class FirmwareRec { String id, fwType; int manufacturerId, versionCode, compatibleFrom, chunkSize; byte[] data; }

    /** A Ttcp record the service received (PUT Direct/Ttcp). */
    public static final class TtcpRecord {
        public final String lockId, recordType, receivedAtMobileTime;
        public final byte[] data;
        TtcpRecord(String lockId, String recordType, String receivedAt, byte[] data) {
            this.lockId = lockId; this.recordType = recordType; this.receivedAtMobileTime = receivedAt; this.data = data;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final SecureRandom rng = new SecureRandom();
    private final Map<String, UserRec> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();      // ipId + '\n' + token -> userId
    private final Map<String, String> sessions = new LinkedHashMap<>();    // session id -> userId
    private final Map<String, MobileRec> mobiles = new LinkedHashMap<>();
    private final Map<String, OwnerRec> owners = new LinkedHashMap<>();
    private final Map<String, LockRec> locks = new LinkedHashMap<>();
    private final Map<String, GrantRec> grants = new LinkedHashMap<>();
    private final Map<String, KeyRec> keys = new LinkedHashMap<>();
    private final Map<String, KeyTrust> keyTrusts = new LinkedHashMap<>(); // lock id -> lock
    private final Map<String, CardRec> cards = new LinkedHashMap<>();
    private final Map<String, FirmwareRec> firmwares = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> notifications = new LinkedHashMap<>(); // mobile id -> pending
    private final Map<String, Boolean> deletedNotifications = new LinkedHashMap<>();   // id -> completed
    private final List<TtcpRecord> ttcpRecords = new ArrayList<>();
    private final List<String> requestLog = new ArrayList<>();
    private long clockOffset;
    private long keyValidityMillis = 24L * 3600 * 1000;
    private int oldestSupportedClientVersion, warnClientsBeforeVersion;
    private int counter;

    public CloudServiceStub() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return handle(request);
                } catch (Exception e) {
                    return error(500, "ServerSideError", e.toString());
                }
            }
        });
        try {
            server.start(InetAddress.getByName("127.0.0.1"), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The base URI for TapkeyServiceFactoryBuilder.setServiceBaseUri, e.g. http://127.0.0.1:40123/ */
    public String getBaseUri() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    // ---- seeding API for tests ----------------------------------------------------------------------------------

    /** Adds a user whose identity provider {@code ipId} issues {@code token} to it; returns the user id. */
    public synchronized String addUser(String ipId, String ipUserName, String token) {
        UserRec u = new UserRec();
        u.id = newId("user");
        u.ipId = ipId;
        u.ipUserName = ipUserName;
        users.put(u.id, u);
        acceptToken(ipId, token, u.id);
        return u.id;
    }

    public synchronized void acceptToken(String ipId, String token, String userId) {
        tokens.put(ipId + '\n' + token, userId);
    }

    public synchronized void refuseToken(String ipId, String token) {
        tokens.remove(ipId + '\n' + token);
    }

    /** Ends every session of the user (null: of all users); the next request with its cookie gets 401. */
    public synchronized void expireSessions(String userId) {
        sessions.values().removeIf(u -> userId == null || userId.equals(u));
    }

    public synchronized String addOwner(String name, String... memberUserIds) {
        OwnerRec o = new OwnerRec();
        o.id = newId("owner");
        o.name = name;
        o.members.addAll(List.of(memberUserIds));
        owners.put(o.id, o);
        return o.id;
    }

    /** Binds a lock with this physical id to the owner; returns the lock id (Lock.id, Grant.boundLockId). */
    public synchronized String addLock(byte[] physicalLockId, String ownerId) {
        LockRec l = new LockRec();
        l.id = newId("lock");
        l.physicalB64 = Base64.getEncoder().encodeToString(physicalLockId);
        l.ownerId = ownerId;
        l.title = "Lock " + counter;
        l.created = now();
        l.secret = random(16);
        locks.put(l.id, l);
        return l.id;
    }

    /** The lock that is handed every key the service issues for lock {@code lockId}. */
    public synchronized void setKeyTrust(String lockId, KeyTrust lock) {
        keyTrusts.put(lockId, lock);
    }

    /** The signature algorithm of the lock's keys, "Cmac2_8" (default) or "Cmac8". */
    public synchronized void setKeyHashAlgorithm(String lockId, String hashAlgorithm) {
        lock(lockId).hashAlgorithm = hashAlgorithm;
    }

    /** Grants user {@code userId} access to the lock until {@code validBefore} (null: unlimited); returns the grant id. */
    public synchronized String addGrant(String userId, String lockId, Long validBefore) {
        GrantRec g = new GrantRec();
        g.id = newId("grant");
        g.lockId = lock(lockId).id;
        g.contactId = userId;
        g.validFrom = now();
        g.validBefore = validBefore;
        grants.put(g.id, g);
        return g.id;
    }

    /** Revokes the grant: its keys are withdrawn and their mobiles get a DeleteKey notification. */
    public synchronized void revokeGrant(String grantId) {
        GrantRec g = grants.get(grantId);
        g.state = "Revoked";
        for (KeyRec k : new ArrayList<>(keys.values())) {
            if (grantId.equals(k.grantId)) {
                keys.remove(k.id);
                queueNotification(k.mobileId, "DeleteKey", lock(k.lockId).physicalB64, k.id);
            }
        }
    }

    /** The lock's keys are to be replaced: holders get a RenewKey notification and their next request a new key. */
    public synchronized void renewKeys(String lockId) {
        for (KeyRec k : keysOf(lockId)) {
            k.replace = true;
            queueNotification(k.mobileId, "RenewKey", lock(lockId).physicalB64, k.id);
        }
    }

    /** Sets the lock's revocation list; key holders get an UpdateRcl notification. */
    public synchronized void setRevocationList(String lockId, long serialNo, byte[] rcl) {
        LockRec l = lock(lockId);
        l.rclSerialNo = serialNo;
        l.rcl = rcl;
        for (KeyRec k : keysOf(lockId)) queueNotification(k.mobileId, "UpdateRcl", l.physicalB64, null);
    }

    /** Queues a push record for the lock; key holders get an UpdatePushRecords notification. */
    public synchronized void addPushRecord(String lockId, byte[] record) {
        LockRec l = lock(lockId);
        l.pushRecords.add(record);
        for (KeyRec k : keysOf(lockId)) queueNotification(k.mobileId, "UpdatePushRecords", l.physicalB64, null);
    }

    /** Queues a notification of any type for the mobile; returns its id. */
    public synchronized String queueNotification(String mobileId, String type, String lockIdB64, String mobileKeyId) {
        String id = newId("ntf");
        notifications.computeIfAbsent(mobileId, m -> new ArrayList<>())
                .add(obj("id", id, "notificationType", type, "lockId", lockIdB64, "mobileKeyId", mobileKeyId));
        return id;
    }

    /** Binds a card with this UID to the owner, with room for {@code capacity} grants; returns the bound card id. */
    public synchronized String bindCard(byte[] cardUid, String ownerId, String label, int capacity) {
        CardRec c = new CardRec();
        c.id = newId("card");
        c.uidB64 = Base64.getEncoder().encodeToString(cardUid);
        c.ownerId = ownerId;
        c.label = label;
        c.title = label;
        c.capacity = capacity;
        cards.put(c.id, c);
        return c.id;
    }

    /** Publishes a firmware package; its file descriptor is u32le(length) followed by SHA-256(data). */
    public synchronized void addFirmware(String id, int manufacturerId, String fwType, int versionCode,
                                         int compatibleFromVersion, byte[] data, int chunkSize) {
        FirmwareRec f = new FirmwareRec();
        f.id = id;
        f.manufacturerId = manufacturerId;
        f.fwType = fwType;
        f.versionCode = versionCode;
        f.compatibleFrom = compatibleFromVersion;
        f.data = data;
        f.chunkSize = chunkSize;
        firmwares.put(id, f);
    }

    /** The service's clock runs this many milliseconds ahead of the local clock. */
    public synchronized void setClockOffset(long millis) {
        clockOffset = millis;
    }

    public synchronized void setKeyValidity(long millis) {
        keyValidityMillis = millis;
    }

    public synchronized void setClientVersions(int oldestSupported, int warnBefore) {
        oldestSupportedClientVersion = oldestSupported;
        warnClientsBeforeVersion = warnBefore;
    }

    public synchronized long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    // ---- what the service received ---------------------------------------------------------------------------

    /** Number of requests received with this method whose decoded path after /api/v1/ starts with the prefix. */
    public synchronized int count(String method, String pathPrefix) {
        String p = method + " " + pathPrefix;
        return (int) requestLog.stream().filter(r -> r.startsWith(p)).count();
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requestLog);
    }

    /** Deleted notifications, id -> the "completed" flag the client sent. */
    public synchronized Map<String, Boolean> deletedNotifications() {
        return new LinkedHashMap<>(deletedNotifications);
    }

    public synchronized List<TtcpRecord> ttcpRecords() {
        return new ArrayList<>(ttcpRecords);
    }

    public synchronized boolean hasMobile(String mobileId) {
        return mobiles.containsKey(mobileId);
    }

    /** Ids of the active grants on the bound card. */
    public synchronized List<String> cardGrants(String cardId) {
        List<String> r = new ArrayList<>();
        for (GrantRec g : grants.values()) if (cardId.equals(g.boundCardId) && isActive(g)) r.add(g.id);
        return r;
    }

    // ---- request handling ---------------------------------------------------------------------------------------

    private synchronized MockResponse handle(RecordedRequest rq) {
        HttpUrl url = rq.getRequestUrl();
        List<String> all = url.pathSegments();
        String method = rq.getMethod();
        if (all.size() < 2 || !all.get(0).equals("api") || !all.get(1).equals("v1")) {
            return error(404, "NotFound", "no such path");
        }
        List<String> p = all.subList(2, all.size());
        if (p.isEmpty()) return error(404, "NotFound", "no such path");
        requestLog.add(method + " " + String.join("/", p));
        String body = rq.getBodySize() > 0 ? rq.getBody().readUtf8() : null;

        if (is(method, p, "GET", "Config")) return config();
        if (is(method, p, "POST", "Auth", "Auth", "Authenticate2")) return authenticate(json(body));

        String uid = sessionUser(rq);
        if (uid == null) return new MockResponse().setResponseCode(401);
        if (isRelayPath(p)) return relay(rq, p, uid);

        if (is(method, p, "GET", "Auth", "Auth", "UserInfo")) return ok(userJson(users.get(uid)));
        if (p.get(0).equals("Users")) return users(method, p, uid, body);
        if (p.get(0).equals("Mobiles")) return mobiles(method, p, uid, body, url);
        if (is(method, p, "PUT", "Owners")) return createOwner(uid, json(body));
        if (p.get(0).equals("Owners")) return owners(method, p, uid, body);
        if (is(method, p, "PUT", "Direct", "Ttcp")) return ttcp(body);
        if (p.get(0).equals("Firmwares")) return firmware(method, p, uid, url);
        return error(404, "NotFound", "no such endpoint");
    }

    /**
     * The WebSocket relay (W1..W5): lock sync, bind and unbind, card sync and bind, upgraded on this port;
     * CloudRelay drives each session on these records of the service, as the signed-in user sees them.
     */
    protected MockResponse relay(RecordedRequest rq, List<String> path, String userId) {
        final CloudServiceStub s = this;
        return new MockResponse().withWebSocketUpgrade(new CloudRelay(rq.getRequestUrl(), path, new CloudRelay.Records() {
            public CloudRelay.LockView lock(String physicalB64) {
                synchronized (s) {
                    LockRec l = lockByPhysical(physicalB64);
                    return l == null ? null : new CloudRelay.LockView(l.id, l.ownerId, l.secret, keyTrusts.get(l.id),
                            s.isMember(userId, l.ownerId), hasAccess(userId, l));
                }
            }

            public boolean isMember(String ownerId) {
                synchronized (s) {
                    return s.isMember(userId, ownerId);
                }
            }

            public void bindLock(String physicalB64, String ownerId) {
                synchronized (s) {
                    LockRec l = lockByPhysical(physicalB64);
                    if (l == null) {
                        addLock(Base64.getDecoder().decode(physicalB64), ownerId);
                    } else if (!l.ownerId.equals(ownerId)) {
                        l.ownerId = ownerId;
                        grants.values().removeIf(g -> g.lockId.equals(l.id));
                        keys.values().removeIf(k -> k.lockId.equals(l.id));
                    }
                }
            }

            public void unbindLock(String lockId) {
                synchronized (s) {
                    locks.remove(lockId);
                    grants.values().removeIf(g -> g.lockId.equals(lockId));
                    keys.values().removeIf(k -> k.lockId.equals(lockId));
                }
            }

            public void received(String physicalB64, String recordType, byte[] data) {
                synchronized (s) {
                    ttcpRecords.add(new TtcpRecord(physicalB64, recordType, iso(now()), data));
                }
            }

            public String cardOwner(String uidB64) {
                synchronized (s) {
                    for (CardRec c : cards.values()) if (c.uidB64.equals(uidB64)) return c.ownerId;
                    return null;
                }
            }

            public byte[] cardAccess(String uidB64) {
                synchronized (s) {
                    TlcpWire.Out o = new TlcpWire.Out();
                    int n = 0;
                    for (CardRec c : cards.values()) {
                        if (!c.uidB64.equals(uidB64)) continue;
                        for (GrantRec g : grants.values()) {
                            if (!c.id.equals(g.boundCardId) || !isActive(g)) continue;
                            o.blp(Base64.getDecoder().decode(locks.get(g.lockId).physicalB64)).u48(g.validBefore == null ? 0 : g.validBefore);
                            n++;
                        }
                    }
                    return new TlcpWire.Out().u8(n).raw(o.bytes()).bytes();
                }
            }

            public void bindCard(String uidB64, String ownerId) {
                byte[] uid = Base64.getDecoder().decode(uidB64);
                s.bindCard(uid, ownerId, "card " + StubLock.hex(uid), 8);
            }

            public long now() {
                return s.now();
            }
        }));
    }

    private static boolean isRelayPath(List<String> p) {
        return match(p, "Direct", "LockSync", "*") || (p.size() > 2 && match(p.subList(0, 3), "Owners", "*", "PhysicalLocks"))
                || match(p, "Cards", "*", "Cards", "$", "Synchronize") || match(p, "Owners", "*", "BoundCards", "$", "Bind", "*");
    }

    private MockResponse config() {
        return ok(obj("now", iso(now()), "oldestSupportedClientVersion", oldestSupportedClientVersion,
                "warnClientsBeforeVersion", warnClientsBeforeVersion));
    }

    private MockResponse authenticate(JsonObject b) {
        String uid = tokens.get(str(b, "ipId") + '\n' + str(b, "authToken"));
        if (uid == null) return error(401, "VerificationFailed", "identity token refused");
        String sid = Base64.getUrlEncoder().withoutPadding().encodeToString(random(18));
        sessions.put(sid, uid);
        return new MockResponse().setResponseCode(204).addHeader("Set-Cookie", SESSION_COOKIE + "=" + sid + "; Path=/");
    }

    private String sessionUser(RecordedRequest rq) {
        for (String header : rq.getHeaders().values("Cookie")) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION_COOKIE) && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
            }
        }
        return null;
    }

    // R3-R6, R13, R14
    private MockResponse users(String method, List<String> p, String uid, String body) {
        if (p.size() < 3 || !p.get(1).equals(uid)) return error(403, "Forbidden", "not this user");
        if (is(method, p, "PUT", "Users", "*", "Mobiles")) {
            JsonObject b = json(body);
            MobileRec m = new MobileRec();
            m.id = newId("mobile");
            m.userId = uid;
            m.deviceId = str(b, "deviceId");
            m.osId = str(b, "osId");
            m.cloudMessagingKey = str(b, "cloudMessagingKey");
            mobiles.put(m.id, m);
            return ok(mobileJson(m));
        }
        if (match(p, "Users", "*", "Mobiles", "*")) {
            MobileRec m = mobiles.get(p.get(3));
            if (m == null || !m.userId.equals(uid)) return error(404, "NotFound", "no such mobile");
            if (method.equals("DELETE")) {
                mobiles.remove(m.id);
                keys.values().removeIf(k -> k.mobileId.equals(m.id));
                notifications.remove(m.id);
                return noContent();
            }
            if (method.equals("PUT")) {
                m.cloudMessagingKey = str(json(body), "cloudMessagingKey");
                return ok(mobileJson(m));
            }
        }
        if (is(method, p, "GET", "Users", "*", "UserGrants", "*")) {
            GrantRec g = grants.get(p.get(3));
            if (g == null || !uid.equals(g.contactId) || !isActive(g)) return noContent();
            return ok(grantJson(g));
        }
        if (is(method, p, "GET", "Users", "*", "CardUids", "*")) {
            String uidB64 = Base64.getEncoder().encodeToString(Base64.getUrlDecoder().decode(p.get(3)));
            for (CardRec c : cards.values()) {
                if (c.uidB64.equals(uidB64) && isMember(uid, c.ownerId)) return ok(cardJson(c));
            }
            return noContent();
        }
        return error(404, "NotFound", "no such endpoint");
    }

    // R7-R12
    private MockResponse mobiles(String method, List<String> p, String uid, String body, HttpUrl url) {
        MobileRec m = p.size() > 1 ? mobiles.get(p.get(1)) : null;
        if (m == null) return error(404, "NotFound", "no such mobile");
        if (!m.userId.equals(uid)) return error(403, "Forbidden", "not your mobile");

        if (is(method, p, "GET", "Mobiles", "*", "Notifications")) {
            JsonArray a = new JsonArray();
            for (JsonObject n : notifications.getOrDefault(m.id, List.of())) a.add(n);
            return ok(a);
        }
        if (is(method, p, "DELETE", "Mobiles", "*", "Notifications", "*")) {
            List<JsonObject> pending = notifications.getOrDefault(m.id, new ArrayList<>());
            if (!pending.removeIf(n -> str(n, "id").equals(p.get(3)))) return error(404, "NotFound", "no such notification");
            deletedNotifications.put(p.get(3), Boolean.parseBoolean(url.queryParameter("completed")));
            return noContent();
        }
        if (is(method, p, "POST", "Mobiles", "*", "Keys", "$", "Request")) return requestKey(m, json(body));
        if (is(method, p, "GET", "Mobiles", "*", "Keys", "*")) {
            KeyRec k = keys.get(p.get(3));
            if (k == null || !k.mobileId.equals(m.id)) return error(404, "NotFound", "no such key");
            if (k.grantId == null) {
                GrantRec g = activeGrant(uid, k.lockId);
                k.grantId = g == null ? null : g.id;
            }
            return ok(artifactsJson(k, null, true));
        }
        if (p.size() == 5 && match(p, "Mobiles", "*", "Locks", "*", "*") && method.equals("GET")) {
            LockRec l = lockByPhysical(Base64.getEncoder().encodeToString(Base64.getUrlDecoder().decode(p.get(3))));
            if (l == null) return error(404, "NotFound", "no such lock");
            if (!hasAccess(uid, l)) return error(403, "Forbidden", "no access to lock");
            if (p.get(4).equals("Rcl")) {
                String last = url.queryParameter("lastRcl");
                if (l.rcl == null || (last != null && Long.parseLong(last) >= l.rclSerialNo)) return noContent();
                return ok(obj("lockId", l.physicalB64, "rclSerialNo", l.rclSerialNo, "rcl", l.rcl));
            }
            if (p.get(4).equals("PushPackages")) {
                JsonArray a = new JsonArray();
                for (byte[] r : l.pushRecords) a.add(obj("record", r));
                return ok(a);
            }
        }
        return error(404, "NotFound", "no such endpoint");
    }

    // R9: a new key, or the renewal of the mobile's current key (same id, key bytes not repeated)
    private MockResponse requestKey(MobileRec m, JsonObject b) {
        LockRec l = lockByPhysical(str(b, "lockId"));
        if (l == null) return error(404, "NotFound", "no such lock");
        GrantRec g = activeGrant(m.userId, l.id);
        if (g == null && !isMember(m.userId, l.ownerId)) return noContent();
        JsonElement rcl = b.get("rclSerialNo");
        Long lockRcl = rcl == null || rcl.isJsonNull() ? null : rcl.getAsLong();
        JsonObject ri = b.has("replacementInfo") ? b.getAsJsonObject("replacementInfo") : null;
        String oldId = ri == null ? null : str(ri, "oldCryptArtifactsId");

        KeyRec k = null;
        for (KeyRec c : keys.values()) if (c.mobileId.equals(m.id) && c.lockId.equals(l.id)) k = c;
        boolean renewal = k != null && !k.replace && k.id.equals(oldId);
        if (!renewal) {
            if (k != null) keys.remove(k.id);
            k = issueKey(m, l);
        }
        k.grantId = g == null ? null : g.id;
        long until = now() + keyValidityMillis;
        k.validBefore = g != null && g.validBefore != null ? Math.min(until, g.validBefore) : until;
        return ok(artifactsJson(k, lockRcl, !renewal));
    }

    private KeyRec issueKey(MobileRec m, LockRec l) {
        KeyRec k = new KeyRec();
        k.id = newId("key");
        k.mobileId = m.id;
        k.lockId = l.id;
        k.createdAt = now();
        k.key = random(16);
        k.keyRef = keyBlock(l, m, counter, k.key);
        keys.put(k.id, k);
        KeyTrust lock = keyTrusts.get(l.id);
        if (lock != null) lock.trustKey(k.keyRef.clone(), k.key.clone());
        return k;
    }

    /**
     * The key block in wire form: [u16 len, owner id, 4B 1] [u16 len, mobile id, 4B 1] [u16 len, the key
     * AES-encrypted under the lock's secret] [4B key number], all little-endian.
     */
    private static byte[] keyBlock(LockRec l, MobileRec m, int keyNumber, byte[] key) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        lp(o, l.ownerId.getBytes(StandardCharsets.UTF_8));
        le32(o, 1);
        lp(o, m.id.getBytes(StandardCharsets.UTF_8));
        le32(o, 1);
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(l.secret, "AES"));
            lp(o, c.doFinal(key));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        le32(o, keyNumber);
        return o.toByteArray();
    }

    private JsonObject artifactsJson(KeyRec k, Long lockRcl, boolean withKey) {
        LockRec l = locks.get(k.lockId);
        JsonObject a = obj("id", k.id, "lockId", l.physicalB64, "now", iso(now()), "createdAt", iso(k.createdAt),
                "validBefore", iso(k.validBefore), "renewableFrom", iso((k.createdAt + k.validBefore) / 2),
                "rclSerialNumber", l.rclSerialNo, "grantId", k.grantId);
        if (l.rcl != null && (lockRcl == null || lockRcl < l.rclSerialNo)) a.add("revocationList", enc(l.rcl));
        if (withKey) {
            a.add("key", obj("keyRef", k.keyRef, "hashAlgorithm", l.hashAlgorithm, "cipherAlgorithm", "Aes", "key", k.key));
            a.add("serverItems", new JsonArray());
            a.add("mobileArtifacts", new JsonArray());
        }
        return a;
    }

    // R15-R21
    private MockResponse owners(String method, List<String> p, String uid, String body) {
        OwnerRec o = owners.get(p.get(1));
        if (o == null) return error(404, "NotFound", "no such owner");
        if (!o.members.contains(uid)) return error(403, "Forbidden", "not a member of this owner");

        if (is(method, p, "GET", "Owners", "*", "BoundLocks")) return ok(locksOf(o.id));
        if (is(method, p, "PUT", "Owners", "*", "Grants")) return createGrant(o, json(body));
        if (is(method, p, "POST", "Owners", "*", "Grants", "*", "DeleteFromCard")) {
            GrantRec g = grants.get(p.get(3));
            if (g == null || g.boundCardId == null || !o.id.equals(locks.get(g.lockId).ownerId)) {
                return error(404, "NotFound", "no such card grant");
            }
            grants.remove(g.id);
            return noContent();
        }
        if (p.size() >= 4 && p.get(2).equals("BoundCards")) {
            CardRec c = cards.get(p.get(3));
            if (c == null || !c.ownerId.equals(o.id)) return error(404, "NotFound", "no such card");
            if (is(method, p, "PATCH", "Owners", "*", "BoundCards", "*")) {
                c.title = str(json(body), "title");
                return noContent();
            }
            if (is(method, p, "POST", "Owners", "*", "BoundCards", "*", "Erase")) {
                grants.values().removeIf(g -> c.id.equals(g.boundCardId));
                return noContent();
            }
            if (is(method, p, "GET", "Owners", "*", "BoundCards", "*", "AvailableLocks")) return ok(locksOf(o.id));
            if (is(method, p, "GET", "Owners", "*", "BoundCards", "*", "Grants")) {
                JsonArray a = new JsonArray();
                for (GrantRec g : grants.values()) if (c.id.equals(g.boundCardId) && isActive(g)) a.add(grantJson(g));
                return ok(a);
            }
        }
        return error(404, "NotFound", "no such endpoint");
    }

    private MockResponse createGrant(OwnerRec o, JsonObject b) {
        LockRec l = locks.get(str(b, "boundLockId"));
        if (l == null || !l.ownerId.equals(o.id)) return error(400, "NotFound", "no such lock of this owner");
        String cardId = str(b, "boundCardId");
        if (cardId != null) {
            CardRec c = cards.get(cardId);
            if (c == null || !c.ownerId.equals(o.id)) return error(400, "NotFound", "no such card of this owner");
            if (cardGrants(cardId).size() >= c.capacity) return error(400, "CardCapacityExceeded", "card is full");
        }
        GrantRec g = new GrantRec();
        g.id = newId("grant");
        g.lockId = l.id;
        g.boundCardId = cardId;
        g.contactId = str(b, "contactId");
        g.validFrom = parseDate(str(b, "validFrom"));
        g.validBefore = parseDate(str(b, "validBefore"));
        g.timeRestrictionIcal = str(b, "timeRestrictionIcal");
        grants.put(g.id, g);
        return ok(grantJson(g));
    }

    // R22
    private MockResponse createOwner(String uid, JsonObject b) {
        String name = str(b, "name");
        if (name == null || name.isEmpty()) return error(400, "InvalidName", "name missing");
        String id = addOwner(name, uid);
        return ok(obj("id", id, "name", name));
    }

    // R23
    private MockResponse ttcp(String body) {
        for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) {
            JsonObject r = e.getAsJsonObject();
            ttcpRecords.add(new TtcpRecord(str(r, "lockId"), str(r, "recordType"), str(r, "receivedAtMobileTime"),
                    Base64.getDecoder().decode(str(r, "data"))));
        }
        return noContent();
    }

    // R24, R25
    private MockResponse firmware(String method, List<String> p, String uid, HttpUrl url) {
        FirmwareRec f = p.size() > 1 ? firmwares.get(p.get(1)) : null;
        if (!method.equals("GET") || f == null) return error(404, "NotFound", "no such firmware");
        JsonObject info = obj("manufacturerId", f.manufacturerId, "fwType", f.fwType, "versionCode", f.versionCode,
                "compatibleFromVersion", f.compatibleFrom, "releaseLevel", 0, "versionName", "v" + f.versionCode,
                "buildString", f.fwType + "-" + f.versionCode);
        if (p.size() == 2) return ok(info);
        if (p.size() != 3 || !p.get(2).equals("package")) return error(404, "NotFound", "no such endpoint");
        String lockParam = url.queryParameter("tlcpLockId");
        LockRec l = lockParam == null ? null
                : lockByPhysical(Base64.getEncoder().encodeToString(Base64.getUrlDecoder().decode(lockParam)));
        if (l == null) return error(404, "NotFound", "no such lock");
        if (!isMember(uid, l.ownerId)) return error(403, "Forbidden", "not the lock's owner");
        if (l.manufacturerId != f.manufacturerId) return error(400, "IllegalLockState", "firmware is for another lock type");
        ByteArrayOutputStream fd = new ByteArrayOutputStream();
        le32(fd, f.data.length);
        try {
            fd.write(MessageDigest.getInstance("SHA-256").digest(f.data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return ok(obj("info", info, "content", obj("firmwareInfoId", f.id, "chunkSize", f.chunkSize,
                "fileDescriptor", fd.toByteArray(), "firmwareData", f.data)));
    }

    // ---- JSON of the state --------------------------------------------------------------------------------------

    private JsonObject userJson(UserRec u) {
        JsonArray ownerAccounts = new JsonArray();
        for (OwnerRec o : owners.values()) if (o.members.contains(u.id)) ownerAccounts.add(obj("id", o.id, "name", o.name));
        return obj("id", u.id, "ipId", u.ipId, "ipUserName", u.ipUserName, "ownerAccounts", ownerAccounts);
    }

    private static JsonObject mobileJson(MobileRec m) {
        return obj("id", m.id, "deviceId", m.deviceId, "osId", m.osId, "cloudMessagingKey", m.cloudMessagingKey);
    }

    private JsonObject lockJson(LockRec l) {
        return obj("id", l.id, "physicalLockId", l.physicalB64, "lockTypeId", "locktype-" + l.manufacturerId,
                "lockType", obj("id", "locktype-" + l.manufacturerId, "manufacturerId", l.manufacturerId, "modelName", "Stand-in lock"),
                "ownerAccountId", l.ownerId, "bindDate", iso(l.created), "title", l.title, "rclSerialNo", l.rclSerialNo);
    }

    private JsonArray locksOf(String ownerId) {
        JsonArray a = new JsonArray();
        for (LockRec l : locks.values()) if (l.ownerId.equals(ownerId)) a.add(lockJson(l));
        return a;
    }

    private JsonObject grantJson(GrantRec g) {
        LockRec l = locks.get(g.lockId);
        OwnerRec o = owners.get(l.ownerId);
        return obj("id", g.id, "boundLockId", g.lockId, "contactId", g.contactId, "validFrom", iso(g.validFrom),
                "validBefore", iso(g.validBefore), "state", g.state, "boundCardId", g.boundCardId,
                "timeRestrictionIcal", g.timeRestrictionIcal, "boundLock", lockJson(l), "owner", obj("id", o.id, "name", o.name));
    }

    private static JsonObject cardJson(CardRec c) {
        return obj("id", c.id, "ownerAccountId", c.ownerId, "label", c.label, "title", c.title);
    }

    // ---- rules --------------------------------------------------------------------------------------------------

    private boolean isActive(GrantRec g) {
        long now = now();
        return "Active".equals(g.state) && (g.validFrom == null || g.validFrom <= now) && (g.validBefore == null || now < g.validBefore);
    }

    private GrantRec activeGrant(String userId, String lockId) {
        for (GrantRec g : grants.values()) if (userId.equals(g.contactId) && lockId.equals(g.lockId) && isActive(g)) return g;
        return null;
    }

    private boolean isMember(String userId, String ownerId) {
        OwnerRec o = owners.get(ownerId);
        return o != null && o.members.contains(userId);
    }

    private boolean hasAccess(String userId, LockRec l) {
        return isMember(userId, l.ownerId) || activeGrant(userId, l.id) != null;
    }

    private LockRec lock(String lockId) {
        LockRec l = locks.get(lockId);
        if (l == null) throw new IllegalArgumentException("no lock " + lockId);
        return l;
    }

    private LockRec lockByPhysical(String b64) {
        for (LockRec l : locks.values()) if (l.physicalB64.equals(b64)) return l;
        return null;
    }

    private List<KeyRec> keysOf(String lockId) {
        List<KeyRec> r = new ArrayList<>();
        for (KeyRec k : keys.values()) if (k.lockId.equals(lockId)) r.add(k);
        return r;
    }

    // ---- helpers ------------------------------------------------------------------------------------------------

    private String newId(String prefix) {
        return prefix + "-" + (++counter);
    }

    private byte[] random(int n) {
        byte[] b = new byte[n];
        rng.nextBytes(b);
        return b;
    }

    private static boolean is(String method, List<String> p, String m, String... pattern) {
        return method.equals(m) && match(p, pattern);
    }

    private static boolean match(List<String> p, String... pattern) {
        if (p.size() != pattern.length) return false;
        for (int i = 0; i < pattern.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(p.get(i))) return false;
        }
        return true;
    }

    private static JsonObject json(String body) {
        return body == null ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonElement enc(byte[] b) {
        return new com.google.gson.JsonPrimitive(Base64.getEncoder().encodeToString(b));
    }

    /** A JSON object of name/value pairs; null values are left out, byte[] becomes standard Base64. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v == null) continue;
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof byte[]) o.add(k, enc((byte[]) v));
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v.toString());
        }
        return o;
    }

    private static String iso(Long millis) {
        return millis == null ? null : ISO.format(Instant.ofEpochMilli(millis));
    }

    private static Long parseDate(String s) {
        return s == null ? null : OffsetDateTime.parse(s).toInstant().toEpochMilli();
    }

    private static void lp(ByteArrayOutputStream o, byte[] b) {
        o.write(b.length & 0xff);
        o.write(b.length >> 8 & 0xff);
        o.write(b, 0, b.length);
    }

    private static void le32(ByteArrayOutputStream o, int v) {
        for (int i = 0; i < 4; i++) o.write(v >> 8 * i & 0xff);
    }

    private static MockResponse ok(JsonElement body) {
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body == null ? JsonNull.INSTANCE.toString() : body.toString());
    }

    private static MockResponse noContent() {
        return new MockResponse().setResponseCode(204);
    }

    private static MockResponse error(int status, String code, String message) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(obj("ErrorCode", code, "ErrorMessage", message).toString());
    }
}
