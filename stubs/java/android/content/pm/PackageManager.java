// Stand-in for Android's package manager in the root JVM: answers from the device folder's packages.txt; APK paths point into the device folder.
package android.content.pm;

import android.os.Bundle;
import io.github.rennetor.scopeview.stubs.Device;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PackageManager {
    public static final int GET_META_DATA = 128;

    public List<PackageInfo> getInstalledPackagesAsUser(int flags, int userId) {
        List<PackageInfo> result = new ArrayList<>();
        for (Device.Package p : Device.packages()) {
            if (!p.users.contains(userId)) continue;
            ApplicationInfo application = new ApplicationInfo();
            application.packageName = p.name;
            application.sourceDir = p.apk().getAbsolutePath();
            if ((flags & GET_META_DATA) != 0 && !p.meta.isEmpty()) {
                application.metaData = new Bundle();
                for (Map.Entry<String, String> entry : p.meta.entrySet()) application.metaData.putString(entry.getKey(), entry.getValue());
            }
            PackageInfo info = new PackageInfo();
            info.packageName = p.name;
            info.versionName = p.versionName;
            info.setLongVersionCode(p.versionCode);
            info.applicationInfo = application;
            result.add(info);
        }
        return result;
    }

    public CharSequence getApplicationLabel(ApplicationInfo info) {
        for (Device.Package p : Device.packages()) if (p.name.equals(info.packageName)) return p.label;
        return info.packageName;
    }

    /** Resource text of another package is not kept on the stand-in device. */
    public CharSequence getText(String packageName, int resId, ApplicationInfo info) { return null; }
}
