// Stand-in for Android's Context in the root JVM: package manager and notification service of the stand-in device.
package android.content;

import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.UserHandle;

public class Context {
    private final String packageName;
    private final int userId;

    protected Context(String packageName, int userId) {
        this.packageName = packageName;
        this.userId = userId;
    }

    public String getPackageName() { return packageName; }
    public int getUserId() { return userId; }
    public PackageManager getPackageManager() { return new PackageManager(); }

    public Context createPackageContextAsUser(String packageName, int flags, UserHandle user) {
        // Flags are ignored, and an unknown package still gets a context, whereas Android throws
        // NameNotFoundException.
        return new Context(packageName, user.getIdentifier());
    }

    @SuppressWarnings("unchecked")
    public final <T> T getSystemService(Class<T> type) {
        return type == NotificationManager.class ? (T) new NotificationManager(this) : null;
    }
}
