package R;

/**
 * Dialog styles under the names the code uses.
 */
public class StyleIds {
	public static final int ArticleDialog = by.dratalix.rules.R.style.ArticleDialog;
	public static final int ArticleDialog_Alternate = by.dratalix.rules.R.style.ArticleDialog_Alternate;
	public static final int ArticleDialog_Large = by.dratalix.rules.R.style.ArticleDialog_Large;
	public static final int ArticleDialog_Large_Alternate = by.dratalix.rules.R.style.ArticleDialog_Large_Alternate;
	public static final int HtmlDialog = by.dratalix.rules.R.style.HtmlDialog;
	public static final int HtmlDialog_Large = by.dratalix.rules.R.style.HtmlDialog_Large;
}
