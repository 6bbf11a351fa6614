/*
 * Declares FontListener, which is told either the loaded Typeface or an int failure reason.
 */
package resources;

import android.graphics.Typeface;

/**
 * Holds the listener type told about loaded fonts.
 */
public final class FontResources {

    public interface FontListener {
        void onTypefaceLoaded(Typeface t);

        void onTypefaceFailed(int reason);
    }
}
