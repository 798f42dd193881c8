/*
 * Pairs the five built-in platform typefaces with labels read from the string resources of
 * App.instance. All five options are built in the constructor, so App.instance must be set before
 * construction.
 */
package app.util;

import android.app.Application;
import android.graphics.Typeface;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;

public class TypefaceFamilies {
	/**
	 * Inner class, so each option is created through a TypefaceFamilies instance.
	 */
	public class FamilyOption {
		public Typeface typeface;
		public String label;

		public FamilyOption(Typeface typeface, String label) {
			this.typeface = typeface;
			this.label = label;
		}
	}

	public FamilyOption defaultFamily;
	public FamilyOption defaultBold;
	public FamilyOption monospace;
	public FamilyOption sansSerif;
	public FamilyOption serif;

	public TypefaceFamilies() {
		Application app = App.instance;
		defaultFamily = new FamilyOption(Typeface.DEFAULT, app.getResources().getString(R.string.typeface_default));
		defaultBold = new FamilyOption(Typeface.DEFAULT_BOLD, app.getResources().getString(R.string.typeface_default_bold));
		monospace = new FamilyOption(Typeface.MONOSPACE, app.getResources().getString(R.string.typeface_monospace));
		sansSerif = new FamilyOption(Typeface.SANS_SERIF, app.getResources().getString(R.string.typeface_sans_serif));
		serif = new FamilyOption(Typeface.SERIF, app.getResources().getString(R.string.typeface_serif));
	}

}
