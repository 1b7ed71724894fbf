// Stand-in for androidx.core's ContextCompat (androidx.core is not on Maven Central):
// only the member this SDK calls, delegating to the platform.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
