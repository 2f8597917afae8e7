// Stand-in for Android's ActivityThread in the root JVM: hands out the system context.
package android.app;

public final class ActivityThread {
    public static ActivityThread systemMain() { return new ActivityThread(); }
    public ContextImpl getSystemContext() { return new ContextImpl("android", 0); }
}
