/*
 * Drives TapkeyContext's permission requests against a Robolectric activity, feeding results back
 * through onRequestPermissionResult. Each pending request is matched to its result by request
 * code. A request either settles with null or fails with a TkException whose error code tells
 * denial, an empty result, or that a rationale should be shown.
 */
package net.dalsalix.mc.concurrent;

import static net.dalsalix.mc.concurrent.Await.failure;
import static net.dalsalix.mc.concurrent.Await.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import net.dalsalix.mc.error.TkException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TapkeyContextTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String[] PERMS = {CAMERA};

    /**
     * Unwraps the failure and reads its TkException error code; a failure of any other type would
     * throw ClassCastException.
     */
    private static String errorCode(Promise<?> p) {
        return ((TkException) failure(p)).getErrorCode();
    }

    @Test
    public void permissionRequestsEndGrantedDeniedOrAskingForRationale() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        TapkeyContext context = new TapkeyContext(activity);

        Promise<Void> granted = context.checkPermissionAsync(CAMERA, 7, false);
        Await.pass(0);
        // Code 7 was handed to the activity as a real request, and the promise stays pending until
        // a result arrives.
        assertNull("waits for the result", granted.getResult());
        assertArrayEquals(PERMS, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(7, shadow.getLastRequestedPermission().requestCode);
        // A result for code 8 matches no pending request and is ignored; only code 7's grant
        // settles the promise.
        context.onRequestPermissionResult(8, PERMS, new int[]{PackageManager.PERMISSION_DENIED});
        context.onRequestPermissionResult(7, PERMS, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(settle(granted).get());

        Promise<Void> denied = context.requestPermissionAsync(CAMERA, 9);
        context.onRequestPermissionResult(9, PERMS, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("PermissionDenied", errorCode(denied));

        Promise<Void> interrupted = context.requestPermissionAsync(CAMERA, 10);
        // Empty permission and result arrays fail the request with GenericError rather than
        // PermissionDenied.
        context.onRequestPermissionResult(10, new String[0], new int[0]);
        assertEquals("GenericError", errorCode(interrupted));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        Promise<Void> rationale = context.requestPermissionAsync(CAMERA, 11);
        // With the rationale flag set, a denial becomes ShowPermissionRationale.
        context.onRequestPermissionResult(11, PERMS, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("ShowPermissionRationale", errorCode(rationale));
        assertEquals("ShowPermissionRationale", errorCode(context.checkPermissionAsync(CAMERA, 12, false)));
        // checkPermissionAsync reports the same code without issuing a new request, since the last
        // request code is still 11.
        assertEquals(11, shadow.getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertNull(settle(context.checkPermissionAsync(CAMERA, 13, false)).get());
        // Once the permission is granted, the check succeeds without requesting anything.
        assertEquals("no request when granted", 11, shadow.getLastRequestedPermission().requestCode);
    }
}
