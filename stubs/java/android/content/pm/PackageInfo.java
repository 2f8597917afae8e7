// Stand-in for Android's PackageInfo in the root JVM.
package android.content.pm;

public class PackageInfo {
    public String packageName;
    public String versionName;
    public ApplicationInfo applicationInfo;
    private long versionCode;

    public long getLongVersionCode() { return versionCode; }
    public void setLongVersionCode(long versionCode) { this.versionCode = versionCode; }
}
