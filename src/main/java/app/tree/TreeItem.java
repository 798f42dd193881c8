/*
 * Plain data held by each tree node; the adapter reads title and hostVisible.
 */
package app.tree;

public class TreeItem {
    public String title = "";
    public String key = "";
    public Object tag = null;
    public boolean selected = false;
    public boolean enabled = true;
    public boolean hostVisible = false;
}
