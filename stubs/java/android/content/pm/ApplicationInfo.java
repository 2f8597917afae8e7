// Stand-in for Android's ApplicationInfo in the root JVM.
package android.content.pm;

import android.os.Bundle;

public class ApplicationInfo {
    public String packageName;
    public String sourceDir;
    public Bundle metaData;
}
