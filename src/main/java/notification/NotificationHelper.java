/*
 * Static helpers build notifications on two channels: pushes through showNotification, and the
 * service's foreground notice through buildForegroundNotification, both from the shared builder.
 * Each push takes a new id from the shared counter. That id, with meetingnumber as tag, identifies
 * the posted notification, goes into every intent as notificationID, and sets the request codes of
 * its PendingIntents. The push channel is created on every push; calling again with the same id
 * does not make a second channel.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.valrono.privline.PrivlineMainActivity;
import com.valrono.privline.ServerSentEventService;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds and posts the app's notifications: the pushes of the server-sent event service (calls,
 * messages, information) and the service's own foreground notification. A tap or an action opens
 * PrivlineMainActivity with the extras it reads.
 */
public final class NotificationHelper {
    /**
     * The running push service, set by its constructor; callers use it as the context of their
     * notifications.
     */
    public static ServerSentEventService sseService;
    /**
     * Kept by instances; none of the static methods use it.
     */
    public final PrivlineMainActivity activity;

    // channel of the pushes; the service creates its own channel for the foreground notification
    private static final String CHANNEL_ID_PUSH = "PRIVLINE PUSH CHANNEL";
    /**
     * buildForegroundNotification only names this channel; this class never creates it.
     */
    private static final String CHANNEL_ID_SERVICE = "SERVER SENT EVENT SERVICE CHANNEL";
    // each posted notification gets the next id
    private static final AtomicInteger lastId = new AtomicInteger();

    public NotificationHelper(PrivlineMainActivity activity) {
        this.activity = activity;
    }

    /**
     * Posts a notification with the tag meetingnumber and returns its id. type 2 is a call with
     * accept and reject actions, type 1 a message whose tap opens its meeting, 0 plain
     * information. meetingname may be null.
     */
    public static int showNotification(NotificationManager manager, Context context, String meetingname,
                                       String sendername, String text, int type, String meetingnumber,
                                       String username) {
        // Runs before notify, so the channel exists even on the first push; IMPORTANCE_HIGH lets
        // pushes appear as heads-up notifications.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID_PUSH,
                "privline push messages", NotificationManager.IMPORTANCE_HIGH));
        // incrementAndGet makes ids start at 1 and stay distinct across threads; the counter
        // starts again at 0 in a new process.
        int id = lastId.incrementAndGet();
        Notification.Builder builder = builder(context, CHANNEL_ID_PUSH, true, sendername, text);
        // A null meetingname leaves the notification with no subtext.
        builder.setSubText(meetingname);
        // Type 0 gets no content intent, so tapping it opens nothing.
        if (type == 1 || type == 2) {
            builder.setContentIntent(mainIntent(context, id, 0, "openMeeting", meetingnumber,
                    username, sendername));
        }
        // A call keeps the openMeeting tap from the branch above and adds accept and reject
        // actions, so one call has three PendingIntents, with kinds 0, 1 and 2.
        if (type == 2) {
            builder.setCategory(Notification.CATEGORY_CALL);
            // No icon is given for the action; only its label and intent.
            builder.addAction(new Notification.Action.Builder(null, "Accept",
                    mainIntent(context, id, 1, "acceptCall", meetingnumber, username, sendername)).build());
            builder.addAction(new Notification.Action.Builder(null, "Reject",
                    mainIntent(context, id, 2, "rejectCall", meetingnumber, username, sendername)).build());
        }
        // Tag and id together identify the notification, so cancelling needs both; since every
        // push takes a new id, a second push for the same meeting adds a notification rather than
        // replacing one.
        manager.notify(meetingnumber, id, builder.build());
        return id;
    }

    /**
     * The notification of the service's own channel, shown while it runs in the foreground.
     */
    public static Notification buildForegroundNotification(Service service, boolean autoCancel, String title,
                                                           String text, int type, String meetingnumber,
                                                           String username) {
        // type, meetingnumber and username are not used; autoCancel comes from the caller, unlike
        // pushes, which always auto-cancel.
        return builder(service, CHANNEL_ID_SERVICE, autoCancel, title, text).build();
    }

    private static Notification.Builder builder(Context context, String channelId, boolean autoCancel,
                                                String title, String text) {
        // Every notification here uses the platform's chat icon as its small icon.
        return new Notification.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(autoCancel);
    }

    // Opens PrivlineMainActivity with the extras of the notification; kind keeps the intents of
    // one notification apart.
    private static PendingIntent mainIntent(Context context, int id, int kind, String action,
                                            String meetingnumber, String username, String sendername) {
        Intent intent = new Intent(context, PrivlineMainActivity.class);
        // NEW_TASK lets the activity start from a context that is not an activity, such as the
        // service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("meetingnumber", meetingnumber);
        intent.putExtra("username", username);
        intent.putExtra("sendername", sendername);
        intent.putExtra("action", action);
        intent.putExtra("notificationID", id);
        // Request code id*3+kind: id 5 gives 15 for the tap, 16 for accept and 17 for reject, and
        // id 6 starts at 18, so within one process no two intents share a code, and
        // FLAG_UPDATE_CURRENT never replaces another notification's extras.
        return PendingIntent.getActivity(context, id * 3 + kind, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
