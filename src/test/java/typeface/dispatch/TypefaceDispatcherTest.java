/*
 * Checks with Robolectric that TypefaceDispatcher hands each FontFetcher.TypefaceResult to the
 * fontListener of a FontLoader.LoaderCallback, on the thread behind the handler it was given. Each
 * test starts the "fonts" HandlerThread through handler() and dispatches results. It then calls
 * drain() to wait for the thread before asserting, and quit() stops the thread after every test.
 */
package typeface.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import resources.FontResources;
import styling.FontLoader;

@RunWith(RobolectricTestRunner.class)
public class TypefaceDispatcherTest {
    private final HandlerThread thread = new HandlerThread("fonts");
    private Handler handler;

    /**
     * Each test must call this exactly once, before drain(), because drain() posts through the
     * handler set here and a HandlerThread can be started only once (a second start throws
     * IllegalThreadStateException).
     */
    private Handler handler() {
        thread.start();
        return handler = new Handler(thread.getLooper());
    }

    @After
    public void quit() {
        thread.quitSafely();
    }

    /** Waits until everything posted so far has run on the handler's thread. */
    private void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A handler runs its posts in order, so once this runnable counts the latch down, every
        // post made earlier without a delay has already run.
        handler.post(done::countDown);
        assertTrue("handler thread stuck", done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void resultsReachListenerOnHandlerThread() throws Exception {
        List<Object> calls = new ArrayList<>();
        FontLoader.LoaderCallback callback = new FontLoader.LoaderCallback();
        callback.fontListener = new FontResources.FontListener() {
            public void onTypefaceLoaded(Typeface t) {
                calls.add(Thread.currentThread());
                calls.add(t);
            }

            public void onTypefaceFailed(int reason) {
                calls.add(Thread.currentThread());
                calls.add(reason);
            }
        };
        TypefaceDispatcher dispatcher = new TypefaceDispatcher(callback, handler());
        // The assertions expect a typeface with code 0 to go to onTypefaceLoaded, and a non-zero
        // code (-3) to go to onTypefaceFailed with that code even though a typeface is present; a
        // null typeface with code 1 also fails with 1.
        dispatcher.dispatch(new FontFetcher.TypefaceResult(Typeface.MONOSPACE, 0));
        dispatcher.dispatch(new FontFetcher.TypefaceResult(Typeface.SERIF, -3));
        dispatcher.dispatch(new FontFetcher.TypefaceResult(null, 1));
        drain();
        // Each callback adds two entries, its thread and then its argument, so six entries mean
        // all three results reached the listener once each, in dispatch order.
        assertEquals(6, calls.size());
        assertSame(thread, calls.get(0));
        assertSame(Typeface.MONOSPACE, calls.get(1));
        assertSame(thread, calls.get(2));
        assertEquals(-3, calls.get(3));
        assertSame(thread, calls.get(4));
        assertEquals(1, calls.get(5));
    }

    @Test
    public void callbackWithoutListenerDropsResults() throws Exception {
        // There is no listener to assert on: the test passes only if dispatching without a
        // fontListener throws nothing, and drain() still completes within five seconds on the
        // handler thread.
        TypefaceDispatcher dispatcher = new TypefaceDispatcher(new FontLoader.LoaderCallback(), handler());
        dispatcher.dispatch(new FontFetcher.TypefaceResult(Typeface.MONOSPACE, 0));
        dispatcher.dispatch(new FontFetcher.TypefaceResult(null, 2));
        drain();
    }
}
