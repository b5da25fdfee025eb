/*
 * Shows one rules article as a no-title dialog. onCreate reads the parent and article keys from
 * the arguments and picks a dialog style from the saved view-style preference and the screen size.
 * onCreateView inflates the layout and calls loadContent to fill it. loadContent queries the items
 * provider twice: first for the article's own row, to build a header, then for its child rows,
 * whose text it splits into paragraphs, groups and colored rule blocks added to the container.
 * loadContent reads the style id and text color set in onCreate, so onCreate must run first.
 */
package app.browser;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import by.dratalix.rules.R;
import by.dratalix.rules.RulesApplication;
import by.dratalix.rules.RulesProvider;
import by.dratalix.rules.view.BrowserView;
import widget.RuleItemView;

public class ArticleFragment extends DialogFragment {

    private View rootView;
    private String parent;
    private String article;
    private int textColor;
    /**
     * Starts as the raw preference value, 0 or 1. onCreate then replaces it with a style resource
     * id, which loadContent compares against the standard styles to choose the rule frame.
     */
    private int viewStyle = 0;

    /**
     * Background colors for rule blocks as packed ARGB ints, indexed by the one- or two-digit
     * prefix of a rule item. There are 11 entries, so only indices 0 to 10 are valid; any other
     * index falls back to green.
     */
    private static final int[] BACKGROUND_COLORS = {
        -30720,
        -6750208,
        -6724096,
        -2430175,
        -5445601,
        -3570391,
        -2597331,
        -2609616,
        -7595739,
        -13428711,
        -4608,
    };

    /**
     * The keys written here must match the ones onCreate reads back from getArguments.
     */
    public static Bundle newArguments(String parent, String article) {
        Bundle args = new Bundle();
        args.putString("parent", parent);
        args.putString("article", article);
        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        // With no activity, the arguments are not read and no style is set, so parent and article
        // stay null.
        if (context == null) return;

        Bundle args = getArguments();
        if (args != null) {
            parent = args.getString("parent");
            article = args.getString("article");
        }

        Context appCtx = getContext();
        if (appCtx != null) {
            // The preference is stored as a string. A value of "1" selects the alternate style and
            // any other number selects the standard one.
            viewStyle = Integer.parseInt(context.getSharedPreferences(appCtx.getPackageName() + "_preferences",
                Context.MODE_PRIVATE).getString("viewstyle", "0"));
        }
        if (RulesApplication.isTablet()) {
            if (viewStyle == 1) viewStyle = R.style.ArticleDialog_Large_Alternate;
            else viewStyle = R.style.ArticleDialog_Large;
        }
        else {
            if (viewStyle == 1) viewStyle = R.style.ArticleDialog_Alternate;
            else viewStyle = R.style.ArticleDialog;
        }
        setStyle(STYLE_NO_TITLE, viewStyle);

        // Reads articleTextColor from the chosen style as a color resource reference. textColor
        // then colors the header, the paragraphs and the subheaders built in loadContent.
        TypedArray tArray = context.getTheme().obtainStyledAttributes(viewStyle, new int[]{R.attr.articleTextColor});
        if (tArray != null) {
            textColor = getResources().getColor(tArray.getResourceId(0, 0));
            tArray.recycle();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_article, container, false);

        rootView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Tablets get 10dp of padding on every side; phones get 8dp horizontal and 4dp vertical.
        if (RulesApplication.isTablet()) {
            int padding = RulesApplication.dpToPx(10);
            rootView.findViewById(R.id.container).setPadding(padding, padding, padding, padding);
        }
        else {
            int paddingV = RulesApplication.dpToPx(4), paddingH = RulesApplication.dpToPx(8);
            rootView.findViewById(R.id.container).setPadding(paddingH, paddingV, paddingH, paddingV);
        }

        loadContent(parent, article);

        return rootView;
    }

    private void loadContent(String parent, String article) {
        FragmentActivity ctx = getActivity();
        if (ctx == null) return;

        String title = "";
        Cursor itemsCursor = null;
        try {
            // Finds the article's own row by its parent and name. The first match in sort order
            // gives column 5 as the number and column 7 as the text, so the header reads like
            // "<b>3.</b> text".
            itemsCursor = ctx.getContentResolver().query(RulesProvider.ItemsColumns.contentUri, BrowserView.COLUMNS,
                "parent='" + parent + "' AND name='" + article + "'", null, "sort");
            if (itemsCursor != null && itemsCursor.getCount() >= 1) {
                itemsCursor.moveToFirst();
                title = "<b>" + itemsCursor.getString(5) + ".</b> " + itemsCursor.getString(7);
            }
            else {
                // First item not found: only this dialog goes away.
                dismiss();
                return;
            }
        }
        catch (Exception ie) {
            // On a query failure the error is recorded and title stays empty, so an empty header
            // is still added below.
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Get title from DB in loadResp() exception: " + ie.getMessage()));
        }
        finally {
            if (itemsCursor != null) itemsCursor.close();
        }

        // Show the title at the top of the article
        LinearLayout articleLayout = rootView.findViewById(R.id.container);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView textHeader = new TextView(ctx);
        textHeader.setLayoutParams(layoutParams);
        textHeader.setTextColor(textColor);
        textHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textHeader.setText(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY));

        textHeader.setBackgroundResource(R.drawable.article_title_background);
        int paddingHor = RulesApplication.dpToPx(4), paddingVer = RulesApplication.dpToPx(8);
        textHeader.setPadding(paddingHor, paddingVer, paddingHor, paddingVer);

        articleLayout.addView(textHeader);

        int cnt = 0;
        itemsCursor = null;
        try {
            itemsCursor = ctx.getContentResolver().query(RulesProvider.ItemsColumns.contentUri, BrowserView.COLUMNS,
                "parent='" + parent + "_" + article + "'", null, "sort");
            if (itemsCursor != null) cnt = itemsCursor.getCount();
            if (cnt < 1) return;

            LinearLayout.LayoutParams blockParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            // Rule blocks and subheaders share these params, which leave a 4dp gap below each
            // block.
            blockParams.setMargins(RulesApplication.dpToPx(0), RulesApplication.dpToPx(0), RulesApplication.dpToPx(0), RulesApplication.dpToPx(4));

            String parLabel = getString(R.string.article_subheader);
            for (int c = 0; c < cnt; c++) {
                // Column 7 holds the paragraph text, optionally followed by // and a rule section.
                // For example, "Intro//1)A;B|2)C" gives the paragraph Intro and the groups "1)A;B"
                // and "2)C".
                itemsCursor.moveToPosition(c);

                // Получение описания и разбивка на смысловые части
                String[] descList = itemsCursor.getString(7).split("//");

                // Create the text view and set layout parameters
                TextView textView = new TextView(ctx);
                // Reuses the header's params, which have no margin. Rule blocks use blockParams
                // with a 4dp bottom margin.
                textView.setLayoutParams(layoutParams);
                textView.setTextColor(textColor);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                // Load value in text view
                if (itemsCursor.getString(5) != null && !itemsCursor.getString(5).trim().isEmpty()) {
                    // The label is column 5 when it has non-blank text. Otherwise it is column 2
                    // plus one, so a row with 0 there and no label reads "1.".
                    textView.setText(HtmlCompat.fromHtml("<b>" + itemsCursor.getString(5).trim() + ".</b> " +
                        descList[0], HtmlCompat.FROM_HTML_MODE_LEGACY));
                } else {
                    textView.setText(HtmlCompat.fromHtml("<b>" + (itemsCursor.getInt(2) + 1) + ".</b> " +
                        descList[0], HtmlCompat.FROM_HTML_MODE_LEGACY));
                }
                int paddingHorSpace = RulesApplication.dpToPx(4), paddingVerSpace = RulesApplication.dpToPx(6);
                textView.setPadding(paddingHorSpace, paddingVerSpace, paddingHorSpace, RulesApplication.dpToPx(4));

                articleLayout.addView(textView);

                if (descList.length >= 2) {
                    // Groups are separated by | and items within a group by ; and each item
                    // becomes its own block.
                    String[] subList = descList[1].split("\\|");

                    int group = 0;
                    for (String sub : subList) {
                        // A centered italic label is inserted only under parent 6_1, and only
                        // before the second and later groups, never before the first.
                        if (group > 0 && parent.equals("6_1")) {
                            // Add the separator label between the sub-lists
                            TextView textSubHeader = new TextView(ctx);
                            textSubHeader.setLayoutParams(blockParams);
                            textSubHeader.setTextColor(textColor);
                            textSubHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            textSubHeader.setText(parLabel);
                            textSubHeader.setGravity(Gravity.CENTER_HORIZONTAL);
                            textSubHeader.setTypeface(null, Typeface.ITALIC);

                            textSubHeader.setBackgroundResource(R.drawable.article_subheader_background);

                            articleLayout.addView(textSubHeader);
                        }

                        String[] argList = sub.split(";");
                        for (String arg : argList) {
                            // An "N)" or "NN)" prefix selects the background color
                            int colorId = Color.GREEN;
                            // A one-digit prefix such as "3)Stop" gives index 3 and the text
                            // "Stop"; "10)Yield" gives index 10 and the text "Yield". Without a
                            // prefix, colorId keeps Color.GREEN, which is a negative int, so the
                            // range check below falls back to a green background. Prefixes 11 to
                            // 99 also fall outside the table.
                            if (arg.matches("\\d\\).*")) {
                                colorId = Integer.parseInt("" + arg.charAt(0));
                                arg = arg.substring(2);
                            }
                            else if (arg.matches("\\d\\d\\).*")) {
                                colorId = Integer.parseInt(arg.substring(0, 2));
                                arg = arg.substring(3);
                            }

                            RuleItemView ruleView = new RuleItemView(ctx);
                            ruleView.setLayoutParams(blockParams);
                            ruleView.setTextSize(16);
                            ruleView.setText(arg);
                            ruleView.setBackgroundColor(colorId >= 0 && colorId < BACKGROUND_COLORS.length ? BACKGROUND_COLORS[colorId] : Color.GREEN);

                            // Indices 3 and 4 get black text and index 10 gets dark red text.
                            // Every other value, including the no-prefix case, gets white text.
                            switch (colorId) {
                                case 3:
                                case 4:
                                    ruleView.setTextColor(Color.BLACK);
                                    break;
                                case 10:
                                    ruleView.setTextColor(0xFFCC0000);
                                    break;
                                default:
                                    ruleView.setTextColor(Color.WHITE);
                            }

                            // Both standard styles use rule_frame and both alternate styles use
                            // rule_frame_alternate.
                            if (viewStyle == R.style.ArticleDialog || viewStyle == R.style.ArticleDialog_Large)
                                ruleView.setFrame(R.drawable.rule_frame);
                            else ruleView.setFrame(R.drawable.rule_frame_alternate);

                            articleLayout.addView(ruleView);
                        }

                        group++;
                    }
                }
            }
        }
        catch (Exception ie) {
            // If a failure happens partway through, the blocks added so far stay in place, the
            // error is recorded and the remaining rows are skipped.
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Get all records from DB in loadResp() exception: " + ie.getMessage()));
        }
        finally {
            if (itemsCursor != null) itemsCursor.close();
        }
    }
}
