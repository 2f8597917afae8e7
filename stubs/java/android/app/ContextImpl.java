// Stand-in for Android's ContextImpl in the root JVM.
package android.app;

import android.content.Context;

public class ContextImpl extends Context {
    ContextImpl(String packageName, int userId) { super(packageName, userId); }
}
