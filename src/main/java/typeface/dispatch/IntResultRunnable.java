/*
 * Reports a failed typeface result: TypefaceDispatcher posts it for any nonzero code, and it
 * passes that code to the loader callback's font listener when one is set.
 */
package typeface.dispatch;

import fonts.FontCallback;
import resources.FontResources;
import styling.FontLoader;

public final class IntResultRunnable implements Runnable {

    public final FontCallback callback;
    public final int value;


    public IntResultRunnable(FontCallback callback, int value) {
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final void run() {
        // The cast requires the callback to be a FontLoader.LoaderCallback; the listener is read
        // when the task runs, not when it is posted.
        FontResources.FontListener listener = ((FontLoader.LoaderCallback) this.callback).fontListener;
        if (listener != null) {
            listener.onTypefaceFailed(value);
        }
    }
}
