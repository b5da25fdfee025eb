package R;

/**
 * Activity themes under the names the code uses.
 */
public class styles {
	public static final int i = by.dratalix.rules.R.style.i;
	public static final int j = by.dratalix.rules.R.style.j;
	public static final int m = by.dratalix.rules.R.style.m;
	public static final int theme_alternative = by.dratalix.rules.R.style.theme_alternative;
	public static final int theme_default = by.dratalix.rules.R.style.theme_default;
}
