package R;

/**
 * String ids under the names the code uses.
 */
public class StringIds {
	public static final int app_name = by.dratalix.rules.R.string.app_name;
	public static final int article_subheader = by.dratalix.rules.R.string.article_subheader;
	public static final int b = by.dratalix.rules.R.string.b;
	public static final int c = by.dratalix.rules.R.string.c;
	public static final int d = by.dratalix.rules.R.string.d;
	public static final int e = by.dratalix.rules.R.string.e;
	public static final int f = by.dratalix.rules.R.string.f;
	public static final int g = by.dratalix.rules.R.string.g;
	public static final int h = by.dratalix.rules.R.string.h;
	public static final int icon_bookmarks = by.dratalix.rules.R.string.icon_bookmarks;
	public static final int icon_menu = by.dratalix.rules.R.string.icon_menu;
	public static final int icon_signs = by.dratalix.rules.R.string.icon_signs;
	public static final int icon_terms = by.dratalix.rules.R.string.icon_terms;
	public static final int info_title = by.dratalix.rules.R.string.info_title;
	public static final int label_scroller_first = by.dratalix.rules.R.string.label_scroller_first;
	public static final int label_scroller_fourth = by.dratalix.rules.R.string.label_scroller_fourth;
	public static final int label_scroller_second = by.dratalix.rules.R.string.label_scroller_second;
	public static final int label_scroller_third = by.dratalix.rules.R.string.label_scroller_third;
	public static final int popup_about = by.dratalix.rules.R.string.popup_about;
	public static final int popup_page_first = by.dratalix.rules.R.string.popup_page_first;
	public static final int popup_page_second = by.dratalix.rules.R.string.popup_page_second;
	public static final int popup_page_third = by.dratalix.rules.R.string.popup_page_third;
	public static final int popup_settings = by.dratalix.rules.R.string.popup_settings;
	public static final int radial_item_first = by.dratalix.rules.R.string.radial_item_first;
	public static final int radial_item_second = by.dratalix.rules.R.string.radial_item_second;
	public static final int radial_item_third = by.dratalix.rules.R.string.radial_item_third;
	public static final int radial_no_selection = by.dratalix.rules.R.string.radial_no_selection;
	public static final int searchTitle = by.dratalix.rules.R.string.searchTitle;
	public static final int searching = by.dratalix.rules.R.string.searching;
	public static final int section_first_title = by.dratalix.rules.R.string.section_first_title;
	public static final int section_second_title = by.dratalix.rules.R.string.section_second_title;
	public static final int section_third_title = by.dratalix.rules.R.string.section_third_title;
	public static final int terms_activity_title = by.dratalix.rules.R.string.terms_activity_title;
	public static final int title_bookmarks = by.dratalix.rules.R.string.title_bookmarks;
	public static final int title_items = by.dratalix.rules.R.string.title_items;
	public static final int title_menu = by.dratalix.rules.R.string.title_menu;
	public static final int title_search = by.dratalix.rules.R.string.title_search;
	public static final int title_signs = by.dratalix.rules.R.string.title_signs;
	public static final int title_terms = by.dratalix.rules.R.string.title_terms;
}
