/*
 * Drives the dictionary's main screen as a small state machine over the STATE_* constants, turning
 * lookup results into markup strings that the rich-text base canvas displays. Callers construct it
 * and then call init() once, which registers this object with the settings and the lookup service.
 * Lookup callbacks wrap each non-null result in a new Slot, push it onto historyStack and make it
 * the current history. renderCurrent then picks a renderer by the result's type. Links in the
 * generated pages carry action keys ("_FT_", "_ID_", "_SA_", "_BACK", "_FORW" or a plain word)
 * that handleItem decodes, while updateCommands rebuilds the soft-key commands after every state
 * change.
 */
package obvaza.aed.midp;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

// Main screen of the MIDlet
public class SearchCanvas extends RichTextCanvas
        implements CommandListener,ItemHandler,ItemListener,LookupListener,SettingsListener,ResultListener {

    // Screen states
    private static final int STATE_NORMAL = 0;
    private static final int STATE_NO_RESULT = 1;
    private static final int STATE_REGISTRATION = 2;
    private static final int STATE_BUSY = 3;
    private static final int STATE_NETWORK_ERROR = 4;
    /**
     * Used while a back/forward step or a re-render is in progress; leaving STATE_NORMAL for it
     * still saves the viewing position in setState.
     */
    private static final int STATE_NAVIGATING = 5;

    // Part-of-speech codes of the word entries, in display order
    private static final char categoryCodes[] = {'4', '5', '3', '1', '2'};

    // Letters of the relation sections; the index matches the label list
    private static final char sectionLetters[] = {
      'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
      'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r'
    };

    // Labels of the relation sections
    private String[] resultLabels;

    // List of labels for part of speech
    private String[] partOfSpeechNames = { "Noun","Verb",
                "Adverb","Adjective","Adjective Satellite" };

    // State variables
    private Slot history;
    /**
     * history is null until the first successful lookup, so every renderer that reads it is
     * reached only after onLookup has created a slot.
     */
    private final History historyStack = new History();
    /**
     * Starting in STATE_REGISTRATION means refresh() shows the registration page before any lookup
     * has been made.
     */
    private int state = STATE_REGISTRATION;
    
    // THe MIDlet associated with this canvas
    private AEDWireless midlet;

    // The application controller
    private AppController navigator;

    // The lookup service (dictionary)
    private LookupService searchService;

    // The main style of the AED
    private final Theme mainStyle = new Theme();

    // An alternative style (for the registration screen)
    private final Theme altStyle = new Theme();

    // Flag for pending refresh
    private boolean pendingRefresh;

    // Available commands on this screen
    private Command menuCommand;
    /**
     * menuCommand exists only on tiers above 1, while exitCommand and registerCommand exist only
     * on tiers 0 and 1; updateCommands branches on the same mode test, so it only touches commands
     * that were created.
     */
    private Command backCommand;
    private Command forwardCommand;
    private Command searchCommand;
    private Command fuzzySearchCommand;
    private Command abortCommand;
    private Command registerCommand;
    private Command exitCommand;

    /**
     * Read once in the constructor and compared against 0, 1, 2 and 3 throughout to decide layout
     * buffers, command sets and how much relation detail is rendered.
     */
    private int mode; // Memory tier of the device

    // Reference to the settings object
    private Settings settings = Settings.getInstance();

    // Create a new search canvas
    // @param navigator The application controller
    public SearchCanvas(AppController navigator) {
        // The dictionary comes from the MIDlet singleton and is stored for the lifetime of the
        // screen; listeners are attached later, in init().
        this.midlet = AEDWireless.getInstance();
        this.navigator = navigator;
        this.searchService = midlet.getDictionary();

        // Initialize commands
        this.mode = AEDWireless.detectMemoryTier();
        backCommand=new Command("Go back",Command.SCREEN,5);
        forwardCommand=new Command("Go forward",Command.SCREEN,6);
        searchCommand=new Command("Search",Command.SCREEN,3);
        fuzzySearchCommand=new Command("Fuzzy search",Command.SCREEN,4);
        abortCommand=new Command("Abort",Command.BACK,0);
        // Tiers 0 and 1 get separate Register and Exit commands, and higher tiers get a single
        // Menu command. The labels must stay equal to the strings tested in commandAction, because
        // commands are dispatched by label text.
        if (this.mode <= 1) {
            this.registerCommand=new Command("Register",Command.SCREEN,90);
            this.exitCommand=new Command("Exit",Command.EXIT,100);
        }
        else this.menuCommand=new Command("Menu",Command.SCREEN,0);
    }

    // Initialize the search canvas
    public final void init() {
        // Initialize superclass layout
        if (this.mode <= 1) this.allocate(25,100,150,120);
        else if (this.mode == 2) this.allocate(300,650,1400,550);
        else this.allocate(900,1700,3900,1600);
        // The memory tier selects one of three argument sets for the base canvas allocation, with
        // the larger sets used on higher tiers.
        this.settings.addListener(this);
        // Labels must be built before any page is rendered, because appendSenses and
        // appendLinkedFrom index resultLabels directly.
        this.buildLabels();
        this.addListener(this);
        this.setCommandListener(this);
        
        // Observe the lookup service
        this.searchService.addStateListener(this);
        // This object is registered for state, lookup and update events, so onLookupStarted,
        // onLookup and onLookupFailed all arrive here.
        this.searchService.addLookupListener(this);
        this.searchService.addUpdateListener(this);
        // Sets font1 and font2 of the main style from the current font-size setting; the remaining
        // fields of both themes are fixed in the assignments that follow.
        this.applyStyle();
        this.mainStyle.font3 = AppController.smallFont;
        this.mainStyle.font4 = AppController.smallBoldFont;
        this.mainStyle.font5 = AppController.mediumBoldFont;
        this.mainStyle.color1 = 0x0 ;
        this.mainStyle.color2 = 0xFFFFFF ;
        this.mainStyle.color3 = 0x71B2F2 ;
        this.mainStyle.color4 = 0x82D3 ;
        this.mainStyle.color5 = 0xECF8FF ;
        this.mainStyle.color6 = 0x71B2F2 ;
        this.mainStyle.backgroundColor = 0xFFFFFF ;
        // On tier 3 linkColor is left at whatever the Theme default is, while every other tier
        // gets the fixed value.
        if (this.mode != 3) this.mainStyle.linkColor = 0x3085 ;
        this.mainStyle.selectedLinkColor = 0x3085 ;
        this.mainStyle.selectedImageColor = 0xFFCC00 ;
        this.mainStyle.scrollBarColor = 0x71B2F2 ;
        this.mainStyle.scrollThumbColor = 0x82D3 ;
        this.mainStyle.scrollStep = 25 ;
        this.mainStyle.logoImage = AppController.headerImage ;
        this.mainStyle.upArrowImage = AppController.upArrowImage ;
        this.mainStyle.downArrowImage = AppController.downArrowImage ;
        this.mainStyle.bulletImage = AppController.bulletImage ;
        this.mainStyle.hrImage = AppController.hrImage ;
        this.mainStyle.checkImage = AppController.checkImage ;
        this.mainStyle.hourglassImage = AppController.hourglassImage ;
        this.mainStyle.arrowLeftImage = AppController.arrowLeftImage ;
        this.mainStyle.arrowRightImage = AppController.arrowRightImage ;
        this.mainStyle.linkBackground = true;
        this.mainStyle.selectedLinkBackground = 0xFFCC00 ;
        // The alternative theme serves only the registration page, and its image slots are filled
        // with different images from the main theme's.
        this.altStyle.font1 = AppController.smallFont;
        this.altStyle.font2 = AppController.smallBoldFont;
        this.altStyle.font3 = AppController.mediumBoldFont;
        this.altStyle.font4 = AppController.mediumFont;
        this.altStyle.color1 = 0x0 ;
        this.altStyle.color2 = 0xFFFFFF ;
        this.altStyle.color3 = 0x71B2F2 ;
        this.altStyle.backgroundColor = 0xFFFFFF ;
        this.altStyle.linkColor = 0x3085 ;
        this.altStyle.selectedLinkColor = 0x3085 ;
        this.altStyle.selectedImageColor = 0xFFCC00 ;
        this.altStyle.scrollBarColor = 0x71B2F2 ;
        this.altStyle.scrollThumbColor = 0x82D3 ;
        this.altStyle.scrollStep = 20 ;
        this.altStyle.logoImage = AppController.headerImage ;
        this.altStyle.upArrowImage = AppController.checkImage ;
        this.altStyle.downArrowImage = AppController.hrImage ;
        this.altStyle.bulletImage = AppController.logoImage ;
        this.altStyle.hrImage = AppController.bullet3Image ;
        this.altStyle.checkImage = AppController.bullet2Image ;
        this.altStyle.hourglassImage = AppController.bullet4Image ;
        this.altStyle.linkBackground = true;
        this.altStyle.selectedLinkBackground = 0xFFCC00 ;
    }

    // Apply the current (selected) style for display
    private final void applyStyle() {
        // A font size of 0 selects the small fonts, and any other value selects the medium ones.
        // This is called from init and again from onFontSizeChanged, and only font1 and font2
        // change.
        if (this.settings.getFontSize() == 0) {
            this.mainStyle.font1 = AppController.smallFont;
            this.mainStyle.font2 = AppController.smallBoldFont;
        }
        else {
            this.mainStyle.font1 = AppController.mediumFont;
            this.mainStyle.font2 = AppController.mediumBoldFont;
        }
    }

    // Build the labels of the relation sections
    private final void buildLabels() {
        // The order here must match sectionLetters exactly: label index i belongs to letter i, so
        // 'a' maps to antonym and 'r' to derivedFromAdjective. Rebuilding the array on a language
        // change picks up the current RelationLabels values.
        resultLabels = new String[] {
            RelationLabels.antonym,
            RelationLabels.hypernym,
            RelationLabels.hyponym,
            RelationLabels.memberHolonym,
            RelationLabels.substanceHolonym,
            RelationLabels.partHolonym,
            RelationLabels.memberMeronym,
            RelationLabels.substanceMeronym,
            RelationLabels.partMeronym,
            RelationLabels.attribute,
            RelationLabels.entailment,
            RelationLabels.cause,
            RelationLabels.alsoSee,
            RelationLabels.verbGroup,
            RelationLabels.similarTo,
            RelationLabels.participleOfVerb,
            RelationLabels.pertainym,
            RelationLabels.derivedFromAdjective,
        };
    }

    // Append header of a word entry
    private final void appendEntryHeader(WordEntry[] list, int row, StringBuffer msg) {
        // Emits the markup for one entry's heading, synonym links and definition; appendResult
        // calls it before appendSenses for the same row.
        final WordEntry myEntry = list[row];

        // Print the part-of-speech header when the category changes
        if (row == 0 || list[row - 1].category != myEntry.category) {
            // The heading is written only for the first row and whenever the category differs from
            // the previous row's. Because renderResultList sorts by category first, each part of
            // speech gets a single heading; for example categories '4','4','5' produce "Noun"
            // before row 0 and "Verb" before row 2.
            int idx;
            for (idx=0;idx<categoryCodes.length;idx++) {
                if (categoryCodes[idx] == myEntry.category) break;
            }
            // idx maps a category code to a display name through the parallel arrays, so '4' gives
            // Noun, '5' Verb, '3' Adverb, '1' Adjective and '2' Adjective Satellite.
            msg.append("<vs> 7 <f5> <ig1> <br> <vs> 6 <center> ");
            msg.append(this.partOfSpeechNames[idx]);
            msg.append(" </center> <vs> 6 ");
        }
        msg.append("<br> <lo> 2 <ro> 2 <vs> -9 <ig6> <vs> 9 <hs> 10 <f2> <c2> ");
        final int length = myEntry.words.length;
        for (int idy=0;idy<length;idy++) {
            final String tag = myEntry.words[idy];
            // Each synonym becomes a link whose key is the word itself, which handleItem treats as
            // a plain lookup because it does not start with '_'.
            msg.append("<a href=\"");
            msg.append(tag);
            msg.append("\"> ");
            msg.append(tag);
            // Every word but the last carries a trailing comma inside its link, so ["car","auto"]
            // renders as the link "car, " followed by the link "auto".
            if (idy<length-1) msg.append(", </a> ");
            else msg.append(" </a> ");
        }
        msg.append(" <br> <f1> <c1> ");
        msg.append(myEntry.definition);
        msg.append(" <vs> 3 ");
    }

    // Append the boxed senses lists
    private final void appendSenses(WordEntry[] list, int row, StringBuffer msg) {
        // Tier 0 shows no relation information at all.
        if (this.mode == 0) return;
      // The prefix of links to individual related words; handleItem strips these four characters
      // to recover the numeric id.
      final String idLinkPrefix = "_ID_";
      if (this.mode == 1) {
          // On tier 1 only a flat list of "_SA_" links is written, one per matching letter, with
          // no expandable boxes and no per-word links.
          final char[] partChars = list[row].relationLetters;
          if (partChars == null || partChars.length == 0) return;
        msg.append("<c2> ");
        // The outer loop follows sectionLetters, so links appear in section order whatever the
        // order of relationLetters. For an entry with id 42 and letter 'b', the key is "_SA_42b"
        // and the label is resultLabels[1].
        for (int idx = 0; idx < sectionLetters.length; idx++) {
            for (int idy = 0; idy < partChars.length; idy++) {
                final char partChar = partChars[idy];
                if (sectionLetters[idx] == partChar) {
                    msg.append("<br> <a href=\"_SA_");
                    msg.append(list[row].id);
                    msg.append(sectionLetters[idx]);
                    msg.append("\"> ");
                    msg.append(this.resultLabels[idx]);
                    msg.append(" > </a> ");
                }
            }
        }
        return;
      }
      // Higher tiers render one box per relation letter that occurs in the entry's relations, and
      // these read the expand flags that renderResultList allocates for the current slot.
      final IndexEntry[] parts = list[row].relations;
      if (parts == null || parts.length<1) return;
      final boolean[][] flags = this.history.flags;
      for (int idx = 0; idx < sectionLetters.length; idx++) {
          // Width of the box header, 23 pixels narrower than the canvas; a 176-pixel-wide canvas
          // gives 153.
          int width = super.width - 8 - 15;
          // Ensures the header of a section is written at most once, even when several relations
          // share the same letter.
          boolean headerAdded = false;
          for (int idy = 0; idy < parts.length; idy++) {
            final IndexEntry part = parts[idy];
            if (part.relation == sectionLetters[idx]) {
                // Only the first relation with the current letter writes the header; it holds a
                // "_FT_" link whose number is the section index, which handleItem uses to toggle
                // flags[row][idx].
                if (!headerAdded) {
                    headerAdded = true;
                    msg.append("<c3> <ro> ");
                    msg.append(8);
                    msg.append(" <bg> 13 <lo> ");
                    msg.append(width);
                    msg.append(" <c4> <bg> 13 <hs> 2 <vs> 2 <a href=\"_FT_");
                    msg.append(idx);
                    msg.append("\"> ");
                    // The image inside the toggle link depends on whether the section is currently
                    // expanded.
                    if (flags[row][idx]) msg.append("<ig3>");
                    else msg.append("<ig4>");
                    msg.append(" </a> <lo> 2 <vs> 11 <bg> 1 <vs> 1 <hs> 2 <c1> <f2> <nb> <ro> ");
                    msg.append(23);
                    msg.append(" ");
                    msg.append(this.resultLabels[idx]);
                    msg.append(" <vs> 2 <ro> ");
                    msg.append(8);
                    msg.append(" ");
                }

                // When the section is expanded, the inner loop starting at idy gathers every
                // relation with this letter at once, and the break after it stops the idy loop
                // from visiting them again.
                if (flags[row][idx]) {
                    msg.append("<vs> -2 <c5> <bg> 2000 <f1> ");
                    int topicCount = 0;
                    for (int row2=idy;row2<parts.length;row2++) {
                        // Add all roots with the current letter as a group
                        final IndexEntry section = parts[row2];
                        // Relations with other letters are skipped, so the groups under one header
                        // need not be adjacent in the relations array.
                        if (section.relation != sectionLetters[idx]) continue;
                        topicCount++;
                        final String[] labels = section.words;
                        msg.append("<br> <c1> - <lo> 8 <c5> ");
                        for (int idz=0;idz<labels.length;idz++) {
                            final String label = labels[idz];
                            // The key joins the prefix, the related record's id and the section
                            // letter; for id 1234 and letter 'h' it is "_ID_1234h", which
                            // handleItem splits back into 1234 and 'h'.
                            final String tag = idLinkPrefix + section.id
                                    + sectionLetters[idx];
                            msg.append("<a href=\"");
                            msg.append(tag);
                            msg.append("\"> ");
                            msg.append(label);
                            if (idz<labels.length-1) msg.append(", </a> ");
                            else msg.append(" </a> ");
                        }
                        msg.append("<lo> 2 ");
                    }
                    // The "Search all" link appears only for 2 to 25 groups: a single group needs
                    // none, and larger sections get no such link.
                    if (topicCount > 1 && topicCount <= 25) {
                        msg.append("<f2> <br> <a href=\"_SA_");
                        msg.append(list[row].id);
                        msg.append(sectionLetters[idx]);
                        msg.append("\"> Search all </a> <lo> 2 ");
                    }
                    msg.append("<vs> 2 <c4> <bg> 1 <vs> 1 <c2> <bg> 500 <vs> 2 ");
                    // Leaves the relation loop for this letter after the whole expanded group has
                    // been written.
                    break;
                }
            }
          }
      }
    }

    // Refresh screen
    public final void refresh() {
        // Registration is re-rendered directly, while result-bearing states first show a
        // "Re-rendering" page and then rebuild the current slot.
        if (this.state == STATE_REGISTRATION) {
            this.renderRegistration();
        }
        else if (this.state == STATE_NORMAL) {
            this.rerender();
            this.renderCurrent();
        }
        else if (this.state == STATE_NO_RESULT
             || this.state == STATE_NETWORK_ERROR
             || this.state == STATE_BUSY) {
            // The no-result, network-error and busy states go back to the last result if one
            // exists, and otherwise fall back to the registration page.
            if (this.history != null) {
                this.rerender();
                this.renderCurrent();
            }
            else this.renderRegistration();
        }
        // Make sure the main screen is displayed
        this.navigator.showMainScreen();
    }

    // Render the current history slot
    private final void renderCurrent() {
        // Chooses the renderer from the runtime type of the slot's key: EntryKey gives full
        // results, SenseKey fuzzy matches and WordList wildcard matches, and anything else, or no
        // key, gives the no-result page.
        final Slot s = this.history;
        Object key = null;
        if (s == null || (key = s.key) == null) this.renderNoResult();
        else if (key instanceof EntryKey) this.renderResultList((EntryKey)key);
        else if (key instanceof SenseKey) this.renderFuzzy((SenseKey)key);
        else if (key instanceof WordList) this.renderWildcard((WordList)key);
        else this.renderNoResult();
    }

    // Append a single result entry (also used to replace one entry in place)
    private final void appendResult(int row, StringBuffer msg) {
        // Assumes the current slot holds an EntryKey. handleItem also calls this for a single row,
        // so the output for one row must stand on its own.
        final EntryKey value = (EntryKey)this.history.key;
        final WordEntry[] list = value.entries;

        // Append full result
        this.appendEntryHeader(list, row, msg);

        // Append senses
        this.appendSenses(list, row, msg);

        // Add top link
        msg.append("<rh> <vs> 4 <ig5> <vs> 16 ");
    }

    // Render a list of results
    private final void renderResultList(EntryKey key) {
        // Sort results by part of speech
        final WordEntry[] list = key.entries;
        // The sort runs once per key. Entries are regrouped in categoryCodes order while keeping
        // their relative order within a category; for example categories '1','4','3','4' become
        // '4','4','3','1'. The flag then keeps a re-render from repeating the work.
        if (!key.sorted) {
            final WordEntry[] newList = new WordEntry[list.length];
            int idy=0;
            for (int idx=0;idx<categoryCodes.length;idx++) {
                for (int idx1=0;idx1<list.length;idx1++) {
                    if (list[idx1].category == categoryCodes[idx]) {
                        newList[idy++] = list[idx1];
                    }
                }
            }
            // Replace instance
            key.entries = newList;
            key.sorted = true;
        }

        // Format results list
        StringBuffer msg = new StringBuffer();
        // Entering STATE_NORMAL before updateCommands makes the back, forward and search commands
        // visible.
        this.setState(STATE_NORMAL);
        this.updateCommands();
        this.setStyle(this.mainStyle);

        // Create flags for the expanded relation sections
        if (this.history.flags == null && this.mode > 1) {
            // Expand flags are allocated once per slot, one row per entry and one column per
            // section letter, and kept in the Slot so that expanded sections survive going back
            // and forward. Tiers 0 and 1 never allocate them and never read them.
            this.history.flags = new boolean[list.length][this.sectionLetters.length];
        }

        // Each entry is followed by a page separator, so the page index that handleItem receives
        // matches the row in the sorted list.
        for (int idx=0;idx<list.length;idx++) {
            this.appendResult(idx, msg);
            msg.append("<me>");
        }
        this.appendLinkedFrom(key, msg);
        this.appendNavigation(msg);

        // Release the buffer before displaying the page
        final String text = msg.toString();
        // The buffer is dropped and a collection requested before the text is handed over, so the
        // buffer and the string are not both held while the canvas lays out the page.
        msg = null;
        System.gc();
        // Restores the scroll offset and selection that setState saved when this slot was last
        // left.
        this.setTextScrolled(text, this.history.scrollOffset);
        if (this.history.selection != null) {
            this.selectAtAnimated(this.history.selection, false);
        }
    }

    // Append the 'linked from' information for a result list
    // @param key The requested result
    // @param msg The buffer for the text
    private final void appendLinkedFrom(EntryKey key, StringBuffer msg) {
        // Only results that came from following a link carry tags, and for those the source words
        // and the link type are appended.
        if (key.tags == null) return;
        msg.append("<c4> <bg> 1 <vs> 1 <c5> <bg> 200 <lo> 2 <ro> 2 ");
        msg.append("<f1> <c1> <br> <vs> -5 <ig6> <vs> 9 <hs> 10 This result has been linked from: <f2> ");
        for (int idx=0;idx<key.tags.length;idx++) {
            msg.append(key.tags[idx]);
            msg.append(" ");
        }
        msg.append("<br> <f1> Link type: <f2> ");
        // The marker letter is mapped to its section index to choose the label, in the same way as
        // in appendSenses.
        int idx;
        for (idx=0;idx<sectionLetters.length;idx++) {
            if (sectionLetters[idx] == key.marker) break;
        }
        msg.append(this.resultLabels[idx]);
        msg.append(" <vs> 3 <lo> 0 <ro> 0 <c4> <bg> 1 <vs> 1 <c2> <bg> 100 <vs> 16 <me>");
    }

    // Render registration and version information
    private final void renderRegistration() {
        // onLookup discards the logo after the first result, so it is fetched again here from the
        // controller and placed in the alternative theme's bullet slot.
        if (AppController.logoImage == null) this.altStyle.bulletImage = this.navigator.getLogoImage();
        this.setState(STATE_REGISTRATION);
        this.updateCommands();
        // Without a logo image nothing is drawn, though the state and commands have already been
        // switched.
        if (this.altStyle.bulletImage == null) return;
        this.setStyle(this.altStyle);
        final StringBuffer msg = new StringBuffer();
        // The logo height controls the vertical gap after the centred image in the unregistered
        // and registered layouts.
        final int logoHeight = AppController.logoImage.getHeight();
        // Three layouts exist: unregistered, registered with a non-empty user id, and registered
        // with no id, where only the centred image is shown.
        if (!RegistrationCheck.isRegistered()) {
            // Unregistered software
            if (this.height > 120) msg.append("<vs> 5 ");
            msg.append("<vs> 1 <ig3> <vs> 4 <center> <ig4> </center> <vs> ");
            msg.append(logoHeight+2);
            msg.append(" <ig3> <vs> 6 <br> <f1> ");
            msg.append("<center> Unregistered version </center> <br> <vs> 2 <center> Please register! </center> <me>");
        }
        else {
            final String regTo = Settings.getInstance().getUserId();
            if (regTo != null && regTo.length() > 0) {
                if (this.height > 120) msg.append("<vs> 5 ");
                msg.append("<vs> 1 <ig3> <vs> 4 <center> <ig4> </center> <vs> ");
                msg.append(logoHeight+2);
                msg.append(" <ig3> <vs> 6 <br> <f1> ");
                msg.append("<center> Registered to: </center> <br> <vs> 2 <center> ");
                msg.append(this.settings.getUserId());
                msg.append(" </center> <me>");
            }
            else {
                // The registration image
                int idx = (this.height - logoHeight) / 2;
                // The image is vertically centred: a height of 200 and a logo of 60 give a gap of
                // 70, and a logo taller than the screen clamps the gap to 0.
                if (idx < 0) idx = 0;
                msg.append("<vs> ");
                msg.append(idx);
                msg.append(" <center> <ig4> </center> <me> ");
            }
        }
        // Unlike the other renderers, this one also forces the main screen to be shown.
        this.setText(msg.toString());
        this.navigator.showMainScreen();
    }

    // Render "no search result" screen
    private final void renderNoResult() {
        // The no-result page keeps history untouched, so "Go back" and the LEFT key can return to
        // the last result.
        this.setState(STATE_NO_RESULT);
        this.updateCommands();
        this.setStyle(this.mainStyle);
        this.setText("<vs> 50 <f5> <center>  No result </center> <me>");
    }

    // Render "network error" screen
    private final void renderNetworkError() {
        this.setState(STATE_NETWORK_ERROR);
        this.updateCommands();
        this.setStyle(this.mainStyle);
        this.setText("<vs> 50 <f5> <center>  Network error </center> <me>");
    }

    // Append the navigation footer
    private final void appendNavigation(StringBuffer msg) {
        // Both flags come from the shared historyStack, so the footer links always match the back
        // and forward commands shown by updateCommands.
        final boolean canForward = historyStack.hasForward();
        final boolean canBack = historyStack.hasBack();
        // With no history in either direction, no footer is added.
        if (!canForward && !canBack) return;

        msg.append(" <c4> <bg> 1 <vs> 1 <c5> <bg> 200 <lo> 2 <ro> 2 ");
        // "_BACK" and "_FORW" are the link keys that handleItem maps to goBack and goForward.
        if (canBack) msg.append("<rh> <vs> 3 <ig8> <hs> 15 <vs> 13 "
            + "<f2> <nb> <a href=\"_BACK\"> Go Back </a> ");
        if (canForward) msg.append("<rh> <vs> 3 <ig9> <hs> 15 <vs> 13 "
             + "<f2> <nb> <a href=\"_FORW\"> Go Forward </a> ");
        msg.append("<vs> 3 <lo> 0 <ro> 0 <c4> <bg> 1 <vs> 1 <c2> <bg> 100 <vs> 16 <me>");
    }

    // Render a list of words
    private final void renderWildcard(WordList result) {
        // Lists the words of a wildcard search as links, with the original query shown in a
        // header.
        this.setState(STATE_NORMAL);
        this.updateCommands();
        this.setStyle(this.mainStyle);

        // Display words as a list of link items
        final String[] words = result.words;
        final int length = words.length;

        // Render page for wildcard search results
        final StringBuffer page = new StringBuffer();

        // The markup opens with a title block and a box that echoes result.query.
        page.append("<vs> 7 <ig1> <f5> <br> <vs> 6 <center> "
           + "Result for </center> <br> <center> wildcard search </center> <vs> 10 <me>");
        page.append("<ig5> <vs> 2 <c3> <bg> 100 <lo> 2 <ro> 2 <f1> <c1> <br> "
           + "<vs> -5 <ig6> <vs> 9 <hs> 10 Search term was: <f2> ");
        page.append(result.query);
        page.append(" <lo> 0 <ro> 0 <vs> 2 <rh> <ig5> <vs> 2 <c2> <bg> 100 <vs> 10 <me>");
        for (int idx=0;idx<length;idx++) {
            final String token = words[idx];
            // Canvases narrower than 170 pixels omit the running numbers to save space; wider ones
            // prefix each word with its position, starting at 1.
            if (this.width < 170) page.append(" <br> <lo> 2 <c2> <a href=\"");
            else {
                page.append(" <br> <lo> 2 ");
                page.append((idx+1));
                page.append(". <c2> <lo> 22 <a href=\"");
            }
            page.append(token);
            page.append("\"> ");
            page.append(token);
            page.append(" </a> <me>");
        }
        page.append("<vs> 5 <ig5> <vs> 10 <me>");
        this.appendNavigation(page);
        // Restores the saved scroll offset and selection in the same way as renderResultList.
        this.setTextScrolled(page.toString(), this.history.scrollOffset);
        if (this.history.selection != null) {
            this.selectAtAnimated(this.history.selection, false);
        }
    }

    // Render fuzzy matches to display
    private final void renderFuzzy(SenseKey result) {
        this.setState(STATE_NORMAL);
        this.updateCommands();
        this.setStyle(this.mainStyle);

        // Display words as a list of link items
        final Pair[] words = result.senses;
        final int length = words.length;

        // Render page for fuzzy search results
        final StringBuffer page = new StringBuffer();

        page.append("<vs> 7 <ig1> <f5> <br> <vs> 6 <center> Result for </center> <br> "
                +"<center> fuzzy search </center> <vs> 10 <me>");
        page.append("<ig5> <vs> 2 <c3> <bg> 100 <lo> 2 <ro> 2 <f1> <c1> <br> "
           + "<vs> -5 <ig6> <vs> 9 <hs> 10 Search term was: <f2> ");
        page.append(result.key);
        page.append(" <lo> 0 <ro> 0 <vs> 2 <rh> <ig5> <vs> 2 <c2> <bg> 100 <vs> 10 <me> ");
        // Besides each match, a bar is drawn whose right offset grows with the match's index,
        // scaled by the length of the search key.
        final int len = result.key.length();
        final int extraPadding = 4;
        // Width given to the bar, which is the canvas width minus 28.
        final int width = this.width - 24 - extraPadding;
        // Shorter keys get a larger step per index unit. For the key "cat" (length 3) the factor
        // is 24/3 = 8, so a match with index 2 gets a right offset of 4 + 2*8 = 20.
        int scalingFactor = 24/len;
        // Keys longer than 24 characters would give a factor of 0, so it is raised to 1.
        if (scalingFactor < 1) scalingFactor = 1;
        for (int idx=0;idx<length;idx++) {
            final Pair p = words[idx];
            final String token = p.text;
            if (this.width < 170) page.append(" <br> <lo> 2 <ro> 30 <c2> <a href=\"");
            else {
                page.append(" <br> <lo> 2 <ro> 30 ");
                page.append((idx+1));
                page.append(". <c2> <lo> 22 <a href=\"");
            }
            page.append(token);
            page.append("\"> ");
            page.append(token);
            page.append(" </a> <mh> <vs> -9 <hs> 1 <ig7> <vs> 2 <lo> ");
            page.append(width);
            page.append(" <ro> ");
            // The offset combines the fixed padding with the scaled index of this match.
            page.append(extraPadding+p.index*scalingFactor);
            page.append(" <c4> <bg> 5 <vs> 7 <me>");
        }
        page.append("<vs> 5 <ig5> <vs> 10 <me>");
        this.appendNavigation(page);
        this.setTextScrolled(page.toString(), this.history.scrollOffset);
        if (this.history.selection != null) {
            this.selectAtAnimated(this.history.selection, false);
        }
    }

    // Go back
    private final void goBack() {
        // Entering STATE_NAVIGATING saves the current slot's scroll position and selection before
        // the history slot is replaced.
        if (!historyStack.hasBack()) return;
        this.setState(STATE_NAVIGATING);
        this.showStatus(STATE_NAVIGATING, "Going backward", null);
        try {
            // A short pause keeps the "Going backward" page visible. Any exception here leaves
            // history unchanged and the current slot is rendered again.
            Thread.sleep(300);
            this.history = (Slot)historyStack.back();
        }
        catch (Exception exc) {}
        // Renders whatever slot history now refers to, which also restores the position saved for
        // it.
        this.renderCurrent();
    }

    // Go forward
    private final void goForward() {
        // Mirrors goBack, moving one step forward in historyStack.
        if (!historyStack.hasForward()) return;
        this.setState(STATE_NAVIGATING);
        this.showStatus(STATE_NAVIGATING,"Going forward",null);
        try {
            Thread.sleep(300);
            this.history = (Slot)historyStack.forward();
        }
        catch (Exception exc) {}
        this.renderCurrent();
    }

    // Set state of this screen
    private void setState(int state) {
        // Save scroll position and selection
        if (this.state == STATE_NORMAL
         && state != STATE_NORMAL && this.history != null) {
            // Store viewing position
            this.history.scrollOffset = super.getScrollOffset();
            // The viewing position is saved only when leaving STATE_NORMAL with a slot present, so
            // each slot remembers where the user was just before a lookup, a navigation step or a
            // re-render took them away.
            this.history.selection = super.getSelectionIndex();
        }

        // Make state change effective
        this.state = state;
    }

    // Update commands that are visible in this screen
    private void updateCommands() {
        // Remove all commands from the screen
        try {
            // Every command this tier can show is removed first, so each state starts from a clean
            // set; exceptions from removal are ignored.
            if (this.mode > 1) {
                this.removeCommand(this.menuCommand);
            }
            else {
                this.removeCommand(this.exitCommand);
                this.removeCommand(this.registerCommand);
            }
            this.removeCommand(abortCommand);
            this.removeCommand(backCommand);
            this.removeCommand(forwardCommand);
            this.removeCommand(searchCommand);
            this.removeCommand(fuzzySearchCommand);
        }
        catch (Exception exc) {}

        // Add commands
        if (this.state == STATE_NORMAL) {
            // Normal results offer back and forward only as far as historyStack allows, plus both
            // search commands.
            if (this.mode > 1) {
                this.addCommand(this.menuCommand);
            }
            else {
                this.addCommand(this.exitCommand);
                if (!RegistrationCheck.isRegistered()) {
                    this.addCommand(this.registerCommand);
                }
            }
            if (historyStack.hasBack()) this.addCommand(backCommand);
            if (historyStack.hasForward()) this.addCommand(forwardCommand);
            this.addCommand(searchCommand);
            this.addCommand(fuzzySearchCommand);
        }
        else if (this.state == STATE_REGISTRATION) {
            // The registration page offers no history commands.
            if (this.mode > 1) {
                this.addCommand(this.menuCommand);
            }
            else {
                this.addCommand(this.exitCommand);
                if (!RegistrationCheck.isRegistered()) {
                    this.addCommand(this.registerCommand);
                }
            }
            this.addCommand(searchCommand);
            this.addCommand(fuzzySearchCommand);
        }
        else if (this.state == STATE_NO_RESULT
             || this.state == STATE_NETWORK_ERROR) {
            if (this.mode > 1) {
                this.addCommand(this.menuCommand);
            }
            else {
                this.addCommand(this.exitCommand);
                if (!RegistrationCheck.isRegistered()) {
                    this.addCommand(this.registerCommand);
                }
            }
            // On the no-result and error pages, "Go back" appears whenever a slot exists;
            // commandAction then redraws that slot rather than stepping through history.
            if (this.history != null) this.addCommand(backCommand);
            this.addCommand(searchCommand);
            this.addCommand(fuzzySearchCommand);
        }
        else if (this.state == STATE_BUSY) {
            // While busy only Abort is offered, which cancels the lookup and refreshes.
            this.addCommand(abortCommand);
        }
    }

    // Process command events
    public final void commandAction(Command c, Displayable r) {
        // Commands are matched by label text, so these strings must stay identical to the ones
        // given in the constructor.
        if (c.getLabel().equals("Menu")) {
            // Display menu screen
            this.navigator.showMenuScreen();
        }
        else if (c.getLabel().equals("Go back")) {
            // From the no-result and error pages, "Go back" redisplays the current slot; only in
            // STATE_NORMAL does it move back through history.
            if (this.state == STATE_NO_RESULT
             || this.state == STATE_NETWORK_ERROR) {
                if (this.history != null) this.renderCurrent();
            }
            else if (this.state == STATE_NORMAL) this.goBack();
        }
        else if (c.getLabel().equals("Go forward")) {
            if (this.state == STATE_NORMAL) this.goForward();
        }
        else if (c.getLabel().equals("Search")) {
            // Unregistered users are routed to the menu screen's note instead of the search input
            // when a menu screen exists.
            if (!RegistrationCheck.isRegistered() && this.navigator.getMenuScreen() != null) {
                this.navigator.getMenuScreen().showImportantNote(this);
                this.navigator.showMenuScreen();
            }
            else {
                // Show the search input
                this.navigator.showSearchScreen(0, this);
            }
        }
        else if (c.getLabel().equals("Fuzzy search")) {
            // The first argument to showSearchScreen is 0 for a normal search and 1 for a fuzzy
            // search.
            this.navigator.showSearchScreen(1, this);
        }
        else if (c.getLabel().equals("Abort")) {
            // Cancel the ongoing request
            this.searchService.cancelLookup();
            // After cancelling, refresh returns to the last result, or to the registration page
            // when no slot exists.
            this.refresh();
        }
        else if (c.getLabel().equals("Register")) {
            navigator.showRegistration();
        }
        else if (c.getLabel().equals("Exit")) {
            try {
                // If destroying the MIDlet raises a state-change exception, the VM is stopped
                // directly.
                this.midlet.destroyApp(true);
            }
            catch (MIDletStateChangeException exc) {
                System.exit(-1);
            }
        }
    }

    // Key input previewing for hardware keys
    protected final void keyPressed(int keyCode) {
        // Number keys are tested by key code, while direction and fire are tested by game action,
        // so each device's own mapping of the arrow keys applies.
        final int action = super.getGameAction(keyCode);
        if (this.state == STATE_NORMAL) {
            // Handle PageUp/PageDown
            if (keyCode == KEY_NUM4) { // 4 = PageUp
                // Jump to previous page
                this.jumpToPrevPage();
            }
            else if (keyCode == KEY_NUM6) { // 6 = PageDown
                // Jump to next page
                this.jumpToNextPage();
            }
            else if (action == Canvas.LEFT) {
                // Go back in the history
                this.goBack();
            }
            else if (action == Canvas.RIGHT) { // Right = forward
                // Go forward in the history
                this.goForward();
            }
            else super.keyPressed(keyCode);
        }
        else {
            // Outside STATE_NORMAL only two keys are handled here: FIRE on the registration page
            // opens the menu on higher tiers, and LEFT on the no-result or error pages returns to
            // the current slot. All other keys go to the base canvas.
            if (this.state == STATE_REGISTRATION &&
                   action == Canvas.FIRE && this.mode > 1) {
                this.navigator.showMenuScreen();
            }
            else if ((this.state == STATE_NO_RESULT
                   || this.state == STATE_NETWORK_ERROR)
                   && action == Canvas.LEFT && this.history != null) {
                this.renderCurrent();
            }
            else super.keyPressed(keyCode);
        }
    }

    // Show a busy page while re-rendering
    private final void rerender() {
        // Passing STATE_NAVIGATING saves the current viewing position before renderCurrent
        // rebuilds the page.
        this.showStatus(STATE_NAVIGATING, "Re-rendering", null);
    }

    // Render a busy page
    public final void showStatus(int state, String msg1, String msg2) {
        try {
            // The busy image layouts are used only when this image is present; otherwise the
            // text-only layout is drawn.
            final boolean hasBusyImage = AppController.upArrowImage != null;
            this.setState(state);
            this.updateCommands();
            this.setStyle(this.mainStyle);
            // Null messages become empty strings so the markup never contains the word "null".
            if (msg1 == null) msg1 = "";
            if (msg2 == null) msg2 = "";
            // The old page is replaced with a minimal one before the status text is built.
            this.setText("<me>");
            final StringBuffer text = new StringBuffer();
            // Three layouts depend on screen height. Heights of 122 or more show both messages
            // around the image, heights from 85 to 121 show only the centred image, and smaller
            // screens, or any screen without the image, show text only.
            if (this.height >= 122 && hasBusyImage) {
                if (this.height > 140) text.append("<vs> 10 ");
                text.append("<vs> 5 <f5> <br> <center> ");
                text.append(msg1);
                text.append(" </center> <vs> 2 <center> <ig2> </center> <vs> 85 <f2> <br> <center> ");
                text.append(msg2);
                text.append(" </center> <me>");
                this.setText(text.toString());
            }
            else if (this.height >= 85 && hasBusyImage) {
                // The image is centred in the space above 85 pixels: a height of 100 gives a top
                // gap of (100-85)/2 = 7.
                int height = this.height - 85;
                int idy = 0;
                if (height > 0) idy = height / 2;
                text.append("<vs> ");
                text.append(idy);
                text.append(" <center> <ig2> </center> <me>");
                this.setText(text.toString());
            }
            else {
                text.append("<vs> 15 <f5> <br> <center> ");
                text.append(msg1);
                text.append(" </center> <br> <center> ");
                text.append(msg2);
                text.append(" </center> <me>");
                this.setText(text.toString());
            }
        }
        // Make sure that the new state is always displayed eventually
        catch (Throwable th) {}
        this.navigator.showMainScreen();
    }

    // Show a busy page for a started lookup
    public final void onLookupStarted(WordRecord entry) {
        // Lookups with a query show what is being searched for, and lookups without one are link
        // resolutions, told apart by whether the entry has an id.
        if (entry.query != null) {
            final String msg = "Searching for";
            String text = null;
            // Kind 6 shows a fixed random-search notice and ignores the query.
            if (entry.kind == 6) {
                text = "Random search!";
                this.showStatus(STATE_BUSY, text, "Unregistered");
                return;
            }
            // Kinds 1, 2 and 3 choose the title; any other kind leaves text null, which showStatus
            // turns into an empty string.
            if (entry.kind == 1) text = msg;
            else if (entry.kind == 2)
                text = "Fuzzy search for";
            else if (entry.kind == 3)
                text = "Wildcard search for";
            this.showStatus(STATE_BUSY, text, entry.query);
        }
        else {
            final String tooltip;
            if (entry.id > -1) tooltip = "Resolving link";
            else tooltip = "Resolving links";
            this.showStatus(STATE_BUSY, tooltip, null);
        }
    }

    // Callback for reacting on lookups
    public final void onLookup(LookupEvent e) {
        // The previous page and its image are released before the new result is built.
        this.setText(null);
        this.releaseImage();
        // The first successful result discards the logo, so its memory can be reclaimed;
        // renderRegistration fetches it again when needed.
        if (e.result != null) {
            // Release the logo
            if (AppController.logoImage != null) {
                this.altStyle.bulletImage = null;
                AppController.logoImage = null;
                System.gc();
            }
            // Each successful result becomes a new slot pushed onto historyStack, so it can be
            // reached again with back and forward.
            this.history = new Slot();
            this.history.key = e.result;
            historyStack.push(this.history);
            this.renderCurrent();
            return;
        }
        // Fall back to a fuzzy search when a normal lookup found nothing
        if (!(e.kind == 1
          || e.kind == 6)
          ||  e.query == null || e.query.length() <= 0) {
            // An empty result falls back to a fuzzy search only for kinds 1 and 6 with a non-empty
            // query; every other case shows "No result".
            this.renderNoResult();
            return;
        }
        // The fuzzy lookup reports back through onLookupStarted and onLookup like any other
        // lookup.
        this.searchService.lookupFuzzy(e.query);
    }

    // Error callback
    public final void onLookupFailed(Placeholder key) {
        this.renderNetworkError();
    }

    // Callback for handling selected links
    public final void handleItem(TypedResult result) {
        // Link keys are acted on only in STATE_NORMAL, and an empty key is ignored.
        final String item = result.item.key;
        if (item.length() < 1) return;
        if (this.state != STATE_NORMAL) return;
        // A key without a leading underscore is a word to look up. Unregistered users who are
        // viewing fuzzy or wildcard lists get a relation lookup instead of a sense lookup.
        if (item.charAt(0) != '_') {
            // Lookup specified word
            if (RegistrationCheck.isRegistered()) searchService.lookupSense(item);
            else if ((this.history.key instanceof SenseKey)
                 || (this.history.key instanceof WordList))  {
                searchService.lookupWithRelations(item, true);
            }
            else searchService.lookupSense(item);
        }
        else if (item.startsWith("_FT_")) {
            // Handle category selection
            final boolean[][] flags = this.history.flags;
            // Retrieve category
            final int category = Integer.parseInt(item.substring(4,item.length()));
            // Retrieve result index
            final short id = result.item.page;
            // Remember the current selection
            final int[] selection = super.getSelectionIndex();

            // Toggle category
            flags[id][category] = !flags[id][category];

            // Replace the HTML of the result entry with updated version and force repaint
            final StringBuffer msg = new StringBuffer();
            // Only the affected entry is rebuilt and put back into its page, so the rest of the
            // document keeps its layout, and the selection saved before the toggle is then
            // restored.
            this.appendResult(id,msg);
            this.setPage(msg.toString(), id);
            this.selectAt(selection);
        }
        else if (item.startsWith("_ID_")) {
            // Show phrase for given record
            final int id = Integer.parseInt(item.substring(4,item.length()-1));
            // The last character of the key is the section letter, and the digits between the
            // prefix and that letter form the record id.
            final int row = result.item.page;
            final char category = item.charAt(item.length()-1);
            // The synonyms of the entry on the clicked page go along with the request, which
            // assumes the current slot holds an EntryKey.
            final String[] query = ((EntryKey)history.key).entries[row].words;
            searchService.lookupIds(id, query, category);
        }
        else if (item.startsWith("_SA_")) {
            // Show all items for given category
            final int row = result.item.page;
            // Fetch word item
            final int id = Integer.parseInt(item.substring(4,item.length()-1));
            // Fetch word key
            final char category = item.charAt(item.length()-1);
            // Decoded the same way as "_ID_" keys: "_SA_42b" gives id 42 and letter 'b', and the
            // letter is passed in two argument positions.
            final String[] query = ((EntryKey)history.key).entries[row].words;

            searchService.lookupAttributes(id, category, query, category);
        }
        else if (item.equals("_BACK")) this.goBack();
        else if (item.equals("_FORW")) this.goForward();
    }

    // Refresh the screen when it is shown again, if needed
    public final void showNotify() {
        // Refreshes once after a settings change has set pendingRefresh, and every time the screen
        // reappears on the no-result or error pages.
        super.showNotify();
        // Only process pending refresh ONCE after showNotify
        if (pendingRefresh || this.state == STATE_NO_RESULT
            || this.state == STATE_NETWORK_ERROR) {
            // A busy screen drops the pending refresh instead of replacing the busy page.
            if (this.state == STATE_BUSY) {
                this.pendingRefresh = false;
                return;
            }
            this.pendingRefresh = false;
            this.refresh();
        }
    }

    // Labels changed: rebuild them and refresh on the next show
    public final void onLanguageChanged(SelectionEvent e) {
        // Only the labels are rebuilt here; the visible page changes the next time the screen is
        // shown.
        this.buildLabels();
        this.pendingRefresh = true;
    }

    // Font size changed
    public final void onFontSizeChanged(SelectionEvent e) {
        // Changes only the fonts of the main style, and the next showNotify re-renders with them.
        this.applyStyle();
        this.pendingRefresh = true;
    }

    // Registration changed
    public final void onRegistrationChanged(SelectionEvent e) {
        // The registration page is redrawn right away rather than on the next show.
        this.renderRegistration();
    }
}
