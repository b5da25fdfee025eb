package by.dratalix.rules.view;

import java.util.ArrayList;

/**
 * Back history of a BrowserView; entries look like "name#item@offset/height", newest last.
 */
class History {

    final ArrayList<String> entries = new ArrayList<String>();

    History(BrowserView browser) {
    }

    /**
     * Removes the newest entry; does nothing when the history is empty.
     */
    void pop() {
        if (!entries.isEmpty()) entries.remove(entries.size() - 1);
    }

    void removeAt(int index) {
        entries.remove(index);
    }
}
