package R;

/**
 * Drawable ids under the names the code uses. s, t, p and q are the phone icon row
 * (the ic_scroller_* pictures: signs, terms, bookmarks, info), which ActivityPhone compares.
 */
public class DrawableIds {
	public static final int s = by.dratalix.rules.R.drawable.ic_scroller_first;
	public static final int t = by.dratalix.rules.R.drawable.ic_scroller_second;
	public static final int p = by.dratalix.rules.R.drawable.ic_scroller_third;
	public static final int q = by.dratalix.rules.R.drawable.ic_scroller_fourth;
	public static final int article_subheader_background = by.dratalix.rules.R.drawable.article_subheader_background;
	public static final int article_title_background = by.dratalix.rules.R.drawable.article_title_background;
	public static final int bg_group_collapsed = by.dratalix.rules.R.drawable.bg_group_collapsed;
	public static final int bg_group_expanded = by.dratalix.rules.R.drawable.bg_group_expanded;
	public static final int bg_menu_item = by.dratalix.rules.R.drawable.bg_menu_item;
	public static final int ic_address = by.dratalix.rules.R.drawable.ic_address;
	public static final int ic_diallog = by.dratalix.rules.R.drawable.ic_diallog;
	public static final int ic_group_collapsed = by.dratalix.rules.R.drawable.ic_group_collapsed;
	public static final int ic_group_expanded = by.dratalix.rules.R.drawable.ic_group_expanded;
	public static final int ic_life = by.dratalix.rules.R.drawable.ic_life;
	public static final int ic_mail = by.dratalix.rules.R.drawable.ic_mail;
	public static final int ic_mts = by.dratalix.rules.R.drawable.ic_mts;
	public static final int ic_phone = by.dratalix.rules.R.drawable.ic_phone;
	public static final int ic_popup_about = by.dratalix.rules.R.drawable.ic_popup_about;
	public static final int ic_popup_page_first = by.dratalix.rules.R.drawable.ic_popup_page_first;
	public static final int ic_popup_page_second = by.dratalix.rules.R.drawable.ic_popup_page_second;
	public static final int ic_popup_page_third = by.dratalix.rules.R.drawable.ic_popup_page_third;
	public static final int ic_popup_settings = by.dratalix.rules.R.drawable.ic_popup_settings;
	public static final int ic_scroller_first = by.dratalix.rules.R.drawable.ic_scroller_first;
	public static final int ic_scroller_fourth = by.dratalix.rules.R.drawable.ic_scroller_fourth;
	public static final int ic_scroller_second = by.dratalix.rules.R.drawable.ic_scroller_second;
	public static final int ic_scroller_third = by.dratalix.rules.R.drawable.ic_scroller_third;
	public static final int ic_velcom = by.dratalix.rules.R.drawable.ic_velcom;
	public static final int ic_web = by.dratalix.rules.R.drawable.ic_web;
	public static final int icon_background = by.dratalix.rules.R.drawable.icon_background;
	public static final int icon_background_selected = by.dratalix.rules.R.drawable.icon_background_selected;
	public static final int rule_frame = by.dratalix.rules.R.drawable.rule_frame;
	public static final int rule_frame_alternate = by.dratalix.rules.R.drawable.rule_frame_alternate;
	public static final int tab_bookmarks = by.dratalix.rules.R.drawable.tab_bookmarks;
	public static final int tab_menu = by.dratalix.rules.R.drawable.tab_menu;
	public static final int tab_signs = by.dratalix.rules.R.drawable.tab_signs;
	public static final int tab_terms = by.dratalix.rules.R.drawable.tab_terms;
}
