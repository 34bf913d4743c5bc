package mobi.melvevo.cloudvpn.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;
import com.Dsgstudio.vpnpro.wowvpn.R;
import de.blinkt.openvpn.core.VPNApplication;
import de.blinkt.openvpn.core.VpnStatus;
import java.time.Duration;
import java.util.List;
import mobi.melvevo.cloudvpn.AppHost;
import mobi.melvevo.cloudvpn.loading.LoadingActivity;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class IdleNotificationTest {
    private static final String ACTION = "vn.app.vpnpro.notification.action.";
    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    private void send(String action) throws Exception {
        app.startService(new Intent(app, IdleNotification.class).setAction(ACTION + action));
        AppHost.runStartedServices();
    }

    private List<Intent> connectThenDisconnect() throws Exception {
        VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        return AppHost.runStartedServices();
    }

    private String fire() throws Exception {
        alarms.getScheduledAlarms().get(0).operation.send();
        AppHost.runStartedServices();
        Notification n = notifications.getNotification(3365);
        return n == null ? null : ((TextView) n.contentView.apply(app, null)
                .findViewById(R.id.notification_text)).getText().toString();
    }

    private void disconnectAndFire() throws Exception {
        send("stopconnect");
        fire();
    }

    private void assertCleared() {
        assertNull(notifications.getNotification(3365));
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(1, VPNApplication.getInstance().getConfigManager().getIdleCount());
    }

    // Stop arms a daily alarm once.
    @Test
    public void stopArmsDailyAlarmOnce() throws Exception {
        send("stopconnect");
        long due = SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY;
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        send("stopconnect");
        var alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(due, alarm.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertTrue(shadowOf(alarm.operation).getSavedIntent()
                .filterEquals(new Intent(app, IdleNotification.class).setAction(ACTION + "shownotification")));
    }

    // Each firing shows the days since the disconnect, unless the setting is off.
    @Test
    public void alarmCountsDaysSinceDisconnect() throws Exception {
        var settings = VPNApplication.getInstance().getPreferences();
        settings.edit().putBoolean("notification_idle", false).commit();
        disconnectAndFire();
        assertNull(notifications.getNotification(3365));
        settings.edit().clear().commit();
        connectThenDisconnect();
        assertEquals(app.getString(R.string.notification_idle_description, 1), fire());
        assertEquals(app.getString(R.string.notification_idle_description, 2), fire());
        Notification n = notifications.getNotification(3365);
        assertTrue(shadowOf(n.contentIntent).getSavedIntent().filterEquals(new Intent(app, LoadingActivity.class)));
        connectThenDisconnect();
        assertEquals(app.getString(R.string.notification_idle_description, 1), fire());
    }

    // Protect clears and opens LoadingActivity, direct 3.
    @Test
    public void protectOpensLoadingWithDirect3() throws Exception {
        disconnectAndFire();
        notifications.getNotification(3365).contentView.apply(app, null)
                .findViewById(R.id.notification_protect).performClick();
        AppHost.runStartedServices();
        assertCleared();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertTrue(open.filterEquals(new Intent(app, LoadingActivity.class)));
        assertEquals(3, open.getIntExtra("direct", 0));
    }

    // Connect and cancel clear notification, alarm and count.
    @Test
    public void connectAndCancelClearReminder() throws Exception {
        for (String action : new String[] {"startconnect", "cancelnotification"}) {
            disconnectAndFire();
            send(action);
            assertCleared();
        }
    }

    // VpnStatus connect/disconnect send the two actions.
    @Test
    public void vpnStatusSendsActions() throws Exception {
        assertEquals(List.of(ACTION + "startconnect", ACTION + "stopconnect"),
                connectThenDisconnect().stream().map(Intent::getAction).toList());
    }
}
