/*
 * Shows one sign's entry from the rules provider: a page title, an optional bold heading, a row of
 * images and HTML text whose links go to the rule-selection listener. The sign is picked by an
 * index into ActivitySignPreview.signNames, taken from the "sign" argument on first creation or
 * from saved state afterwards. onCreateView draws it at once through showSign. showSign can be
 * called again to switch signs; it rebuilds the sections container and records the new index.
 */
package app.browser;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.ui.HtmlRenderer;
import app.widget.ImageFlowLayout;
import by.dratalix.rules.R;
import by.dratalix.rules.RulesApplication;
import by.dratalix.rules.RulesProvider;
import by.dratalix.rules.activity.ActivitySignPreview;

public class SignPreviewFragment extends BaseFragment {
    /**
     * Inner, non-static class so that LinkHandler can reach the fragment's listener field;
     * LinkMovementMethod makes the rendered links respond to taps.
     */
    public class HtmlTextView extends AppCompatTextView {
        public HtmlTextView(Context context) {
            super(context);
        }
        public void setHtmlText(String text) {
            HtmlRenderer htmlRenderer = new LinkHandler();
            htmlRenderer.linkColor = ActivitySignPreview.linkColor;
            setText(htmlRenderer.toSpanned(text));
            setMovementMethod(LinkMovementMethod.getInstance());
        }


        /**
         * A tapped link's URL is passed unchanged as the rule target. loadImage returns null, so
         * images inside the text are not drawn; the sign's images are shown by ImageFlowLayout
         * instead.
         */
        private class LinkHandler extends HtmlRenderer {

            @Override
            public void onLinkClick(View widget, String url) {
                if (listener != null) {
                    listener.onRuleSelected(url);
                }
            }

            @Override
            public Drawable loadImage(String url) {
                return null;
            }


        }
    }

    private RulesApplication.OnRuleSelectedListener listener;
    /**
     * Index into ActivitySignPreview.signNames; it defaults to 0 when neither arguments nor saved
     * state supply one.
     */
    private int signIndex = 0;

    /**
     * The index is stored under "sign", which onCreate reads back.
     */
    public static SignPreviewFragment newInstance(int signIndex) {
        SignPreviewFragment fragment = new SignPreviewFragment();
        Bundle args = new Bundle();
        args.putInt("sign", signIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("sign", signIndex);
    }

    public void showSign(int index) {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        // Kept so that the saved state brings back the sign shown last.
        signIndex = index;
        // Each entry is split into parent and name at "#", and a leading "i" is dropped from the
        // name: "1_2#i5" gives parent "1_2" and name "5". names[1] is read, so an entry needs a
        // "#".
        String [] names = ActivitySignPreview.signNames[index].split("#");
        if (names.length > 0 && names[1].startsWith("i")) {
            names[1] = names[1].substring(1);
        }
        Cursor h1Cursor = context.getContentResolver().query(RulesProvider.ItemsColumns.contentUri,
                new String[]{ "title" },
                "name='" + names[0] + "'",
                null, "sort");
        if (h1Cursor != null) {
            // This cursor supplies the page title from the item named by the parent part; with no
            // such item the title is left empty.
            String title = h1Cursor.moveToPosition(0) ? h1Cursor.getString(0) : "";
            TextView rulesTitle = rootView.findViewById(R.id.rulesTitle);
            rulesTitle.setText(title);
            h1Cursor.close();
        }

        Cursor sectionCursor = null;
        String title = "";
        String text = "";
        String images = "";
        try {
            // The first row by sort supplies title (3), images (4) and text (5); with no row all
            // three stay "".
            sectionCursor = context.getContentResolver().query(RulesProvider.ItemsColumns.contentUri, new String[] {
                            "parent",
                            "sort",
                            "name",
                            "title",
                            "images",
                            "text"
                    },
                    "parent='" + names[0] + "' AND " +
                            "name='" + names[1] + "'",
                    null, "sort");
            if (sectionCursor != null && sectionCursor.getCount() > 0) {
                sectionCursor.moveToPosition(0);
                title = sectionCursor.getString(3);
                text = sectionCursor.getString(5);
                images = sectionCursor.getString(4);
            } else {
                ((LinearLayout) rootView.findViewById(R.id.sections)).removeAllViews();
            }
        }
        finally {
            if (sectionCursor != null) {
                sectionCursor.close();
            }
        }
        ViewGroup sectionsView = rootView.findViewById(R.id.sections);
        // Removes the previous sign's views, so repeated showSign calls replace the content
        // instead of adding to it.
        sectionsView.removeAllViews();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        HtmlTextView titleView = new HtmlTextView(context);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setLayoutParams(params);
        titleView.setTextColor(ActivitySignPreview.accentColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ActivitySignPreview.textSize);
        // A title with a space gets its own bold line. A one-word title such as "5" is instead put
        // in front of the text in bold, as "<b>5</b> text".
        if (title.contains(" ")) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setHtmlText(title);
        }
        else {
            titleView.setVisibility(View.GONE);
            text = "<b>" + title + "</b> " + text;
        }

        HtmlTextView content = new HtmlTextView(context);
        content.setLayoutParams(params);
        content.setTextColor(ActivitySignPreview.accentColor);
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, ActivitySignPreview.textSize);
        content.setHtmlText(text);

        // These values are raw pixels, unlike the image margins below, which go through dpToPx.
        titleView.setPadding(16, 4, 16, 4);
        content.setPadding(16, 4, 16, 4);

        ImageFlowLayout imgContainer = new ImageFlowLayout(context);
        imgContainer.setLayoutParams(params);
        imgContainer.setBackgroundColor(ActivitySignPreview.selectedColor);
        // On Android 9 only, the scale is also divided by the screen density: textSize 14 at
        // density 2.0 gives 0.3 instead of 0.6.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            imgContainer.scale = 0.6f * ActivitySignPreview.textSize / 14f / metrics.density;
        } else {
            imgContainer.scale = 0.6f * ActivitySignPreview.textSize / 14f;
        }
        // images is a ";"-separated list of names, each loaded through
        // RulesApplication.loadDrawable; an empty or one-char value hides the container.
        if (images.length() > 1) {
            String[] imgArray = images.split(";");
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            imageParams.setMargins(RulesApplication.dpToPx(4), RulesApplication.dpToPx(6), RulesApplication.dpToPx(4), RulesApplication.dpToPx(6));
            for (String img : imgArray) {
                ImageView imageView = new ImageView(context);
                imageView.setLayoutParams(imageParams);
                imageView.setImageDrawable(RulesApplication.loadDrawable(img));
                imgContainer.addView(imageView);
            }
            imgContainer.setVisibility(View.VISIBLE);
        }
        else {
            imgContainer.setVisibility(View.GONE);
        }

        // Order on screen: heading, images, then text.
        sectionsView.addView(titleView);
        sectionsView.addView(imgContainer);
        sectionsView.addView(content);
    }

    /**
     * Intentionally does nothing here; the sign index comes from onCreate instead.
     */
    @Override
    protected void handleArguments(Bundle args) {

    }

    public void setListener(RulesApplication.OnRuleSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments, so after recreation the sign shown last
        // comes back, not the first one requested.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                signIndex = args.getInt("sign");
            }
        }
        else {
            signIndex = savedInstanceState.getInt("sign");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_sign_preview, container, false);
        // Needs rootView to be set on the line above, since showSign looks up its views there.
        showSign(signIndex);

        return rootView;
    }
}
