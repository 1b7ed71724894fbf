/*
 * Wraps a BleScanner so its caller only ever sees AllMatches results. AllMatches results pass
 * straight through. A FirstAndLastMatch result starts a per-address loop that re-reports that
 * result as AllMatches every second, until onDeviceLost for that address or closing the
 * registration cancels it. The cancellation sources live in a map created for each scan call,
 * keyed by device address.
 */
package net.dalsalix.mc.ble;

import java.util.HashMap;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.CancellationTokenSource;
import net.dalsalix.mc.concurrent.LoopResult;
import net.dalsalix.mc.utils.ObserverRegistration;

public class BleScannerCallbackTypeNormalizer implements BleScanner {
    public BleScannerCallbackTypeNormalizer(BleScanner inner) {
        this.inner = inner;
    }

    private final BleScanner inner;

    /**
     * Gap in milliseconds between repeated reports of a FirstAndLastMatch result.
     */
    private final int callbackIntervalMs = 1000;

    @Override
    public ObserverRegistration scan(ScanMode scanMode, ScanResultCallback scanResultCallback) {
        // Local to each scan call, so separate scans keep separate loops; holds at most one source
        // per address.
        HashMap<String, CancellationTokenSource> completionTokens = new HashMap<>();

        ObserverRegistration innerRegistration = this.inner.scan(scanMode, new ScanResultCallback() {
            @Override
            public void onScanResult(GenericScanResult result, CallbackType callbackType) {
                switch (callbackType) {
                    case AllMatches: {
                        scanResultCallback.onScanResult(result, callbackType);
                        break;
                    }
                    case FirstAndLastMatch: {
                        // A new first match for an address already being observed cancels the old
                        // loop, so the loop that remains repeats the newest result.
                        CancellationTokenSource oldCompletionTokenSource = completionTokens.remove(result.getAddress());
                        if (oldCompletionTokenSource != null)
                            oldCompletionTokenSource.requestCancellation();
                        CancellationTokenSource completionTokenSource = observeDevice(result);
                        if (completionTokenSource != null)
                            completionTokens.put(result.getAddress(), completionTokenSource);
                    }
                    // The FirstAndLastMatch case falls through here, and default only breaks.
                    default:
                        break;
                }
            }

            private CancellationTokenSource observeDevice(GenericScanResult result) {
                final CancellationTokenSource completionTokenSource = new CancellationTokenSource();

                // Each round checks for cancellation, reports the result, then waits
                // callbackIntervalMs. A result seen before cancellation is therefore reported
                // about once per second until the loss event.
                Async.loopAsync(() -> Async.firstAsync(() -> {
                    if (completionTokenSource.getToken().isCancellationRequested())
                        return Async.PromiseFromResult(LoopResult.Break);

                    scanResultCallback.onScanResult(result, CallbackType.AllMatches);

                    return Async.delayAsync(callbackIntervalMs, completionTokenSource.getToken())
                            .asConst(LoopResult.Continue)

                            // A failed or cancelled delay ends the loop instead of failing it.
                            .catchOnUi(exc -> LoopResult.Break);
                }))
                        .conclude();

                return completionTokenSource;
            }

            @Override
            public void onDeviceLost(String address) {
                // A loss for an address with no running loop does nothing.
                CancellationTokenSource completionTokenSource = completionTokens.remove(address);
                if (completionTokenSource != null)
                    completionTokenSource.requestCancellation();
            }
        });

        // Closing the inner scan first stops new loops from starting. Then every running loop is
        // cancelled and the map is emptied.
        return () -> {
            innerRegistration.close();
            for (CancellationTokenSource ts: completionTokens.values())
                ts.requestCancellation();
            completionTokens.clear();
        };
    }
}
