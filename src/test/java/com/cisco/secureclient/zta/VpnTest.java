package com.cisco.secureclient.zta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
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
    /** The consent InvisibleStartActivity asks: the disclosure dialog (OK) the first time, then Android's VPN consent. */
    private static void consent(boolean disclosure) {
        InvisibleStartActivity activity = Host.next(InvisibleStartActivity.class).setup().get();
        if (disclosure) {
            String text = activity.getString(R.string.zta_disclosure_desc);
            Host.until("the disclosure", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing()
                    && text.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Host.answerVpnConsent(activity, Activity.RESULT_OK);
        if (!disclosure) {
            Dialog last = ShadowDialog.getLatestDialog();
            assertTrue("no disclosure the second time", last == null || !last.isShowing());
        }
        assertNull("the VPN consent is asked once", Host.nextVpnConsent(activity));
    }

    /** What InvisibleStartActivity reads: whether the disclosure was shown. */
    private static boolean disclosureStored() {
        try {
            return (Boolean) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, next) ->
                    FlowKt.first(new UserPreferencesManager(Host.app()).getVpnDisclosureFlow(), next));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static String vpnAlert(MainActivity main) {
        View card = main.findViewById(R.id.zta_alert_card);
        return card.getVisibility() == View.VISIBLE ? ((TextView) card.findViewById(R.id.tv_zta_title)).getText().toString() : "";
    }

    @Test
    public void enrolledAgentInterceptsThroughConsentUpToEstablish() throws Exception {
        Host.offerChoice("corp", "Corp");
        MainActivity main = Host.launch(true);
        Host.enroll(main, "alice");
        consent(true);
        // the consent wakes startIntercept: establish stops at VpnService.Builder.addAddress, an Error
        // under Robolectric that the agent's thread catches
        Host.until("establish stopped at addAddress", () -> ShadowLog.getLogs().stream().anyMatch(log ->
                log.throwable instanceof NoSuchMethodError && log.throwable.getStackTrace()[0].getMethodName().equals("addAddress")
                        && log.throwable.getStackTrace()[1].getMethodName().equals("establish")));
        Host.until("interceptor disconnected", () ->
                main.mService.getLastStatus().getInterceptorConnectivity() == InterceptorConnectivity.Disconnected);
        String title = main.getString(R.string.vpn_interceptor_error_title);
        Host.until("the VPN alert", () -> title.equals(vpnAlert(main)));
        Host.until("the disclosure stored", VpnTest::disclosureStored);
    }

    @Test
    public void revokedVpnRaisesTheAlertWhoseButtonInterceptsAgain() throws Exception {
        Host.offerChoice("corp", "Corp");
        MainActivity main = Host.launch(true);
        Host.idle();
        assertEquals("", vpnAlert(main));
        Host.revokeVpn();
        String title = main.getString(R.string.vpn_interceptor_error_title);
        Host.until("the VPN alert", () -> title.equals(vpnAlert(main)));
        main.findViewById(R.id.zta_alert_card).findViewById(R.id.b_zta).performClick();
        consent(true);
        Host.until("the disclosure stored", VpnTest::disclosureStored);
        consent(false);
    }

    @Test
    public void malformedConfigFallsBackToTheEmptyConfig() throws Exception {
        Host.startServices();
        Host.next(InvisibleStartActivity.class); // the agent's own interception waits for consent
        ZtnaVpnConfigurator configurator = new ZtnaVpnConfigurator(Host.app());
        configurator.init();
        Object[] result = new Object[1];
        Thread thread = new Thread(() -> {
            try {
                result[0] = configurator.startIntercept("{\"addresses\": [{\"address\": ");
            } catch (Throwable t) {
                result[0] = t;
            }
        });
        thread.start();
        consent(true);
        Host.until("startIntercept answered", () -> result[0] != null);
        assertEquals(-1, result[0]);
    }
}
