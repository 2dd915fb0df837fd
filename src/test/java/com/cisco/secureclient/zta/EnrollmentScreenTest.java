/*
 * Robolectric tests of the enrollment screen, reached from Home after enrolling as alice. They
 * cover its statistics tables and how pull-to-refresh rebuilds them, and Sync Now's toasts,
 * spinner icon and fail count. They also check that the sync button turns off when a dataplane
 * notification brings a revoked certificate, the configuration list of domain and CIDR rules, and
 * the relative prefixes of DateTimeUtility.getEpochTime. Helpers read the first enrollment from
 * the service's last status and find each card's button by the shared id b_zta.
 */
package com.cisco.secureclient.zta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.cisco.common.utility.DateTimeUtility;
import com.cisco.secureclient.zta.api.Enrollment;
import com.google.android.material.button.MaterialButton;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5, 6 and 7: the enrollment screen, its config sync and the configuration screen. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentScreenTest {
    /**
     * Set by openEnrollmentScreen, which each test calls first.
     */
    private MainActivity main;

    /** Enrolled as alice from Home, then the enrolled card tapped: the enrollment screen. */
    private void openEnrollmentScreen() throws Exception {
        main = Host.enrolled();
        Host.openEnrollment(main);
    }

    private Enrollment enrollment() {
        // Only the first enrollment is read; each test enrolls once.
        return main.mService.getLastStatus().getEnrollments().get(0);
    }

    private MaterialButton cardButton(int card) {
        return main.findViewById(card).findViewById(R.id.b_zta);
    }

    /** label=value of each row of a statistics table. */
    private List<String> rows(int table) {
        TableLayout layout = main.findViewById(table);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View row = layout.getChildAt(i);
            // Each row becomes "label=value", for example cert_state's label followed by "=Ok".
            rows.add(((TextView) row.findViewById(R.id.tv_info_label)).getText() + "="
                    + ((TextView) row.findViewById(R.id.tv_info_value)).getText());
            // every other row shaded, the first not
            assertEquals(table + " row " + i + " shading", i % 2 != 0, row.getBackground() instanceof ColorDrawable);
        }
        return rows;
    }

    /** Once the clock has passed the last sync's second (the API counts in seconds), taps Sync Now. */
    private void syncNow() {
        long last = enrollment().getConfigSyncStatus().getLastConfigSyncSuccess();
        // Timestamps are whole seconds, so a sync within the same second as the last one would not
        // be newer; with last = 1000 the wait ends once milliseconds / 1000 reaches 1001.
        Host.until("a second after the last sync", () -> System.currentTimeMillis() / 1000 > last);
        MaterialButton sync = cardButton(R.id.config_sync_card);
        sync.performClick();
        // Right after the click the button carries an icon, the spinner.
        assertNotNull("the spinner while syncing", sync.getIcon());
    }

    private String syncDescription() {
        return ((TextView) main.findViewById(R.id.config_sync_card).findViewById(R.id.tv_zta_desc)).getText().toString();
    }

    @Test
    public void enrolledCardShowsTheStatisticsTablesAndSwipeRebuildsThem() throws Exception {
        openEnrollmentScreen();
        Enrollment enrollment = enrollment();
        List<String> certificate = rows(R.id.tl_certificate_stats);
        // The org id row is empty, the user name is alice, and the expiration uses the absolute
        // form (relative flag false).
        assertEquals(Arrays.asList(
                main.getString(R.string.cert_state) + "=Ok",
                main.getString(R.string.cert_renewal_status) + "=Ok",
                main.getString(R.string.cert_expiration_time) + "="
                        + DateTimeUtility.INSTANCE.getEpochTime(enrollment.getCertificateStatus().getCertificateExpirationTime(), false),
                main.getString(R.string.cert_urn_org_id) + "=",
                main.getString(R.string.cert_urn_user_id) + "=" + enrollment.getCertificateStatus().getCertificateUrns().getUserId(),
                main.getString(R.string.cert_urn_ztna_device_id) + "=" + enrollment.getCertificateStatus().getCertificateUrns().getZtnaDeviceId(),
                main.getString(R.string.cert_urn_user_name) + "=alice"), certificate);
        List<String> sync = rows(R.id.tl_config_sync_stats);
        assertEquals(Arrays.asList(
                main.getString(R.string.server_connectivity) + "=Ok",
                main.getString(R.string.sync_interval) + "=0",
                main.getString(R.string.last_successful_sync) + "="
                        + DateTimeUtility.INSTANCE.getEpochTime(enrollment.getConfigSyncStatus().getLastConfigSyncSuccess(), false)), sync);
        List<String> dataplane = rows(R.id.tl_cumulative_stats);
        // Ten dataplane rows: the first is active_udp and the last auth_tcp, both 0 for a fresh
        // enrollment.
        assertEquals(10, dataplane.size());
        assertEquals(main.getString(R.string.active_udp) + "=0", dataplane.get(0));
        assertEquals(main.getString(R.string.auth_tcp) + "=0", dataplane.get(9));
        List<String> general = rows(R.id.tl_general_stats);
        assertEquals(Arrays.asList(main.getString(R.string.server_connectivity) + "=Unknown",
                main.getString(R.string.interceptor_status) + "=" + main.mService.getLastStatus().getInterceptorConnectivity()),
                general);

        // Keeps the first row view so the check after the refresh can tell that the table was
        // rebuilt and not reused, while its texts stay the same.
        View firstRow = ((TableLayout) main.findViewById(R.id.tl_certificate_stats)).getChildAt(0);
        SwipeRefreshLayout refresh = main.findViewById(R.id.enrollment_refresh);
        Host.pullToRefresh(refresh);
        assertFalse("the refresh indicator stopped", refresh.isRefreshing());
        assertNotSame("rebuilt", firstRow, ((TableLayout) main.findViewById(R.id.tl_certificate_stats)).getChildAt(0));
        assertEquals(certificate, rows(R.id.tl_certificate_stats));
        assertEquals(sync, rows(R.id.tl_config_sync_stats));
        assertEquals(dataplane, rows(R.id.tl_cumulative_stats));
        assertEquals(general, rows(R.id.tl_general_stats));
    }

    @Test
    public void syncNowShowsTheNewTimeAndTheSuccessToast() throws Exception {
        openEnrollmentScreen();
        long enrolledAt = enrollment().getConfigSyncStatus().getLastConfigSyncSuccess();
        syncNow();
        String synced = main.getString(R.string.config_sync_success);
        Host.until("the success toast", () -> synced.equals(ShadowToast.getTextOfLatestToast()));
        long syncedAt = enrollment().getConfigSyncStatus().getLastConfigSyncSuccess();
        assertTrue(syncedAt > enrolledAt);
        // The description is config_sync_desc, a newline, then last_config_sync_time filled with
        // the relative form of the new time.
        assertEquals(main.getString(R.string.config_sync_desc) + "\n"
                + main.getString(R.string.last_config_sync_time, DateTimeUtility.INSTANCE.getEpochTime(syncedAt, true)),
                syncDescription());
        assertNull("the spinner is gone", cardButton(R.id.config_sync_card).getIcon());
    }

    @Test
    public void syncNowFailsOnceWhileTheNetworkIsDownAndSucceedsOnceItIsBack() throws Exception {
        openEnrollmentScreen();
        Host.publicNetwork(false);
        syncNow();
        String failed = main.getString(R.string.config_sync_unsuccessful);
        Host.until("the failure toast", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // Counts toasts so that restoring the network can be shown to add no second failure toast.
        int toasts = ShadowToast.shownToastCount();
        assertEquals(1, enrollment().getConfigSyncStatus().getFailCntSinceLastSyncSuccess());
        Host.publicNetwork(true);
        assertEquals("one failure toast", toasts, ShadowToast.shownToastCount());
        assertNull("the spinner is gone", cardButton(R.id.config_sync_card).getIcon());

        // back online: a newer success with the fail count back at 0 is a success
        syncNow();
        String synced = main.getString(R.string.config_sync_success);
        Host.until("the success toast", () -> synced.equals(ShadowToast.getTextOfLatestToast()));
        // The successful sync adds exactly one toast.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        // offline again: the agent counts from 0 after that success, so its first failure is new
        Host.publicNetwork(false);
        syncNow();
        Host.until("the second failure toast", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertNull("the spinner is gone", cardButton(R.id.config_sync_card).getIcon());
    }

    /** A flow's status and dataplane notifications, both handled on the API's thread before the main thread runs. */
    @Test
    public void syncTurnsOffOnTheMainThreadWhenADataplaneNotificationBringsTheRevokedCertificate() throws Exception {
        openEnrollmentScreen();
        File file = new File(new ZtnaFiles(main).GetEnrollmentsDir(), enrollment().getId() + ".json");
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Flips the stored certificate state by text; assertNotEquals proves the replace matched,
        // which depends on the file's exact spacing.
        String revoked = json.replace("\"certificate_state\": \"ok\"", "\"certificate_state\": \"revoked\"");
        assertNotEquals(json, revoked);
        Files.write(file.toPath(), revoked.getBytes(StandardCharsets.UTF_8));
        new DatapathClient().startWithCoroutine("tcp app.corp.example 443");
        // Waits without the main thread running, then idles it, so both notifications reach the UI
        // together.
        Host.untilMainStill("the dataplane notification", () -> !main.mService.getLastDataplaneNotification().getDataplaneAuthRequests().isEmpty());
        Thread.sleep(200);
        Host.idle();
        // The Auth alert and the revoked-certificate alert make two, the sync button is off, and
        // no failure to run the notification was logged.
        assertEquals(2, main.mService.getAlertList().size());
        assertFalse(cardButton(R.id.config_sync_card).isEnabled());
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Failed to run DataplaneNotification")));
    }

    /** The configuration screen's rows, in order; excluded ones marked "-". */
    private List<String> configurationRows() {
        Host.until("the configuration screen", () -> main.findViewById(R.id.rv_configuration) != null);
        RecyclerView list = main.findViewById(R.id.rv_configuration);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView include = list.getChildAt(i).findViewById(R.id.tv_config_include_value);
            TextView exclude = list.getChildAt(i).findViewById(R.id.tv_config_exclude_value);
            // An include row gives its value; an exclude row gives "-" and its value.
            rows.add(include != null ? include.getText().toString() : "-" + exclude.getText());
        }
        // Fails if the list bound fewer child views than its adapter has items.
        assertEquals("every item shown", list.getAdapter().getItemCount(), rows.size());
        return rows;
    }

    @Test
    public void configurationListsTheDomainThenCidrRulesEachWithItsExclusions() throws Exception {
        openEnrollmentScreen();
        cardButton(R.id.configuration_card).performClick();
        // Domain rules come before CIDR rules, and each rule is followed by its own exclusions.
        assertEquals(Arrays.asList("*.corp.example", "-public.corp.example", "10.20.0.0/16", "-10.20.9.0/24"),
                configurationRows());
    }

    @Test
    public void configurationOfAnEnrollmentWithNoCachedConfigIsEmpty() throws Exception {
        openEnrollmentScreen();
        File cached = new File(new ZtnaFiles(main).GetCachedConfigsDir(), enrollment().getId() + ".json");
        // The delete must succeed, which shows the cached config existed before the screen opened.
        assertTrue(cached.delete());
        cardButton(R.id.configuration_card).performClick();
        assertEquals(new ArrayList<String>(), configurationRows());
    }

    @Test
    public void lastSyncTimePrefixesCountFromTheFinestUnitUp() {
        long now = System.currentTimeMillis() / 1000;
        DateTimeUtility time = DateTimeUtility.INSTANCE;
        // The absolute form is the SHORT localized date and time in the system zone, built here
        // from the same instant.
        String date = LocalDateTime.ofInstant(Instant.ofEpochSecond(now - 90), ZoneId.systemDefault())
                .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT));
        // 90 seconds ago gives "1 minutes ago, ": 90 / 60 is cut to 1, and the unit word stays
        // plural.
        assertEquals("1 minutes ago, " + date, time.getEpochTime(now - 90, true));
        assertEquals(date, time.getEpochTime(now - 90, false));
        assertTrue(time.getEpochTime(now - 5, true).startsWith("Just now, "));
        // 2 hours 10 seconds ago rounds down to "2 hours", 30 hours ago reads "Yesterday", and 3
        // days 10 seconds ago reads "3 days".
        assertTrue(time.getEpochTime(now - 2 * 3600 - 10, true).startsWith("2 hours ago, "));
        assertTrue(time.getEpochTime(now - 30 * 3600, true).startsWith("Yesterday, "));
        assertTrue(time.getEpochTime(now - 3 * 86400 - 10, true).startsWith("3 days ago, "));
        // A time an hour ahead still reads "Just now", as does anything under a minute old.
        assertTrue(time.getEpochTime(now + 3600, true).startsWith("Just now, "));
        assertTrue(time.getEpochTime(0, false).startsWith("Just now "));
    }
}
