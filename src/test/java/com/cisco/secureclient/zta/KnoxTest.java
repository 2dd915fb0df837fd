/*
 * Runs the app's Knox paths on Robolectric, with the knox.standin.device system property choosing
 * whether Knox reports no device, a managed one or an unmanaged one. Each test sets the property
 * before touching the service or a configurator, and noKnox clears it afterwards. The tests cover
 * the intro's licence slide refusing activation, the service holding the agent back without a
 * licence, ZtnaKnoxConfigurator starting and stopping interception, and the NOTIFY_STATUS receiver
 * turning registration into service intents. waitingForStop runs a blocking stop off the main
 * thread so the main looper stays free to deliver the status the stop waits for.
 */
package com.cisco.secureclient.zta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.cisco.secureclient.zta.knox.KnoxLicenseCode;
import com.cisco.secureclient.zta.knox.KnoxNwfCode;
import com.cisco.secureclient.zta.knox.ZtnaKnoxConfigurator;
import com.cisco.secureclient.zta.service.ZtnaService;
import com.cisco.secureclient.zta.ui.intro.IntroActivity;
import com.google.android.material.button.MaterialButton;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Job 13 and the Knox slide of job 1, on the device the Knox stand-in's setting makes. */
@RunWith(RobolectricTestRunner.class)
public class KnoxTest {
    @After
    public void noKnox() {
        // System properties outlive a test in the same JVM, so without this a later test would run
        // on the previous test's device kind.
        System.clearProperty("knox.standin.device");
    }

    @Test
    public void unmanagedDeviceKeepsTheLicenceSlideWhileActivationIsRefused() {
        System.setProperty("knox.standin.device", "unmanaged");
        // With notifications already allowed, the intro does not hold at its notification slide,
        // which is why the pager is expected on position 1 below.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Host.startServices();
        // Starting the services alone, before any screen, is enough to log that the licence is not
        // active.
        assertTrue(logged("License has not been activated yet!"));
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Host.idle();
        ViewPager2 pager = intro.findViewById(R.id.viewPager);
        assertEquals("the licence slide", 1, pager.getCurrentItem());
        // ViewPager2's only child is its internal RecyclerView, and the holder at adapter position
        // 1 carries the licence slide's views.
        View slide = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(1).itemView;
        assertEquals(intro.getString(R.string.accept_knox_eula_title), text(slide, R.id.tv_zta_title));
        // The notification slide offers maybe later, but this slide hides it, so there is no way
        // past the licence without activating it.
        assertEquals("no maybe later on this slide", View.GONE, slide.findViewById(R.id.b_maybe_later).getVisibility());

        MaterialButton accept = slide.findViewById(R.id.action_button);
        // The click puts a spinner icon on the button while activation runs; the icon must be gone
        // once the error dialog is up.
        accept.performClick();
        assertNotNull("the spinner", accept.getIcon());
        Host.until("the licence error dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertNull("the spinner stopped", accept.getIcon());
        assertTrue(logged("License error: ERROR_INVALID_LICENSE"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(intro.getString(R.string.license_activation_error_desc), text(dialog.getWindow().getDecorView(), android.R.id.message));
        // The error dialog's neutral button opens the log sheet, which is looked up by its
        // fragment tag.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertNotNull("the log sheet", intro.getSupportFragmentManager().findFragmentByTag("ModalLogBottomSheet"));
        assertFalse("the licence check holds", intro.isFinishing());
        // After a refused activation the intro stays open and MainActivity is never started.
        assertNull(Host.started(MainActivity.class));
    }

    @Test
    public void managedDeviceWithoutALicenceStartsNeitherAgentNorApi() throws Exception {
        System.setProperty("knox.standin.device", "managed");
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ZtnaService service = Host.startServices();
        Robolectric.buildActivity(IntroActivity.class).setup();
        // On a managed device the intro goes straight on to MainActivity, and Host.next builds the
        // activity the intro started.
        MainActivity main = Host.next(MainActivity.class).setup().get();
        Host.until("the licence refused", () -> logged("License error: ERROR_INVALID_LICENSE"));
        service.startAgent();
        assertTrue(logged("Waiting to start Agent until license is activated"));
        // The pause gives a wrongly started agent time to log or post a status before the negative
        // checks below run.
        Thread.sleep(300);
        Host.homeShows(main, R.string.initializing_title);
        // An empty state means no status notification ever came from the API.
        assertTrue("no API status", service.getLastStatus().getState().isEmpty());
        assertFalse(logged("agent starting"));
    }

    @Test
    public void theServicesConfiguratorDrivesTheFilterProfile() throws Exception {
        System.setProperty("knox.standin.device", "managed");
        ZtnaService service = Host.startServices();
        // Reflection reaches the service's own private configurator, so the test drives the
        // instance the agent holds rather than a fresh one.
        java.lang.reflect.Field field = ZtnaService.class.getDeclaredField("mKnoxConfigurator");
        field.setAccessible(true);
        ZtnaKnoxConfigurator knox = (ZtnaKnoxConfigurator) field.get(service); // the one the agent is handed
        File override = new ZtnaFiles(Host.app()).GetKnoxFlowConfig();
        Files.writeString(override.toPath(), "{\"cidr_rules\": []}");
        // While knox_flow_config.json exists its contents take the place of the flows passed in,
        // so the malformed third argument is never parsed and the start succeeds.
        assertTrue("knox_flow_config.json replaces the agent's flows", knox.StartIntercept("", "{}", "not json"));
        assertTrue(knox.IsEnabled());
        // With the override gone, later calls use the flows they are given, which is why the same
        // malformed argument is refused at the end.
        assertTrue(override.delete());

        // A start while the profile runs stops it first, and that stop waits for Knox's status, so
        // it has to go through waitingForStop.
        assertTrue("a running profile is stopped, then started again",
                waitingForStop(() -> knox.StartIntercept("", "{}", "{\"cidr_rules\": []}")));
        assertTrue(waitingForStop(() -> knox.StopIntercept("", "user")));
        assertTrue(logged("intercept stopped"));
        assertTrue(knox.RemoveConfig(""));
        assertFalse("a malformed flow config is refused", knox.StartIntercept("", "{}", "not json"));
    }

    /** StopIntercept waits for the filter's NOTIFY_STATUS, which the main looper delivers: run it
     * only once the stop waits, as the broadcast comes from Knox after the call. */
    private static boolean waitingForStop(Callable<Boolean> call) throws Exception {
        // supplyAsync runs the call on the common pool, leaving the main thread free to deliver
        // the broadcast; a checked exception is rethrown as AssertionError and comes out of get as
        // an ExecutionException.
        CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(() -> {
            try {
                return call.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The condition looks for a stack frame in ZtnaKnoxConfigurator$StopIntercept on any
        // thread, which shows the caller has reached its wait.
        Host.untilMainStill("the stop waits", () -> Host.waitsIn(f -> f.getClassName().contains("ZtnaKnoxConfigurator$StopIntercept")));
        Host.until("the stop's status", result::isDone);
        return result.get();
    }

    /** Knox may tell the stop's status before the stopping thread gets to wait for it. */
    @Test
    public void aStopStatusThatComesBeforeTheWaitEndsTheStop() throws Exception {
        System.setProperty("knox.standin.device", "managed");
        // Built directly, outside the service, with a null second argument.
        ZtnaKnoxConfigurator knox = new ZtnaKnoxConfigurator(Host.app(), null);
        assertTrue(knox.StartIntercept("", "{}", "{\"cidr_rules\": []}"));
        java.lang.reflect.Field field = ZtnaKnoxConfigurator.class.getDeclaredField("mStopLock");
        field.setAccessible(true);
        java.util.concurrent.locks.ReentrantLock lock = (java.util.concurrent.locks.ReentrantLock) field.get(knox);
        // Holding mStopLock from the test thread blocks the stopping thread just before it would
        // wait for the status.
        lock.lock(); // the stopping thread is slow to wait
        CompletableFuture<Boolean> stopped = CompletableFuture.supplyAsync(() -> knox.StopIntercept("", "user"));
        // hasQueuedThreads turns true only once the stopping thread is blocked on the lock, that
        // is, after it has asked Knox to stop.
        Host.until("the stop asked Knox, then its status", lock::hasQueuedThreads);
        // Idling here delivers the status while the stopper is still blocked, so the status
        // arrives before the wait; after unlock the stop must still end instead of waiting
        // forever.
        Host.idle();
        lock.unlock();
        Host.until("the stop's end", stopped::isDone);
        assertTrue(stopped.get());
    }

    @Test
    public void filterStatusReceiverTurnsRegistrationIntoTheServicesKnoxEvents() {
        System.setProperty("knox.standin.device", "managed");
        ZtnaService service = Host.startServices();
        // Clearing the list makes the next started service the one the broadcast caused.
        shadowOf(Host.app()).clearStartedServices();
        notifyStatus(KnoxNwfCode.STATUS_PACKAGE_REGISTERED, 0);
        Intent registered = shadowOf(Host.app()).getNextStartedService();
        assertEquals(ZtnaService.Companion.getKNOX_PACKAGE_REGISTERED_ACTION(), registered.getAction());
        // Delivering the intent by hand runs the service's handling of the registered event, with
        // start id 1.
        service.onStartCommand(registered, 0, 1);
        assertNull("no foreground for a Knox event", shadowOf(service).getLastForegroundNotification());
        assertFalse("no agent to tell without a licence", logged("Knox interceptor enabled"));
        notifyStatus(KnoxNwfCode.STATUS_PACKAGE_UNREGISTERED, 0);
        assertEquals(ZtnaService.Companion.getKNOX_PACKAGE_UNREGISTERED_ACTION(),
                shadowOf(Host.app()).getNextStartedService().getAction());

        // A registered status that carries a nonzero error code is logged by the error's name
        // instead of starting the service.
        notifyStatus(KnoxNwfCode.STATUS_PACKAGE_REGISTERED, KnoxNwfCode.ERROR_INTERNAL.getCode());
        assertTrue(logged("error registering with Knox network filter: ERROR_INTERNAL"));
        notifyStatus(KnoxNwfCode.STATUS_PROFILE_RUNNING, 0);
        assertNull("an error or a profile status starts nothing", shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void onlyADeviceWithoutKnoxFallsBackToGenericAndroid() {
        // Expected per kind: none falls back to generic Android and is not supported; managed is
        // supported and does not fall back; unmanaged does neither. The kind is the assertion
        // message.
        for (String device : new String[] {"none", "managed", "unmanaged"}) {
            System.setProperty("knox.standin.device", device);
            assertEquals(device, device.equals("none"), ZtnaKnoxConfigurator.Companion.shouldFallbackToGenericAndroid(Host.app()));
            assertEquals(device, device.equals("managed"), ZtnaKnoxConfigurator.Companion.isDeviceSupported(Host.app()));
        }
        // Unknown and null codes both map to UNKNOWN_ERROR, and an unknown number such as 42 is
        // logged with its value.
        assertEquals(KnoxNwfCode.UNKNOWN_ERROR, KnoxNwfCode.Companion.fromCode(42));
        assertEquals(KnoxNwfCode.UNKNOWN_ERROR, KnoxNwfCode.Companion.fromCode(null));
        assertTrue(logged("Unknown KnoxNwfCode: 42"));
        // 201 maps to ERROR_INVALID_LICENSE; 999 and null fall to UNKNOWN_ERROR.
        assertEquals(KnoxLicenseCode.ERROR_INVALID_LICENSE, KnoxLicenseCode.Companion.fromCode(201));
        assertEquals(KnoxLicenseCode.UNKNOWN_ERROR, KnoxLicenseCode.Companion.fromCode(999));
        assertEquals(KnoxLicenseCode.UNKNOWN_ERROR, KnoxLicenseCode.Companion.fromCode(null));
    }

    /** Knox tells the app's manifest receiver of a status change. */
    private static void notifyStatus(KnoxNwfCode status, int errorCode) {
        // The action and extra keys have to match what the app's manifest receiver filters on and
        // reads, and the status goes as its numeric code.
        Host.app().sendBroadcast(new Intent("com.samsung.android.knox.intent.action.NOTIFY_STATUS")
                .putExtra("com.samsung.android.knox.intent.extra.STATUS", status.getCode())
                .putExtra("com.samsung.android.knox.intent.extra.ERROR_CODE", errorCode));
        // Idling delivers the broadcast on the main looper before the caller checks what it
        // caused.
        Host.idle();
    }

    private static boolean logged(String text) {
        // Matches any captured message that contains the text, not only whole messages.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
