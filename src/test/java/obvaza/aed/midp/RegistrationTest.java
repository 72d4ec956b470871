/*
 * Walks the Register submenu: fills the registration form with invalid entries, checks each
 * alert's text, opens Info, and reaches the submenu again through the Important note. A second
 * test calls RegistrationCheck.register directly with bad input and checks that nothing is stored.
 */
package obvaza.aed.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class RegistrationTest {
    /**
     * Fills the form's two text fields and presses Ok, then checks the alert's text. It dismisses
     * the alert and waits until the same form is current again, so calls can follow one another.
     */
    static void tryRegistering(Form form, String userId, String code, String alert) {
        ((TextField) form.get(0)).setString(userId);
        ((TextField) form.get(1)).setString(code);
        Phone.press(form, "Ok");
        Phone.waitFor("the alert " + alert, () -> Phone.current() instanceof Alert);
        assertEquals(alert, ((Alert) Phone.current()).getString());
        Phone.press(Phone.current(), Alert.DISMISS_COMMAND.getLabel());
        Phone.waitFor("the form again", () -> Phone.current() == form);
    }

    @Test
    public void wrongRegistrationsAreRefusedAndInfoOpens() {
        Phone.start();
        MainMenuScreen menu = Phone.menu();
        Phone.openMenu();
        Phone.click(menu, "_REG");
        Phone.shows(menu, "_REG Register _INF Info");
        Phone.click(menu, "_REG");
        Phone.waitFor("the registration form", () -> Phone.current() instanceof RegistrationForm);
        Form form = (Form) Phone.current();

        // The padded ID gets the user ID alert, even though the code has the full four-group
        // shape.
        tryRegistering(form, " ab ", "ABCD-EFGH-IJKL-MNOP", "Invalid User ID!");
        // A code of only two groups gets the code alert.
        tryRegistering(form, "tester", "ABCD-EFGH", "Invalid Registration Code!");
        // A well-formed ID and code that don't match get the generic check-again alert, and the
        // phone stays unregistered.
        tryRegistering(form, "tester", "ABCD-EFGH-IJKL-MNOP",
                "Please check the User ID and Registration Code and try again!");
        assertFalse(RegistrationCheck.isRegistered());

        Phone.press(form, "Back");
        Phone.shows(menu, "_INF Info");
        Phone.click(menu, "_INF");
        Phone.shows(menu, "Why register?");
        Phone.press(menu, "Back");
        Phone.shows(menu, "_REG Register _INF Info");
        Phone.press(menu, "Back");
        Phone.shows(menu, "_SET Settings");

        // Search from the main canvas shows the Important note, whose Register command leads to
        // the same submenu.
        Phone.press(Phone.main(), "Search");
        Phone.shows(menu, "Important");
        Phone.press(menu, "Register");
        Phone.shows(menu, "_REG Register _INF Info");
    }

    @Test
    public void registerRefusesWrongInputAndKeepsNothing() {
        Phone.start();
        // A null ID, a null or empty code, and a well-formed but wrong code all return false and
        // leave the stored ID and code empty.
        assertFalse(RegistrationCheck.register(null, "ABCD-EFGH-IJKL-MNOP"));
        assertFalse(RegistrationCheck.register("tester", null));
        assertFalse(RegistrationCheck.register("tester", ""));
        assertFalse(RegistrationCheck.register("tester", "ABCD-EFGH-IJKL-MNOP"));
        assertFalse(RegistrationCheck.isRegistered());
        assertEquals("", Settings.getInstance().getRegCode());
        assertEquals("", Settings.getInstance().getUserId());
    }
}
