/*
 * Robolectric tests of the alert path, from the enrolled app that Host.enrolled() returns.
 * DatapathClient flows, network changes or a stopped agent raise alerts in the service's list.
 * Each alert gets a notification keyed by its ZtaAlertOrigin, and MainActivity shows it on cards
 * or in a bottom sheet. The helpers read the list from main.mService and find notifications by the
 * origin's id through the shadowed NotificationManager. They drive the step-up WebViewActivity
 * with Host.signIn, using the cookie name and end URL of the last dataplane auth request.
 */
package com.cisco.secureclient.zta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.cisco.secureclient.zta.api.DataplaneAuthRequest;
import com.cisco.secureclient.zta.ui.WebViewActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * Set only by enrolled(); alerts(), alert(), signIn and sheetList all read it, so each test
     * calls enrolled() before any of them.
     */
    private MainActivity main;

    private void enrolled() throws Exception {
        main = Host.enrolled();
    }

    private List<ZtaAlert> alerts() {
        return main.mService.getAlertList();
    }

    private ZtaAlert alert(ZtaAlertOrigin origin) {
        // Returns the first alert with that origin, or null, so tests can poll for an alert to
        // appear; a second alert of the same origin is not seen here.
        return alerts().stream().filter(a -> a.getOrigin() == origin).findFirst().orElse(null);
    }

    /** The datapath client's flow to host (tcp 443). */
    private static void flow(String host) {
        // For "app.corp.example" the command is "tcp app.corp.example 443", and the policy-alert
        // test later looks for "app.corp.example:443" in the alert's description.
        new DatapathClient().startWithCoroutine("tcp " + host + " 443");
    }

    private static Notification shown(ZtaAlertOrigin origin) {
        // Null when no notification with the origin's id is posted, which is how tests check that
        // an alert's notification was cancelled.
        return shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(origin.getNotificationId());
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private WebViewActivity stepUpPage() {
        // The URL is loaded after setup, hence the wait; the assert ties the page to the Auth
        // alert's URL, so the Auth alert must still be in the list when this runs.
        WebViewActivity page = Host.next(WebViewActivity.class).setup().get();
        Host.until("the step-up page", () -> shadowOf(Host.webView(page)).getLastLoadedUrl() != null);
        assertEquals(alert(ZtaAlertOrigin.Auth).getUrl(), shadowOf(Host.webView(page)).getLastLoadedUrl());
        return page;
    }

    private void signIn(WebViewActivity page, String user) {
        // Uses the first auth request of the last dataplane notification; the cookie is
        // "<name>=<user>", so an empty user sends "<name>=" with an empty value.
        DataplaneAuthRequest request = main.mService.getLastDataplaneNotification().getDataplaneAuthRequests().get(0);
        Host.signIn(page, request.getEndUrl(), request.getCookieName() + "=" + user);
    }

    private View sheetList(MainActivity activity) {
        Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag("ModalAlertBottomSheet");
        // Null until the sheet fragment is added and has its view, so callers can poll on it.
        return sheet == null || sheet.getView() == null ? null : sheet.getView().findViewById(R.id.rv_alert_list);
    }

    @Test
    public void stepUpAuthFromTheAlertCardRepliesTheCookieAndClearsTheAlert() throws Exception {
        enrolled();
        flow("app.corp.example");
        // The Auth alert arrives after the flow, not during it, so the test waits before reading
        // its notification.
        Host.until("the Auth alert", () -> alert(ZtaAlertOrigin.Auth) != null);
        assertEquals(main.getString(R.string.dataplane_auth_title), title(shown(ZtaAlertOrigin.Auth)));
        View card = main.findViewById(R.id.zta_alert_card);
        Host.until("Home's alert card", () -> card.getVisibility() == View.VISIBLE);
        // The same alert has two texts: the notification carries dataplane_auth_title while Home's
        // card shows orphaned_title.
        assertEquals(main.getString(R.string.orphaned_title), text(card, R.id.tv_zta_title));

        card.findViewById(R.id.b_zta).performClick();
        signIn(stepUpPage(), "alice");
        // A sign-in with a non-empty cookie empties the whole list and cancels the Auth
        // notification.
        Host.until("the alert cleared", () -> alerts().isEmpty());
        assertNull(shown(ZtaAlertOrigin.Auth));
    }

    /** A new text that changes the card's size lays it out again, which Android allows on the main thread only. */
    @Test
    public void homeCardTurnsFromTheVpnAlertToAStepUpAlertOfADataplaneNotification() throws Exception {
        enrolled();
        Host.revokeVpn();
        View card = main.findViewById(R.id.zta_alert_card);
        Host.until("the VPN card", () -> card.isShown()
                && main.getString(R.string.vpn_interceptor_error_desc).equals(text(card, R.id.tv_zta_desc)));
        // Lets the VPN card finish its layout before the step-up text arrives from another thread.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // laid out
        flow("app.corp.example"); // its notification comes on the API's thread
        // Both the description and the button label must switch from the VPN alert to the step-up
        // alert.
        Host.until("the step-up card", () -> main.getString(R.string.orphaned_desc).equals(text(card, R.id.tv_zta_desc)));
        assertEquals(main.getString(R.string.orphaned_button_text), text(card, R.id.b_zta));
    }

    @Test
    public void emptyCookieFromTheNotificationBlocksTheFlowWithAPolicyAlert() throws Exception {
        enrolled();
        flow("app.corp.example");
        Host.until("the Auth alert", () -> alert(ZtaAlertOrigin.Auth) != null);
        // Opens the step-up page from the notification's content intent instead of the card.
        shown(ZtaAlertOrigin.Auth).contentIntent.send();
        signIn(stepUpPage(), "");

        Host.until("the policy alert", () -> alert(ZtaAlertOrigin.Alert) != null);
        // The policy alert replaces the Auth alert, so exactly one alert remains.
        assertEquals(1, alerts().size());
        ZtaAlert policy = alerts().get(0);
        // The description is the failure message, so a failing run shows what the alert said.
        assertTrue(policy.getDescription(), policy.getDescription().contains("app.corp.example:443"));
        assertEquals(policy.getTitle(), title(shown(ZtaAlertOrigin.Alert)));
        assertNull(shown(ZtaAlertOrigin.Auth));

        // Home shows the generic alert title, and the enrollment screen's alert card shows the
        // policy alert's own texts with no action button.
        Host.homeShows(main, R.string.alert_title);
        Host.openEnrollment(main);
        View card = main.findViewById(R.id.alert_card);
        assertEquals(policy.getTitle(), text(card, R.id.tv_zta_title));
        assertEquals(policy.getDescription(), text(card, R.id.tv_zta_desc));
        assertEquals(View.GONE, card.findViewById(R.id.b_zta).getVisibility());
        // a new flow there: its step-up request takes the policy alert's place, with its action
        flow("app.corp.example");
        Host.until("the step-up alert", () -> main.getString(R.string.orphaned_title).equals(text(card, R.id.tv_zta_title)));
        assertEquals(View.VISIBLE, card.findViewById(R.id.b_zta).getVisibility());
    }

    @Test
    public void notificationTapWithSeveralAlertsOpensTheSheetWhoseAuthRowOpensTheStepUpPage() throws Exception {
        enrolled();
        flow("app.corp.example");
        Host.until("the Auth alert", () -> alert(ZtaAlertOrigin.Auth) != null);
        // Stopping the agent adds a second alert next to the Auth one, and the Alert-origin
        // notification then carries ipc_error_title.
        main.mService.stopAgent();
        Host.until("the agent's alert", () -> alerts().size() == 2);
        assertEquals(main.getString(R.string.ipc_error_title), title(shown(ZtaAlertOrigin.Alert)));

        shown(ZtaAlertOrigin.Alert).contentIntent.send();
        // The tap starts a new MainActivity; with two alerts it opens the sheet rather than a URL.
        MainActivity tapped = Host.next(MainActivity.class).setup().get();
        Host.until("the alert sheet", () -> sheetList(tapped) != null);
        ViewGroup rows = (ViewGroup) sheetList(tapped);
        assertEquals(2, rows.getChildCount());
        // The test does not assume the rows' order; it finds the Auth row by its title, taps its
        // card, and stepUpPage then checks the page loads the Auth alert's URL.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i), R.id.tv_alert_title).equals(main.getString(R.string.dataplane_auth_title))) {
                rows.getChildAt(i).findViewById(R.id.mcv_alert_item_card).performClick();
            }
        }
        stepUpPage();
    }

    @Test
    public void notificationTapWithOneAlertOpensItsUrl() throws Exception {
        enrolled();
        flow("app.corp.example");
        Host.until("the Auth alert", () -> alert(ZtaAlertOrigin.Auth) != null);
        // The intent a notification tap carries, with the "dataplane" extra set.
        Intent tap = new Intent(Host.app(), MainActivity.class).putExtra("dataplane", true);
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        Host.idle();
        Intent tab = shadowOf(Host.app()).getNextStartedActivity();
        // Skips started activities until an ACTION_VIEW one; if none comes, tab ends null and the
        // assert below throws.
        while (tab != null && !Intent.ACTION_VIEW.equals(tab.getAction())) {
            tab = shadowOf(Host.app()).getNextStartedActivity();
        }
        // With a single alert the tap opens that alert's URL directly as a view intent.
        assertEquals(alert(ZtaAlertOrigin.Auth).getUrl(), tab.getDataString());
    }

    @Test
    public void configSyncFailingFiveTimesWhileOnlineRaisesAnAlertUntilASyncSucceeds() throws Exception {
        enrolled();
        Host.openEnrollment(main);
        Host.publicNetwork(false);
        View sync = main.findViewById(R.id.config_sync_card).findViewById(R.id.b_zta);
        String failed = main.getString(R.string.config_sync_error_title);
        // Four failures, each awaited through the enrollment's fail count, must raise no alert;
        // the fifth must raise one. n is copied into fails because the lambda needs an effectively
        // final value.
        for (int n = 1; n <= 4; n++) {
            int fails = n;
            sync.performClick();
            Host.until("failure " + n, () -> main.mService.getLastStatus().getEnrollments().get(0)
                    .getConfigSyncStatus().getFailCntSinceLastSyncSuccess() == fails);
            // Idles after each failure so that an alert raised late would be seen before the empty
            // check.
            Host.idle();
            assertTrue(alerts().isEmpty());
        }
        sync.performClick();
        Host.until("the fifth failure's alert", () -> !alerts().isEmpty());
        assertEquals(failed, alerts().get(0).getTitle());
        assertEquals(failed, title(shown(ZtaAlertOrigin.Alert)));

        // Back online, the next sync succeeds and removes both the alert and its notification.
        Host.publicNetwork(true);
        sync.performClick();
        Host.until("the alert gone", () -> alerts().isEmpty());
        assertNull(shown(ZtaAlertOrigin.Alert));
    }

    @Test
    public void dataplaneServerErrorShowsTheGenericCardAndTheSheet() throws Exception {
        enrolled();
        Host.openEnrollment(main);
        Host.publicNetwork(false);
        flow("app.corp.example");
        // With the public network down a flow yields two alerts; the first is titled
        // dataplane_status_error_title, while the notification uses the generic alert_title.
        Host.until("two alerts", () -> alerts().size() == 2);
        assertEquals(main.getString(R.string.dataplane_status_error_title), alerts().get(0).getTitle());
        assertEquals(main.getString(R.string.alert_title), title(shown(ZtaAlertOrigin.Alert)));

        View card = main.findViewById(R.id.alert_card);
        // The generic card shows alert_card_title with a visible button, and that button opens the
        // alert sheet.
        Host.until("the generic card", () -> card.isShown() && card.findViewById(R.id.b_zta).isShown()
                && main.getString(R.string.alert_card_title).equals(text(card, R.id.tv_zta_title)));
        card.findViewById(R.id.b_zta).performClick();
        Host.until("the alert sheet", () -> sheetList(main) != null);
    }
}
