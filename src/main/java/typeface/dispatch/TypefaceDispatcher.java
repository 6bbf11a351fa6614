/*
 * Sends a FontFetcher result to the handler's thread: result code 0 posts a TypefaceResultRunnable
 * with the typeface, and any other code posts an IntResultRunnable carrying that code. The
 * constructor only takes a LoaderCallback, the type both runnables cast to.
 */
package typeface.dispatch;

import android.graphics.Typeface;
import android.os.Handler;

import fonts.FontCallback;
import styling.FontLoader;

public final class TypefaceDispatcher {
    public final FontCallback callback;
    public final Handler handler;


    public TypefaceDispatcher(FontLoader.LoaderCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    public final void dispatch(FontFetcher.TypefaceResult result) {
        final int value = result.resultCode;
        // A result code of 0 carries a typeface
        if (value == 0) {
            final Typeface typeface = result.typeface;
            this.handler.post(new TypefaceResultRunnable(this.callback, typeface));
        } else {
            this.handler.post(new IntResultRunnable(this.callback, value));
        }
    }
}
