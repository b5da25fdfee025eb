package R;

/**
 * XML resource ids under the names the code uses.
 */
public class XmlIds {
	public static final int preferences = by.dratalix.rules.R.xml.preferences;
}
