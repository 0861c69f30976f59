/*
 * Base class for task tests. Before each test it starts StubServer and reloads its seed data.
 * recorder() makes a proxy for any listener interface that queues each callback. next() polls the
 * main looper until a callback is queued. Callbacks are taken oldest first, so a test must consume
 * them in the order the tasks deliver them.
 */
package ir.galverex.bazarkhodro.tasks;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.StubServer;

/** Runs tasks against the stand-in server (started once, seed data reloaded before each test). */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {
    protected final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so this queue starts empty each time. Every recorder of
     * that instance shares it.
     */
    private final List<List<Object>> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        StubServer.start();
        StubServer.reset();
    }

    /** A listener that records each callback as [name, arguments...]. */
    protected <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // A callback with no arguments records only its name. Primitive arguments appear
            // boxed, so assertions compare against Integer and Boolean values.
            List<Object> call = new ArrayList<>(args == null ? new ArrayList<>() : Arrays.asList(args));
            call.add(0, method.getName());
            calls.add(call);
            // Returning null suits void callbacks. A method with a primitive return type would get
            // a NullPointerException from the proxy.
            return null;
        }));
    }

    /** Waits for the next callback on the main looper. */
    protected List<Object> next() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (calls.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            // Tasks deliver to the listener through the main looper, which runs only when idled
            // here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The test fails if 10 seconds pass with no callback.
        assertFalse("no callback", calls.isEmpty());
        return calls.remove(0);
    }
}
