/*
 * Robolectric tests of enrollment. With a choice "corp" offered, Home's button opens the sign-in
 * WebViewActivity, and its reply at the end URL with the enrollment cookie enrolls. The tests
 * check Home's card, the JSON files in ZtnaFiles' enrollments folder and the AndroidKeyStore entry
 * named by the enrollment id. They also cover the error dialogs, unenrolling through a confirm
 * dialog, re-enrolling a revoked enrollment and the boot and update broadcasts. Two tests leave
 * the app while the sign-in request is queued for the main thread, using signInRequestQueued to
 * hold it there.
 */
package com.cisco.secureclient.zta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;
import com.cisco.secureclient.zta.api.CertificateState;
import com.cisco.secureclient.zta.api.Enrollment;
import com.cisco.secureclient.zta.api.EnrollmentAuthRequest;
import com.cisco.secureclient.zta.api.EnrollmentStatus;
import com.cisco.secureclient.zta.api.HwKeyStoreAvailability;
import com.cisco.secureclient.zta.service.ZtnaService;
import com.cisco.secureclient.zta.ui.WebViewActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Enroll, unenroll and re-enroll from the started app, and the receivers that start the service. */
@RunWith(RobolectricTestRunner.class)
public class EnrollTest {

    @Test
    public void enrollsThroughTheSignInPage() throws Exception {
        MainActivity main = unenrolledHome();
        WebViewActivity page = Host.enroll(main, "alice");
        Host.homeShows(main, R.string.enrolled_title);
        // Enrolling closes the sign-in page as well as turning Home to the enrolled card.
        assertTrue("the page closes", page.isFinishing());
        File[] files = enrollmentFiles();
        assertEquals(1, files.length);
        // Matches the exact spacing of the written JSON, so a change in the file's formatting
        // breaks this check.
        assertTrue(read(files[0]).contains("\"user_name\": \"alice\""));
        UserPreferencesManager preferences = new UserPreferencesManager(main);
        // The enrollment-complete preference is polled because it may be stored after Home already
        // shows enrolled.
        Host.until("enrollment complete stored", () -> stored(preferences));
    }

    @Test
    public void theSignInPageRepliesAtItsEndUrlWithItsCookieAmongOthers() throws Exception {
        MainActivity main = unenrolledHome();
        Host.homeButton(main).performClick();
        WebViewActivity page = Host.next(WebViewActivity.class).setup().get();
        EnrollmentAuthRequest auth = main.mService.getLastEnrollmentAuth();
        // The page must load the auth request's start URL before any sign-in is simulated.
        Host.until("the start URL", () -> auth.getStartUrl().equals(shadowOf(Host.webView(page)).getLastLoadedUrl()));
        // the cookie on a page before the end URL, then the end URL with another cookie only: no reply
        Host.signIn(page, auth.getStartUrl(), auth.getCookieName() + "=alice");
        // Clears the enrollment cookie set on the start URL, so at the end URL only "session=1" is
        // present and no reply may be sent.
        CookieManager.getInstance().removeAllCookies(null);
        Host.signIn(page, auth.getEndUrl(), "session=1");
        assertFalse(page.isFinishing());
        // Without a reply the page stays open and the enrollment status stays Started.
        assertEquals(EnrollmentStatus.Started, main.mService.getLastEnrollmentStatus().getStatus());
        // the page's cookies come as "session=1; ztna_enrollment=YWxpY2U=", a padded token
        Host.signIn(page, auth.getEndUrl(), auth.getCookieName() + "=YWxpY2U=");
        Host.homeShows(main, R.string.enrolled_title);
        assertEquals("YWxpY2U=", main.mService.getLastStatus().getEnrollments().get(0)
                .getCertificateStatus().getCertificateUrns().getUserName());
    }

    @Test
    public void theSignInPageClosedBeforeItsServiceConnectsClosesQuietly() throws Exception {
        MainActivity main = unenrolledHome();
        Host.homeButton(main).performClick();
        // create() without start or resume, then destroy: the page goes before its service
        // connects, and the test passes if idling afterwards throws nothing.
        ActivityController<WebViewActivity> page = Host.next(WebViewActivity.class).create();
        page.destroy();
        Host.idle();
        assertTrue(page.get().isDestroyed());
    }

    @Test
    public void enrollmentErrorsShowTheirDialogAndHomeStaysUnenrolled() throws Exception {
        MainActivity main = unenrolledHome();
        // the user leaves the sign-in page before its end: an empty cookie goes to the API
        Host.homeButton(main).performClick();
        ActivityController<WebViewActivity> controller = Host.next(WebViewActivity.class).setup();
        Host.until("the sign-in page", () -> shadowOf(Host.webView(controller.get())).getLastLoadedUrl() != null);
        // Leaving the page after its URL loaded counts as an unfinished sign-in and yields
        // auth_error_title.
        controller.pause().stop().destroy();
        dismiss(main, R.string.auth_error_title);
        Host.homeShows(main, R.string.unenrolled_title);
        // the end URL with the cookie empty
        Host.enroll(main, "");
        dismiss(main, R.string.auth_error_title);
        Host.homeShows(main, R.string.unenrolled_title);
        // Neither failed attempt leaves an enrollment file.
        assertEquals(0, enrollmentFiles().length);
        // a choice the API no longer has
        new File(new ZtnaFiles(main).GetEnrollmentChoicesDir(), "corp.json").delete();
        Host.homeButton(main).performClick();
        dismiss(main, R.string.internal_error_title);
        Host.homeShows(main, R.string.unenrolled_title);
        assertNull(Host.started(WebViewActivity.class));
    }

    @Test
    public void enrollingKeepsTheKeyAndItsIssuedCertificateInTheKeystore() throws Exception {
        MainActivity main = Host.enrolled();
        Enrollment enrollment = main.mService.getLastStatus().getEnrollments().get(0);
        assertEquals(HwKeyStoreAvailability.Ok, main.mService.getLastStatus().getHwKeyStoreAvailability());
        // chain[0] is the issued certificate and chain[1] its CA, so the entry must hold a chain
        // of at least two.
        Certificate[] chain = keystore().getCertificateChain(enrollment.getId());
        X509Certificate cert = (X509Certificate) chain[0];
        X509Certificate ca = (X509Certificate) chain[1];
        // The API gives the expiration time in seconds; times 1000 it must equal notAfter in
        // milliseconds.
        assertEquals(enrollment.getCertificateStatus().getCertificateExpirationTime() * 1000, cert.getNotAfter().getTime());
        assertEquals("CN=ZTA service stand-in CA", ca.getSubjectX500Principal().getName());
        assertEquals(ca.getSubjectX500Principal(), cert.getIssuerX500Principal());
        // The certificate is not self-signed, and verify throws unless the CA's key signed it.
        assertFalse(cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()));
        cert.verify(ca.getPublicKey());
        // the certificate's public key is the key's: what the key signs, it verifies
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign((PrivateKey) keystore().getKey(enrollment.getId(), null));
        signature.update(new byte[] {1, 2, 3});
        byte[] signed = signature.sign();
        signature.initVerify(cert);
        signature.update(new byte[] {1, 2, 3});
        assertTrue(signature.verify(signed));
    }

    @Test
    public void unenrollsFromTheEnrollmentScreen() throws Exception {
        MainActivity main = Host.enrolled();
        String id = main.mService.getLastStatus().getEnrollments().get(0).getId();
        assertTrue(keystore().containsAlias(id));
        Host.openEnrollment(main);
        assertEquals(R.id.navigation_enrollment, destination(main));
        View unenroll = main.findViewById(R.id.unenroll_card).findViewById(R.id.b_zta);

        unenroll.performClick();
        Host.idle();
        // The negative button cancels: the screen and the enrollment file both stay.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(R.id.navigation_enrollment, destination(main));
        assertEquals(1, enrollmentFiles().length);

        unenroll.performClick();
        Host.idle();
        // Confirming returns Home, shows the "Unenrolled" toast and removes the file, the key and
        // the certificate.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until("back Home", () -> destination(main) == R.id.navigation_home);
        assertEquals("Unenrolled", ShadowToast.getTextOfLatestToast());
        Host.homeShows(main, R.string.unenrolled_title);
        assertEquals(0, enrollmentFiles().length);
        assertFalse("the enrollment's key and certificate are gone", keystore().containsAlias(id));
    }

    /** Enrolled with choice "corp" as e1, whose certificate was revoked. */
    private static void revokedEnrollment() throws Exception {
        Host.offerChoice("corp", "Corp");
        File dir = new ZtnaFiles(Host.app()).GetEnrollmentsDir();
        dir.mkdirs();
        // Writes e1.json straight into the enrollments folder, enrolled under choice "corp" with
        // certificate_state "revoked", so the app starts with an enrollment that must be
        // re-enrolled.
        Files.write(new File(dir, "e1.json").toPath(), ("{\"state\": \"enrolled\", \"id\": \"e1\", \"type\": \"user\","
                + " \"label\": \"Corp\", \"enrollment_choice_id\": \"corp\", \"certificate_status\": {"
                + "\"certificate_expiration_time\": 4102444800, \"certificate_state\": \"revoked\"}}")
                .getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void reenrollsAnEnrollmentWhoseCertificateWasRevoked() throws Exception {
        revokedEnrollment();
        MainActivity main = Host.launch(true);
        View alertCard = main.findViewById(R.id.zta_alert_card);
        // A revoked enrollment shows the orphan alert card on Home, titled orphaned_title.
        Host.until("the orphan alert", () -> alertCard.getVisibility() == View.VISIBLE
                && main.getString(R.string.orphaned_title).equals(
                        ((TextView) alertCard.findViewById(R.id.tv_zta_title)).getText().toString()));
        Host.homeShows(main, R.string.alert_title);

        // a sign-in left before its end: the error, and the enrollment still needs it
        alertCard.findViewById(R.id.b_zta).performClick();
        ActivityController<WebViewActivity> controller = Host.next(WebViewActivity.class).setup();
        Host.until("the sign-in page", () -> shadowOf(Host.webView(controller.get())).getLastLoadedUrl() != null);
        // Leaving the page shows the auth error and keeps the alert, since the enrollment still
        // needs a sign-in.
        controller.pause().stop().destroy();
        dismiss(main, R.string.auth_error_title);
        Host.homeShows(main, R.string.alert_title);

        alertCard.findViewById(R.id.b_zta).performClick();
        WebViewActivity page = Host.next(WebViewActivity.class).setup().get();
        Host.until("the sign-in page", () -> shadowOf(Host.webView(page)).getLastLoadedUrl() != null);
        EnrollmentAuthRequest auth = main.mService.getLastEnrollmentAuth();
        // The new auth request targets the existing enrollment e1.
        assertEquals("e1", auth.getEnrollmentId());
        Host.signIn(page, auth.getEndUrl(), auth.getCookieName() + "=alice");
        Host.homeShows(main, R.string.enrolled_title);
        assertEquals(CertificateState.Ok,
                main.mService.getLastStatus().getEnrollments().get(0).getCertificateStatus().getCertificateState());
        // Once the certificate state is Ok the alert card is hidden.
        Host.until("no alert", () -> alertCard.getVisibility() == View.GONE);
    }

    /** The sign-in request is on its way to the main thread, which has not run it yet. */
    private static void signInRequestQueued(MainActivity main, EnrollmentAuthRequest before) throws Exception {
        // Compares by reference, so any new request object counts; the sleep leaves time for it to
        // be posted to the main thread before the test goes on.
        Host.untilMainStill("the sign-in request", () -> main.mService.getLastEnrollmentAuth() != before);
        Thread.sleep(200);
    }

    @Test
    public void enrollThenTheAppLeftBeforeTheSignInPageArrives() throws Exception {
        unenrolledHome();
        // A second MainActivity over the first; the test then works only with this one.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup(); // opened again
        MainActivity main = controller.get();
        Host.homeShows(main, R.string.unenrolled_title);
        EnrollmentAuthRequest before = main.mService.getLastEnrollmentAuth();
        Host.homeButton(main).performClick();
        signInRequestQueued(main, before);
        controller.pause().stop().destroy(); // Back: the user leaves the app
        Host.idle(); // the request reaches the detached Home
    }

    @Test
    public void reenrollFromTheEnrollmentScreenThenBackBeforeTheSignInPageArrives() throws Exception {
        revokedEnrollment();
        MainActivity main = Host.launch(true);
        Host.homeShows(main, R.string.alert_title);
        Host.openEnrollment(main);
        EnrollmentAuthRequest before = main.mService.getLastEnrollmentAuth();
        main.findViewById(R.id.alert_card).findViewById(R.id.b_zta).performClick();
        signInRequestQueued(main, before);
        // Back leaves the enrollment screen, and executePendingTransactions completes that
        // fragment change before idling delivers the queued sign-in request.
        main.getOnBackPressedDispatcher().onBackPressed(); // Back: Home, the enrollment screen detached
        main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_activity_main)
                .getChildFragmentManager().executePendingTransactions();
        Host.idle();
        assertEquals(R.id.navigation_home, destination(main));
    }

    /**
     * Order matters: before any launch there is no enrollment, so boot starts nothing while a
     * package update starts ZtnaService anyway.
     */
    @Test
    public void bootStartsTheServiceOnlyWhenEnrolledAndAnUpdateStartsIt() throws Exception {
        // never opened: no enrollment
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        assertNull(shadowOf(Host.app()).getNextStartedService());
        Host.app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Host.idle();
        assertStartsService();

        MainActivity main = unenrolledHome();
        // Clears the services started so far, so the asserts below see only what the broadcasts
        // start.
        shadowOf(Host.app()).clearStartedServices();
        // the service made the folders: only the cached configs' one is in the enrollments folder
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        assertNull(shadowOf(Host.app()).getNextStartedService());
        Host.enroll(main, "alice");
        Host.homeShows(main, R.string.enrolled_title);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        assertStartsService();
    }

    private static boolean stored(UserPreferencesManager preferences) {
        try {
            // runBlocking waits for the flow's first value; an interrupt becomes an AssertionError
            // so the lambda's caller needs no checked exception.
            return (Boolean) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (scope, cont) -> FlowKt.first(preferences.getEnrollmentCompleteFlow(), cont));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void assertStartsService() {
        Intent started = shadowOf(Host.app()).getNextStartedService();
        // A missing start compares as null against the class name, so the assert fails with a
        // message instead of a NullPointerException.
        assertEquals(ZtnaService.class.getName(), started == null ? null : started.getComponent().getClassName());
    }

    private static MainActivity unenrolledHome() throws Exception {
        Host.offerChoice("corp", "Corp");
        MainActivity main = Host.launch(true);
        Host.homeShows(main, R.string.unenrolled_title);
        return main;
    }

    private static int destination(MainActivity main) {
        return Navigation.findNavController(main, R.id.nav_host_fragment_activity_main).getCurrentDestination().getId();
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is still showing, so callers can poll for a new one; the
        // cast expects an AppCompat AlertDialog.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Waits for the error dialog with this title and taps its OK. */
    private static void dismiss(MainActivity main, int title) {
        String text = main.getString(title);
        // Matches the dialog by the text of AppCompat's alertTitle view, then taps its positive
        // button.
        Host.until(text, () -> latestDialog() != null && text.equals(((TextView) latestDialog()
                .findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** The device's keystore, as the app loads it. */
    private static KeyStore keystore() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore takes a null load parameter to open the device's store.
        keys.load(null);
        return keys;
    }

    private static File[] enrollmentFiles() {
        // Only .json names count, so folders inside the enrollments folder, such as the cached
        // configs', are left out.
        return new ZtnaFiles(Host.app()).GetEnrollmentsDir().listFiles((d, name) -> name.endsWith(".json"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
