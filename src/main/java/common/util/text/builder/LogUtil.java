package common.util.text.builder;

/**
 * String helper of the DAOs.
 */
public class LogUtil {

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }
}
