/*
 * Keeps the tournaments the server lists, in the order add is called, as two parallel Vectors of
 * names and player counts. An index outside the list gives "" or 0 instead of an exception.
 */
package model;

import java.util.Vector;

/**
 * The tournaments the server lists: a name and a player count an entry.
 */
public final class TournamentData {
    private final Vector names = new Vector();
    /**
     * Entry i is names[i] with counts[i]; add always appends to both, which keeps the two lists in
     * step.
     */
    private final Vector counts = new Vector();

    public final void add(String name, int count) {
        names.addElement(name);
        counts.addElement(new Integer(count));
    }

    public final int size() {
        return names.size();
    }

    public final String getName(int i) {
        return i >= 0 && i < names.size() ? (String) names.elementAt(i) : "";
    }

    public final int getCount(int i) {
        return i >= 0 && i < counts.size() ? ((Integer) counts.elementAt(i)).intValue() : 0;
    }
}
