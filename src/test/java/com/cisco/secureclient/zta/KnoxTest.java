package com.cisco.secureclient.zta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.widget.TextView;
import com.cisco.secureclient.zta.knox.ZtnaKnoxConfigurator;
import com.cisco.secureclient.zta.service.ZtnaService;
import com.cisco.secureclient.zta.ui.intro.IntroActivity;
import java.util.concurrent.CompletableFuture;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 13 on a Knox device (the stand-in's setting): licence refused, the network filter's profile. */
@RunWith(RobolectricTestRunner.class)
public class KnoxTest {
    @After
    public void noKnox() {
        System.clearProperty("knox.standin.device");
    }

    @Test
    public void unmanagedDeviceAsksForTheLicenceAndShowsItsRefusal() {
        System.setProperty("knox.standin.device", "unmanaged");
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ZtnaService service = Host.startServices();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Host.idle();
        assertFalse("the licence slide is pending", intro.isFinishing());

        intro.findViewById(R.id.action_button).performClick();
        Host.until("the licence error dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(intro.getString(R.string.license_activation_error_desc),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse("the agent waits for a licence", intro.isFinishing());
        assertTrue(service.getLastStatus().getState().isEmpty());
    }

    @Test
    public void managedDeviceStartsStopsAndRemovesTheFilterProfile() throws Exception {
        System.setProperty("knox.standin.device", "managed");
        ZtnaService service = Host.startServices();
        assertTrue(ZtnaKnoxConfigurator.Companion.isKnoxManaged(Host.app()));
        Host.idle();
        assertFalse(service.getBLicenseActivated());

        ZtnaKnoxConfigurator knox = new ZtnaKnoxConfigurator(Host.app(), service);
        assertTrue(knox.StartIntercept("", "{}", "{\"cidr_rules\": []}"));
        assertTrue(knox.IsEnabled());
        // stop waits for the filter's NOTIFY_STATUS broadcast, which the main looper delivers
        CompletableFuture<Boolean> stopped = CompletableFuture.supplyAsync(() -> knox.StopIntercept("", "user"));
        Thread.sleep(500);
        Host.until("stopped", stopped::isDone);
        assertTrue(stopped.get());
        assertTrue(knox.RemoveConfig(""));
        assertFalse("a malformed flow config is refused", knox.StartIntercept("", "{}", "not json"));
    }
}
