/*
 * Shows a single text field on a form and turns the entered text into a lookup on the app's
 * dictionary. setMode picks plain or fuzzy search and sets the field label, and setBackTarget
 * decides where Back returns. On Ok, sanitizeQuery cleans the field and the cleaned text is
 * written back into it. Whether the text has wildcards, and the registration status, then choose
 * which lookup is called.
 */
package obvaza.aed.midp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class SearchScreen extends Form implements CommandListener {

    private final TextField queryField = new TextField("", null, 200, TextField.ANY);

    public final static int SEARCH_SCREEN = 0;
    public final static int FUZZY_SEARCH_SCREEN = 1;

    private final Command okCmd = new Command("Ok", Command.OK, 1);
    private final Command backCmd = new Command("Back", Command.BACK, 2);
    private final Command clearCmd = new Command("Clear", Command.SCREEN, 3);
    /**
     * Defaults to 0, i.e. SEARCH_SCREEN, until setMode is called; any other value makes Ok do
     * nothing.
     */
    private int mode;
    /**
     * When null, Back goes to the menu screen instead.
     */
    private Displayable backTarget;
    private AEDWireless app;

    public SearchScreen(AEDWireless app) {

        super("AED-wireless");
        this.app = app;
        append(queryField);
        addCommand(okCmd);
        addCommand(backCmd);
        addCommand(clearCmd);
        setCommandListener(this);

    }

    public void commandAction(Command c, Displayable s) {

        if (c.getCommandType() == Command.OK) {

            String text;

            if (mode == SEARCH_SCREEN) {

                // Wildcards are kept here so that a pattern like "ca?" reaches lookupWord; a blank
                // or fully filtered entry yields null and the command is ignored.
                text = sanitizeQuery(true);

                if (text == null || text.length() < 1) {
                    return;
                }

                queryField.setString(text);

                if (containsWildcard(text) == 0) {

                    if (RegistrationCheck.isRegistered() == true) {
                        app.getDictionary().lookupSense(text);
                    } else {
                        app.getDictionary().lookupWithRelations(text, true);
                    }

                } else {
                    app.getDictionary().lookupWord(text);
                }

            } else if (mode == FUZZY_SEARCH_SCREEN) {

                // Fuzzy search passes false, so '?' and '*' are filtered out like any other
                // disallowed character.
                text = sanitizeQuery(false);

                if (text == null || text.length() < 1) {
                    return;
                }

                queryField.setString(text);

                app.getDictionary().lookupFuzzy(text);

            }


        } else if (c.getCommandType() == Command.BACK) {

            if (backTarget != null) {
                app.getController().show(backTarget);
            } else {
                app.getController().showMenuScreen();
            }

        } else if (c.getLabel().equals("Clear")) {

            // The Clear command is matched by its label, since its SCREEN type is not checked
            // above.
            queryField.setString("");

        }

    }

    /**
     * Returns 1 at the first '?' or '*' and 0 if none is found, e.g. "b*k" gives 1.
     */
    public final int containsWildcard(String s) {

        int len = s.length();

        for (int count = 0; count < len; count++) {

            char ch = s.charAt(count);

            if (ch == '?' || ch == '*') {
                return 1;
            }

        }

        return 0;

    }

    public final void setMode(int x) {

        mode = x;

        if (mode == SEARCH_SCREEN) {
            queryField.setLabel("Text to search");
        } else if (mode == FUZZY_SEARCH_SCREEN) {
            queryField.setLabel("Text to fuzzy search");
        }

    }

    public final void setBackTarget(Displayable x) {
        backTarget = x;
    }

    // Keeps letters, digits and a few punctuation marks, collapses runs of
    // spaces and drops leading/trailing ones; wildcards only when allowed.
    public final String sanitizeQuery(boolean wildcardAllowed) {

        String query = queryField.getString();

        if (query == null || query.length() == 0) {
            return null;
        }

        int len = query.length();

        char[] ch = new char[len];
        int count = 0;

        for (int count2 = 0; count2 < len; count2++) {

            char x = query.charAt(count2);

            // A space is kept only if something was already kept, it is not the last input
            // character, the next input character is not a space, and the last kept character is
            // not a space; for "  a  b " this gives "a b".
            if (x == ' ' && count > 0 && count2 < len - 1) {

                char y = query.charAt(count2 + 1);

                if (y != ' ' && ch[count - 1] != ' ') {
                    ch[count] = x;
                    count += 1;
                }

            } else if ((x >= 'a' && x <= 'z') || (x >= 'A' && x <= 'Z') || (x >= '0' && x <= '9')
                    || x == '-' || x == '\'' || x == '+' || x == '.' || x == ',' || x == '/'
                    || (wildcardAllowed && (x == '?' || x == '*'))) {

                ch[count] = x;
                count += 1;

            }

        }

        if (count > 0 && ch[count - 1] == ' ') {
            count -= 1; // a space before dropped characters at the end
        }

        // Input made only of filtered characters, such as "!!", ends with count 0 and returns
        // null.
        if (count < 1) {
            return null;
        } else {
            return new String(ch, 0, count);
        }

    }

}
