/*
 * Delivers a loaded typeface on the handler's thread to the loader callback's font listener, and
 * does nothing when no listener is set.
 */
package typeface.dispatch;

import android.graphics.Typeface;

import fonts.FontCallback;
import resources.FontResources;
import styling.FontLoader;

public final class TypefaceResultRunnable implements Runnable {
    public final FontCallback callback;
    public final Typeface typeface;

    public TypefaceResultRunnable(FontCallback callback, Typeface typeface) {
        this.callback = callback;
        this.typeface = typeface;
    }

    @Override
    public final void run() {
        // The listener is read at run time, so one set after posting still receives the typeface.
        FontResources.FontListener listener = ((FontLoader.LoaderCallback) this.callback).fontListener;
        if (listener != null) {
            listener.onTypefaceLoaded(this.typeface);
        }
    }
}
