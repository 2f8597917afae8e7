// Stand-in for Android's Notification in the root JVM: the fields the stand-in notification service writes down.
package android.app;

import android.content.Context;

public final class Notification {
    public String channelId, title, text;
    public PendingIntent contentIntent;
    public boolean ongoing;

    public static final class Builder {
        private final Notification notification = new Notification();
        public Builder(Context context, String channelId) { notification.channelId = channelId; }
        /**
         * This stub drops the icon, while Android's builder sets it on the notification.
         */
        public Builder setSmallIcon(int icon) { return this; }
        public Builder setContentTitle(CharSequence title) { notification.title = String.valueOf(title); return this; }
        public Builder setContentText(CharSequence text) { notification.text = String.valueOf(text); return this; }
        public Builder setContentIntent(PendingIntent intent) { notification.contentIntent = intent; return this; }
        public Builder setOngoing(boolean ongoing) { notification.ongoing = ongoing; return this; }
        public Builder setShowWhen(boolean show) { return this; }
        public Notification build() { return notification; }
    }
}
