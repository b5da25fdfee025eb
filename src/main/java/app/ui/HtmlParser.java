/*
 * Converts an HTML string into styled Android text by acting as the SAX handler for a tag-soup
 * reader. Text arrives through characters with its whitespace collapsed. Each opening tag drops a
 * zero-width marker object at the current end of the builder. The matching closing tag finds the
 * latest marker of that kind, removes it, and spans the text from the marker's position to the end
 * with the real style. Images become an inline replacement character, links become clickable spans
 * that report to the renderer, and parse finally trims paragraph spans and drops one trailing
 * newline.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.ParagraphStyle;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import by.dratalix.rules.activity.ActivityBrowser;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

class HtmlParser implements ContentHandler {
    private final String html;
    /**
     * Output accumulated across all callbacks; it is reassigned only when parse deletes the
     * trailing newline.
     */
    private SpannableStringBuilder builder;
    /**
     * Serves as both the image loader for img tags and the receiver of link clicks. It may be
     * null, in which case images get no drawable and clicks do nothing.
     */
    private final HtmlRenderer imageGetter;
    private final XMLReader reader;
    private final int linkColor;

    /**
     * Relative text sizes for h1 through h6, indexed by heading level minus one: h1 is 1.5 times
     * normal text and h6 is unchanged.
     */
    private static final float[] HEADING_SIZES = {1.5f, 1.4f, 1.3f, 1.2f, 1.1f, 1f};

    public HtmlParser(
        String html,
        HtmlRenderer imageGetter,
        org.ccil.cowan.tagsoup.Parser reader,
        int linkColor
    ) {
        this.html = html;
        this.builder = new SpannableStringBuilder();
        this.imageGetter = imageGetter;
        this.reader = reader;
        this.linkColor = linkColor;
    }

    public Spanned parse() {
        // The reader calls back into this object's ContentHandler methods, which fill builder
        // during the parse call below.
        reader.setContentHandler(this);
        try {
            reader.parse(new InputSource(new StringReader(this.html)));
        } catch (IOException e) {
            // We are reading from a string. There should not be IO problems.
            throw new RuntimeException(e);
        } catch (SAXException e) {
            // SAX failures are rethrown unchecked, so neither parse nor toSpanned declares checked
            // exceptions.
            throw new RuntimeException(e);
        }

        // Fix flags and range for paragraph-type markup.
        Object[] obj = builder.getSpans(0, builder.length(), ParagraphStyle.class);
        // The ParagraphStyle spans made here are the alignment and quote spans. Each is set again
        // with SPAN_PARAGRAPH over its trimmed range.
        for(int i = 0; i < obj.length; i++) {
            int start = builder.getSpanStart(obj[i]);
            int end = builder.getSpanEnd(obj[i]);

            // If the last line of the range is blank, back off by one.
            if(end - 2 >= 0) {
                if(builder.charAt(end - 1) == '\n' &&
                        builder.charAt(end - 2) == '\n') {
                    end--;
                }
            }

            // A span left with no text, either from the start or after the trim, is removed
            // instead of being set again.
            if(end == start) {
                builder.removeSpan(obj[i]);
            } else {
                builder.setSpan(obj[i], start, end, Spannable.SPAN_PARAGRAPH);
            }
        }

        // Remove the trailing \n
        int len = builder.length();
        // Block tags leave a closing newline, and dropping it keeps the result from ending on a
        // line break. Only one newline is removed.
        if(len > 0 && builder.charAt(len - 1) == '\n') {
            builder = builder.delete(len-1, len);
        }

        return builder;
    }

    @Override
    public void setDocumentLocator(Locator locator) {

    }

    @Override
    public void startDocument() {

    }

    @Override
    public void endDocument() {

    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {

    }

    @Override
    public void endPrefixMapping(String prefix) {

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        this.openTag(localName, attributes);

    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        this.closeTag(localName);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Only space and newline count as whitespace here; every other character, tab included, is
        // copied as is. Example: with the builder ending in "a" and input " \n b", the first space
        // is kept, the newline and the second space are dropped because a space precedes them, and
        // " b" is appended.
        StringBuilder sb = new StringBuilder();

        // Compress white space into single ' '.
        for(int i = 0; i < length; i++) {
            char c = ch[i + start];
            if(c == ' ' || c == '\n') {
                char pred;
                int len = sb.length();

                // When this call has collected nothing yet, the previous character comes from the
                // builder, so whitespace split across callbacks still collapses. An empty builder
                // counts as a newline, which drops leading whitespace.
                if(len == 0) {
                    len = this.builder.length();

                    if(len == 0) {
                        pred = '\n';
                    } else {
                        pred = builder.charAt(len - 1);
                    }
                } else {
                    pred = sb.charAt(len - 1);
                }
                // Whitespace after a space or newline is dropped, so source newlines never reach
                // the output; line breaks come only from tags.
                if(pred != ' ' && pred != '\n') {
                    sb.append(' ');
                }
            } else {
                sb.append(c);
            }
        }
        this.builder.append(sb);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {

    }

    @Override
    public void processingInstruction(String target, String data) {

    }

    @Override
    public void skippedEntity(String name) {

    }

    /**
     * Tag span, marking the location of a start tag with no matching end.
     */
    private static class LinkMarker {
        public String url;

        public LinkMarker(String link) {
            this.url = link;
        }
    }

    /**
     * This and the other empty marker classes carry no data. Their class alone lets closing tags
     * find them with getSpans.
     */
    private static class BoldMarker {

    }

    private static class ItalicMarker {

    }

    private static class BigMarker {

    }

    private static class SmallMarker {

    }

    private static class QuoteMarker {

    }

    private static class MonospaceMarker {

    }

    private static class UnderlineMarker {

    }

    private static class SuperscriptMarker {

    }

    private static class SubscriptMarker {

    }

    /**
     * Keeps the raw color attribute until the closing font tag, when parseColor reads it.
     */
    private static class FontMarker {
        public String color;

        public FontMarker(String color) {
            this.color = color;
        }
    }

    private static class HeadingMarker {
        /**
         * 0 for h1 up to 5 for h6; used directly as the HEADING_SIZES index.
         */
        private final int level;

        public HeadingMarker(int level) {
            this.level = level;
        }
    }

    private static class ParagraphMarker {
        public Layout.Alignment alignment = null;
        public String bgColor;

        /**
         * Only "center", in any case, centres the block; any other or missing value gives normal
         * alignment, so alignment is never null after construction. bgColor stays raw text until
         * the block closes.
         */
        public ParagraphMarker(String align, String bgColor) {
            if(align != null && align.equalsIgnoreCase("center")){
                this.alignment = Layout.Alignment.ALIGN_CENTER;
            } else {
                this.alignment = Layout.Alignment.ALIGN_NORMAL;
            }

            this.bgColor = bgColor;
        }
    }

    /**
     * Pairs a closing tag with the last open marker of the given class: the marker's start is
     * where the style begins and the current length is where it ends. Example: "<b>ab</b>" leaves
     * a BoldMarker at 0 and closes at length 2, which gives a bold span over 0..2. Tags that share
     * a marker class, such as b and strong, close each other's markers. An empty range gets no
     * span.
     */
    private void applySpan(SpannableStringBuilder text, Class lastMarkerClass, Object newSpan) {
        int len = text.length();
        Object obj = findLastSpan(text, lastMarkerClass);
        int where = text.getSpanStart(obj);

        text.removeSpan(obj);

        if(where != len) {
            text.setSpan(newSpan, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * An a tag without href still consumes its marker but leaves the text plain.
     */
    private void applyLinkSpan(SpannableStringBuilder text) {
        int len = text.length();
        Object obj = findLastSpan(text, LinkMarker.class);
        int where = text.getSpanStart(obj);

        text.removeSpan(obj);

        if(where != len) {
            LinkMarker marker = (LinkMarker) obj;

            if (marker != null && marker.url != null) {
                ClickableSpan linkClick = new LinkSpan(marker.url);
                text.setSpan(linkClick, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * A missing or unparseable color leaves the text uncoloured; the marker is removed either way.
     */
    private void applyColorSpan(SpannableStringBuilder text) {
        int len = text.length();
        Object obj = findLastSpan(text, FontMarker.class);
        int where = text.getSpanStart(obj);

        text.removeSpan(obj);

        if(where != len) {
            FontMarker marker = (FontMarker)obj;
            Integer c = marker != null ? parseColor(marker.color) : null;

            if (c != null) {
                text.setSpan(new ForegroundColorSpan(c), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Example: with "x\n" already built, "<h2>Hi</h2>" puts the marker at 2. Closing appends a
     * newline, so the length is 5. The loop backs len off to 4, and 2..4 gets size 1.4 and bold.
     * Trailing newlines are kept out of the heading spans this way.
     */
    private void applyHeadingSpan(SpannableStringBuilder text) {
        int len = text.length();
        Object obj = findLastSpan(text, HeadingMarker.class);
        int where = text.getSpanStart(obj);

        text.removeSpan(obj);

        //Remove last \n from the range
        while (len > where &&
                text.charAt(len - 1) == '\n') {
            len--;
        }

        if(where != len) {
            HeadingMarker marker = (HeadingMarker) obj;

            if (marker != null) {
                text.setSpan(new RelativeSizeSpan(HEADING_SIZES[marker.level]), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            text.setSpan(new StyleSpan(Typeface.BOLD), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * The background span uses flags 0 and is not a ParagraphStyle, so parse's later trim applies
     * only to the alignment span.
     */
    private void applyAlignmentSpan(SpannableStringBuilder text) {
        int len = text.length();
        Object obj = findLastSpan(text, ParagraphMarker.class);
        int where = text.getSpanStart(obj);

        text.removeSpan(obj);

        if(where != len) {
            ParagraphMarker marker = (ParagraphMarker)obj;
            if(marker != null && marker.alignment != null) {
                text.setSpan(new AlignmentSpan.Standard(marker.alignment), where, len, Spannable.SPAN_PARAGRAPH);
            }
            Integer bgColor = marker != null ? parseColor(marker.bgColor) : null;
            if(bgColor != null) {
                text.setSpan(new BackgroundColorSpan(bgColor), where, len, 0);
            }
        }
    }

    /**
     * Returns the last of the matching spans, which the apply methods treat as the innermost open
     * tag of that kind. Returns null when there is none.
     */
    private Object findLastSpan(Spanned text, Class kind) {
        Object[] objs = text.getSpans(0, text.length(), kind);

        if (objs.length == 0) {
            return null;
        } else {
            return objs[objs.length - 1];
        }
    }

    private void appendNewline(SpannableStringBuilder text) {
        text.append("\n");
    }

    /**
     * Mirrors openTag. Each style tag here must name the same marker class as its opening branch,
     * or the close finds no marker. br emits its newline here, on close. Block tags first ensure a
     * line end, so their span covers whole lines.
     */
    private void closeTag(String tag) {
        if(tag == null || tag.isEmpty()) {
            return;
        }

        if(tag.equalsIgnoreCase("br")) {
            appendNewline(this.builder);
        } else if (tag.equalsIgnoreCase("p")) {
            this.ensureNewline(this.builder);
            this.applyAlignmentSpan(this.builder);
        } else if (tag.equalsIgnoreCase("div")) {
            this.ensureNewline(this.builder);
            this.applyAlignmentSpan(this.builder);
        } else if (tag.equalsIgnoreCase("em")) {
            this.applySpan(this.builder, ItalicMarker.class, new StyleSpan(Typeface.ITALIC));
        } else if (tag.equalsIgnoreCase("b")) {
            this.applySpan(this.builder, BoldMarker.class, new StyleSpan(Typeface.BOLD));
        } else if (tag.equalsIgnoreCase("strong")) {
            this.applySpan(this.builder, BoldMarker.class, new StyleSpan(Typeface.BOLD));
        } else if (tag.equalsIgnoreCase("cite")) {
            this.applySpan(this.builder, ItalicMarker.class, new StyleSpan(Typeface.ITALIC));
        } else if (tag.equalsIgnoreCase("dfn")) {
            this.applySpan(this.builder, ItalicMarker.class, new StyleSpan(Typeface.ITALIC));
        } else if (tag.equalsIgnoreCase("i")) {
            this.applySpan(this.builder, ItalicMarker.class, new StyleSpan(Typeface.ITALIC));
        } else if (tag.equalsIgnoreCase("big")) {
            this.applySpan(this.builder, BigMarker.class, new RelativeSizeSpan(1.25f));
        } else if (tag.equalsIgnoreCase("small")) {
            this.applySpan(this.builder, SmallMarker.class, new RelativeSizeSpan(0.8f));
        } else if (tag.equalsIgnoreCase("font")) {
            this.applyColorSpan(this.builder);
        } else if (tag.equalsIgnoreCase("blockquote")) {
            this.ensureNewline(this.builder);
            this.applySpan(this.builder, QuoteMarker.class, new QuoteSpan());
        } else if (tag.equalsIgnoreCase("tt")) {
            this.applySpan(this.builder, MonospaceMarker.class, new TypefaceSpan("monospace"));
        } else if (tag.equalsIgnoreCase("a")) {
            this.applyLinkSpan(this.builder);
        } else if (tag.equalsIgnoreCase("u")) {
            this.applySpan(this.builder, UnderlineMarker.class, new UnderlineSpan());
        } else if (tag.equalsIgnoreCase("sup")) {
            this.applySpan(this.builder, SuperscriptMarker.class, new SuperscriptSpan());
        } else if (tag.equalsIgnoreCase("sub")) {
            this.applySpan(this.builder, SubscriptMarker.class, new SubscriptSpan());
        } else if (tag.length() == 2 &&
                Character.toLowerCase(tag.charAt(0)) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
            this.ensureNewline(this.builder);
            this.applyHeadingSpan(this.builder);
        }
    }

    /**
     * Appends a newline only when the builder is non-empty and not already at a line start. As a
     * result, consecutive block tags never stack blank lines and the output never starts with one.
     */
    private void ensureNewline(SpannableStringBuilder builder) {
        int len = builder.length();

        if(len > 0 && builder.charAt(len - 1) == '\n') {
            return;
        } else if(len != 0) {
            builder.append("\n");
        }
    }

    /**
     * Tags are matched case-insensitively by local name. Unknown tags add no styling, but their
     * text still flows through characters.
     */
    private void openTag(String tag, Attributes attributes) {
        if(tag == null || tag.isEmpty()) {
            return;
        }

        if(tag.equalsIgnoreCase("br")) {
            // Line breaks are emitted when the tag closes.
        } else if (tag.equalsIgnoreCase("p")) {
            this.ensureNewline(this.builder);
            this.openAlignment(this.builder, attributes);
        } else if (tag.equalsIgnoreCase("div")) {
            this.ensureNewline(this.builder);
            this.openAlignment(this.builder, attributes);
        } else if (tag.equalsIgnoreCase("em")) {
            this.addSpanAtEnd(this.builder, new ItalicMarker());
        } else if (tag.equalsIgnoreCase("b")) {
            this.addSpanAtEnd(this.builder, new BoldMarker());
        } else if (tag.equalsIgnoreCase("strong")) {
            this.addSpanAtEnd(this.builder, new BoldMarker());
        } else if (tag.equalsIgnoreCase("cite")) {
            this.addSpanAtEnd(this.builder, new ItalicMarker());
        } else if (tag.equalsIgnoreCase("dfn")) {
            this.addSpanAtEnd(this.builder, new ItalicMarker());
        } else if (tag.equalsIgnoreCase("i")) {
            this.addSpanAtEnd(this.builder, new ItalicMarker());
        } else if (tag.equalsIgnoreCase("big")) {
            this.addSpanAtEnd(this.builder, new BigMarker());
        } else if (tag.equalsIgnoreCase("small")) {
            this.addSpanAtEnd(this.builder, new SmallMarker());
        } else if (tag.equalsIgnoreCase("font")) {
            this.openFont(this.builder, attributes);
        } else if (tag.equalsIgnoreCase("blockquote")) {
            this.ensureNewline(this.builder);
            this.addSpanAtEnd(this.builder, new QuoteMarker());
        } else if (tag.equalsIgnoreCase("tt")) {
            this.addSpanAtEnd(this.builder, new MonospaceMarker());
        } else if (tag.equalsIgnoreCase("a")) {
            this.openLink(this.builder, attributes);
        } else if (tag.equalsIgnoreCase("u")) {
            this.addSpanAtEnd(this.builder, new UnderlineMarker());
        } else if (tag.equalsIgnoreCase("sup")) {
            this.addSpanAtEnd(this.builder, new SuperscriptMarker());
        } else if (tag.equalsIgnoreCase("sub")) {
            this.addSpanAtEnd(this.builder, new SubscriptMarker());
        } else if (tag.length() == 2 &&
                Character.toLowerCase(tag.charAt(0)) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
            this.ensureNewline(this.builder);
            // Example: "h3" gives level 2.
            this.addSpanAtEnd(this.builder, new HeadingMarker(tag.charAt(1) - '1'));
        } else if (tag.equalsIgnoreCase("img")) {
            this.openImage(this.builder, attributes, this.imageGetter);
        }
    }

    /**
     * A zero-length SPAN_MARK_MARK span stays at its offset when text is appended there, so its
     * start keeps recording where the tag opened.
     */
    private void addSpanAtEnd(SpannableStringBuilder text, Object span) {
        int len = text.length();
        text.setSpan(span, len, len, Spannable.SPAN_MARK_MARK);
    }

    private void openLink(SpannableStringBuilder text, Attributes attributes) {
        // Attributes are looked up with an empty namespace URI. A missing href stores null, which
        // the closing tag treats as no link.
        String link = attributes.getValue("", "href");
        int len = text.length();
        text.setSpan(new LinkMarker(link), len, len, Spannable.SPAN_MARK_MARK);
    }

    private void openFont(SpannableStringBuilder text, Attributes attributes) {
        String color = attributes.getValue("", "color");
        int len = text.length();
        text.setSpan(new FontMarker(color), len, len, Spannable.SPAN_MARK_MARK);
    }

    /**
     * A missing or unknown colour gives null, so the text keeps its own colour.
     */
    private static Integer parseColor(String color) {
        try {
            return color == null ? null : Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The placeholder character is appended whether or not a drawable comes back. Only a non-null
     * drawable gets an ImageSpan, with src recorded as its source.
     */
    private void openImage(SpannableStringBuilder text, Attributes attributes, HtmlRenderer img) {
        String src = attributes.getValue("", "src");
        Drawable d = null;

        if (img != null) {
            d = img.loadImage(src);
        }

        // Insert the replacement text "\ufffc", which serves as a placeholder
        // for the image span.
        int len = text.length();
        text.append("\ufffc");

        if(d != null){
            ImageSpan span = new ImageSpan(d, src);
            text.setSpan(span, len, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void openAlignment(SpannableStringBuilder text, Attributes attributes) {
        // The color is kept as text and parsed only when the block closes.
        String alignment = attributes.getValue("", "align");
        String bgColor = attributes.getValue("", "bgcolor");
        int len = text.length();
        text.setSpan(new ParagraphMarker(alignment, bgColor), len, len, Spannable.SPAN_MARK_MARK);
    }

    /**
     * An inner class, so clicks and drawing reach the renderer and link color of the parser that
     * created the span.
     */
    private class LinkSpan extends ClickableSpan {
        private String url;
        public LinkSpan(String link) {
            this.url = link;
        }

        @Override
        public void onClick(View view) {
            if (HtmlParser.this.imageGetter != null) {
                HtmlParser.this.imageGetter.onLinkClick(view, this.url);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Links are drawn in linkColor without an underline, with the background taken from
            // ActivityBrowser.textColor.
            ds.setColor(HtmlParser.this.linkColor);
            ds.setUnderlineText(false);
            ds.bgColor = ActivityBrowser.textColor;
        }
    }
}
