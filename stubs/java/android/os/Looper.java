// Stand-in for Android's Looper in the root JVM: the root programs only prepare it.
package android.os;

public final class Looper {
    public static void prepareMainLooper() {}
}
