package R;

/**
 * Menu ids under the names the code uses.
 */
public class MenuIds {
	public static final int main_menu = by.dratalix.rules.R.menu.main_menu;
}
