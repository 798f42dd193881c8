/*
 * Mutable holder that pairs a value of any type with a label and a key string.
 */
package app.device;

public class TaggedValue<T> {
    public T value;
    public String label;
    public String key;
}
