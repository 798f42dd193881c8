/*
 * One catalogue entry with a title, page number, nesting level, expanded flag and child list; the
 * adapter treats a null child list as a leaf.
 */
package pdf.catalogue.tree;

import java.io.Serializable;
import java.util.List;

public class TreeNode implements Serializable {
    public int level;
    public int pageNum;
    public String title;
    public boolean expanded;
    public List<TreeNode> children;

    public int getLevel() {
        return level;
    }

    public int getPageNum() {
        return pageNum;
    }

}
