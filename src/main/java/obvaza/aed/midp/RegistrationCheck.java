/*
 * Holds the app-wide registered flag. It is computed once at class load from the stored user ID
 * and code, and set by register when a newly entered pair matches. A pair matches when the code
 * equals the generated code for the ID with modifier 2, ignoring case.
 */
package obvaza.aed.midp;

public class RegistrationCheck {
    private static final Settings settings = Settings.getInstance();
    private static boolean registered = false;

    // CHECK REGISTRATION CODE AS SOON AS APP STARTS
    static {
        try {
        // An empty stored code skips the check, and any exception is swallowed; both leave the
        // flag false.
        if (settings.getRegCode().length() > 0) {
            CodeGenerator cg = new CodeGenerator();
            String code = cg.generateCode(2, settings.getUserId());
            cg = null;
            if (settings.getRegCode().toLowerCase().equals(code.toLowerCase())) {
                // REGISTERED
                registered = true;
            } else {
                // NOT VALID
                registered = false;
            }
        }
        } catch (Exception e) {}
    }

    public static boolean isRegistered() {
        return registered;
    }

    public static boolean register(String userId, String regCode) {
        if (regCode == null || userId == null) {
            return false;
        }

        String code;
        try {
            CodeGenerator cg = new CodeGenerator();
            code = cg.generateCode(2, userId);
            cg = null;
        } catch (Exception e) {
            return false;
        }

        // A mismatch returns false without clearing an earlier registration; a match persists the
        // pair, which notifies settings listeners.
        if (regCode.toLowerCase().equals(code.toLowerCase())) {
            // REGISTERED
            registered = true;
            settings.saveRegistration(userId, regCode);
            return true;
        } else {
            return false;
        }
    }
}
