package app.common.util.text;

/**
 * String helpers of the camera capture screen.
 */
public class LogUtil {

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    /** Appends the parts to builder and returns the whole text. */
    public static String concat(StringBuilder builder, String... parts) {
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
