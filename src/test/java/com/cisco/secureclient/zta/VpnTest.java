/*
 * Robolectric tests drive the app's VPN interception through the user's consent.
 * InvisibleStartActivity asks for consent: the first time it shows the disclosure dialog and then
 * Android's VPN consent, and later only the VPN consent. consent() answers both prompts.
 * Host.until then waits for the asynchronous results: the tunnel settings recorded in
 * Host.VpnBuilder, the interceptor connectivity in the service's last status, and the VPN alert on
 * the main screen and in the alert sheet. Each test sets Host up first (network, enrollment
 * choices, launch or enrollment) and must call consent() before it waits for a tunnel.
 */
package com.cisco.secureclient.zta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.system.OsConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.cisco.secureclient.zta.api.InterceptorConnectivity;
import com.cisco.secureclient.zta.vpn.ZtnaVpnConfigurator;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    /** The consent InvisibleStartActivity asks: the disclosure dialog (OK) the first time, then Android's VPN consent, answered. */
    private static void consent(boolean disclosure, int answer) {
        // Takes the InvisibleStartActivity that the app started and sets it up, so that its dialog
        // and its VPN consent request can be inspected.
        InvisibleStartActivity activity = Host.next(InvisibleStartActivity.class).setup().get();
        if (disclosure) {
            String text = activity.getString(R.string.zta_disclosure_desc);
            // The dialog appears asynchronously, so the test waits until the latest dialog is a
            // showing AlertDialog with the disclosure text before it presses OK.
            Host.until("the disclosure", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing()
                    && text.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Host.answerVpnConsent(activity, answer);
        if (!disclosure) {
            // A dialog left over from an earlier step only fails the check if it is an AlertDialog
            // that is still showing.
            Dialog last = ShadowDialog.getLatestDialog();
            assertTrue("no disclosure the second time", !(last instanceof AlertDialog) || !last.isShowing());
        }
        // Once the answer is given, no further VPN consent request may be pending.
        assertNull("the VPN consent is asked once", Host.nextVpnConsent(activity));
    }

    /** What InvisibleStartActivity reads: whether the disclosure was shown. */
    private static boolean disclosureStored() {
        try {
            // Reads the first value of the disclosure preference flow with runBlocking. The lambda
            // is the suspend block in its Java form, and next is the continuation handed on to
            // FlowKt.first.
            return (Boolean) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, next) ->
                    FlowKt.first(new UserPreferencesManager(Host.app()).getVpnDisclosureFlow(), next));
        } catch (InterruptedException e) {
            // runBlocking declares InterruptedException to Java callers, so it is turned into a
            // test failure here.
            throw new AssertionError(e);
        }
    }

    private static String vpnAlert(MainActivity main) {
        View card = main.findViewById(R.id.zta_alert_card);
        // Gives an empty string while the alert card is hidden, so callers can compare with "" to
        // mean that there is no alert.
        return card.getVisibility() == View.VISIBLE ? ((TextView) card.findViewById(R.id.tv_zta_title)).getText().toString() : "";
    }

    private static InterceptorConnectivity interceptor(MainActivity main) {
        // The connectivity comes from the service's last status, which the agent updates after
        // each interception attempt. Tests therefore poll it.
        return main.mService.getLastStatus().getInterceptorConnectivity();
    }

    @Test
    public void enrolledAgentGetsTheTunnelThroughConsentAndKeepsItWhileConsentHolds() throws Exception {
        // The DNS address set here is the one later expected among the builder's DNS servers.
        Host.wifi("lo", "192.0.2.53");
        Host.offerChoice("corp", "Corp");
        MainActivity main = Host.launch(true);
        Host.enroll(main, "alice");
        consent(true, Activity.RESULT_OK);
        // the enrollment's rules: one more interception, straight to establish while consent holds
        Host.until("the tunnel with the enrolled routes", () -> Host.VpnBuilder.ROUTES.contains("10.20.0.0/16")
                && interceptor(main) == InterceptorConnectivity.Ok);
        assertNull("no second consent", Host.started(InvisibleStartActivity.class));
        // The regex takes only digits, so an answer of -1 (a failed interception) does not match.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.matches("startIntercept answered fd [0-9]+")));
        assertEquals("ZTA Session", Host.VpnBuilder.session);
        // ADDRESSES is expected to hold only the address of the last establish, not the addresses
        // of every establish.
        assertEquals("only the last establish's address", java.util.List.of("100.64.0.1/32"), Host.VpnBuilder.ADDRESSES);
        assertTrue(Host.VpnBuilder.DNS_SERVERS.contains("192.0.2.53"));
        assertTrue(Host.VpnBuilder.FAMILIES.contains(OsConstants.AF_INET6));
        assertEquals(65535, Host.VpnBuilder.mtu);
        assertEquals("", vpnAlert(main));
        // The preference is written asynchronously, so the test waits for it instead of asserting
        // it at once.
        Host.until("the disclosure stored", VpnTest::disclosureStored);

        Host.openEnrollment(main);
        TableLayout general = main.findViewById(R.id.tl_general_stats);
        assertEquals("Ok", ((TextView) general.getChildAt(1).findViewById(R.id.tv_info_value)).getText().toString());
    }

    @Test
    public void declinedConsentRaisesTheVpnAlertWhoseButtonAsksAgainAndARevokeRaisesItAgain() throws Exception {
        Host.offerChoice("corp", "Corp");
        MainActivity main = Host.launch(true);
        // With consent declined no tunnel comes up, and the interceptor reports Disconnected,
        // which raises the VPN alert.
        consent(true, Activity.RESULT_CANCELED);
        Host.until("interceptor disconnected", () -> interceptor(main) == InterceptorConnectivity.Disconnected);
        String title = main.getString(R.string.vpn_interceptor_error_title);
        Host.until("the VPN alert", () -> title.equals(vpnAlert(main)));

        // The alert's button asks for consent again. The disclosure was already shown, so
        // consent(false, ...) expects only the VPN consent.
        main.findViewById(R.id.zta_alert_card).findViewById(R.id.b_zta).performClick();
        consent(false, Activity.RESULT_OK);
        Host.until("the tunnel", () -> interceptor(main) == InterceptorConnectivity.Ok);
        Host.until("the alert gone", () -> "".equals(vpnAlert(main)));

        // After the tunnel is revoked, the same alert title must come back.
        Host.revokeVpn();
        Host.until("the VPN alert", () -> title.equals(vpnAlert(main)));
    }

    /** The sheet's VPN row asks the agent to intercept again; the open sheet follows the alerts it then has. */
    @Test
    public void vpnRowOfTheOpenSheetInterceptsAgainAndGoes() throws Exception {
        MainActivity main = Host.enrolled();
        consent(true, Activity.RESULT_OK);
        Host.until("the tunnel", () -> interceptor(main) == InterceptorConnectivity.Ok);
        new DatapathClient().startWithCoroutine("tcp app.corp.example 443"); // a step-up alert
        Host.revokeVpn();
        // Two alerts are expected: the step-up alert from the datapath request and the VPN alert
        // from the revoke.
        Host.until("two alerts", () -> main.mService.getAlertList().size() == 2);
        Host.openEnrollment(main);
        main.findViewById(R.id.alert_card).findViewById(R.id.b_zta).performClick();
        Host.until("the alert sheet", () -> main.getSupportFragmentManager().findFragmentByTag("ModalAlertBottomSheet") != null);
        ViewGroup rows = main.getSupportFragmentManager().findFragmentByTag("ModalAlertBottomSheet").getView().findViewById(R.id.rv_alert_list);
        Host.until("two rows", () -> rows.getChildCount() == 2);
        String title = main.getString(R.string.vpn_interceptor_error_title);
        View vpn = rows.getChildAt(0);
        // The order of the rows is not fixed, so the VPN row is found by its title, with row 0 as
        // the fallback.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (title.equals(((TextView) rows.getChildAt(i).findViewById(R.id.tv_alert_title)).getText().toString())) {
                vpn = rows.getChildAt(i);
            }
        }
        assertEquals(View.VISIBLE, vpn.findViewById(R.id.iv_alert_arrow).getVisibility());
        vpn.findViewById(R.id.mcv_alert_item_card).performClick();
        consent(false, Activity.RESULT_OK);
        // Once the tunnel is up again, the VPN row leaves the open sheet and only the step-up row
        // stays.
        Host.until("the sheet without the VPN row", () -> rows.getChildCount() == 1);
        assertEquals(main.getString(R.string.dataplane_auth_title),
                ((TextView) rows.getChildAt(0).findViewById(R.id.tv_alert_title)).getText().toString());
    }

    @Test
    public void malformedConfigFallsBackToTheEmptyConfig() throws Exception {
        Host.startServices();
        Host.next(InvisibleStartActivity.class); // the agent's own interception waits for consent
        ZtnaVpnConfigurator configurator = new ZtnaVpnConfigurator(Host.app());
        configurator.init();
        // A one-element array works as a mutable holder that the lambda can write. The worker
        // thread fills it, and the test thread polls it.
        Object[] result = new Object[1];
        // startIntercept blocks until consent is given, so it runs on its own thread while
        // consent() answers on the test thread.
        Thread thread = new Thread(() -> {
            try {
                // The JSON is cut off in the middle of an object, so it cannot be parsed.
                result[0] = configurator.startIntercept("{\"addresses\": [{\"address\": ");
            } catch (Throwable t) {
                // A failure is stored instead of being lost. The Integer cast below then fails the
                // test with a ClassCastException.
                result[0] = t;
            }
        });
        thread.start();
        consent(true, Activity.RESULT_OK);
        Host.until("startIntercept answered", () -> result[0] != null);
        // A non-negative descriptor shows that the malformed config still produced a tunnel
        // instead of failing.
        assertTrue("a tunnel fd", (Integer) result[0] >= 0);
    }
}
