package com.privolor.keyboard.theme;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.Main;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the stub server's address and a wait that keeps the main looper running. */
public final class AppTestSupport {
    public static final String SERVER = System.getProperty("stub.server", "http://localhost:8089/");

    private AppTestSupport() {
    }

    /**
     * What the platform does when the app's process starts, which Robolectric leaves out: the
     * manifest's content providers (Firebase, Picasso) are created. The base-URL setting points at
     * the stub server (see README).
     */
    @SuppressWarnings("unchecked")
    public static void prepare() {
        System.setProperty("api_base_url", SERVER);
        Context context = RuntimeEnvironment.getApplication();
        try {
            // FileProvider keeps each authority's folders in a static cache, but every test has its own folders.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
            // Screens of earlier tests are never paused, so they stay on the static event bus; a fresh process has none.
            java.lang.reflect.Field bus = EventBus.class.getDeclaredField("bus");
            bus.setAccessible(true);
            java.lang.reflect.Field handlers = com.squareup.otto.Bus.class.getDeclaredField("handlersByType");
            handlers.setAccessible(true);
            ((java.util.Map<?, ?>) handlers.get(bus.get(EventBus.getInstance()))).clear();
            // The AndroidViewModel factory is kept statically with the first test's Application.
            java.lang.reflect.Field factory = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds; background work (network, threads) goes on meanwhile. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts Main up to its main screen; asked for the overlay permission, the user comes back without it. */
    public static ActivityController<Main> startMain() {
        return startMain(null);
    }

    /** Starts Main with the given launch intent (a notification's, a link's) up to its main screen. */
    public static ActivityController<Main> startMain(android.content.Intent intent) {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).setup();
        Main main = controller.get();
        BooleanSupplier mainScreen = () -> main.findViewById(R.id.set_keyboard).hasOnClickListeners();
        waitFor("the overlay permission screen", () -> shadowOf(main).peekNextStartedActivity() != null || mainScreen.getAsBoolean());
        android.content.Intent next = shadowOf(main).peekNextStartedActivity();
        if (next != null && "android.settings.action.MANAGE_OVERLAY_PERMISSION".equals(next.getAction())) {
            shadowOf(main).getNextStartedActivity();
            controller.pause().resume();
        }
        waitFor("the main screen", mainScreen);
        return controller;
    }

    /** Main drops taps on its main buttons within 2 s (wall clock) of the last one taken. */
    public static void waitOutTapThrottle() {
        long throttled = System.currentTimeMillis() + 2100;
        waitFor("the main buttons' tap throttle", () -> System.currentTimeMillis() > throttled);
    }

    /** Installs an app that opens store pages (market:, https: and http: links), as a device has one. */
    public static void installStoreApp() {
        android.content.ComponentName store = new android.content.ComponentName("store.app", "store.app.Details");
        android.content.IntentFilter filter = new android.content.IntentFilter(android.content.Intent.ACTION_VIEW);
        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        filter.addDataScheme("https");
        filter.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    /** Installs an app with a launcher activity, so getLaunchIntentForPackage finds it. */
    public static void installApp(String pkg) {
        android.content.ComponentName launcher = new android.content.ComponentName(pkg, pkg + ".Launcher");
        android.content.IntentFilter filter = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
        filter.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** Overrides remote config values as defaults (nothing is fetched here), keeping the other defaults. */
    public static void setRemoteConfig(String key, Object value) {
        com.google.firebase.remoteconfig.FirebaseRemoteConfig config = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        java.util.Map<String, Object> defaults = new java.util.HashMap<>();
        config.getAll().forEach((k, v) -> defaults.put(k, v.asString()));
        defaults.put(key, value);
        com.google.android.gms.tasks.Task<Void> task = config.setDefaultsAsync(defaults);
        waitFor("the remote config defaults", task::isComplete);
    }

    /** Taps a drawer item; Main acts on it 200 ms later. */
    public static void pickDrawerItem(Main main, int itemId) {
        com.google.android.material.navigation.NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
