/*
 * Declares TypefaceResult, a mutable pair of a Typeface and an int result code; the constructor
 * sets both, and either can be reassigned afterwards.
 */
package typeface.dispatch;

import android.graphics.Typeface;

/**
 * Holds the result type of a font fetch.
 */
public final class FontFetcher {

    /** A fetched typeface and its result code (0 means loaded). */
    public static final class TypefaceResult {
        public Typeface typeface;
        public int resultCode;

        public TypefaceResult(Typeface typeface, int resultCode) {
            this.typeface = typeface;
            this.resultCode = resultCode;
        }
    }
}
