package common;

import javax.microedition.midlet.MIDlet;

/**
 * Picks the locale to start in.
 */
public final class LanguageChooser {

    /**
     * The index of Force-Locale, else of the only locale in HO-LangList, else the current one (-1 for none).
     */
    public int choose(MIDlet midlet, String[] locales, int current, boolean useProperties) {
        String forced = useProperties ? midlet.getAppProperty("Force-Locale") : null;
        String list = useProperties ? midlet.getAppProperty("HO-LangList") : null;
        int found = -1, count = 0;
        for (int i = 0; i < locales.length; i++) {
            // Force-Locale wins at its first exact match, after trimming.
            if (forced != null && forced.trim().equals(locales[i])) {
                return i;
            }
            // A substring match: a locale contained in a longer name of the list also counts. Zero
            // or several matches keep current.
            if (list != null && list.indexOf(locales[i]) >= 0) {
                found = i;
                count++;
            }
        }
        return count == 1 ? found : current;
    }
}
