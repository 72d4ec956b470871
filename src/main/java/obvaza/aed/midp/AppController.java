/*
 * Builds and switches the app's screens on one MIDP Display, and loads images and fonts into
 * static fields that other screens read. The constructor creates the search canvas first because
 * choosing the logo reads its width. It then loads images, initializes the canvas and creates the
 * remaining screens. On memory tiers 0 and 1 the extra images and the menu screen are skipped, so
 * those fields stay null. Each show method calls setCurrent only when its target is not already
 * showing.
 */
package obvaza.aed.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class AppController {
   private AEDWireless midlet;
   private Display display;
   private SearchCanvas mainScreen;
   private MainMenuScreen menuScreen;
   private SearchScreen searchScreen;
   /**
    * Created on the first showRegistration call and reused afterwards, so typed field contents
    * persist between visits.
    */
   private RegistrationForm registrationForm; // LAZY LOAD
   
   /**
    * These images are shared by all screens, and any image that failed to load stays null.
    */
   public static Image headerImage;
   public static Image bulletImage;
   public static Image bullet2Image;
   public static Image bullet3Image;
   public static Image bullet4Image;
   public static Image checkImage;
   public static Image hrImage;
   public static Image upArrowImage;
   public static Image downArrowImage;
   public static Image hourglassImage;
   public static Image logoImage;
   public static Image arrowLeftImage;
   public static Image arrowRightImage;
   public static Image miniProgressImage;
   
   public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static final Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_BOLD, Font.SIZE_SMALL);
   public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   public static final Font mediumBoldFont = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_BOLD, Font.SIZE_MEDIUM);

   public AppController(AEDWireless midlet) {
      this.midlet = midlet;
      display = Display.getDisplay(midlet);
      mainScreen = new SearchCanvas(this);
      // A failure at any load silently skips all remaining loads in this block, leaving those
      // images null.
      try {
         headerImage = Image.createImage("/header.png");
         bulletImage = Image.createImage("/bullet.png");
         hrImage = Image.createImage("/hr.png");
         arrowLeftImage = Image.createImage("/arrowl.png");
         arrowRightImage = Image.createImage("/arrowr.png");
         miniProgressImage = Image.createImage("/minipb.png");
         // Memory tiers 0 and 1 skip these six images.
         if (AEDWireless.detectMemoryTier() > 1) {
            hourglassImage = Image.createImage("/hourglass.png");
            bullet2Image = Image.createImage("/bullet2.png");
            bullet3Image = Image.createImage("/bullet3.png");
            checkImage = Image.createImage("/check.png");
            downArrowImage = Image.createImage("/downarrow.png");
            upArrowImage = Image.createImage("/uparrow.png");
         }
         getLogoImage();
      } catch (Throwable e) {
      }
      mainScreen.init(); // DEFERRED INIT    
      searchScreen = new SearchScreen(midlet);
      if (AEDWireless.detectMemoryTier() > 1) {
         menuScreen = new MainMenuScreen(this);
      }
   }

   // LAZY LOAD LOGO IMAGE
   public final Image getLogoImage() {
      if (logoImage == null) {
         try {
            // Screens narrower than 130 pixels get the small logo. A successful load is cached,
            // and a failed one is retried on the next call.
            if (mainScreen.width < 130) {
               logoImage = Image.createImage("/aedlogosmall.png");
            } else {
               logoImage = Image.createImage("/aedlogo.png");
            }
         } catch (Throwable e) {
         }
      }
      return logoImage;
   }

   public final void showMainScreen() {
      // setCurrent may take effect later, so this polls up to 10 times at 100 ms, about one
      // second, until the canvas is current. Any exception, such as an interrupt, ends the wait
      // early.
      if (display.getCurrent() != mainScreen) {
         display.setCurrent(mainScreen);
         try {
            int i = 0;
            while (i < 10) {
               if (display.getCurrent() == mainScreen) {
                  break;
               }
               Thread.sleep(100);
               i++;
            }
         } catch (Exception e) {}
      }
   }
   
   public final void showMenuScreen() {
      // No menu exists on memory tiers 0 and 1, so this does nothing there.
      if (menuScreen == null) {
         return;
      }
      if (display.getCurrent() != menuScreen) {
         display.setCurrent(menuScreen);
         try {
            int i = 0;
            // Waits at most 5 polls, about half a second.
            while (i < 5) {
               if (display.getCurrent() == menuScreen) {
                  break;
               }
               Thread.sleep(100);
               i++;
            }
         } catch (Exception e) {}
      }
   }

   public final void showSearchScreen(int mode, Displayable caller) {
      if (display.getCurrent() != searchScreen) {
         display.setCurrent(searchScreen);
      }
      // Mode and back target are set on every call, even when the screen was already showing, and
      // without waiting for it to become current.
      searchScreen.setMode(mode);
      searchScreen.setBackTarget(caller);
   }
   
   public final void showRegistration() {
       if (registrationForm == null) {
           registrationForm = new RegistrationForm(this);
       }
       if(display.getCurrent() != registrationForm) {
           display.setCurrent(registrationForm);
       }
   }
   
   public final void show(Displayable d) {
       if (display.getCurrent() != d) {
           display.setCurrent(d);
       }
   }

   public final SearchCanvas getMainScreen() {
      return mainScreen;
   }
   
   public final MainMenuScreen getMenuScreen() {
       return menuScreen;
   }
}
