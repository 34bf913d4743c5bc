/*
 * Runs as a started service that is driven only by intent actions. A stop-connect action arms a
 * daily repeating alarm. Each alarm firing sends a show action back to this same service, which
 * posts the idle reminder with a protect button wired to a third action. The start-connect and
 * cancel actions undo all of this: they reset the idle count, clear the armed flag, remove the
 * reminder and cancel the alarm. The armed flag and the cached notification objects live only in
 * this service instance.
 */
package mobi.melvevo.cloudvpn.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.Dsgstudio.vpnpro.wowvpn.R;

import de.blinkt.openvpn.core.VPNApplication;

import java.text.DateFormat;
import java.util.Date;

import mobi.melvevo.cloudvpn.core.AppLogger;
import mobi.melvevo.cloudvpn.loading.LoadingActivity;

public class IdleNotification extends Service {
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    RemoteViews notificationView;
    /**
     * Guards against arming the alarm twice. It lives only in memory, so it is false again
     * whenever the service instance is recreated, and only cancelNotification sets it back to
     * false.
     */
    private boolean alarmScheduled = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, so a missing intent
        // or action is simply ignored.
        if (intent == null) {
            return START_STICKY;
        }
        String action = intent.getAction();
        if (action == null) {
            return START_STICKY;
        }
        AppLogger.log(this, "Idle Notification Action : " + action);
        // Unrecognised actions fall through and do nothing.
        switch (action) {
            case "vn.app.vpnpro.notification.action.startconnect":
                // a connection was started, so the idle reminder is no longer needed
                cancelNotification();
                break;
            case "vn.app.vpnpro.notification.action.stopconnect":
                scheduleAlarm();
                break;
            case "vn.app.vpnpro.notification.action.shownotification":
                showNotification();
                break;
            case "vn.app.vpnpro.notification.action.protectnotification":
                openProtectScreen();
                break;
            case "vn.app.vpnpro.notification.action.cancelnotification":
                cancelNotification();
                break;
        }
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Repeated stop actions are no-ops until cancelNotification clears the flag, so a second
     * disconnect does not replace the pending alarm and push its first firing another day out.
     */
    private void scheduleAlarm() {
        if (alarmScheduled) {
            return;
        }
        AppLogger.log(this, "idle Connect");
        alarmScheduled = true;
        Intent intent = new Intent(getApplicationContext(), IdleNotification.class);
        intent.setAction("vn.app.vpnpro.notification.action.shownotification");
        // Request code 0 and the same component and action are reused in cancelNotification so
        // that AlarmManager.cancel matches this alarm.
        PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // show the idle notification once a day
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY,
                pintent);
    }

    private void showNotification() {
        // The idle count is read before the preference check and is passed as a format argument
        // into the reminder text. The preference defaults to true when it has never been written.
        int idleCount = VPNApplication.getInstance().getConfigManager().getIdleCount();
        boolean allow = VPNApplication.getInstance().getPreferences().getBoolean("notification_idle", true);
        if (!allow) {
            return;
        }
        AppLogger.log(this, "show Notification at time : " + DateFormat.getTimeInstance().format(new Date()));

        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        Intent loadingIntent = new Intent(getApplicationContext(), LoadingActivity.class);
        // Tapping the body opens LoadingActivity, and setAutoCancel removes the reminder on that
        // tap.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, loadingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        notificationView = new RemoteViews(getPackageName(), R.layout.layout_notification);

        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContent(notificationView);

        // The protect button routes back into this service rather than to an activity, so
        // openProtectScreen can cancel the reminder before launching the screen.
        Intent protectIntent = new Intent(this, IdleNotification.class);
        protectIntent.setAction("vn.app.vpnpro.notification.action.protectnotification");
        PendingIntent protectPendingIntent = PendingIntent.getService(getApplicationContext(), 0, protectIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        notificationView.setOnClickPendingIntent(R.id.notification_protect, protectPendingIntent);
        notificationView.setTextViewText(R.id.notification_text,
                getString(R.string.notification_idle_description, idleCount));

        // Id 3365 must match the id cancelled in cancelNotification.
        notificationManager.notify(3365, notificationBuilder.build());
    }

    private void cancelNotification() {
        // Clearing the flag here lets the next stop action arm a fresh alarm.
        VPNApplication.getInstance().getConfigManager().resetIdleCount();
        alarmScheduled = false;

        // Fetched here too, so a reminder shown before the service was recreated is still removed.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            AppLogger.log(this, "cancel Notification");
            notificationManager.cancel(3365);
        }
        Intent intent = new Intent(getApplicationContext(), IdleNotification.class);
        intent.setAction("vn.app.vpnpro.notification.action.shownotification");
        PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pintent);
    }


    private void openProtectScreen() {
        cancelNotification();
        AppLogger.log(this, "protect Notification");
        Intent intent = new Intent(getApplicationContext(), LoadingActivity.class);
        intent.putExtra("direct", 3);
        // NEW_TASK is needed because the activity is started from a service context rather than
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
