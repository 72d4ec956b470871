/*
 * Holds the app's language, font size, user ID and registration code as a lazily created singleton
 * backed by record 1 of the "aedprefs" record store. Each setter acts only when the value changes,
 * then notifies listeners and writes all four values back. The record holds two ints followed by
 * the user ID and code as UTF strings, and loading must read them in that same order.
 */
package obvaza.aed.midp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class Settings {
   // SELECTED - PREFERRED - READ FROM THE RECORD STORE
   private int language = 0;
   /**
    * These defaults apply until a stored record is read, and they remain when the record is empty
    * or unreadable.
    */
   private int fontSize = 1;

   // USER ID AND REGISTRATION CODE
   private String regCode = "";
   /**
    * RegistrationCheck treats an empty code as unregistered.
    */
   private String userId = "";

   // LISTENERS
   private final Vector listeners = new Vector(4);

   // INSTANCE
   private static Settings instance;

   private static void loadSettings() {
      if (instance != null) {
         return;
      }

      // Because the instance is assigned before reading, a failed load is never retried and the
      // defaults stay for the rest of the run.
      instance = new Settings();
      RecordStore rs = null;
      DataInputStream dataStream = null;

      try {
         rs = RecordStore.openRecordStore("aedprefs", true);
         if (rs.getNumRecords() == 0) {
            // On first run an empty record is added so that it gets id 1, which saveSettings later
            // overwrites with setRecord.
            rs.addRecord(null,0,0);
         } else {
            // An empty record yields null here, which keeps the defaults.
            byte[] data = rs.getRecord(1);
            if (data != null) {
               ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
               dataStream = new DataInputStream(byteStream);
               int language = dataStream.readInt();
               int fontSize = dataStream.readInt();
               String userId = dataStream.readUTF();
               String regCode = dataStream.readUTF();
               // Fields are assigned only after all four reads succeed, so a truncated record
               // leaves every default in place.
               instance.language = language;
               instance.fontSize = fontSize;
               instance.userId = userId;
               instance.regCode = regCode;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (dataStream != null) {
            try {
               dataStream.close();
            }
            catch (Exception ie) {}
         }
         if (rs != null) {
            try {
               rs.closeRecordStore();
            }
            catch (Exception e) {}
         }
      }
   }

   public static void saveSettings() {
      if (instance == null) {
         return;
      }

      RecordStore rs = null;
      ByteArrayOutputStream byteStream =
         new ByteArrayOutputStream();
      DataOutputStream dataStream =
         new DataOutputStream(byteStream);

      try {
         dataStream.writeInt(instance.language);
         dataStream.writeInt(instance.fontSize);
         dataStream.writeUTF(instance.userId);
         dataStream.writeUTF(instance.regCode);
         byte[] data = byteStream.toByteArray();
         // The store is opened without creating it; if it is missing, the exception is printed and
         // nothing is saved.
         rs=RecordStore.openRecordStore("aedprefs", false);
         rs.setRecord(1, data, 0, data.length);
      } catch (Exception e) {
         e.printStackTrace();
      }
      finally {
         try {
            dataStream.close();
         }
         catch (Exception e) {}
         try {
            if (rs != null) {
               rs.closeRecordStore();
            }
         }
         catch (Exception e) {}
      }
   }

   /**
    * The first call loads from the record store, and later calls return the same object.
    */
   public static Settings getInstance() {
      if (instance == null) {
         loadSettings();
      }
      return instance;
   }

   public int getFontSize() {
      return fontSize;
   }

   public void setFontSize(int size) {
      if (fontSize != size) {
         fontSize = size;
         notifyFontSizeChanged();
         saveSettings();
      }
   }

   public int getLanguage() {
      return language;
   }

   public void setLanguage(int language) {
      if (this.language != language) {
         this.language = language;
         notifyLanguageChanged();
         saveSettings();
      }
   }

   public String getRegCode() {
      return regCode;
   }

   public String getUserId() {
      return userId;
   }

   public void saveRegistration(String userId, String regCode) {
      if (regCode == null || userId == null) {
         return;
      }
      this.regCode = regCode;
      this.userId = userId;
      // Here saving happens before notifying, the reverse of the font size and language setters.
      saveSettings();
      notifyRegistrationChanged();
   }

   /************************ NOTIFICATIONS *************************/
   public void addListener(SettingsListener l) {
      listeners.addElement(l);
   }

   private void notifyFontSizeChanged() {
      SelectionEvent ev = new SelectionEvent(language, fontSize, regCode);
      for (int i = 0; i < listeners.size(); i++) {
         ((SettingsListener)listeners.elementAt(i)).onFontSizeChanged(ev);
      }
   }

   private void notifyLanguageChanged() {
      // The layout is re-applied before any listener is told of the change.
      LayoutManager.applyLayout();
      // Listeners receive an event built from the language, font size and code current at this
      // moment.
      SelectionEvent ev = new SelectionEvent(language, fontSize, regCode);
      for (int i = 0; i < listeners.size(); i++) {
         ((SettingsListener)listeners.elementAt(i)).onLanguageChanged(ev);
      }
   }

   private void notifyRegistrationChanged() {
      SelectionEvent ev = new SelectionEvent(language, fontSize, regCode);
      for (int i = 0; i < listeners.size(); i++) {
         ((SettingsListener)listeners.elementAt(i)).onRegistrationChanged(ev);
      }
   }


}
