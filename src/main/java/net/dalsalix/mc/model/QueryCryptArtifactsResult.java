package net.dalsalix.mc.model;

/**
 * Result of a crypt artifacts query. fromCache is true when the cached artifacts were returned
 * without asking the server.
 */
public class QueryCryptArtifactsResult {

    private final CryptArtifacts cryptArtifacts;
    private final boolean fromCache;

    public QueryCryptArtifactsResult(CryptArtifacts cryptArtifacts, boolean fromCache)
    {
        this.cryptArtifacts = cryptArtifacts;
        this.fromCache = fromCache;
    }

    public CryptArtifacts getCryptArtifacts() {
        return cryptArtifacts;
    }

    public boolean isFromCache() {
        return fromCache;
    }
}
