package R;

/**
 * Attribute ids (R.attr) that the code puts in obtainStyledAttributes arrays.
 */
public class StyleableIds {
	public static final int a = by.dratalix.rules.R.attr.a;
	public static final int articleTextColor = by.dratalix.rules.R.attr.articleTextColor;
	public static final int e = by.dratalix.rules.R.attr.e;
}
