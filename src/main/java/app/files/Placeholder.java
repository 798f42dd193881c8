/*
 * An empty public class with no members or behaviour.
 */
package app.files;

public class Placeholder {
}
