package com.tellarix.qbxs;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.tellarix.qbxs.db.DaoManager;
import com.tellarix.qbxs.util.PrefStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.plugins.RxJavaPlugins;

import bookserver.BookServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the book server stand-in: the app's host names reach it
 * through the JVM's HTTP proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    protected static BookServer server;
    /** Errors that reached RxJava's global hook: on a device each one ends the app. */
    private static final List<Throwable> hookErrors = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BookServer(0).start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        online();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each test gets a fresh application; its singletons must not keep the last one's files. */
    @Before
    public void resetSingletons() throws Exception {
        online();
        hookErrors.clear();
        RxJavaPlugins.setErrorHandler(hookErrors::add);
        for (Class<?> c : new Class<?>[]{DaoManager.class, PrefStore.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Lets answers still on their way land while this test's application lives; one delivered
     * later would run in the next test's set-up, before it has an application.
     */
    @After
    public void settle() throws Exception {
        for (int quiet = 0, round = 0; quiet < 3 && round < 40; round++) {
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        assertEquals("errors at RxJava's global hook", "[]", hookErrors.toString());
    }

    /** Points the app's host names at a port where nothing listens: every request fails. */
    protected static void offline() {
        System.setProperty("http.proxyPort", "1");
    }

    protected static void online() {
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    /** Runs the main looper for a while, so that answers still on their way land. */
    protected static void idleFor(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    protected static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Runs the main looper, its clock moving on, until the condition holds (async HTTP and Rx
     * deliver through it).
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
