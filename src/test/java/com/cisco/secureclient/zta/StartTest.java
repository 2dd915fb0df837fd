/*
 * Tests the app's start on Robolectric: Home and the no-choice alert, the intro's notification
 * slide, the service creating channels and rebuilding alerts from the API status, the mapping of
 * result codes and status JSON to enums, and the environment the agent receives. Most tests start
 * through Host.launch, Host.enrolled or Host.startServices and then wait on the service's last
 * status or its alert list. The shadows Unnamed and Host.ManagedDeviceId change what the device
 * reports for single tests. The legacy device id test seeds the device-info preferences directly
 * and recomputes the expected hash.
 */
package com.cisco.secureclient.zta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import com.cisco.common.network.AndroidNetworkEnv;
import com.cisco.common.network.NetInterface;
import com.cisco.common.utility.CryptoAlgorithms;
import com.cisco.common.utility.DeviceInfoManager;
import com.cisco.secureclient.zta.api.CertificateState;
import com.cisco.secureclient.zta.api.InterceptorConnectivity;
import com.cisco.secureclient.zta.api.ServerConnectivity;
import com.cisco.secureclient.zta.api.StatusNotification;
import com.cisco.secureclient.zta.api.ZtnaApi;
import com.cisco.secureclient.zta.api.ZtnaApiResult;
import com.cisco.secureclient.zta.service.ZtnaService;
import com.cisco.secureclient.zta.ui.intro.IntroActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.util.NoSuchElementException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

/** Jobs 1, 2, 3 and 15: the start, the main screen, the background service, the agent's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void withoutAChoiceTheNoChoiceAlertIsPosted() {
        // Notifications are allowed here so the alert can also be posted, not only listed.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Host.launch(true);
        ZtnaService service = main.mService;
        Host.until("the no-choice alert", () -> service.getAlertList().size() == 1);
        assertEquals("error", service.getLastStatus().getState());
        assertEquals("no_choice", service.getLastStatus().getSubstate());
        String title = main.getString(R.string.no_choice_error_title);
        assertEquals(title, service.getAlertList().get(0).getTitle());
        // The posted notification, found under the Alert origin's id, has the same title as the
        // listed alert.
        assertEquals(title, postedTitle(ZtaAlertOrigin.Alert.getNotificationId()));
    }

    @Test
    public void withAChoiceHomeOffersEnrollAndNavigatesToSettingsAndBack() throws Exception {
        Host.offerChoice("corp", "Corp");
        MainActivity main = Host.launch(true);
        Host.homeShows(main, R.string.unenrolled_title);
        assertEquals(main.getString(R.string.unenrolled_button_text), Host.homeButton(main).getText().toString());
        // The enroll button is visible and carries the unenrolled button text.
        assertEquals(View.VISIBLE, Host.homeButton(main).getVisibility());

        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_settings);
        Host.idle();
        assertNotNull(main.findViewById(R.id.rv_settings));
        // The settings tab also renames the top app bar.
        assertEquals(main.getString(R.string.title_settings),
                ((com.google.android.material.appbar.MaterialToolbar) main.findViewById(R.id.topAppBar)).getTitle());
        nav.setSelectedItemId(R.id.navigation_home);
        Host.homeShows(main, R.string.unenrolled_title);
    }

    @Test
    public void deniedNotificationsOfferTheSettingsThenMaybeLaterGoesOn() {
        // The services start without notification permission, so the intro opens on the
        // notification slide.
        Host.startServices();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.action_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED, so the slide switches to its denied text and its
        // go-to-settings button.
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});
        Host.idle();
        assertEquals(intro.getString(R.string.deny_notification), text(intro, R.id.tv_zta_desc));
        assertEquals(intro.getString(R.string.go_to_settings), text(intro, R.id.action_button));

        intro.findViewById(R.id.action_button).performClick();
        Intent settings = shadowOf(intro).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // Coming back from the settings screen with notifications still denied leaves the slide in
        // place.
        shadowOf(intro).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNull("still denied: the slide stays", Host.started(MainActivity.class));

        // Maybe later moves on to MainActivity and finishes the intro despite the denial.
        intro.findViewById(R.id.b_maybe_later).performClick();
        assertNotNull(Host.started(MainActivity.class));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void serviceStartsAgentAndApiAndRebuildsAlertsFromStatus() throws Exception {
        Host.offerChoice("corp", "Corp");
        ZtnaService service = Host.startServices();
        NotificationManager notifications = Host.app().getSystemService(NotificationManager.class);
        // Starting the service creates both the default and the alert channels.
        assertNotNull(notifications.getNotificationChannel("default"));
        assertNotNull(notifications.getNotificationChannel("alert"));
        Host.until("the API active", () -> "active".equals(service.getLastStatus().getState()));
        assertTrue(service.getAlertList().isEmpty());

        // Stopping the agent turns the status to ipc_failure, which becomes the only alert.
        service.stopAgent();
        Host.until("the ipc_failure alert", () -> service.getAlertList().size() == 1);
        assertEquals("ipc_failure", service.getLastStatus().getSubstate());
        assertEquals(Host.app().getString(R.string.ipc_error_title), service.getAlertList().get(0).getTitle());
    }

    @Test
    public void apiResultCodesAndStatusJsonMapToTheirEnums() {
        // Code 7 maps to NotFound; a code with no entry throws NoSuchElementException instead of
        // returning a default.
        assertEquals(ZtnaApiResult.NotFound, ZtnaApiResult.Companion.fromInt(7));
        assertThrows(NoSuchElementException.class, () -> ZtnaApiResult.Companion.fromInt(99));

        ZtnaApi api = new ZtnaApi();
        // The JSON names one enrollment with a revoked certificate, three failed syncs and an
        // unreachable server.
        api.onStatusNotificationCB("{\"state\": \"active\", \"interceptor_connectivity\": \"disconnected\","
                + " \"enrollments\": [{\"id\": \"e1\", \"certificate_status\": {\"certificate_state\": \"revoked\"},"
                + " \"config_sync_status\": {\"fail_cnt_since_last_sync_success\": 3,"
                + " \"server_connectivity\": \"unreachable\"}}]}");
        // The parsed status is polled for rather than read right after the callback.
        Host.until("the status parsed", () -> "active".equals(api.getMLastStatusNotification().getState()));
        StatusNotification status = api.getMLastStatusNotification();
        assertEquals(InterceptorConnectivity.Disconnected, status.getInterceptorConnectivity());
        assertEquals(CertificateState.Revoked, status.getEnrollments().get(0).getCertificateStatus().getCertificateState());
        assertEquals(3, status.getEnrollments().get(0).getConfigSyncStatus().getFailCntSinceLastSyncSuccess());
        assertEquals(ServerConnectivity.Unreachable,
                status.getEnrollments().get(0).getConfigSyncStatus().getServerConnectivity());
    }

    /** The device manager's device_id wins over DeviceInfoManager's, through the process environment. */
    @Test
    @Config(shadows = Host.ManagedDeviceId.class)
    public void agentGetsTheDevicesInterfacesItsManagedDeviceIdAndTheFramework() throws Exception {
        // One interface with one DNS server, which enumeration must report.
        Host.wifi("lo", "192.0.2.53");
        NetInterface[] interfaces = AndroidNetworkEnv.enumerateNetworkInterfaces();
        assertEquals(1, interfaces.length);
        assertTrue(interfaces[0].toString(), interfaces[0].toString().contains("dnsServers=192.0.2.53"));

        MainActivity main = Host.enrolled();
        // DeviceInfoManager's own id differs from the managed one, yet the enrollment's
        // certificate carries the managed id.
        assertNotEquals(Host.ManagedDeviceId.DEVICE_ID, new DeviceInfoManager(Host.app()).GetDeviceID());
        assertEquals(Host.ManagedDeviceId.DEVICE_ID, main.mService.getLastStatus().getEnrollments().get(0)
                .getCertificateStatus().getCertificateUrns().getZtnaDeviceId());
        // The environment log must name the framework as vpn-android.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("acidex data refreshed")
                && log.msg.contains("ZTNA_FRAMEWORK=vpn-android")));
    }

    /** The start MainActivity makes while enrolled: the service keeps the foreground past the idle delay. */
    @Test
    public void anEnrolledServiceStartedAgainStaysInTheForeground() throws Exception {
        MainActivity main = Host.enrolled();
        ZtnaService service = main.mService;
        Intent start = shadowOf(Host.app()).getNextStartedService();
        assertNotNull("MainActivity starts the service", start);
        // The start intent MainActivity sent is delivered again, as Android would after the
        // service is already running.
        service.onStartCommand(start, 0, 1);
        long statuses = statusLogs();
        // A config sync yields a new status, which the test waits for before letting time pass.
        service.performConfigSync(service.getLastStatus().getEnrollments().get(0).getId());
        Host.until("the sync's status", () -> statusLogs() > statuses);
        Thread.sleep(300); // the status is handled on the API's thread
        // Advances the main looper's clock by nine seconds, which the test expects to pass the
        // idle delay.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(9));
        assertFalse("still in the foreground", shadowOf(service).isForegroundStopped());
    }

    private static long statusLogs() {
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains("Status Notification:")).count();
    }

    /** A device without a name (Settings.Global has none). */
    @Implements(Settings.Global.class)
    public static class Unnamed extends ShadowSettings.ShadowGlobal {
        @Implementation
        protected static String getString(ContentResolver resolver, String name) {
            // Only DEVICE_NAME reads as null; every other key goes to Robolectric's own settings.
            return Settings.Global.DEVICE_NAME.equals(name) ? null : ShadowSettings.ShadowGlobal.getString(resolver, name);
        }
    }

    @Test
    @Config(shadows = Unnamed.class)
    public void anUnnamedDeviceStillGetsItsWholeEnvironment() {
        // A missing name still sets the variable, as an empty string, and the Chromebook flag is
        // 0.
        assertEquals("", android.system.Os.getenv("ZTNA_DEVICE_NAME"));
        assertEquals("0", android.system.Os.getenv("ZTNA_IS_CHROMEBOOK"));
    }

    /** The legacy device id is made again from each salt its saved flags name, then the stored portion. */
    @Test
    public void legacyDeviceIdTakesEverySavedSalt() {
        // The flag value is 0x8 | 0x4 | 0x1, which is 13.
        Host.app().getSharedPreferences(DeviceInfoManager.DEVICE_INFO_PREFS, Context.MODE_PRIVATE).edit()
                .putInt("device-id-salts-flag", 0x8 | 0x4 | 0x1) // ANDROID_ID, telephone id, random number
                .putString("telephone-id", "356938035643809").putString("generated-device-id", "r4nd0m")
                .putString("device_id_stored_portion", "p0rt10n").commit();
        // The expected input is a fixed leading value followed by the telephone id, the generated
        // id and the stored portion, in that order, hashed to hex.
        assertEquals(CryptoAlgorithms.hashToHexString("5f3c9a1e2b7d4c60356938035643809r4nd0mp0rt10n".getBytes()),
                new DeviceInfoManager(Host.app()).GetDeviceID());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String postedTitle(int id) {
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(id);
        // Gives null when nothing has been posted under that id.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }
}
