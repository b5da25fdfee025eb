/*
 * Renders small HTML snippets through an HtmlRenderer whose link handler does nothing and whose
 * image loader returns nothing, then inspects the resulting spans. Expected results: bold and
 * italic style spans for strong and em, and foreground colours for font tags, nested ones
 * included. A missing or unparseable colour gives no colour span, and a paragraph's bgcolor gives
 * a background span.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HtmlRendererTest {

    private static Spanned render(String html) {
        // The anonymous subclass supplies the two callbacks the renderer needs; loadImage returns
        // null, so no image is ever drawn.
        return new HtmlRenderer() {
            @Override
            public void onLinkClick(View v, String url) { }

            @Override
            public Drawable loadImage(String source) {
                return null;
            }
        }.toSpanned(html);
    }

    /** The span of the given kind covering the word; the first one when several do. */
    private static <T> T spanOn(Spanned text, String word, Class<T> kind) {
        // Finds the word in the plain text, so only its first occurrence is checked.
        int at = text.toString().indexOf(word);
        return text.getSpans(at, at + word.length(), kind)[0];
    }

    @Test
    public void tagsGiveTheirStyleAndColour() {
        Spanned text = render("<strong>strong</strong> <em>em</em>");
        assertEquals(Typeface.BOLD, spanOn(text, "strong", StyleSpan.class).getStyle());
        assertEquals(Typeface.ITALIC, spanOn(text, "em", StyleSpan.class).getStyle());

        // Nested fonts: each word keeps the colour of its own tag.
        text = render("<font color=\"#0000FF\">outer <font color=\"#CC0000\">inner</font> tail</font>");
        // #0000FF comes back as 0xFF0000FF: the parsed colour gets full alpha.
        assertEquals(0xFF0000FF, spanOn(text, "outer", ForegroundColorSpan.class).getForegroundColor());
        assertEquals(0xFF0000FF, spanOn(text, "tail", ForegroundColorSpan.class).getForegroundColor());
        // "outer inner tail" puts "inner" at characters 6 to 10, so the range 7 to 11 lies inside
        // it, and the first span found there is expected to be the inner red one.
        assertEquals(0xFFCC0000, text.getSpans(7, 11, ForegroundColorSpan.class)[0].getForegroundColor());

        // A font with no colour or an unknown one leaves the text as it is.
        text = render("<font>plain</font> <font color=\"nocolour\">word</font>");
        assertEquals("plain word", text.toString());
        assertEquals(0, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);

        text = render("<p bgcolor=\"#00FF00\">green</p>");
        // Color.GREEN is 0xFF00FF00, the opaque form of #00FF00.
        assertEquals(Color.GREEN, spanOn(text, "green", BackgroundColorSpan.class).getBackgroundColor());
    }
}
