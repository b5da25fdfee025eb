package by.dratalix.rules.view;

import java.util.ArrayList;

/**
 * Flat list of every subsection ("page") in reading order, grouped into sections. Built once by
 * BrowserView.loadSections.
 */
public class SectionIndex {

    public final ArrayList<String> sectionNames = new ArrayList<String>();
    public final ArrayList<String> subsectionNames = new ArrayList<String>();
    /**
     * Page codes such as "3_2", parallel to subsectionNames.
     */
    public final ArrayList<String> subsectionIds = new ArrayList<String>();

    /**
     * Flat index of each section's first subsection, and its number of subsections.
     */
    public final int[] sectionStart = new int[100];
    public final int[] sectionLength = new int[100];

    /**
     * Returns the section that holds flat subsection index, e.g. "3_2" gives 3.
     */
    public int getChapterIndex(int subsection) {
        return Integer.parseInt(subsectionIds.get(subsection).split("_")[0]);
    }
}
