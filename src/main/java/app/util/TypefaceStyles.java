/*
 * Builds six style options, each an integer id and a label from the string resources of
 * App.instance, once in the constructor. App.instance must be set before construction.
 */
package app.util;

import android.app.Application;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;

public class TypefaceStyles {

	public class StyleOption {
		public int styleId;
		public String label;

		public StyleOption(int styleId, String label) {
			this.styleId = styleId;
			this.label = label;
		}
	}

	public StyleOption bold;
	public StyleOption boldItalicLeft;
	public StyleOption boldItalicRight;
	public StyleOption italicLeft;
	public StyleOption italicRight;
	public StyleOption normal;

	public TypefaceStyles() {
		Application app = App.instance;
		// Ids follow field order: bold 0, the four italic variants 1 to 4, normal 5.
		bold = new StyleOption(0, app.getResources().getString(R.string.typefacestyle_bold));
		boldItalicLeft = new StyleOption(1, app.getResources().getString(R.string.typefacestyle_bold_italic_left));
		boldItalicRight = new StyleOption(2,
				app.getResources().getString(R.string.typefacestyle_bold_italic_right));
		italicLeft = new StyleOption(3, app.getResources().getString(R.string.typefacestyle_italic_left));
		italicRight = new StyleOption(4, app.getResources().getString(R.string.typefacestyle_italic_right));
		normal = new StyleOption(5, app.getResources().getString(R.string.typefacestyle_normal));
	}

}
