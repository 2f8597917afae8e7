// Stand-in for Android's PendingIntent in the root JVM.
package android.app;

import android.content.Context;
import android.content.Intent;

public final class PendingIntent {
    public final Intent intent;
    private PendingIntent(Intent intent) { this.intent = intent; }
    public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
        return new PendingIntent(intent);
    }
}
