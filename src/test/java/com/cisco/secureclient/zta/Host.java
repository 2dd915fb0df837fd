package com.cisco.secureclient.zta;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.cisco.secureclient.zta.service.ZtnaService;
import com.cisco.secureclient.zta.ui.intro.IntroActivity;
import com.cisco.secureclient.zta.vpn.ZtnaVpnService;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowRestrictionsManager;

/**
 * The host's part, played by the tests and the start: what Android does for the app and
 * Robolectric does not. Nothing here does the app's own work.
 */
public final class Host {
    private Host() {}

    /** Android answers an empty Bundle when the app has no managed restrictions; Robolectric answers null. */
    @Implements(RestrictionsManager.class)
    public static class Restrictions extends ShadowRestrictionsManager {
        @Implementation
        @Override
        protected Bundle getApplicationRestrictions() {
            Bundle restrictions = super.getApplicationRestrictions();
            return restrictions == null ? new Bundle() : restrictions;
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper while the app's own threads work, until done holds; fails after 10 s. */
    public static void until(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** An enrollment choice as the service offers it, with the rules a config sync delivers. */
    public static void offerChoice(String id, String label) throws Exception {
        File dir = new ZtnaFiles(app()).GetEnrollmentChoicesDir();
        dir.mkdirs();
        String json = "{\"id\": \"" + id + "\", \"label\": \"" + label + "\", \"type\": \"user\", \"state\": \"available\","
                + " \"ztna_config\": {"
                + "\"domain_rules\": [{\"domain\": \"*.corp.example\", \"exclude\": [\"public.corp.example\"]}],"
                + " \"cidr_rules\": [{\"cidr\": \"10.20.0.0/16\", \"exclude\": [\"10.20.9.0/24\"]}],"
                + " \"proxies\": []}}";
        Files.write(new File(dir, id + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Android creates a bound service on the first bind; Robolectric does not: create ZtnaService and
     * ZtnaVpnService and register their binders for bindService (each binds the other on create).
     */
    public static ZtnaService startServices() {
        Application app = app();
        ServiceController<ZtnaVpnService> vpn = Robolectric.buildService(ZtnaVpnService.class);
        ServiceController<ZtnaService> ztna = Robolectric.buildService(ZtnaService.class);
        register(ZtnaVpnService.class, vpn.get().onBind(new Intent(app, ZtnaVpnService.class)));
        register(ZtnaService.class, ztna.get().onBind(new Intent(app, ZtnaService.class)));
        vpn.create();
        ztna.create();
        return ztna.get();
    }

    private static void register(Class<?> service, android.os.IBinder binder) {
        ComponentName name = new ComponentName(app(), service);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app(), service), name, binder);
    }

    /** Starts the app as Android does: ZtnaApp is up; the launcher IntroActivity, its notification
     * slide answered (allow or deny), then the MainActivity it starts, once Home is shown. */
    public static MainActivity launch(boolean allowNotifications) {
        ZtnaService service = startServices();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        idle();
        intro.findViewById(R.id.action_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        assertNotNull("the notification slide asks for the permission", request);
        if (allowNotifications) {
            shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {allowNotifications ? 0 : -1});
        idle();
        if (!allowNotifications) {
            // denied: the slide offers the settings; "maybe later" goes on
            intro.findViewById(R.id.b_maybe_later).performClick();
        }
        MainActivity main = next(MainActivity.class).setup().get();
        String initializing = main.getString(R.string.initializing_title);
        until("Home", () -> !homeCard(main, R.id.tv_zta_title).isEmpty()
                && !initializing.equals(homeCard(main, R.id.tv_zta_title)));
        return main;
    }

    /** A text of Home's enrollment card, "" while there is none. */
    public static String homeCard(MainActivity main, int id) {
        android.view.ViewGroup list = main.findViewById(R.id.rv_enrollment);
        if (list == null || list.getChildCount() == 0) {
            return "";
        }
        android.widget.TextView text = list.getChildAt(0).findViewById(id);
        return text.getText().toString();
    }

    /** Builds the activity that the app last started, from the intent it started it with. */
    public static <T extends Activity> ActivityController<T> next(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        }
        return Robolectric.buildActivity(type, intent);
    }

    /** The sign-in page: sets the cookie as the page does and finishes at the end URL. */
    public static void signIn(WebView page, WebViewClient client, String url, String cookie) {
        if (cookie != null) {
            CookieManager.getInstance().setCookie(url, cookie);
        }
        client.onPageFinished(page, url);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
