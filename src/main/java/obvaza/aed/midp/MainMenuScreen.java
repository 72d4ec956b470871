/*
 * Drives one canvas through all of the app's menu screens: main menu, settings, font and language
 * pickers, registration, the registration note, info and about. It does this by loading markup
 * into RichTextCanvas and recording the visible screen in currentScreen. Each link carries a key
 * such as "_NS". When the Select command or the FIRE key calls notifyItemClicked, the key reaches
 * handleItem, which acts on it according to the current screen. Back and OK move between screens,
 * and cursor positions are saved so a screen reopens on the same link. As a Settings listener, the
 * class rebuilds the pickers and switches fonts when preferences change.
 */
package obvaza.aed.midp;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Implements the application main menu.
 */
public class MainMenuScreen
    extends RichTextCanvas
    implements CommandListener, ItemHandler, SettingsListener
{
    /**
     * Main menu for registered users. Each href is the key handleItem receives, so choosing "New
     * search" delivers "_NS".
     */
    private final String menuMarkup =
            "<vs> 7 <ig2> <f4> <br> "+
            "<vs> 6 <center> Menu </center> <br> "+
            "<lo> 3 <vs> -4 <ig5> <vs> 11 <lo> 15 <f4> <c2> <a href=\"_NS\"> New search </a> "+
            "<br> "+
            "<lo> 3 <vs> -8 <ig5> <vs> 11 <lo> 15 <a href=\"_FS\"> New fuzzy search </a> "+
            "<lo> 0 <vs> 4 <ig3> <br> "+
            "<lo> 3 <vs> -6 <ig6> <vs> 11 <lo> 15 <a href=\"_SET\"> Settings </a> "+
            "<br> "+
            "<lo> 3 <vs> -8 <ig6> <vs> 11 <lo> 15 <a href=\"_ABOUT\"> About </a> "+
            "<br> "+
            "<lo> 3 <vs> -8 <ig6> <vs> 11 <lo> 15 <a href=\"_EXIT\"> Exit </a> "+
            "<me>";
    
    /**
     * Unregistered variant of the menu, with an extra "_REG" link between fuzzy search and
     * settings. showMenu chooses between the two variants by calling RegistrationCheck.
     */
    private final String menuUnregisteredMarkup =
            "<vs> 7 <ig2> <f4> <br> "+
            "<vs> 6 <center> Menu </center> <br> "+
            "<lo> 3 <vs> -4 <ig5> <vs> 11 <lo> 15 <f4> <c2> <a href=\"_NS\"> New search </a> "+
            "<br> "+
            "<lo> 3 <vs> -8 <ig5> <vs> 11 <lo> 15 <a href=\"_FS\"> New fuzzy search </a> "+
            "<lo> 0 <vs> 4 <ig3> <br> "+
            "<lo> 3 <vs> -6 <ig6> <vs> 11 <lo> 15 <a href=\"_REG\"> Register </a> "+
            "<br> "+
            "<lo> 3 <vs> -8 <ig6> <vs> 11 <lo> 15 <a href=\"_SET\"> Settings </a> "+
            "<br> "+
            "<lo> 3 <vs> -8 <ig6> <vs> 11 <lo> 15 <a href=\"_ABOUT\"> About </a> "+
            "<br> "+
            "<lo> 3 <vs> -8 <ig6> <vs> 11 <lo> 15 <a href=\"_EXIT\"> Exit </a> "+
            "<me>";
    
    /**
     * Settings links reuse the key "_FS" for font size. handleItem tells it apart from fuzzy
     * search only because currentScreen is 2 here, not 1.
     */
    private final String settingsMarkup =
            "<vs> 7 <ig2> <f4> <br> "+
            "<vs> 6 <center> Settings </center> <br> "+
            "<lo> 3 <vs> -4 <ig5> <vs> 11 <lo> 15 <f4> <c2> <a href=\"_UIL\"> UI Language </a> "+
            "<br> "+
            "<lo> 3 <vs> -8 <ig5> <vs> 11 <lo> 15 <a href=\"_FS\"> Font Size </a> "+
            "<vs> 3 <lo> 0 <ig3> <me>";
    
    /**
     * On this screen "_REG" calls controller.showRegistration. On the main menu the same key only
     * opens this screen.
     */
    private final String registrationMarkup =
            "<vs> 7 <ig2> <f4> <br> "+
            "<vs> 6 <center> Registration </center> <br> "+
            "<lo> 3 <vs> -4 <ig5> <vs> 11 <lo> 15 <f4> <c2> <a href=\"_REG\"> Register </a> "+
            "<br> "+
             "<lo> 3 <vs> -8 <ig5> <vs> 11 <lo> 15 <a href=\"_INF\"> Info </a> "+
            "<vs> 3 <lo> 0 <ig3> <me>";

    /**
     * Info screen with no links, so showInfo removes the Select command. Back or FIRE leads to the
     * registration screen.
     */
    private final String infoMarkup =
            "<vs> 7 <ig2> <f4> <br> "+
            "<vs> 6 <center> Info </center> "+
            "<c1> <f2> <br> <vs> 4 "+
            "<lo> 2 Haven't got your User ID and Registration Code yet? <br> <me> "+
            "<lo> 2 <ro> 2 <ig1> <vs> 9 <hs> 10 <f1> "+
            "Visit Example Soft's web site at: <br> "+
            "<lo> 0 <c3> <lo> 2 "+
            "examplesoft.example "+
            "<br> <me> "+
            "<lo> 2 <ro> 2 <f1> <ig1> <vs> 9 <hs> 10 "+
            "<c1> "+
            "Select Purchase and follow the instructions. The registration process is very easy and secure. It takes about 3 minutes. That's all. "+
            "<br> "+
            "<lo> 0 <ro> 0 <hr> <me> "+
            "<c1> <f2> <br> "+
            "<vs> 4 <lo> 2 "+
            "Why register? <br> "+
            "<lo> 2 <ro> 2 <f1> <ig1> <vs> 9 <hs> 10 "+
            "Advanced English Dictionary uses the most carefully developed English database <br> <me> "+
            "<lo> 2 <ro> 2 <f1> <ig1> <vs> 9 <hs> 10 "+
            "The content was developed by the Cognitive Science Laboratory at Princeton University <br> <me> "+
            "<lo> 2 <ro> 2 <f1> <ig1> <vs> 9 <hs> 10 "+
            "It contains up to 140,000 entries, more than 1,400,000 words and 250,000 links between words and definitions <br> <me> "+
            "<lo> 2 <ro> 2 <f1> <ig1> <vs> 9 <hs> 10 "+
            "It contains not only hundreds of thousands of English words and definitions but names of famous persons, dates, geographical locations, scientific expressions and more <br> <me> "+
            "<lo> 2 <ro> 2 <f1> <ig1> <vs> 9 <hs> 10 "+
            "The clear and precise definitions can be used as reference <br> <me> "+
            "<lo> 2 <ro> 2 <f1> <ig1> <vs> 9 <hs> 10 "+
            "Widely accepted, hundreds of thousands of users worldwide <br> <me> "+
            "<lo> 2 <ro> 2 <f1> <ig1> <vs> 9 <hs> 10 "+
            "Free upgrades and discounts for registered users <br> "+
            "<lo> 0 <ro> 0 <hr> "+
            "<me>";
    
    /**
     * Shown to unregistered users before a normal search. OK continues to the search, and Register
     * opens the registration screen.
     */
    private final String importantMarkup =
            "<f4> <br> <vs> 10 <center> Important </center> <br> "+
            "<ig3> <vs> 2 <c3> <bg> 200 <f1> <c1> <lo> 2 <ro> 2 <br> <vs> -5 <ig1> <vs> 9 <hs> 10 "+
            "Note: whatever you type in the search text field a <f2> random search <f1> will be "+
            "performed until you register the application "+
            "<vs> 2 <lo> 0 <ro> 0 <ig3> <vs> 2 <c2> <bg> 100 "+
            "<me>";
    
    /**
     * The position in this array is both the number in the link key "_LANG"+i and the value passed
     * to prefs.setLanguage.
     */
    private final String languageNames[] = {
        "English", "Linguists' English"
    };
    
    /**
     * Position 0 gives the small fonts in updateTheme; any other position gives the medium fonts.
     */
    private final String fontSizeNames[] = {
        "Small", "Medium"
    };
    
    /**
     * Visible screen: 1 main menu, 2 settings, 3 font size, 4 language, 5 registration, 6
     * registration note, 7 info, 8 about. Every handler below branches on this value.
     */
    private int currentScreen = 1;
    private AEDWireless midlet;
    private AppController controller;
    private final Theme style = new Theme();
    /**
     * Back command shared by every screen. It is added once in the constructor and no code here
     * removes it.
     */
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command okCommand = new Command("Ok", Command.OK, 0);
    /**
     * Select and Register are both ITEM commands, so commandAction tells them apart by label
     * rather than by type.
     */
    private Command selectCommand = new Command("Select", Command.ITEM, 0);
    private Command registerCommand = new Command("Register", Command.ITEM, 1);
    /**
     * Saved cursor positions for screens 1, 2 and 5. They are updated on Select, FIRE or Back and
     * restored through selectAt when the screen is shown again.
     */
    private int menuSelection;
    private int settingsSelection;
    private int registrationSelection;
    /**
     * Search mode held while the registration note is visible, then passed to showSearchScreen on
     * OK or FIRE. This class only ever sets it to 0.
     */
    private int searchMode;
    private Settings prefs = Settings.getInstance();
    /**
     * Target for leaving the registration note. When it is this canvas, Back reopens the main menu
     * instead of switching displayables.
     */
    private Displayable returnDisplayable;
    
    public MainMenuScreen( AppController controller )
    {
        super( 10, 80, 80, 50 );
        midlet = AEDWireless.getInstance();
        this.controller = controller;
        // Picks font1 and font2 from the saved font size before setStyle is called. updateTheme
        // runs again whenever the font size setting changes.
        updateTheme();
        style.font3 = AppController.smallFont;
        style.font4 = AppController.mediumBoldFont;
        style.color1 = 0;
        style.color2 = 0xffffff;
        style.color3 = 0x71b2f2;
        style.backgroundColor = 0xffffff;
        // Below memory tier 3 a different link color is set. At tier 3, linkColor keeps the value
        // Theme starts with.
        if (AEDWireless.detectMemoryTier() != 3) {
            style.linkColor = 12421;
        }
        style.selectedImageColor = 0xffcc00;
        style.scrollBarColor = 0x71b2f2;
        style.scrollThumbColor = 0x82d3;
        style.scrollStep = 0x19;
        style.logoImage = AppController.bulletImage;
        style.upArrowImage = AppController.headerImage;
        style.downArrowImage = AppController.hrImage;
        style.hrImage = AppController.bullet2Image;
        style.checkImage = AppController.bullet3Image;
        style.hourglassImage = AppController.checkImage;
        style.linkBackground = true;
        style.selectedLinkBackground = 0xffcc00;
        setStyle( style );
        // Registering as item listener lets notifyItemClicked reach handleItem. Registering with
        // Settings lets font and language changes rebuild the pickers.
        addListener( this );
        setCommandListener( this );
        addCommand( backCommand );
        prefs.addListener( this );
    }

    /**
     * A font size of 0 selects the small pair and any other value the medium pair. Only font1 and
     * font2 change; font3 and font4 are fixed in the constructor.
     */
    private final void updateTheme()
    {
        if (prefs.getFontSize() == 0) {
            style.font1 = AppController.smallFont;
            style.font2 = AppController.smallBoldFont;
        } else {
            style.font1 = AppController.mediumFont;
            style.font2 = AppController.mediumBoldFont;
        }
    }

    public final void showMenu()
    {
        currentScreen = 1;
        
        // Registration is checked on every call, so once the app is registered the menu switches
        // to the variant without a Register link.
        if (RegistrationCheck.isRegistered()) {
            setText( menuMarkup );
        } else {
            setText( menuUnregisteredMarkup );
        }
        /* Restore previous cursor position. */
        try {
            // Restores the saved cursor. Select is added only if an item actually became selected,
            // so the command does not appear on a menu with nothing to act on.
            selectAt( new int[] { 0, menuSelection } );
            if (getSelected() != null) {
                addCommand( selectCommand );
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Selection not available yet: retry on a background thread
        new Thread() {
            public void run() {
                for (int i = 0; i < 5 && currentScreen == 1; i++) { // until the user leaves the menu
                    try {
                        if (getSelected() == null) selectAt( new int[] { 0, menuSelection } ); // keep where the user moved it
                        if (getSelected() != null) {
                            addCommand( selectCommand );
                            return;
                        }
                        Thread.sleep(150);
                    } catch (Exception ex) { }
                }
            }
        }.start();
    }
    
    public final void showSettings()
    {
        currentScreen = 2;
        addCommand( selectCommand );
        setText( settingsMarkup );
        // Unlike showMenu, there is no retry if the selection cannot be applied yet.
        selectAt( new int[] { 0, settingsSelection } );
    }
    
    /**
     * Builds the list from languageNames with keys "_LANG0" and "_LANG1". It appends an extra
     * markup run after the current language's link and places the cursor on that language rather
     * than on a remembered position.
     */
    public final void showLanguageMenu()
    {
        currentScreen = 4;
        addCommand( selectCommand );
        int selection = prefs.getLanguage();
        StringBuffer sb = new StringBuffer();
        sb.append("<vs> 7 <ig2> <f4> <br> <vs> 6 <center> Language </center> ");
        sb.append("<vs> 4 <ro> 20 <c2> ");
        for (int i = 0; i < languageNames.length; i++) {
            sb.append( "<br> <lo> 3 <vs> -8 <ig5> <vs> 11 <lo> 15 <a href=\"_LANG" );
            sb.append( i );
            sb.append( "\"> " );
            sb.append( languageNames[i] );
            sb.append( " </a> " );
            if (i == selection) sb.append( "<hs> 3 <vs> -14 <ig7> <vs> 14 " );
        }
        sb.append( "<me>" );
        setText( sb.toString() );
        // The cursor follows the stored value, so language 1 selects the second link.
        selectAt( new int[] { 0, selection } );
    }
    
    /**
     * Built the same way as the language list, with keys "_FONT0" and "_FONT1". Note that this is
     * screen 3 while the language list is screen 4.
     */
    public final void showFontMenu()
    {
        currentScreen = 3;
        addCommand( selectCommand );
        int selection = prefs.getFontSize();
        StringBuffer sb = new StringBuffer();
        sb.append("<vs> 7 <ig2> <f4> <br> <vs> 6 <center> Font size </center> ");
        sb.append("<vs> 4 <ro> 20 <c2> ");
        for (int i = 0; i < fontSizeNames.length; i++) {
            sb.append( "<br> <lo> 3 <vs> -8 <ig5> <vs> 11 <lo> 15 <a href=\"_FONT" );
            sb.append( i );
            sb.append( "\"> ");
            sb.append( fontSizeNames[i] );
            sb.append( " </a> " );
            if (i == selection) sb.append( "<hs> 3 <vs> -14 <ig7> <vs> 14 " );
        }
        sb.append( "<me>" );
        setText( sb.toString() );
        selectAt( new int[] { 0, selection } );
    }
    
    public final void showRegistration()
    {
        currentScreen = 5;
        addCommand( selectCommand );
        setText( registrationMarkup );
        selectAt( new int[] { 0, registrationSelection } );
    }
    
    /**
     * Records where to return, then replaces Select with OK and Register. Back, OK, Register and
     * FIRE with nothing selected each remove those two commands again.
     */
    public final void showImportantNote( Displayable returnDisplayable )
    {
        this.returnDisplayable = returnDisplayable;
        currentScreen = 6;
        addCommand( okCommand );
        addCommand( registerCommand );
        removeCommand( selectCommand );
        setText( importantMarkup );
    }
    
    public final void showInfo()
    {
        currentScreen = 7;
        // Select is removed because the info text has no links.
        removeCommand( selectCommand );
        setText( infoMarkup );
    }
    
    /**
     * Built at run time so the registration line matches the current state. A registered app with
     * a stored user ID shows "Registered to" followed by the ID. A null or empty ID shows
     * "Registered", and an unregistered app shows "Unregistered".
     */
    public final void showAbout()
    {
        currentScreen = 8;
        removeCommand( selectCommand );
        StringBuffer buf = new StringBuffer();
        buf.append("<vs> 7 <ig2> <f4> <br> <vs> 6 <center> About </center> <br> <vs> 7 ");
        buf.append("<f2> <center> Advanced English </center> <br> ");
        buf.append("<center> Dictionary </center> <br> <f1> <center> version ").append("1.4").append(" </center> <br> <center> ");
        if ( RegistrationCheck.isRegistered() ) {
            String userID = prefs.getUserId();
            if ( userID != null && userID.length() > 0 ) {
                buf.append( "Registered to </center> <br> <center> ");
                buf.append( prefs.getUserId() );
            } else {
                buf.append( "Registered" );
            }
        } else {
            buf.append( "Unregistered" );
        }
        buf.append( " </center> <vs> 4 <ig3> <vs> 4 <br> "
                + "<lo> 2 <f2> Web site, support: <br> "
                + "<f3> examplesoft.example "
                + "<vs> 4 <lo> 0 <ig3> <vs> 4 "
                + "<lo> 2 <f1> <br> Copyright \u00a9 2004 <br> Example Soft. <br> "
                + "All rights reserverd. <br> "
                + "<me>" );
        setText( buf.toString() );
    }

    /**
     * BACK and OK are matched by command type, Select and Register by label. Back saves the cursor
     * on screens 1, 2 and 5 and goes up one level; for example, it moves from the font picker (3)
     * to settings (2).
     */
    public final void commandAction( Command c, Displayable s  )
    {
        if ( c.getCommandType() == Command.BACK ) {
            if ( currentScreen == 1 ) {
                /* Remember current cursor position before exiting. */
                TextItem selected = getSelected();
                if ( selected != null ) menuSelection = selected.index;
                // currentScreen stays 1, so showNotify rebuilds the menu when this canvas is shown
                // again.
                controller.showMainScreen();
            }
            else if ( currentScreen == 2 ) {
                /* Remember current cursor position before exiting. */
                TextItem selected = getSelected();
                if ( selected != null ) settingsSelection = selected.index;
                /* Return to "Menu". */
                showMenu();
            }
            else if ( currentScreen == 4 || currentScreen == 3 ) {
                /* Return to "Settings". */
                showSettings();
            }
            else if ( currentScreen == 5 ) {
                /* Remember current cursor position before exiting. */
                TextItem selected = getSelected();
                if ( selected != null ) registrationSelection = selected.index;
                /* Return to "Menu". */
                showMenu();
            }
            else if ( currentScreen == 6 ) {
                /* Resume from a "back" operation. */
                removeCommand( okCommand );
                removeCommand( registerCommand );
                // If the note was opened from another displayable, the canvas is blanked and reset
                // to screen 1 before switching. showNotify then rebuilds the menu the next time
                // the canvas is shown.
                if ( returnDisplayable == this ) {
                    showMenu();
                } else {
                    setText( "<me>" );
                    currentScreen = 1;
                    controller.show( returnDisplayable );
                }
            }
            else if ( currentScreen == 7 ) {
                /* Show the "Registration" menu. */
                showRegistration();
            }
            else if ( currentScreen == 8 ) {
                /* Return to "Menu". */
                showMenu();
            }
        }
        else if ( c.getCommandType() == Command.OK ) {
            /* Resume after informing the user that the application needs to be registered. */
            removeCommand( okCommand );
            // OK is removed on any screen, but the search starts only from the note, using the
            // saved searchMode and return target.
            if ( currentScreen == 6 ) {
                removeCommand( registerCommand );
                setText( "<me>" );
                currentScreen = 1;
                controller.showSearchScreen( searchMode, returnDisplayable );
            }
        }
        else if ( c.getLabel().equals( "Select" ) ) {
            // If nothing is selected, the command does nothing.
            TextItem item = getSelected();
            if ( item == null ) return;
            /* Remember current cursor position before leaving the current screen. */
            if ( currentScreen == 1 ) menuSelection = item.index;
            else if ( currentScreen == 2 ) settingsSelection = item.index;
            else if ( currentScreen == 5 ) registrationSelection = item.index;
            /* Notify item clicked listeners. */
            notifyItemClicked( item );
        }
        else if ( c.getLabel().equals( "Register" ) ) {
            // Drops both note commands and opens the registration screen. returnDisplayable keeps
            // its value.
            removeCommand( registerCommand );
            removeCommand( okCommand );
            showRegistration();
        }
    }

    /**
     * With an item selected, FIRE does the same as Select. With none, it acts as OK on the note
     * (6) and as Back on info (7) and about (8). Every other key is passed to the superclass.
     */
    protected final void keyPressed( int keyCode )
    {
        int ga = getGameAction( keyCode );
        if ( ga == Canvas.FIRE ) {
            TextItem item = getSelected();
            if ( item != null ) {
                /* Remember current cursor position before leaving the current screen. */
                if ( currentScreen == 1 ) menuSelection = item.index;
                else if ( currentScreen == 2 ) settingsSelection = item.index;
                else if ( currentScreen == 5 ) registrationSelection = item.index;
                /* Notify item clicked listeners. */
                notifyItemClicked( item );
            }
            else if ( currentScreen == 6 ) {
                /* Resume after informing the user that the application needs to be registered. */
                removeCommand( okCommand );
                removeCommand( registerCommand );
                setText( "<me>" );
                currentScreen = 1;
                controller.showSearchScreen( searchMode, returnDisplayable );
            }
            else if ( currentScreen == 7 ) {
                /* Show the "Registration" menu. */
                showRegistration();
            }
            else if ( currentScreen == 8 ) {
                /* Return to "Menu". */
                showMenu();
            }
        }
        else {
            super.keyPressed( keyCode );
        }
    }
    
    /**
     * Acts on the link key according to the current screen, so the same key can mean different
     * things. "_FS" means fuzzy search on screen 1 but font size on screen 2. "_REG" opens this
     * class's registration screen from the menu but calls controller.showRegistration from screen
     * 5. Empty keys are ignored.
     */
    public final void handleItem( TypedResult tr )
    {
        String item = tr.item.key;
        if ( item.length() < 1 ) return;

        if ( currentScreen == 1 ) {
            // Registered users go straight to search mode 0 with this canvas as the return target.
            // Others see the note first, and the mode is saved until they confirm. Fuzzy search
            // (mode 1) always skips the note.
            if ( item.equals( "_NS" ) ) {
                /* New search start. */
                if( RegistrationCheck.isRegistered() )
                {
                        controller.showSearchScreen( 0, this );
                }
                else
                {
                    /* Show the registration note before searching. */
                    searchMode = 0;
                    showImportantNote( this );
                }
            }
             else if ( item.equals( "_FS" ) ) {
                /* New fuzzy search start. */
                controller.showSearchScreen( 1, this );
            }
            else if ( item.equals( "_SET" ) ) {
                showSettings();
            }
            else if ( item.equals( "_REG" ) ) {
                showRegistration();
            }
            else if ( item.equals( "_EXIT" ) ) {
                try {
                    // Exit goes through destroyApp, which calls notifyDestroyed. If a
                    // MIDletStateChangeException is thrown instead, System.exit is called.
                    AEDWireless.getInstance().destroyApp( true );
                } catch (MIDletStateChangeException e) {
                    System.exit(-1);
                }
            }
            else if ( item.equals( "_ABOUT" ) ) {
                showAbout();
            }
        }
        else if ( currentScreen == 2 ) {
            /* Launch the Settings UI Language or Font Size submenu. */
            if ( item.equals( "_UIL" ) ) showLanguageMenu();
            else if ( item.equals( "_FS" ) ) showFontMenu();
        }
        else if ( currentScreen == 3 ) {
            // The key "_FONT1" gives substring(5) = "1", so font size 1 is stored. This branch
            // only stores the value; the picker is rebuilt in onFontSizeChanged.
            int num = Integer.parseInt( item.substring( 5, item.length() ) );
            prefs.setFontSize( num );
        }
        else if ( currentScreen == 4 ) {
            // Same parsing for keys such as "_LANG0"; both prefixes are five characters long.
            int num = Integer.parseInt( item.substring( 5, item.length() ) );
            prefs.setLanguage( num );
        }
        else if ( currentScreen == 5 ) {
            if ( item.equals( "_REG" ) ) controller.showRegistration();
            else if ( item.equals( "_INF" ) ) showInfo();
        }
    }

    /**
     * Rebuilds the language list only while it is showing, so its marker moves to the new choice.
     */
    public final void onLanguageChanged( SelectionEvent ev )
    {
        if ( currentScreen == 4 ) showLanguageMenu();
    }

    /**
     * Rebuilds the font list if it is showing, then switches font1 and font2 in the shared Theme
     * to the new size.
     */
    public final void onFontSizeChanged( SelectionEvent ev )
    {
        if ( currentScreen == 3 ) showFontMenu();
        updateTheme();
    }
    
    public final void onRegistrationChanged( SelectionEvent ev )
    {
        /* Ignore. */
    }
    
    /**
     * Because && binds tighter than ||, the menu is rebuilt whenever screen 1 is current, but
     * screen 5 is replaced by the menu only if registration is now active. Rebuilding refreshes
     * the Register link and the restored cursor.
     */
    public final void showNotify()
    {
        super.showNotify();

        /* Might have been registered over there! */
        if (currentScreen == 1 || currentScreen == 5 && RegistrationCheck.isRegistered())
            this.showMenu();
    }
}
