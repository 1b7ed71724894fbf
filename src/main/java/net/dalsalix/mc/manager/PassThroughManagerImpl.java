/*
 * Forwards a user's pass-through records to the server as one PUT of TtcpPackage entries without
 * waiting for it. The method returns once the request has started, and its outcome is only logged.
 */
package net.dalsalix.mc.manager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.dalsalix.mc.concurrent.CancellationUtils;
import net.dalsalix.mc.model.TtcpPackage;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.RestHandler;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.tlcp.model.PassThroughRecord;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.Log;

public class PassThroughManagerImpl implements PassThroughManager
{
    private static final String LOG_TAG = PassThroughManagerImpl.class.getSimpleName();

    private final UriFactory uriFactory;

    private final RestHandler restHandler;

    public PassThroughManagerImpl(
            UriFactory uriFactory,
            RestHandler restHandler)
    {
        this.uriFactory = uriFactory;
        this.restHandler = restHandler;
    }

    @Override
    public void processPassThroughRecords(String userId, List<PassThroughRecord> records)
    {
        // Null or empty input sends no request.
        if (records == null || records.size() == 0)
        {
            return;
        }

        final String uri = uriFactory.getPassThroughUri();
        // One timestamp, taken at call time, is shared by every package in the batch.
        Date timestamp = new Date();

        ArrayList<TtcpPackage> ttcpPackage = new ArrayList<TtcpPackage>();

        for (PassThroughRecord ptr : records)
        {
            // Each package carries the user id, the record type in its string form and the raw
            // payload.
            ttcpPackage.add(new TtcpPackage(userId, timestamp, ptr.getRecordType().toString(), ptr.getPayload()));
        }

        // The request is cancelled by a token from CancellationUtils.createWithTimeout(10000); no
        // response type is passed because the reply is not read.
        Log.d(LOG_TAG, "Sending pass through records.");

        // Fire and forget; the outcome is only logged.
        restHandler.executeRequest(uri, HttpRequest.HttpMethod.PUT, ttcpPackage, null, CancellationUtils.createWithTimeout(10000))
                .continueOnUi(new Func1<Object, Void, Exception>()
                {
                    @Override
                    public Void invoke(Object result) throws Exception
                    {
                        Log.d(LOG_TAG, "Pass through records successfully sent.");
                        return null;
                    }
                })
                .catchOnUi(new Func1<Exception, Void, Exception>()
                {
                    @Override
                    public Void invoke(Exception ex) throws Exception
                    {
                        // Failures are logged as warnings and not rethrown; conclude ends the
                        // chain, so nothing waits on it.
                        Log.w(LOG_TAG, "Couldn't send pass through records.", ex);
                        return null;
                    }
                }).conclude();
    }
}
