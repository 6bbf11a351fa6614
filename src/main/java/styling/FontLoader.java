/*
 * Declares LoaderCallback, a FontCallback whose only state is the public, settable fontListener
 * field, which stays null until assigned.
 */
package styling;

import fonts.FontCallback;
import resources.FontResources;

/**
 * Holds the loader's callback type.
 */
public final class FontLoader {

    /** Passes results on to fontListener; with no listener they are dropped. */
    public static class LoaderCallback implements FontCallback {
        public FontResources.FontListener fontListener;
    }
}
