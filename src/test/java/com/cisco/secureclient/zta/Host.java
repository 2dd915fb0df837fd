package com.cisco.secureclient.zta;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;
import com.cisco.secureclient.zta.api.EnrollmentAuthRequest;
import com.cisco.secureclient.zta.service.ZtnaService;
import com.cisco.secureclient.zta.ui.WebViewActivity;
import com.cisco.secureclient.zta.ui.intro.IntroActivity;
import com.cisco.secureclient.zta.vpn.ZtnaVpnService;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowRestrictionsManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVpnService;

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

    /** A managed device, whose device manager gave the app the restriction device_id before it ran. */
    @Implements(RestrictionsManager.class)
    public static class ManagedDeviceId extends Restrictions {
        public static final String DEVICE_ID = "managed-device-0042";

        @Implementation
        @Override
        protected Bundle getApplicationRestrictions() {
            Bundle restrictions = super.getApplicationRestrictions();
            if (!restrictions.containsKey("device_id")) {
                restrictions.putString("device_id", DEVICE_ID);
            }
            return restrictions;
        }
    }

    private static Application sRun;

    /** Each run's application is a new process: the host's state of the one before goes. */
    private static synchronized void thisRun() {
        Application app = android.app.ActivityThread.currentApplication();
        if (app != sRun) {
            sRun = app;
            Environment.VARIABLES.clear();
            Environment.VARIABLES.putAll(System.getenv());
            VpnBuilder.forget();
            for (ParcelFileDescriptor descriptor : Descriptors.DETACHED.values()) {
                try {
                    descriptor.close();
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
            Descriptors.DETACHED.clear();
        }
    }

    /**
     * The process environment, kept as libc keeps it: Os.setenv and Os.getenv reach libcore's Linux,
     * whose natives Robolectric leaves empty. Each run (process) starts from the JVM's environment.
     */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class Environment extends ShadowLinux {
        private static final Map<String, String> VARIABLES = new ConcurrentHashMap<>(System.getenv());

        @Implementation
        protected String getenv(String name) {
            thisRun();
            return VARIABLES.get(name);
        }

        /** A null name or value throws NullPointerException, as Android's JNI does. */
        @Implementation
        protected void setenv(String name, String value, boolean overwrite) {
            thisRun();
            if (overwrite) {
                VARIABLES.put(name, Objects.requireNonNull(value));
            } else {
                VARIABLES.putIfAbsent(name, Objects.requireNonNull(value));
            }
        }
    }

    /** Every device has a name (a new one is named after its model) before any app runs; Robolectric has none. */
    @Implements(Settings.Global.class)
    public static class DeviceName extends ShadowSettings.ShadowGlobal {
        @Implementation
        protected static String getString(ContentResolver resolver, String name) {
            String value = ShadowSettings.ShadowGlobal.getString(resolver, name);
            return value == null && Settings.Global.DEVICE_NAME.equals(name) ? Build.MODEL : value;
        }
    }

    /** Every device has an ANDROID_ID for the app before it runs; Robolectric has none. */
    @Implements(Settings.Secure.class)
    public static class AndroidId extends ShadowSettings.ShadowSecure {
        @Implementation
        protected static String getString(ContentResolver resolver, String name) {
            String value = ShadowSettings.ShadowSecure.getString(resolver, name);
            return value == null && Settings.Secure.ANDROID_ID.equals(name) ? "5f3c9a1e2b7d4c60" : value;
        }
    }

    /**
     * Android's part of VpnService.Builder: it keeps what the app gives the last Builder (Robolectric's addAddress throws
     * NoSuchMethodError) and establish answers a descriptor standing for the TUN interface once the user
     * consented to the VPN, null while VpnService.prepare still asks for consent.
     */
    @Implements(VpnService.Builder.class)
    public static class VpnBuilder {
        @RealObject
        private VpnService.Builder builder;
        public static String session;
        public static final List<String> ADDRESSES = new ArrayList<>();
        public static final List<String> ROUTES = new ArrayList<>();
        public static final List<String> DNS_SERVERS = new ArrayList<>();
        public static final List<Integer> FAMILIES = new ArrayList<>();
        public static int mtu;

        private static void forget() {
            session = null;
            ADDRESSES.clear();
            ROUTES.clear();
            DNS_SERVERS.clear();
            FAMILIES.clear();
            mtu = 0;
        }

        /** A new Builder holds nothing the app gave an earlier one. */
        @Implementation
        protected void __constructor__(VpnService service) {
            forget();
            org.robolectric.shadow.api.Shadow.invokeConstructor(VpnService.Builder.class, builder,
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(VpnService.class, service));
        }

        @Implementation
        protected VpnService.Builder setSession(String name) {
            thisRun();
            session = name;
            return builder;
        }

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            ADDRESSES.add(address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            ROUTES.add(address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            DNS_SERVERS.add(address);
            return builder;
        }

        @Implementation
        protected VpnService.Builder allowFamily(int family) {
            FAMILIES.add(family);
            return builder;
        }

        @Implementation
        protected VpnService.Builder setMtu(int bytes) {
            mtu = bytes;
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            if (VpnService.prepare(app()) != null) {
                return null;
            }
            return ParcelFileDescriptor.open(new File(app().getCacheDir(), "tun0"),
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        }
    }

    /**
     * A descriptor handed over with detachFd stays open for its new owner, who may adopt it again by
     * number (Robolectric's detachFd and adoptFd need Android's own FileDescriptor methods).
     */
    @Implements(ParcelFileDescriptor.class)
    public static class Descriptors extends ShadowParcelFileDescriptor {
        private static final Map<Integer, ParcelFileDescriptor> DETACHED = new ConcurrentHashMap<>();
        @RealObject
        private ParcelFileDescriptor descriptor;

        @Implementation
        protected int detachFd() {
            thisRun();
            int fd = getFd();
            DETACHED.put(fd, descriptor);
            return fd;
        }

        @Implementation
        protected static ParcelFileDescriptor adoptFd(int fd) {
            return DETACHED.remove(fd);
        }
    }

    /** All-files access, the switch on the settings screen the app asks for: the app op Android keeps
     * (Robolectric allows every op), over the primary external storage (Robolectric lists none). */
    public static void allFilesAccess(boolean granted) {
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app().getApplicationInfo().uid, app().getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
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

    /** Waits until done holds while the main thread stands still (it runs nothing queued); fails after 10 s. */
    public static void untilMainStill(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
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
        STARTED.clear();
        freshDataStores();
        java.security.Security.removeProvider("AndroidKeyStore"); // Android's keystore: stubs/java/ztna/standin/keystore
        java.security.Security.addProvider(new ztna.standin.keystore.AndroidKeyStoreProvider());
        ServiceController<ZtnaVpnService> vpn = Robolectric.buildService(ZtnaVpnService.class);
        ServiceController<ZtnaService> ztna = Robolectric.buildService(ZtnaService.class);
        register(ZtnaVpnService.class, vpn.get().onBind(new Intent(app, ZtnaVpnService.class)));
        register(ZtnaService.class, ztna.get().onBind(new Intent(app, ZtnaService.class)));
        vpn.create();
        ztna.create();
        sVpn = vpn.get();
        return ztna.get();
    }

    private static ZtnaVpnService sVpn;

    /** Android calls onRevoke when the user turns the VPN off (or another VPN app takes over): consent is asked again. */
    public static void revokeVpn() {
        ShadowVpnService.setPrepareResult(new Intent());
        sVpn.onRevoke();
        idle();
    }

    /**
     * The user answers the VPN consent Android shows for the prepare intent this activity launched,
     * once the app's thread waits for it (the user takes time: startActivity comes before the wait).
     */
    public static void answerVpnConsent(Activity activity, int resultCode) {
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        until("the VPN prepare intent", () -> (asked[0] = nextVpnConsent(activity)) != null);
        until("startIntercept waiting for consent", () -> waitsIn(f -> f.getMethodName().equals("startIntercept")));
        if (resultCode == Activity.RESULT_OK) {
            ShadowVpnService.setPrepareResult(null); // consented until revoked
        }
        shadowOf(activity).receiveResult(asked[0].intent, resultCode, null);
        idle();
    }

    /** Some thread runs through a frame that matches, and each such thread waits. */
    public static boolean waitsIn(java.util.function.Predicate<StackTraceElement> frame) {
        java.util.List<Thread> threads = new java.util.ArrayList<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            if (java.util.Arrays.stream(stack).anyMatch(frame)) {
                threads.add(thread);
            }
        });
        return !threads.isEmpty() && threads.stream().allMatch(t -> t.getState() == Thread.State.WAITING);
    }

    /**
     * Each run of the app on Android starts with its own empty DataStore files; the sandbox keeps the
     * app's DataStore singletons (the first test's files and values) from test to test: forget them.
     */
    private static void freshDataStores() {
        try {
            for (Class<?> kt : new Class<?>[] {UserPreferencesManagerKt.class, UserPreferencesManager2Kt.class}) {
                for (java.lang.reflect.Field delegate : kt.getDeclaredFields()) {
                    if (delegate.getType() == kotlin.properties.ReadOnlyProperty.class) {
                        delegate.setAccessible(true);
                        Object singleton = delegate.get(null);
                        java.lang.reflect.Field instance = singleton.getClass().getDeclaredField("INSTANCE");
                        instance.setAccessible(true);
                        instance.set(singleton, null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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
        if (!intro.isFinishing()) {
            answerNotificationSlide(intro, allowNotifications);
        }
        MainActivity main = next(MainActivity.class).setup().get();
        until("Home and the API's first status", () -> !homeCard(main, R.id.tv_zta_title).isEmpty()
                && !service.getLastStatus().getState().isEmpty());
        return main;
    }

    private static void answerNotificationSlide(IntroActivity intro, boolean allowNotifications) {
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
    }

    /** The device's Wi-Fi network as Android reports it: internet, not a VPN, on interface ifName. */
    public static void wifi(String ifName, String dns) throws Exception {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName(ifName);
        link.addDnsServer(java.net.InetAddress.getByName(dns));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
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

    /** Android starts the activities the app starts: waits for the next one of this type and builds it. */
    public static <T extends Activity> ActivityController<T> next(Class<T> type) {
        Intent[] found = new Intent[1];
        until(type.getSimpleName() + " started", () -> (found[0] = started(type)) != null);
        return Robolectric.buildActivity(type, found[0]);
    }

    /** The intent of the next started activity of this type, or null; others are kept for later. */
    public static Intent started(Class<?> type) {
        return started(intent -> is(intent, type));
    }

    /** The intent of the next started activity that matches (a chooser, a system screen), or null. */
    public static Intent started(java.util.function.Predicate<Intent> match) {
        for (Intent intent = shadowOf(app()).getNextStartedActivity(); intent != null;
                intent = shadowOf(app()).getNextStartedActivity()) {
            STARTED.add(intent);
        }
        for (Intent intent : STARTED) {
            if (match.test(intent)) {
                STARTED.remove(intent);
                return intent;
            }
        }
        return null;
    }

    /** The next VPN consent (the intent VpnService.prepare answers) started for a result, or null; others are passed over. */
    public static ShadowActivity.IntentForResult nextVpnConsent(Activity activity) {
        Intent consent = android.net.VpnService.prepare(app());
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        while (next != null && !(next.requestCode >= 0 && next.intent.filterEquals(consent))) {
            next = shadowOf(activity).getNextStartedActivityForResult();
        }
        return next;
    }

    private static boolean is(Intent intent, Class<?> type) {
        return intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName());
    }

    private static final java.util.List<Intent> STARTED = new java.util.ArrayList<>();

    /** The started app enrolled with the choice "corp" (offerChoice's rules), as user alice, Home showing it. */
    public static MainActivity enrolled() throws Exception {
        offerChoice("corp", "Corp");
        MainActivity main = launch(true);
        enroll(main, "alice");
        homeShows(main, R.string.enrolled_title);
        return main;
    }

    /** Home's enrolled card tapped: the enrollment screen. */
    public static void openEnrollment(MainActivity main) {
        ((android.view.ViewGroup) main.findViewById(R.id.rv_enrollment)).getChildAt(0).findViewById(R.id.mcv_zta).performClick();
        until("the enrollment screen", () -> main.findViewById(R.id.tl_certificate_stats) != null);
    }

    /** Home's card button (Enroll) once Home shows Unenrolled, then the sign-in page the app opens, signed in as user. */
    public static WebViewActivity enroll(MainActivity main, String user) {
        homeShows(main, R.string.unenrolled_title);
        homeButton(main).performClick();
        WebViewActivity page = next(WebViewActivity.class).setup().get();
        until("the sign-in page", () -> shadowOf(webView(page)).getLastLoadedUrl() != null);
        EnrollmentAuthRequest auth = main.mService.getLastEnrollmentAuth();
        signIn(page, auth.getEndUrl(), user == null ? null : auth.getCookieName() + "=" + user);
        return page;
    }

    /** Waits until Home's enrollment card shows this title. */
    public static void homeShows(MainActivity main, int title) {
        String text = main.getString(title);
        until(text, () -> text.equals(homeCard(main, R.id.tv_zta_title)));
    }

    public static com.google.android.material.button.MaterialButton homeButton(MainActivity main) {
        android.view.ViewGroup list = main.findViewById(R.id.rv_enrollment);
        return list.getChildAt(0).findViewById(R.id.b_zta);
    }

    /** The sign-in page: sets the cookie as the page does (none when null) and finishes at url. */
    public static void signIn(WebViewActivity page, String url, String cookie) {
        WebView view = webView(page);
        if (cookie != null) {
            CookieManager.getInstance().setCookie(url, cookie);
        }
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        idle();
    }

    public static WebView webView(WebViewActivity page) {
        return (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The device's public network comes or goes: Android calls the network callbacks the app
     * registered; then time passes (3 s, past the app's debounce).
     */
    public static void publicNetwork(boolean up) {
        android.net.ConnectivityManager manager = app().getSystemService(android.net.ConnectivityManager.class);
        android.net.Network network = manager.getActiveNetwork();
        for (android.net.ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            if (up) {
                callback.onAvailable(network);
            } else {
                callback.onLost(network);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
    }

    /**
     * The user pulls the layout down past its trigger. Android then draws the spinner's move into
     * place and tells the spinner view it ended (View.onAnimationEnd), which starts the refresh;
     * Robolectric runs the animation without drawing and never tells the view, so the host does.
     */
    public static void pullToRefresh(androidx.swiperefreshlayout.widget.SwipeRefreshLayout layout) throws Exception {
        long t = android.os.SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 310; y += 20) {
            layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 400, android.view.MotionEvent.ACTION_UP, x, 310, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        java.lang.reflect.Method end = android.view.View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof android.widget.ImageView) { // the spinner
                end.invoke(layout.getChildAt(i));
            }
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
