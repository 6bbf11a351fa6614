package fonts;

/**
 * The callback a font dispatch delivers to.
 */
public interface FontCallback {
}
