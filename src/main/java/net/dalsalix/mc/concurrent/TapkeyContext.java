package net.dalsalix.mc.concurrent;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.dalsalix.mc.error.GenericErrorCodes;
import net.dalsalix.mc.error.TkException;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.utils.Holder;

/**
 * Routes activity results and permission results to listeners by request code. The owning Activity
 * must forward its callbacks here. Each request code holds one listener, and setting another
 * replaces it.
 */
public class TapkeyContext {
    private Activity context;

    private SparseArray<ActivityResultListener> activityResultListeners = new SparseArray<ActivityResultListener>();
    private SparseArray<PermissionResultListener> permissionResultListeners = new SparseArray<PermissionResultListener>();

    public TapkeyContext(Activity activity){
        this.context = activity;
    }

    public Activity getContext() {
        return this.context;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes with no listener are ignored.
        ActivityResultListener listener = this.activityResultListeners.get(requestCode);
        if(listener != null) {
            listener.onActivityResult(this, resultCode, data);
        }
    }

    public void setOnActivityResultListener(int requestCode, ActivityResultListener listener) {
        this.activityResultListeners.put(requestCode, listener);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        this.context.startActivityForResult(intent, requestCode);
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionResultListener listener = this.permissionResultListeners.get(requestCode);
        if (listener != null) {
            listener.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    public void setOnPermissionResultListener(int requestCode, PermissionResultListener listener) {
        this.permissionResultListeners.put(requestCode, listener);
    }

    public void requestPermissions(String permission, int requestCode) {
        // Wraps the single permission in an array. The outcome arrives later through
        // onRequestPermissionResult.
        ActivityCompat.requestPermissions(this.context, new String[] {permission}, requestCode);
    }

    /**
     * Do not use this function more than once at a time.
     */
    public Promise<Void> requestPermissionAsync(String permission, int requestCode) {
        PromiseSource<Void> tcs = new PromiseSource<>();

        // The listener is kept in a holder, so it can compare itself with the registered listener
        // when unregistering.
        Holder<PermissionResultListener> onRequestPermissionResult = new Holder<>();
            // This listener is called with results for this request code only, and the check below
            // ignores any other code.
            onRequestPermissionResult.value = (int requestCodeInner, String[] permissions, int[] grantResults) -> {
                try {
                    if (requestCode != requestCodeInner) {
                        return;
                    }

                    // Unregister this listener if it is still the registered one.
                    if (this.permissionResultListeners.get(requestCode) == onRequestPermissionResult.value) {
                        this.permissionResultListeners.remove(requestCode);
                    }

                    // An empty grant array means the request was interrupted, so it is reported as
                    // canceled.
                    if (grantResults.length == 0) {
                        tcs.trySetException(new TkException(new TkErrorDescriptor(GenericErrorCodes.GenericError,
                                "Request permission was canceled", null)));
                        return;
                    }

                    // Only the first entry is checked, because exactly one permission was
                    // requested.
                    if (permissions[0].equals(permission) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        tcs.trySetResult(null);
                        return;
                    }

                    // After a denial, a true rationale means the app should explain the need
                    // before asking again. Otherwise the denial is reported as PermissionDenied.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this.context, permission)) {
                        tcs.trySetException(new TkException(new TkErrorDescriptor(GenericErrorCodes.ShowPermissionRationale,
                            "has to inform user about needed permission", null)));
                        return;
                    }

                    tcs.trySetException(new TkException(new TkErrorDescriptor(GenericErrorCodes.PermissionDenied,
                            "user denied requested permission", null)));
                } catch (Exception ex) {
                    // A failure inside the handler completes the promise instead of escaping into
                    // the Activity callback.
                    tcs.trySetException(ex);
                }
        };
        // The listener is registered before the request is made, so a result can't arrive while no
        // listener is in place.
        this.permissionResultListeners.put(requestCode, onRequestPermissionResult.value);
        this.requestPermissions(permission, requestCode);

        return tcs.getPromise();
    }

    /**
     * Checks whether the permission is granted. If it is, the promise completes.
     * Otherwise, unless the rationale check is skipped and a rationale should be shown, in which case
     * it fails with a TkException with ShowPermissionRationale status, the permission is requested.
     */
    public Promise<Void> checkPermissionAsync(String permission, int requestCode, boolean skipRationaleCheck) {
        // The permission check runs synchronously now; only the follow-up goes through
        // continueAsyncOnUi.
        return
            Async.PromiseFromResult(this.hasPermission(permission))
                .continueAsyncOnUi(hasPermission -> {
                     if (hasPermission) {
                         return Async.PromiseFromResult(null);
                     }

                     // Permission not granted: the user may have to be informed about the needed permission first.
                     if (! skipRationaleCheck && ActivityCompat.shouldShowRequestPermissionRationale(this.context, permission)) {
                         throw new TkException(new TkErrorDescriptor(GenericErrorCodes.ShowPermissionRationale,
                             "has to inform user about needed permission", null));
                     }

                    // Show the Permission Dialog and process it.
                    return this.requestPermissionAsync(permission, requestCode);
                });
    }

    /**
     * Check if your app should show rational explaining why it needs the given permission:
     *          false: Permission has not been denied or is not required when requesting permission
     *          true: permission has been denied
     */
    public boolean shouldShowRequestPermissionRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(this.context, permission);
    }

    public boolean hasPermission(String permission) {
        return (ContextCompat.checkSelfPermission(this.context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    public interface ActivityResultListener {
        public void onActivityResult(TapkeyContext tapkeyContext, int resultCode, Intent data);
    }

    public interface PermissionResultListener {
        void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults);
    }

}
