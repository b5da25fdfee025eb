package app.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.view.View;

import h2.f_2;
import h2.h_2;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public abstract class HtmlRenderer {
    public int linkColor = Color.BLUE;

    private abstract static class SchemaHolder {
        private static final f_2 schema = new f_2();
    }

    public Spanned toSpanned(String htmlString) {
        h_2 reader = new h_2();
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
