/*
 * Form for entering a user ID and registration code. OK checks both and passes them to
 * RegistrationCheck.register, and Back returns to the menu screen, or to the main screen when no
 * menu exists. Each failure shows an error alert that stays until dismissed.
 */
package obvaza.aed.midp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class RegistrationForm extends Form implements CommandListener {
   /**
    * Constraint 0 is TextField.ANY, which accepts any characters.
    */
   private final TextField userIdField = new TextField("User ID", null, 100, 0);
   
   private final TextField codeField = new TextField("Code", null, 20, 0);
   
   private final Command okCommand =
      new Command("Ok", Command.OK, 1);
   
   private final Command backCommand =
      new Command("Back", Command.BACK, 2);
      
   private AppController controller;
   
   public RegistrationForm(AppController controller) {
      super("Registration");
      append(userIdField);
      append(codeField);
      addCommand(okCommand);
      addCommand(backCommand);
      setCommandListener(this);
      this.controller = controller;
   }
   
   public void commandAction(Command c, Displayable d) {
      if (c.getCommandType() == Command.OK) {
         // Only the first whitespace-separated token is used, so surrounding spaces are dropped
         // and text after a space is ignored.
         Tokenizer tz = new Tokenizer(userIdField.getString());
         String userId = null;
         if (tz.hasMoreTokens()) {
            userId = tz.nextToken();
         }
         // IDs shorter than three characters are rejected before the code is looked at.
         if (userId == null || userId.length() < 3) {
            Alert a = new Alert("Failed", "Invalid User ID!", null, AlertType.ERROR);
            a.setTimeout(Alert.FOREVER);
            controller.show(a);
            return;
         }
         
         tz = new Tokenizer(codeField.getString());
         String code = null; 
         if (tz.hasMoreTokens()) {
            code = tz.nextToken();
         }
         
         // Fifteen is the length of a generated code: four groups of three characters plus three
         // dashes.
         if (code == null || code.length() < 15) {
            Alert a = new Alert("Failed", "Invalid Registration Code!", null, AlertType.ERROR);
            a.setTimeout(Alert.FOREVER);
            controller.show(a);
            return;
         } else {
            // On success the form stays current; no screen change happens here.
            if (RegistrationCheck.register(userId, code)) {
               return; // LISTENERS ARE NOTIFIED BY THE REGISTRATION
            }
         }
         Alert a = new Alert("Failed", "Please check the User ID and " + 
            "Registration Code and try again!", null, AlertType.ERROR);
         a.setTimeout(Alert.FOREVER);
         controller.show(a);   
      } else if (c.getCommandType() == Command.BACK) {
         if (controller.getMenuScreen() != null) {
            controller.showMenuScreen();
         } else {
            controller.showMainScreen();
         }
      }
   }
}
