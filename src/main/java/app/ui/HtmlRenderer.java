/*
 * Entry point for turning HTML into styled text. Subclasses supply image loading and link
 * handling. toSpanned runs a new tag-soup parser, configured with a shared HTML schema, through an
 * HtmlParser.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.view.View;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public abstract class HtmlRenderer {
    public int linkColor = Color.BLUE;

    /**
     * The nested holder class is initialised on first use, so the schema is built once and then
     * shared by every parse.
     */
    private abstract static class SchemaHolder {
        private static final HTMLSchema schema = new HTMLSchema();
    }

    public Spanned toSpanned(String htmlString) {
        // A new reader per call; separate calls share only the schema.
        Parser reader = new Parser();
        try {
            reader.setProperty("http://www.ccil.org/~cowan/tagsoup/properties/schema",
                    HtmlRenderer.SchemaHolder.schema);
        } catch (SAXNotRecognizedException e) {
            throw new RuntimeException(e);
        } catch (SAXNotSupportedException e) {
            throw new RuntimeException(e);
        }
        HtmlParser parser = new HtmlParser(htmlString, this, reader, this.linkColor);
        return parser.parse();
    }

    public abstract void onLinkClick(View v, String url);

    public abstract Drawable loadImage(String source);
}
