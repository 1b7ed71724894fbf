/*
 * Immutable request carrying an id, an auth token and, optionally, a list of accepted agreements.
 * Nothing is validated or copied on construction.
 */
package net.dalsalix.mc.model;

import java.util.List;

public class AuthenticationRequest
{
    private final String ipId;
    private final String authToken;
    private final List<Agreement> acceptedAgreements;

    public AuthenticationRequest(String ipId, String authToken, List<Agreement> acceptedAgreements)
    {
        this.ipId = ipId;
        this.authToken = authToken;
        this.acceptedAgreements = acceptedAgreements;
    }

    /**
     * Leaves acceptedAgreements null rather than empty, so getAcceptedAgreements returns null for
     * requests built with this constructor.
     */
    public AuthenticationRequest(String ipId, String authToken)
    {
        this.ipId = ipId;
        this.authToken = authToken;
        this.acceptedAgreements = null;
    }


    public String getIpId()
    {
        return ipId;
    }

    public String getAuthToken()
    {
        return authToken;
    }

    public List<Agreement> getAcceptedAgreements()
    {
        return acceptedAgreements;
    }
}
