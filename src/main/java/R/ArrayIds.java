package R;

/**
 * Array ids under the names the code uses (the arrays are in values/content.xml).
 */
public class ArrayIds {
	public static final int d = by.dratalix.rules.R.array.d;
	public static final int e = by.dratalix.rules.R.array.e;
	public static final int rule_urls = by.dratalix.rules.R.array.rule_urls;
	public static final int sign_rule_indexes = by.dratalix.rules.R.array.sign_rule_indexes;
	public static final int term_urls = by.dratalix.rules.R.array.term_urls;
	public static final int sign_labels = by.dratalix.rules.R.array.sign_labels;
	public static final int rule_numbers = by.dratalix.rules.R.array.rule_numbers;
	public static final int term_titles = by.dratalix.rules.R.array.term_titles;
}
