/*
 * Builds a scrollable menu of collapsible groups and items from BrowserView's section index, and
 * reports clicks to a MenuListener as position strings shaped like "group_item". Groups get view
 * ids 100 + section index and items get 200 + global item index. Clicks, selection and scrolling
 * find views again through those ids. setSelected and highlightSelected expand the target group,
 * collapse the others and post a ScrollRunnable to bring it into view. The "lastBrowserPosition"
 * entry in the "app_pref" preferences and the static ActivityBrowser.lastPosition carry a position
 * to restore between these calls, while a MenuController popup adds about, three fixed pages and
 * settings.
 */
package app.browser;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import R.ContextHelper;
import by.dratalix.rules.R;
import by.dratalix.rules.RulesApplication;
import by.dratalix.rules.activity.ActivityBrowser;
import by.dratalix.rules.activity.ActivityPreferences;
import by.dratalix.rules.view.BrowserView;
import by.dratalix.rules.view.IconScroller;

import java.util.ArrayList;

import fragments.AboutDialogFragment;
import menu.MenuController;

/**
 * rootView is assigned in onCreateView, and every method that looks up views through it needs that
 * to have run first.
 */
public class MenuFragment extends BaseFragment
{
  // Menu icons
  private final static int[] iconIds = {
      R.drawable.ic_scroller_first,
      R.drawable.ic_scroller_second,
      R.drawable.ic_scroller_third,
      R.drawable.ic_scroller_fourth
  };

  /**
   * Parallel to iconIds: onCreateView pairs iconIds[i] with labelIds[i] and loops over
   * iconIds.length, so this array must be at least as long.
   */
  private final static int[] labelIds = {
      R.string.label_scroller_first,
      R.string.label_scroller_second,
      R.string.label_scroller_third,
      R.string.label_scroller_fourth
  };

  /**
   * onIconSelected receives the icon scroller position; onItemSelected receives a position string,
   * with fromMenu true for group items and the last-position button and false for the popup pages.
   */
  public interface MenuListener {
    void onIconSelected(int position);
    void onItemSelected(String url, Boolean fromMenu);
  }

  /**
   * Posted through a Handler with a short delay, so it reads positions after groups toggled just
   * before have been laid out.
   */
  public class ScrollRunnable implements Runnable
  {
    /**
     * A null target selects the plain scroll to offset.
     */
    private View target = null;
    private int offset;

    public ScrollRunnable(int offset) {
      this.offset = offset;
    }

    public ScrollRunnable(View target) {
      this.target = target;
    }

    /**
     * Chooses by target: no target scrolls to offset, an item view (id 200 or more) is scrolled
     * only as far as needed, and a group view is scrolled to its top.
     */
    @Override
    public void run() {
      try {
        if (target == null)
          ((ScrollView) rootView.findViewById(R.id.scroll_view))
              .smoothScrollTo(0, offset);

        else if (target.getId() >= 200) {
          // An item sits in group_items inside the group view, so two getParent calls reach the
          // group. Its content top is group top + item top + header height + container top, e.g.
          // 400 + 60 + 50 + 30 = 540.
          View group = (View) target.getParent().getParent();
          int top = group.getTop() + target.getTop()  +
              group.findViewById(R.id.group_header).getHeight() +
              rootView.findViewById(R.id.menu_container).getTop();
          int height = target.getHeight();
          ViewGroup sv = rootView.findViewById(R.id.scroll_view);
          int svHeight = sv.getHeight();

          // Item bottom below the visible area: align its bottom with the viewport bottom, e.g.
          // top 540, height 80, scrollY 0, svHeight 500 gives 620 > 500 and target 120. Item top
          // already at or below scrollY: set 0 to mean no scroll. Otherwise the item is above the
          // view and is scrolled to its top.
          if (top + height - sv.getScrollY() > svHeight)
            top += height - svHeight;

          else if (top - sv.getScrollY() >= 0)
            top = 0;

          // 0 doubles as "no scroll", so a computed target of exactly 0 is also skipped.
          if (top != 0)
            ((ScrollView) rootView.findViewById(R.id.scroll_view))
                .smoothScrollTo(0, top);
        }

        else
          ((ScrollView) rootView.findViewById(R.id.scroll_view)).smoothScrollTo(
              0,
              target.getTop() + rootView.findViewById(R.id.menu_container).getTop());
      }

      catch (Exception e) {
        // Any failure, such as a view lookup returning null after the layout changed, is recorded
        // to Crashlytics instead of crashing the main thread.
        FirebaseCrashlytics.getInstance().recordException(
            new RuntimeException(
                "FragmentMenu run() exception: " + e.getMessage()));
      }
    }
  }

  private void onBrowserItemClick(View v) {
    // Item views carry id 200 + global item index, so subtracting 200 gives the index into
    // subsectionIds; an item id of 205 opens subsectionIds[5].
    int posChild = v.getId() - 200;
    // posChild must be below subsectionIds.size(), which holds while ids come from buildMenuItems
    // over the same index.
    String selected = BrowserView.sectionIndex.subsectionIds.get(posChild);
    notifyListener(selected, true);
  }

  /**
   * Reads and then clears the saved position, so the button restores it once. The listener is
   * notified even when last is null (no activity or nothing saved).
   */
  private void openLastPosition(View v) {
    String last = null;
    Context c = getActivity();

    if (c != null) {
      SharedPreferences sp =
          c.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
      last = sp.getString("lastBrowserPosition", null);

      // Reset last position
      SharedPreferences.Editor editor = sp.edit();
      editor.putString("lastBrowserPosition", null);
      editor.apply();
    }

    notifyListener(last, true);

    // Only tablets hide the button here; on phones its visibility is left as it was.
    if (RulesApplication.isTablet())
      rootView.findViewById(R.id.last_position_button).setVisibility(View.GONE);
  }

  /**
   * Always opens the popup; toggleMenu is the variant that closes it when open.
   */
  private void toggleMenuFromButton(View v) {
    menuController.open();
  }

  private void clickSearch(View v) {
    try {
      Activity a = getActivity();
      if (a == null)
        return;

      // Hands off to the activity's search handling; any exception is recorded rather than thrown.
      a.onSearchRequested();
    }

    catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(
          new RuntimeException(
              "Error clickSearch() in FragmentMenu: " + e.getMessage()));
    }
  }

  /**
   * Item view currently highlighted; unsetSelected restores its normal background before another
   * is chosen.
   */
  private View mSelectedChild = null;
  private MenuListener listener;
  private MenuController menuController;
  /**
   * elapsedRealtime of the last accepted item click, used for the one-second phone debounce in
   * buildMenuItems.
   */
  private long lastClickTime = 0;

  /**
   * The flag defaults to true and is cleared only inside the delayed runnable when the message is
   * actually shown. If the app stops within the 500 ms, the disclaimer is tried again on the next
   * start.
   */
  private void showDisclaimerOnce() {
    Context c = getContext();
    Context activity = getActivity();

    if (c == null || activity == null)
      return;

    final SharedPreferences sp =
        activity.getSharedPreferences("app_pref", Context.MODE_PRIVATE);

    if (sp.getBoolean("first_show_msg", true)) {
      Handler h = new Handler(Looper.getMainLooper());
      h.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              Activity a = getActivity();

              // Checked again because the fragment may have been detached or the app stopped
              // during the delay.
              if (a == null || RulesApplication.isStopped)
                return;

              SharedPreferences.Editor editor = sp.edit();
              editor.putBoolean("first_show_msg", false);
              editor.apply();

              RulesApplication.showMessage(
                  getActivity(), "disclaimer");
            }
          },
          500
      );
    }
  }

  @Override
  public void onResume() {
    // On tablets this updates the last-position button from the saved preference and applies any
    // pending ActivityBrowser.lastPosition.
    super.onResume();

    // Highlight in menu
    if (RulesApplication.isTablet() && rootView != null)
      highlightSelected(true, null);
  }

  @Override
  public void onStart() {
    // Set before showDisclaimerOnce so its delayed runnable sees the started state.
    RulesApplication.isStopped = false;

    showDisclaimerOnce();
    super.onStart();
  }

  @Override
  public void onStop() {
    // A disclaimer runnable still pending sees true and returns without clearing the first-show
    // flag.
    RulesApplication.isStopped = true;
    super.onStop();
  }

  @Override
  protected void handleArguments(Bundle args) {
    Log.d("FragmentMenu", "handleArguments(): start");

    if (args == null) {
      Log.d("FragmentMenu", "handleArguments(): args = null");
      return;
    }

    // A "selected" string becomes the highlighted item; missing arguments or a missing key are
    // only logged.
    String st = args.getString("selected");

    if (st == null) {
      Log.d("FragmentMenu", "handleArguments(): st = null");
    }

    else
      setSelected(st);
  }

  /**
   * v is a group header whose parent is the group view holding group_items. The method flips
   * visibility, indicator and background. Only an expand with scroll can move the view.
   */
  public void toggleGroup(View v, Boolean scroll) {
    View parent = (View) v.getParent();
    View group = parent.findViewById(R.id.group_items);
    ImageView indicator = v.findViewById(R.id.group_indicator);

    if (group.getVisibility() == View.VISIBLE) {
      group.setVisibility(View.GONE);
      indicator.setImageResource(R.drawable.ic_group_collapsed);
      v.setBackgroundResource(R.drawable.bg_group_collapsed);
    }

    else {
      group.setVisibility(View.VISIBLE);
      indicator.setImageResource(R.drawable.ic_group_expanded);
      v.setBackgroundResource(R.drawable.bg_group_expanded);

      if (scroll) {
        int top = parent.getTop() + rootView.findViewById(R.id.menu_container).getTop();
        View scrollView = rootView.findViewById(R.id.scroll_view);
        int screenHeight =
            getResources().getDisplayMetrics().heightPixels;

        // Scrolls only when the expanded group starts more than half a screen below the scroll
        // position, placing it a sixth of a screen from the top. E.g. top 1500, scrollY 0, screen
        // height 1200: 1500 > 600, so scroll to 1300 after 100 ms.
        if (top - scrollView.getScrollY() > screenHeight / 2) {
          Handler h = new Handler(Looper.getMainLooper());
          h.postDelayed(new ScrollRunnable(Math.max(top - screenHeight / 6, 0)),
              100);
        }
      }
    }
  }

  // Builds the menu groups and their items
  protected void buildMenuItems() {
    // Listeners are created and the three buttons wired before the activity check, so the buttons
    // work even when no groups are built.
    View.OnClickListener searchListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clickSearch(v);
      }
    };

    // Search button
    View b = rootView.findViewById(R.id.search_button);
    b.setOnClickListener(searchListener);

    // Show menu
    b = rootView.findViewById(R.id.menu_button);
    b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleMenuFromButton(v);
      }
    });

    // Open last position
    b = rootView.findViewById(R.id.last_position_button);
    b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openLastPosition(v);
      }
    });

    View.OnClickListener toggleListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleGroup(v, true);
      }
    };

    // Item clicks within 1000 ms of the last accepted one are dropped on phones; tablets are not
    // debounced.
    final long DELAY = 1000;
    final View.OnClickListener browserListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!RulesApplication.isTablet() &&
            SystemClock.elapsedRealtime() - lastClickTime < DELAY)
          return;

        lastClickTime = SystemClock.elapsedRealtime();

        onBrowserItemClick(v);
      }
    };

    Activity a = getActivity();
    if (a == null)
      return;

    // Fills BrowserView.sectionIndex, which everything below reads.
    BrowserView.loadSections(a);

    LinearLayout menu = rootView.findViewById(R.id.menu_container);
    LayoutInflater inflater = a.getLayoutInflater();

    // Phones get a header before the first section; the second and third headers go before the
    // sections at secondSectionStart and thirdSectionStart.
    if (!RulesApplication.isTablet()) {
      TextView tv = (TextView) inflater.inflate(R.layout.menu_section_header, menu, false);

      tv.setText(R.string.section_first_title);
      menu.addView(tv);
    }

    int sectionCount = BrowserView.sectionIndex.sectionNames.size();
    for (int i = 0; i < sectionCount; i++) {
      if (i == BrowserView.secondSectionStart) {
        TextView tv = (TextView) inflater.inflate(R.layout.menu_section_header, menu, false);

        tv.setText(R.string.section_second_title);
        menu.addView(tv);
      }

      if (i == BrowserView.thirdSectionStart) {
        TextView tv = (TextView) inflater.inflate(R.layout.menu_section_header, menu, false);

        tv.setText(R.string.section_third_title);
        menu.addView(tv);
      }

      // A name splits on "_": the first part is the title, the second the subtitle, and any
      // further parts are ignored.
      String titleParts[] = BrowserView.sectionIndex.sectionNames.get(i).split("_");

      View group = inflater.inflate(R.layout.menu_group, menu, false);

      group.setId(100 + i);
      group.findViewById(R.id.group_header).setOnClickListener(toggleListener);

      ((TextView) group.findViewById(R.id.title)).setText(titleParts[0]);
      TextView tv = group.findViewById(R.id.subtitle);

      if (titleParts.length > 1)
        tv.setText(titleParts[1]);

      else
        tv.setVisibility(View.GONE);

      menu.addView(group);
      ViewGroup items = group.findViewById(R.id.group_items);

      // Section i owns sectionLength[i] consecutive subsections starting at sectionStart[i] in the
      // global subsection list.
      int itemCount = BrowserView.sectionIndex.sectionLength[i];
      for (int ii = 0; ii < itemCount; ii++) {
        int itemIndex = BrowserView.sectionIndex.sectionStart[i] + ii;
        String itemTitleParts[] = BrowserView.sectionIndex.subsectionNames.get(itemIndex).split("_");
        View groupItem =
            inflater.inflate(R.layout.menu_group_item, menu, false);

        // The id uses the global itemIndex, not the position within the group.
        groupItem.setId(200 + itemIndex);
        groupItem.setOnClickListener(browserListener);

        tv = groupItem.findViewById(R.id.title);
        tv.setText(itemTitleParts[0]);

        tv = groupItem.findViewById(R.id.subtitle);

        if (itemTitleParts.length > 1)
          tv.setText(itemTitleParts[1]);

        else {
          // Items without a subtitle get 10 dp more bottom padding and 6 dp more top padding on
          // the title.
          tv.setVisibility(View.GONE);

          groupItem.setPadding(
              groupItem.getPaddingLeft(),
              groupItem.getPaddingTop(),
              groupItem.getPaddingRight(),
              groupItem.getPaddingBottom() + RulesApplication.dpToPx(10));

          tv = groupItem.findViewById(R.id.title);

          tv.setPadding(
              tv.getPaddingLeft(),
              tv.getPaddingTop() + RulesApplication.dpToPx(6),
              tv.getPaddingRight(),
              tv.getPaddingBottom());
        }

        items.addView(groupItem);
      }
    }

    // Empty last item
    TextView tv =
        (TextView) inflater.inflate(R.layout.menu_section_header, menu, false);
    // The blank trailing header leaves space after the last group.
    tv.setText("");
    menu.addView(tv);
  } // buildMenuItems()

  /**
   * Returns true only when it closed the popup, so the caller can tell whether the event was used.
   */
  public Boolean closeMenuIfOpen() {
    if (menuController.isOpen()) {
      menuController.close();
      return true;
    }

    return false;
  }

  public void setSelected(String url) {
    unsetSelected();

    // The length check runs before the p letters are stripped.
    if (url.length() < 3) {
      Log.d("FragmentMenu",
          "menuSetSelected(): url length < 3");
      return;
    }

    // Every letter p is removed, then the rest splits on "_" or "#". E.g. "p3_5#x" gives
    // ["3","5","x"], group view 103 and child 5 of its items. Only the first digit names the
    // group, and a non-numeric token makes parseInt throw.
    url = url.replace("p", "");

    String p[] = url.split("_|#");
    int groupId = 100 + Integer.parseInt(p[0].charAt(0) + "");

    // The item number is the 0-based index of the page in its group, as loadSections numbers it.
    mSelectedChild = ((ViewGroup) rootView.findViewById(groupId).findViewById(
        R.id.group_items)).getChildAt(Integer.parseInt(p[1]));

    if (mSelectedChild != null) {
      mSelectedChild.setBackgroundResource(R.color.menu_item_selected);
      // Stores "group_item" for highlightSelected, which expands that group and then clears the
      // field.
      ActivityBrowser.lastPosition = p[0] + "_" + p[1];
      highlightSelected(false, mSelectedChild);
    }

    else
      Log.d("FragmentMenu", "mSelectedChild = null");
  }

  public void unsetSelected() {
    if (mSelectedChild != null)
      mSelectedChild.setBackgroundResource(R.drawable.bg_menu_item);

    else
      Log.d("FragmentMenu", "menuUnsetSelected(): mSelectedChild = null");

    // Cleared even when nothing was selected, so a later call never restyles an old view.
    mSelectedChild = null;
  }

  public void setListener(MenuListener l) {
    listener = l;
  }

  public void notifyListener(String id, Boolean fromMenu) {
    // Without a listener the selection is dropped silently.
    if (listener != null)
      listener.onItemSelected(id, fromMenu);
  }

  public void toggleMenu() {
    if (menuController.isOpen())
      menuController.close();

    else
      menuController.open();
  }

  /**
   * resetLastPos (true from onResume) updates the last-position button from the saved preference.
   * itemView, when given, is scrolled to instead of its group.
   */
  public void highlightSelected(Boolean resetLastPos, View itemView) {
    Context c = getActivity();

    // Show the last position button only if a last position is saved
    if (c != null && resetLastPos) {
      SharedPreferences sp =
          c.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
      String lastPos = sp.getString("lastBrowserPosition", null);

      // Open last position button
      rootView.findViewById(R.id.last_position_button).setVisibility(
          lastPos == null? View.GONE : View.VISIBLE);
    }

    String lastPos = ActivityBrowser.lastPosition;
    if (lastPos != null) {
      // Splits on "#", "@" or "/" and keeps the first token; e.g. "4_2#a" gives "4_2", group view
      // 104. The static field is consumed so the same position is applied once.
      String tokens[] = lastPos.split("#|@|/");
      ActivityBrowser.lastPosition = null;

      String p[] = tokens[0].split("_");
      int groupId = 100 + Integer.parseInt(p[0].charAt(0) + "");

      // The target group is expanded and every other group is collapsed. The loop bound must match the
      // number of groups built, otherwise findViewById returns null.
      for (int i = 0; i < BrowserView.sectionIndex.sectionNames.size(); i++) {
        int id = 100 + i;
        View group = rootView.findViewById(id);
        View groupChildren = group.findViewById(R.id.group_items);

        if (id == groupId) {
          if (groupChildren.getVisibility() == View.GONE) {
            toggleGroup(group.findViewById(R.id.group_header), false);

            // Scroll to group
            if (itemView == null) {
              Handler h = new Handler(Looper.getMainLooper());
              h.postDelayed(new ScrollRunnable(group), 50);
            }
          }
        }

        else {
          if (groupChildren.getVisibility() != View.GONE)
            toggleGroup(group.findViewById(R.id.group_header), false);
        }
      }

      // Scroll to item
      if (itemView != null) {
        Handler h = new Handler(Looper.getMainLooper());
        // Posted later than the 50 ms group scroll and after toggleGroup's layout changes, so the
        // item's positions are current.
        h.postDelayed(new ScrollRunnable(itemView), 100);
      }
    }
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                 Bundle savedInstanceState)
  {
    // rootView must be set before buildMenuItems and MenuController, which both look up views in
    // it.
    rootView = inflater.inflate(R.layout.fragment_menu, container, false);

    // Subtitle
    if (RulesApplication.isTablet())
      rootView.findViewById(R.id.app_subtitle).setVisibility(View.GONE);

    // Icons
    IconScroller iconScroller = rootView.findViewById(R.id.icon_scroller);

    if (RulesApplication.isTablet()) {
      iconScroller.setVisibility(View.GONE);
    }

    else {
      // The listener is read at click time, so setListener may come after view creation.
      iconScroller.setOnIconClickListener(new IconScroller.OnIconClickListener() {
        @Override
        public void onIconClick(int position) {
          if (listener != null)
            listener.onIconSelected(position);
        }
      });

      for (int i = 0, c = iconIds.length; i < c; i++)
        iconScroller.addIcon(iconIds[i], labelIds[i]);
    }

    buildMenuItems();

    // Setup menu controller

    menuController = new MenuController(
        getActivity(), (ViewGroup) rootView);

    menuController.setCallback(
        new MenuController.Callback() {
          @Override
          public void onCreateItems(ArrayList<MenuController.Item> items) {
            // The order sets the indices onItemClick switches on: 0 about, 1 to 3 the pages, 4
            // settings.
            items.add(new MenuController.Item(getString(R.string.popup_about), R.drawable.ic_popup_about));
            items.add(new MenuController.Item(getString(R.string.popup_page_first), R.drawable.ic_popup_page_first));
            items.add(new MenuController.Item(getString(R.string.popup_page_second), R.drawable.ic_popup_page_second));
            items.add(new MenuController.Item(getString(R.string.popup_page_third), R.drawable.ic_popup_page_third));
            items.add(new MenuController.Item(getString(R.string.popup_settings), R.drawable.ic_popup_settings));
          }

          @Override
          public void onItemClick(int item) {
            switch (item) {
              case 0:
                DialogFragment dialog = new AboutDialogFragment();

                if (getActivity() != null)
                  dialog.show(getActivity().getSupportFragmentManager(), "about");

                break;

              case 1:
                // The fixed position strings use the same "group_item" format as menu items, with
                // fromMenu false.
                notifyListener("7_0", false);
                break;

              case 2:
                notifyListener("7_1", false);
                break;

              case 3:
                notifyListener("7_2", false);
                break;

              case 4:
                RulesApplication.launchActivity(getActivity(), ActivityPreferences.class);
                break;
            }
          }

          @Override
          public void onUpdateItems(ArrayList<MenuController.Item> items) {
            ContextHelper.getLocale(getResources()).getLanguage();
          }
        }
    );

    return rootView;
  }
}
