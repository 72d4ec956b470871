/*
 * Runs remote dictionary lookups, each on its own worker thread, and reports what happens to three
 * listener lists. A public lookup method creates a task with fixed request parameters. The task
 * announces the start to state listeners, builds a URL from one of the prebuilt prefixes, fetches
 * it, parses the reply with ResponseParser, tags the result with the request parameters and passes
 * it to lookup listeners. A fetch or parse exception goes to the update listeners instead. The URL
 * prefixes are rebuilt when the registration changes, and cancelLookup stops only the most
 * recently created task.
 */
package obvaza.aed.midp;

import java.util.Vector;

public class LookupService implements SettingsListener
{
    /**
     * URL prefixes filled by buildUrls; a task appends its query or id to one of them, so they
     * must exist before any lookup runs, which the constructor ensures.
     */
    private String senseUrl;
    private String fuzzyUrl;
    private String wordUrl;
    private String idUrl;
    private String attributeUrl;
    private String relationUrl;
    
    /**
     * The typed add methods fix the element type that each notify method casts to; all three lists
     * are iterated on worker threads.
     */
    private final Vector stateListeners = new Vector(1);
    private final Vector lookupListeners = new Vector(1);
    private final Vector updateListeners = new Vector(1);
    
    /**
     * Most recently constructed task; each task's initializer overwrites it, so older tasks can no
     * longer be reached through cancelLookup.
     */
    private LookupTask activeTask;
    
    /**
    Creates a LookupService.
    */
    public LookupService()
    {
        // Registering first means later registration changes reach onRegistrationChanged, which
        // rebuilds the URLs.
        Settings.getInstance().addListener(this);
        buildUrls();
    }
    
    /**
     * Fills every URL prefix from the device memory tier and the registration state. Sense, id,
     * attribute and relation prefixes carry the tier parameter, while fuzzy and word prefixes
     * always send fc=0. Example: tier 1 and registered with code X give a sense prefix of the
     * server path plus rc=X&fc=1&sq=.
     */
    private final void buildUrls()
    {
        String fcString;
        String rcString = "";
        
        // Tiers 0, 1 and 2 get their own parameters; any other value takes the last branch.
        int tier = AEDWireless.detectMemoryTier();
        if (tier == 0)
            fcString = "fc=0&lal=0";
        else if (tier == 1)
            fcString = "fc=1";
        else if (tier == 2)
            fcString = "fc=0&lal=50";
        else
            fcString = "fc=0&lal=150";
        
        // An unregistered device sends no rc parameter, so rcString stays empty and each prefix
        // goes straight from the question mark to its fc parameter.
        if (RegistrationCheck.isRegistered())
        {
            Settings settings = Settings.getInstance();
            String rc = settings.getRegCode();

            // An empty stored code still sends an rc parameter, using the fixed fallback value.
            if (rc.length() > 0)
            {
                rcString = "rc=";
                rcString += rc;
                rcString += "&";
            }
            else
                rcString = "rc=rbd&";
        }
        
        // Sense search
        senseUrl = "http://lookup-server.example/wnservlet/server?";
        senseUrl += rcString;
        senseUrl += fcString;
        senseUrl += "&sq=";
        
        // Fuzzy search
        fuzzyUrl = "http://lookup-server.example/wnservlet/server?";
        fuzzyUrl += rcString;
        fuzzyUrl += "fc=0";
        fuzzyUrl += "&fq=";
        
        // Word search
        wordUrl = "http://lookup-server.example/wnservlet/server?";
        wordUrl += rcString;
        wordUrl += "fc=0";
        wordUrl += "&wq=";
        
        // Id search
        idUrl = "http://lookup-server.example/wnservlet/server?";
        idUrl += rcString;
        idUrl += fcString;
        idUrl += "&idq=";
        
        // Attributes
        attributeUrl = "http://lookup-server.example/wnservlet/server?";
        attributeUrl += rcString;
        attributeUrl += fcString;
        attributeUrl += "&aq=";
        
        // Relations
        relationUrl = "http://lookup-server.example/wnservlet/server?";
        relationUrl += rcString;
        relationUrl += fcString;
        relationUrl += "&rq";
    }
    
    /**
    Looks up the given word and generates onLookupStarted event. The result 
    is passed to the onLookup event. If some problem occurs the update 
    listeners are notified.
    */
    public final void lookupSense(String word)
    {
        // Delegates with combined false, so the task uses kind 1 and the sense prefix.
        lookupWithRelations(word, false);
    }
    
    /**
    Looks up the given word, or the relations when combined is set, and 
    generates onLookupStarted event. The result is passed to the onLookup 
    event. If some problem occurs the update listeners are notified.
    */
    public final void lookupWithRelations(final String word, boolean combined)
    {
        // Null or empty input returns before any thread starts, so no listener hears about it.
        if ((word == null) || (word.length() < 1))
            return;
        
        // Kind 6 selects the relation prefix in the task's switch, and kind 1 selects the sense
        // prefix.
        final byte type = combined ? (byte) 6 : (byte) 1;
        // The anonymous task copies the request into final fields so run can read them on the
        // worker thread; id, relationType, words and filter get neutral values because a word
        // lookup has none.
        Thread worker = new LookupTask()
        {
            // Set by cancel from the calling thread and checked by run between steps.
            private boolean cancelled;
            
            private final byte kind = type;
            private final String query = word;
            private final int id = -1;
            private final char relationType = 0;
            private final String[] words = null;
            private final char filter = 0;
            
            // One fetcher per task, so cancel aborts only this task's request.
            private final HttpFetcher fetcher = new HttpFetcher();
            
            {
                activeTask = this; // becomes the task stopped by cancelLookup()
            }
                        
            public final void run()
            {
                // State listeners hear about the start on the worker thread, before any network
                // work.
                notifyStateListeners(kind, query, id, relationType, words, filter);
                
                // Only spaces are encoded; every other character reaches the URL unchanged.
                String enc = encodeSpaces(query);
                String url = null;
                
                // Only the case matching this task's fixed kind runs, which here is 1 or 6.
                switch (kind)
                {
                    case 1: // sense search
                        url = senseUrl + enc;
                        break;
                    
                    case 2: // fuzzy search
                        url = fuzzyUrl + enc;
                        break;
                    
                    case 3: // word search
                        url = wordUrl + enc;
                        break;
                    
                    case 4: // id search
                        url = idUrl + id;
                        break;
                        
                    case 5: // attributes
                        url = attributeUrl + id +
                            "&type=" + relationType;
                        break;
                        
                    case 6: // relations
                        url = relationUrl;
                        break;
                        
                    default:
                }
                
                String result;
                
                try
                {
                    // A fetch exception ends the task after notifying update listeners, whether or
                    // not cancel was called.
                    result = fetcher.fetchUrl(url);
                }
                catch (Exception e)
                {
                    notifyUpdateListeners();
                    return;
                }
                
                // A cancel during the fetch suppresses both parsing and notification.
                if (cancelled)
                    return;

                Object resultObject = null;
                
                try
                {
                    // parseResponse returns null when the server has no data, and that null still
                    // reaches the lookup listeners below.
                    resultObject = ResponseParser.parseResponse(result);
                    
                    // Fill parameters when object is not null
                    if (resultObject != null)
                    {
                        // Each kind expects one result class; a reply of another type fails the
                        // cast and is reported to update listeners by the catch below. For kinds 1
                        // and 6 no branch matches, so the parsed object passes on untouched.
                        if ((kind == 4) || (kind == 5))
                        {
                            EntryKey ekey = (EntryKey)resultObject;
                            ekey.tags = words;
                            ekey.marker = filter;
                        }
                        else if (kind == 2)
                        {
                            SenseKey skey = (SenseKey)resultObject;
                            skey.key = query;
                        }
                        else if (kind == 3)
                        {
                            WordList list = (WordList)resultObject;
                            list.query = query;
                        }
                    }
                }
                catch (Exception e)
                {
                    notifyUpdateListeners();
                    return;
                }
                
                // Checked again because cancel may arrive while parsing.
                if (cancelled)
                    return;
                
                // The event repeats every request parameter so a listener can match the result to
                // its query.
                notifyLookupListeners(resultObject, kind, query, id,
                    relationType, words, filter);
            }
            
            // The flag is set before the fetch is aborted, so it is already true when fetchUrl
            // returns.
            public final void cancel()
            {
                cancelled = true;
                fetcher.cancel();
            }
        };
        // Returns at once; results arrive only through listeners, on the worker thread.
        worker.start();
    }
    
    /**
    Looks up the given id and tags the fetched entries with the given 
    string array and then continues with one of the attached event handlers.
    */
    public final void lookupIds(final int ids, final String[] tags,
        final char marker)
    {
        // The id and tags are not checked; they go straight into a kind 4 task.
        Thread worker = new LookupTask()
        {
            private boolean cancelled;
            
            private final byte kind = 4;
            private final String query = null;
            private final int id = ids;
            private final char relationType = 0;
            private final String[] words = tags;
            private final char filter = marker;
            
            private final HttpFetcher fetcher = new HttpFetcher();
            
            {
                activeTask = this; // becomes the task stopped by cancelLookup()
            }
                        
            public final void run()
            {
                notifyStateListeners(kind, query, id, relationType, words, filter);
                
                // The query is null for id lookups, so encodeSpaces returns null; only kinds 1 to
                // 3 read it.
                String enc = encodeSpaces(query);
                String url = null;
                
                switch (kind)
                {
                    case 1: // sense search
                        url = senseUrl + enc;
                        break;
                    
                    case 2: // fuzzy search
                        url = fuzzyUrl + enc;
                        break;
                    
                    case 3: // word search
                        url = wordUrl + enc;
                        break;
                    
                    case 4: // id search
                        // Example: ids 7 gives the id prefix followed by 7.
                        url = idUrl + id;
                        break;
                        
                    case 5: // attributes
                        url = attributeUrl + id +
                            "&type=" + relationType;
                        break;
                        
                    case 6: // relations
                        url = relationUrl;
                        break;
                        
                    default:
                }
                
                String result;
                
                try
                {
                    result = fetcher.fetchUrl(url);
                }
                catch (Exception e)
                {
                    notifyUpdateListeners();
                    return;
                }
                
                // Same cancellation check as the other tasks: nothing is reported once cancel was
                // called.
                if (cancelled)
                    return;

                Object resultObject = null;
                
                try
                {
                    resultObject = ResponseParser.parseResponse(result);
                    
                    // Fill parameters when object is not null
                    if (resultObject != null)
                    {
                        if ((kind == 4) || (kind == 5))
                        {
                            EntryKey ekey = (EntryKey)resultObject;
                            // The caller's tags and marker are set on the EntryKey so the listener
                            // gets them back with the entries.
                            ekey.tags = words;
                            ekey.marker = filter;
                        }
                        else if (kind == 2)
                        {
                            SenseKey skey = (SenseKey)resultObject;
                            skey.key = query;
                        }
                        else if (kind == 3)
                        {
                            WordList list = (WordList)resultObject;
                            list.query = query;
                        }
                    }
                }
                catch (Exception e)
                {
                    notifyUpdateListeners();
                    return;
                }
                
                if (cancelled)
                    return;
                
                notifyLookupListeners(resultObject, kind, query, id,
                    relationType, words, filter);
            }
            
            public final void cancel()
            {
                cancelled = true;
                fetcher.cancel();
            }
        };
        worker.start();
    }
    
    /**
    Looks up the attributes of the given type for the given id, tags the 
    fetched entries with the given string array and then continues with 
    one of the attached event handlers.
    */
    public final void lookupAttributes(final int ids, final char type,
        final String[] tags, final char marker)
    {
        // Kind 5 task; relationType carries the requested attribute type into the URL.
        Thread worker = new LookupTask()
        {
            private boolean cancelled;
            
            private final byte kind = 5;
            private final String query = null;
            private final int id = ids;
            private final char relationType = type;
            private final String[] words = tags;
            private final char filter = marker;
            
            private final HttpFetcher fetcher = new HttpFetcher();
            
            {
                activeTask = this; // becomes the task stopped by cancelLookup()
            }
                        
            public final void run()
            {
                notifyStateListeners(kind, query, id, relationType, words, filter);
                
                String enc = encodeSpaces(query);
                String url = null;
                
                switch (kind)
                {
                    case 1: // sense search
                        url = senseUrl + enc;
                        break;
                    
                    case 2: // fuzzy search
                        url = fuzzyUrl + enc;
                        break;
                    
                    case 3: // word search
                        url = wordUrl + enc;
                        break;
                    
                    case 4: // id search
                        url = idUrl + id;
                        break;
                        
                    case 5: // attributes
                        // Example: ids 42 and type h give the attribute prefix followed by
                        // 42&type=h; the char is appended as a character, not a number, because
                        // the left side is already a String.
                        url = attributeUrl + id +
                            "&type=" + relationType;
                        break;
                        
                    case 6: // relations
                        url = relationUrl;
                        break;
                        
                    default:
                }
                
                String result;
                
                try
                {
                    result = fetcher.fetchUrl(url);
                }
                catch (Exception e)
                {
                    notifyUpdateListeners();
                    return;
                }
                
                if (cancelled)
                    return;

                Object resultObject = null;
                
                try
                {
                    resultObject = ResponseParser.parseResponse(result);
                    
                    // Fill parameters when object is not null
                    if (resultObject != null)
                    {
                        // Kind 5 shares the EntryKey handling with id lookups.
                        if ((kind == 4) || (kind == 5))
                        {
                            EntryKey ekey = (EntryKey)resultObject;
                            ekey.tags = words;
                            ekey.marker = filter;
                        }
                        else if (kind == 2)
                        {
                            SenseKey skey = (SenseKey)resultObject;
                            skey.key = query;
                        }
                        else if (kind == 3)
                        {
                            WordList list = (WordList)resultObject;
                            list.query = query;
                        }
                    }
                }
                catch (Exception e)
                {
                    notifyUpdateListeners();
                    return;
                }
                
                if (cancelled)
                    return;
                
                notifyLookupListeners(resultObject, kind, query, id,
                    relationType, words, filter);
            }
            
            public final void cancel()
            {
                cancelled = true;
                fetcher.cancel();
            }
        };
        worker.start();
    }
    
    /**
    Searches the remote database for words matching the given term. The 
    result is passed to the onLookup event. If some problem occurs the 
    update listeners are notified.
    */
    public final void lookupWord(final String term)
    {
        // Same guard as lookupWithRelations: a null or empty term does nothing.
        if ((term == null) || (term.length() < 1))
            return;
        
        Thread worker = new LookupTask()
        {
            private boolean cancelled;
            
            // Kind 3 selects the word prefix and expects a WordList from the parser.
            private final byte kind = 3;
            private final String query = term;
            private final int id = -1;
            private final char relationType = 0;
            private final String[] words = null;
            private final char filter = 0;
            
            private final HttpFetcher fetcher = new HttpFetcher();
            
            {
                activeTask = this; // becomes the task stopped by cancelLookup()
            }
                        
            public final void run()
            {
                notifyStateListeners(kind, query, id, relationType, words, filter);
                
                String enc = encodeSpaces(query);
                String url = null;
                
                switch (kind)
                {
                    case 1: // sense search
                        url = senseUrl + enc;
                        break;
                    
                    case 2: // fuzzy search
                        url = fuzzyUrl + enc;
                        break;
                    
                    case 3: // word search
                        // Example: the term ice cream ends the URL with wq=ice%20cream.
                        url = wordUrl + enc;
                        break;
                    
                    case 4: // id search
                        url = idUrl + id;
                        break;
                        
                    case 5: // attributes
                        url = attributeUrl + id +
                            "&type=" + relationType;
                        break;
                        
                    case 6: // relations
                        url = relationUrl;
                        break;
                        
                    default:
                }
                
                String result;
                
                try
                {
                    result = fetcher.fetchUrl(url);
                }
                catch (Exception e)
                {
                    notifyUpdateListeners();
                    return;
                }
                
                if (cancelled)
                    return;

                Object resultObject = null;
                
                try
                {
                    resultObject = ResponseParser.parseResponse(result);
                    
                    // Fill parameters when object is not null
                    if (resultObject != null)
                    {
                        if ((kind == 4) || (kind == 5))
                        {
                            EntryKey ekey = (EntryKey)resultObject;
                            ekey.tags = words;
                            ekey.marker = filter;
                        }
                        else if (kind == 2)
                        {
                            SenseKey skey = (SenseKey)resultObject;
                            skey.key = query;
                        }
                        else if (kind == 3)
                        {
                            WordList list = (WordList)resultObject;
                            // The search term is stored on the WordList so listeners know which
                            // query it answers.
                            list.query = query;
                        }
                    }
                }
                catch (Exception e)
                {
                    notifyUpdateListeners();
                    return;
                }
                
                if (cancelled)
                    return;
                
                notifyLookupListeners(resultObject, kind, query, id,
                    relationType, words, filter);
            }
            
            public final void cancel()
            {
                cancelled = true;
                fetcher.cancel();
            }
        };
        worker.start();
    }
    
    /**
    Fuzzily searches the remote database for results matching the given 
    term. The result is passed to the onLookup event. If some problem 
    occurs the update listeners are notified.
    */
    public final void lookupFuzzy(final String term)
    {
        if ((term == null) || (term.length() < 1))
            return;
        
        Thread worker = new LookupTask()
        {
            private boolean cancelled;
            
            // Kind 2 selects the fuzzy prefix and expects a SenseKey from the parser.
            private final byte kind = 2;
            private final String query = term;
            private final int id = -1;
            private final char relationType = 0;
            private final String[] words = null;
            private final char filter = 0;
            
            private final HttpFetcher fetcher = new HttpFetcher();
            
            {
                activeTask = this; // becomes the task stopped by cancelLookup()
            }
                        
            public final void run()
            {
                notifyStateListeners(kind, query, id, relationType, words, filter);
                
                String enc = encodeSpaces(query);
                String url = null;
                
                switch (kind)
                {
                    case 1: // sense search
                        url = senseUrl + enc;
                        break;
                    
                    case 2: // fuzzy search
                        url = fuzzyUrl + enc;
                        break;
                    
                    case 3: // word search
                        url = wordUrl + enc;
                        break;
                    
                    case 4: // id search
                        url = idUrl + id;
                        break;
                        
                    case 5: // attributes
                        url = attributeUrl + id +
                            "&type=" + relationType;
                        break;
                        
                    case 6: // relations
                        url = relationUrl;
                        break;
                        
                    default:
                }
                
                String result;
                
                try
                {
                    result = fetcher.fetchUrl(url);
                }
                catch (Exception e)
                {
                    notifyUpdateListeners();
                    return;
                }
                
                if (cancelled)
                    return;

                Object resultObject = null;
                
                try
                {
                    resultObject = ResponseParser.parseResponse(result);
                    
                    // Fill parameters when object is not null
                    if (resultObject != null)
                    {
                        if ((kind == 4) || (kind == 5))
                        {
                            EntryKey ekey = (EntryKey)resultObject;
                            ekey.tags = words;
                            ekey.marker = filter;
                        }
                        else if (kind == 2)
                        {
                            SenseKey skey = (SenseKey)resultObject;
                            // The fuzzy term becomes the SenseKey's key.
                            skey.key = query;
                        }
                        else if (kind == 3)
                        {
                            WordList list = (WordList)resultObject;
                            list.query = query;
                        }
                    }
                }
                catch (Exception e)
                {
                    notifyUpdateListeners();
                    return;
                }
                
                if (cancelled)
                    return;
                
                notifyLookupListeners(resultObject, kind, query, id,
                    relationType, words, filter);
            }
            
            public final void cancel()
            {
                cancelled = true;
                fetcher.cancel();
            }
        };
        worker.start();
    }
    
    /**
     * Replaces each space with %20 and leaves every other character as is; null returns null. The
     * scan stops at the first space, copies the part before it, then rebuilds the rest; a string
     * without spaces is returned as the same instance. Example: ice cream gives ice%20cream.
     */
    private final String encodeSpaces(String str)
    {
        if (str == null)
            return null;
        
        int length = str.length();
        for (int i = 0; i < length; i++)
        {
            if (str.charAt(i) != ' ')
                continue;
            
            StringBuffer buffer = new StringBuffer();
            buffer.append(str.substring(0, i));
            
            // Continues from the first space, so the inner loop handles it and every later
            // character; the return below means the outer loop never resumes.
            for (; i < length; i++)
            {
                if (str.charAt(i) == ' ')
                {
                    buffer.append("%20");
                    continue;
                }
                
                buffer.append(str.charAt(i));
            }
            
            return buffer.toString();
        }
        
        return str;
    }
    
    /**
    Cancels the active lookup operation.
    */
    public final void cancelLookup()
    {
        // Only the latest task is stopped, and only while its thread is alive; a task not yet
        // started or already finished is left alone.
        if ((activeTask != null) && (activeTask.isAlive()))
            activeTask.cancel();
    }
    
    // SettingsListener callbacks
    public final void onLanguageChanged(SelectionEvent e)
    {
    }
    
    /**
     * Font size changes do not affect the URLs, so nothing is done here.
     */
    public final void onFontSizeChanged(SelectionEvent e)
    {
    }
    
    /**
     * Rebuilds every URL so the next lookup uses the new registration state; a task that has
     * already built its URL keeps it.
     */
    public final void onRegistrationChanged(SelectionEvent e)
    {
        buildUrls();
    }
    
    /**
    Adds the given item listener for lookup service state events.
    */
    public final void addStateListener(ItemListener listener)
    {
        // Vector allows duplicates, so a listener added twice is notified twice.
        stateListeners.addElement(listener);
    }
    
    /**
    Adds the given lookup listener.
    */
    public final void addLookupListener(LookupListener listener)
    {
        lookupListeners.addElement(listener);
    }
    
    /**
    Adds the given result listener, interested in update only.
    */
    public final void addUpdateListener(ResultListener listener)
    {
        updateListeners.addElement(listener);
    }
    
    /**
     * Builds one WordRecord and gives the same instance to every state listener's onLookupStarted.
     */
    private final void notifyStateListeners(byte kind, String query, int id,
        char relationType, String[] words, char filter)
    {
        WordRecord record = new WordRecord(kind, query, id,
            relationType, words, filter);
        
        for (int i = 0; i < stateListeners.size(); i++)
        {
            ItemListener listener = (ItemListener)stateListeners.elementAt(i);
            listener.onLookupStarted(record);
        }
    }
    
    /**
     * One LookupEvent is shared by all lookup listeners, and its result and kind fields are public
     * and mutable, so a listener sees any change an earlier listener made.
     */
    private final void notifyLookupListeners(Object result, byte kind,
        String query, int id, char type, String[] words, char filter)
    {
        LookupEvent event = new LookupEvent(result, kind, query, id,
            type, words, filter);
        
        for (int i = 0; i < lookupListeners.size(); i++)
        {
            LookupListener listener = (LookupListener)lookupListeners.elementAt(i);
            listener.onLookup(event);
        }
    }
    
    /**
     * Failures carry no detail; every update listener gets the same new Placeholder through
     * onLookupFailed.
     */
    private final void notifyUpdateListeners()
    {
        Placeholder p = new Placeholder();
        
        for (int i = 0; i < updateListeners.size(); i++)
        {
            ResultListener l = (ResultListener)updateListeners.elementAt(i);
            l.onLookupFailed(p);
        }
    }
    
    // Worker thread running a single remote lookup
    private abstract class LookupTask extends Thread
    {
        /**
         * The implementations here set a flag and abort the fetch, so run returns without
         * notifying lookup listeners.
         */
        public abstract void cancel();
    }

}
