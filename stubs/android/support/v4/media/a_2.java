package android.support.v4.media;

/**
 * Stand-in for the shrunk string helper the shrinker put here: joins two strings.
 */
public final class a_2 {
    public static String e(String first, String second) {
        return first + second;
    }
}
