// Stand-in for Android's ApplicationInfo in the root JVM.
package android.content.pm;

import android.os.Bundle;

public class ApplicationInfo {
    public static final int FLAG_SYSTEM = 1;
    public String packageName;
    public String sourceDir;
    public Bundle metaData;
    public int flags;
    public int uid;
}
