package R;

/**
 * View and menu item ids under the names the code uses.
 */
public class ViewIds {
	public static final int B0 = by.dratalix.rules.R.id.B0;
	public static final int D = by.dratalix.rules.R.id.D;
	public static final int I = by.dratalix.rules.R.id.I;
	public static final int P = by.dratalix.rules.R.id.P;
	public static final int action_about = by.dratalix.rules.R.id.action_about;
	public static final int action_info = by.dratalix.rules.R.id.action_info;
	public static final int action_page_0 = by.dratalix.rules.R.id.action_page_0;
	public static final int action_page_1 = by.dratalix.rules.R.id.action_page_1;
	public static final int action_page_2 = by.dratalix.rules.R.id.action_page_2;
	public static final int action_preferences = by.dratalix.rules.R.id.action_preferences;
	public static final int action_search = by.dratalix.rules.R.id.action_search;
	public static final int app_subtitle = by.dratalix.rules.R.id.app_subtitle;
	public static final int chapter_title = by.dratalix.rules.R.id.chapter_title;
	public static final int close = by.dratalix.rules.R.id.close;
	public static final int container = by.dratalix.rules.R.id.container;
	public static final int group_header = by.dratalix.rules.R.id.group_header;
	public static final int group_indicator = by.dratalix.rules.R.id.group_indicator;
	public static final int group_items = by.dratalix.rules.R.id.group_items;
	public static final int header = by.dratalix.rules.R.id.header;
	public static final int icon = by.dratalix.rules.R.id.icon;
	public static final int icon_image = by.dratalix.rules.R.id.icon_image;
	public static final int icon_scroller = by.dratalix.rules.R.id.icon_scroller;
	public static final int icon_text = by.dratalix.rules.R.id.icon_text;
	public static final int itemText = by.dratalix.rules.R.id.itemText;
	public static final int itemTitle = by.dratalix.rules.R.id.itemTitle;
	public static final int last_position_button = by.dratalix.rules.R.id.last_position_button;
	public static final int m0 = by.dratalix.rules.R.id.m0;
	public static final int main_container = by.dratalix.rules.R.id.main_container;
	public static final int menu_button = by.dratalix.rules.R.id.menu_button;
	public static final int menu_container = by.dratalix.rules.R.id.menu_container;
	public static final int noResults = by.dratalix.rules.R.id.noResults;
	public static final int p = by.dratalix.rules.R.id.p;
	public static final int page_progress = by.dratalix.rules.R.id.page_progress;
	public static final int page_selector = by.dratalix.rules.R.id.page_selector;
	public static final int page_title = by.dratalix.rules.R.id.page_title;
	public static final int radial_center = by.dratalix.rules.R.id.radial_center;
	public static final int radial_highlight = by.dratalix.rules.R.id.radial_highlight;
	public static final int radial_item_first = by.dratalix.rules.R.id.radial_item_first;
	public static final int radial_item_second = by.dratalix.rules.R.id.radial_item_second;
	public static final int radial_item_third = by.dratalix.rules.R.id.radial_item_third;
	public static final int radial_items = by.dratalix.rules.R.id.radial_items;
	public static final int radial_label = by.dratalix.rules.R.id.radial_label;
	public static final int radial_overlay = by.dratalix.rules.R.id.radial_overlay;
	public static final int resultsList = by.dratalix.rules.R.id.resultsList;
	public static final int rulesTitle = by.dratalix.rules.R.id.rulesTitle;
	public static final int s = by.dratalix.rules.R.id.s;
	public static final int scroll_view = by.dratalix.rules.R.id.scroll_view;
	public static final int search_button = by.dratalix.rules.R.id.search_button;
	public static final int sections = by.dratalix.rules.R.id.sections;
	public static final int subtitle = by.dratalix.rules.R.id.subtitle;
	public static final int summary = by.dratalix.rules.R.id.summary;
	public static final int tab_container = by.dratalix.rules.R.id.tab_container;
	public static final int tab_title = by.dratalix.rules.R.id.tab_title;
	public static final int title = by.dratalix.rules.R.id.title;
	public static final int u = by.dratalix.rules.R.id.u;
	public static final int value_selector = by.dratalix.rules.R.id.value_selector;
	public static final int webView = by.dratalix.rules.R.id.webView;
	public static final int z0 = by.dratalix.rules.R.id.z0;
}
