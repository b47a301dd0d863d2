package li.yapp.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.stub.server.ContentServer;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host: does what a device does with the app and no more. It starts the stand-in content
 * server, launches the launcher (with a launch link as the intent's data when one is given), types
 * the sign-in credentials and picks the app when the sign-in screen shows, follows the activities
 * the app starts, waits for the network, opens a link the way a tap does, and prints the screen.
 *
 * mvn -B -q test -Dtest=HostRunner [-Dlink=URL] [-Demail=E -Dpassword=P [-Dpick=N]] [-Dopen=URL] [-Ddata=DIR]
 *
 * Its helpers are shared with the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRunner {
    /** The port of R.integer.api_port, where the app looks for its server. */
    public static final int PORT = 8731;

    @Test
    public void run() throws Exception {
        File data = new File(System.getProperty("data", "stubs/server/data"));
        ContentServer server = ContentServer.start(data, PORT);
        serving = server;
        device();
        try {
            String link = System.getProperty("link");
            Intent launch = new Intent(Intent.ACTION_MAIN);
            if (link != null) launch = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            Activity screen = follow(launch(launch));
            if (screen instanceof YLActivationActivity && System.getProperty("email") != null) {
                screen = signIn((YLActivationActivity) screen, System.getProperty("email"),
                        System.getProperty("password", ""), Integer.parseInt(System.getProperty("pick", "0")));
            }
            String open = System.getProperty("open");
            if (open != null && screen instanceof li.yapp.sdk.view.YLSupportFragmentActivity) {
                YLRouter.redirectToFakeEntry(screen, ((li.yapp.sdk.view.YLSupportFragmentActivity) screen).getRequestCacheObservable(), open);
                screen = follow(screen);
            }
            settle();
            allowRequestedPermissions(screen);
            System.out.println(describe(screen));
        } finally {
            server.stop();
        }
    }

    /** Signs in, picks the app at the index and follows to the screen that shows then. */
    public static Activity signIn(YLActivationActivity signIn, String email, String password, int pick) {
        ((EditText) signIn.findViewById(R.id.textEmail)).setText(email);
        EditText passwordText = (EditText) signIn.findViewById(R.id.textPassword);
        passwordText.setText(password);
        passwordText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Activity picker = follow(signIn);
        if (!(picker instanceof YLActivationAppActivity)) return picker;
        ListView list = (ListView) picker.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter().getCount() > pick);
        shadowOf(list).performItemClick(pick);
        ShadowActivity shadowPicker = shadowOf(picker);
        waitUntil(() -> picker.isFinishing() || nextStarter() != null, 3000);
        if (picker.isFinishing()) {
            shadowOf(signIn).receiveResult(new Intent(signIn, YLActivationAppActivity.class),
                    shadowPicker.getResultCode(), shadowPicker.getResultIntent());
        }
        return followAny();
    }

    /** Idles the main looper, letting the network threads work, until the condition holds (10 s at most). */
    public static void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, 10000);
    }

    public static void waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the app finish what it started (requests, images) for a moment. */
    public static void settle() {
        long end = System.currentTimeMillis() + 1500;
        waitUntil(() -> System.currentTimeMillis() > end);
        // A slower machine may still be loading: on until the server has had no request for half a second.
        if (serving == null) return;
        long[] seen = {-1, 0};
        waitUntil(() -> {
            long now = System.currentTimeMillis();
            if (serving.log().size() != seen[0]) {
                seen[0] = serving.log().size();
                seen[1] = now;
            }
            return now - seen[1] > 500;
        });
    }

    /** The stand-in server that runs now. */
    private static volatile ContentServer serving;

    /**
     * The activity that this one starts next, started as the system would, and so on; the last one
     * when none starts another within 2 s.
     */
    public static Activity follow(Activity from) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 2000);
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return from;
        return follow(start(next));
    }

    /** Follows whatever an activity started here starts next. */
    public static Activity followAny() {
        waitUntil(() -> nextStarter() != null, 2000);
        Activity starter = nextStarter();
        return starter == null ? started.get(started.size() - 1) : follow(starter);
    }

    private static Activity nextStarter() {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (shadowOf(started.get(i)).peekNextStartedActivity() != null) return started.get(i);
        }
        return null;
    }

    /** The activities started here, oldest first, and their lifecycles. */
    private static final List<Activity> started = new ArrayList<>();
    private static final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    /** Sends the activity to the background and brings it back, as leaving and reopening the app does. */
    public static void pauseAndResume(Activity activity) {
        controllers.get(started.indexOf(activity)).pause().stop().restart().start().resume();
    }

    /** Starts the launcher with this intent, as a tap on the app or on a link does. */
    public static Activity launch(Intent intent) {
        started.clear();
        controllers.clear();
        return start(intent.setClass(RuntimeEnvironment.getApplication(), YLSplashActivity.class));
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            started.add(controller.get());
            controllers.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** For tests: the stand-in server on a copy of the sample data (which the test may change). */
    public static class Server extends ExternalResource {
        public File data;
        public ContentServer server;

        @Override
        protected void before() throws IOException {
            // Each test is a new app process: the support library's broadcast manager of an
            // earlier test's application goes with it.
            org.robolectric.util.ReflectionHelpers.setStaticField(
                    android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
            data = copyOfSampleData();
            start();
        }

        @Override
        protected void after() {
            stop();
            // FileProvider keeps its roots in a static cache, and the next test has another data folder.
            ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                    android.support.v4.content.FileProvider.class, "sCache")).clear();
        }

        public void start() throws IOException {
            server = ContentServer.start(data, PORT);
            serving = server;
        }

        public void stop() {
            server.stop();
        }
    }

    /** Activates the app of the code and gives a request runner on the app's client. */
    public static RequestCacheObservable activate(String code) {
        YLApplication app = (YLApplication) RuntimeEnvironment.getApplication();
        YLActivationCodeManager.getInstance(app).setActivationCode(code);
        RequestCacheObservable requestCacheObservable = new RequestCacheObservable();
        app.getApplicationComponent().inject(requestCacheObservable);
        return requestCacheObservable;
    }

    /** Copies the stand-in server's sample data, so that a test can change it. */
    public static File copyOfSampleData() throws IOException {
        Path from = new File("stubs/server/data").toPath();
        Path to = Files.createTempDirectory("server-data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return to.toFile();
    }

    /** The texts of the tab bar's tabs. */
    public static List<String> tabs(Activity activity) {
        List<String> tabs = new ArrayList<>();
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.tabbar);
        if (bar == null || bar.getVisibility() != View.VISIBLE) return tabs;
        for (int i = 0; i < bar.getChildCount(); i++) {
            tabs.add(((TextView) bar.getChildAt(i).findViewById(R.id.tab_title)).getText().toString());
        }
        return tabs;
    }

    /** The navigation bar's title, or null. */
    public static String title(Activity activity) {
        TextView title = (TextView) activity.findViewById(R.id.navigation_title);
        return title == null ? null : title.getText().toString();
    }

    /** Every visible text on the screen. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Every visible text in the view, such as a dialog's. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.webkit.WebView && ((android.webkit.WebView) view).getUrl() != null) {
            texts.add("web page " + ((android.webkit.WebView) view).getUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    public static String describe(Activity activity) {
        return "activity: " + activity.getClass().getSimpleName()
                + "\ntitle: " + title(activity)
                + "\ntabs: " + tabs(activity)
                + "\ntexts: " + texts(activity);
    }

    /**
     * Taps Allow on the permission request the activity made last, as a person would: the request
     * covers the activity, which comes back with the permissions granted.
     */
    public static void allowRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        pauseAndResume(activity);
        settle();
    }

    /**
     * The device: in touch mode, as one that is used by touch is, and its media player plays any
     * source, as a one-second sound (a device reads the length from the file).
     */
    public static void device() {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Activates the sample app, opens its main screen and then the link as a tap does; the screen that shows. */
    public static Activity open(String link) {
        YLActivationCodeManager.getInstance(RuntimeEnvironment.getApplication()).setActivationCode("sampleapp");
        Activity main = follow(launch(new Intent()));
        YLRouter.redirectToFakeEntry(main, ((li.yapp.sdk.view.YLSupportFragmentActivity) main).getRequestCacheObservable(), link);
        Activity screen = follow(main);
        settle();
        return screen;
    }

    /** Activates the sample app and opens the link's screen through the router, with no screen before it. */
    public static Activity route(String link) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        YLRouter.redirectToFakeEntry(app, activate("sampleapp"), link);
        return start(shadowOf(app).getNextStartedActivity());
    }

    /** The content fragment of a screen that the router opened, once it is there. */
    @SuppressWarnings("unchecked")
    public static <T extends android.support.v4.app.Fragment> T screen(Activity activity) {
        li.yapp.sdk.fragment.YLRootFragment root = (li.yapp.sdk.fragment.YLRootFragment)
                ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content);
        waitUntil(() -> root.getChildFragmentManager().findFragmentById(R.id.content_fragment) != null);
        return (T) root.getChildFragmentManager().findFragmentById(R.id.content_fragment);
    }

    /** The first fragment of the type on the screen, child fragments included. */
    public static <T> T find(Activity activity, Class<T> type) {
        return find(((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager(), type);
    }

    private static <T> T find(android.support.v4.app.FragmentManager manager, Class<T> type) {
        for (android.support.v4.app.Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
            T child = find(fragment.getChildFragmentManager(), type);
            if (child != null) return child;
        }
        return null;
    }
}
