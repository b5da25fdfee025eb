package R;

/**
 * Layout ids under the names the code uses; layout files need lower-case names.
 */
public class LayoutIds {
	public static final int A = by.dratalix.rules.R.layout.activity_fragment;
	public static final int H = by.dratalix.rules.R.layout.rules_list_item;
	public static final int a = by.dratalix.rules.R.layout.activity_sign_preview;
	public static final int activity_tablet = by.dratalix.rules.R.layout.activity_tablet;
	public static final int activity_terms = by.dratalix.rules.R.layout.activity_terms;
	public static final int fragmentSearch = by.dratalix.rules.R.layout.fragment_search;
	public static final int fragmentSignPreview = by.dratalix.rules.R.layout.fragment_sign_preview;
	public static final int fragment_article = by.dratalix.rules.R.layout.fragment_article;
	public static final int fragment_html_page = by.dratalix.rules.R.layout.fragment_html_page;
	public static final int fragment_info = by.dratalix.rules.R.layout.fragment_info;
	public static final int fragment_menu = by.dratalix.rules.R.layout.fragment_menu;
	public static final int icon_scroller_item = by.dratalix.rules.R.layout.icon_scroller_item;
	public static final int info_child_item = by.dratalix.rules.R.layout.info_child_item;
	public static final int info_divider_item = by.dratalix.rules.R.layout.info_divider_item;
	public static final int info_group_item = by.dratalix.rules.R.layout.info_group_item;
	public static final int menu_group = by.dratalix.rules.R.layout.menu_group;
	public static final int menu_group_item = by.dratalix.rules.R.layout.menu_group_item;
	public static final int menu_section_header = by.dratalix.rules.R.layout.menu_section_header;
	public static final int radial_menu = by.dratalix.rules.R.layout.radial_menu;
	public static final int searchItem = by.dratalix.rules.R.layout.search_item;
	public static final int v = by.dratalix.rules.R.layout.activity_preferences;
	public static final int w = by.dratalix.rules.R.layout.fragment_rules_list;
}
