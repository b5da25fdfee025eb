package R;

/**
 * Colour ids under the names the code uses.
 */
public class ColorIds {
	public static final int a = by.dratalix.rules.R.color.a;
	public static final int b = by.dratalix.rules.R.color.b;
	public static final int menu_item_selected = by.dratalix.rules.R.color.menu_item_selected;
}
