package obvaza.aed.midp;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point.
 */
public class AEDWireless extends MIDlet
{
    private static AEDWireless instance = null;
    private LookupService dictionary;
    private AppController controller;
    private static int memoryTier = -1;

    public AEDWireless( )
    {
        AEDWireless.instance = this;
        AEDWireless.detectMemoryTier();
    }

    public static AEDWireless getInstance()
    { return AEDWireless.instance; }

    public LookupService getDictionary()
    { return dictionary; }

    public AppController getController()
    { return controller; }

    /**
     * Determines the device's memory capacity tier.
     * Returns 3 for large, 2 for medium, 1 for small, 0 if none of the test blocks could be allocated.
     */
    public static int detectMemoryTier()
    {
        if (memoryTier < 0)
        {
            System.gc();
            int[] sizes = { 0, 59136, 102400, 198400 };
            int tier = 3;
            
            while (tier > 0) {
                try {
                    int[] block = new int[sizes[tier]];
                    block = null; // CRITICAL: allow GC to free the test block
                    System.gc();
                    memoryTier = tier;
                    break;
                } catch (Throwable t) {
                    System.gc(); // CRITICAL: free partial allocation before retry
                    tier--;
                }
            }
            if (memoryTier < 0) {
                memoryTier = 0;
            }
        }
        return memoryTier;
    }

    protected void startApp( ) throws MIDletStateChangeException
    {
        if (controller != null)
            return; // resumed: the screens are kept as they were

        /* Show a loading screen while the data loads. */
        try
        {
            Canvas loadingCanvas = new Canvas() {
                public final void paint(Graphics g) {
                    g.setFont(AppController.mediumBoldFont);
                    g.drawString("Loading...", getWidth()/2, 40, Graphics.HCENTER|Graphics.BOTTOM);
                }
            };
            Display display = Display.getDisplay(this);
            display.setCurrent(loadingCanvas);
            for (int i = 0; i < 10 && display.getCurrent() != loadingCanvas; i++)
            {
                Thread.sleep(100);
            }
        }
        catch (Throwable t) { /* ignore */ }

        // Initialize the data model
        dictionary = new LookupService( );
        
        // Apply layout before creating the UI
        LayoutManager.applyLayout();

        // Now build the UI on top of the loaded data
        controller = new AppController(this);
        controller.getMainScreen().refresh();
        
        // Enter UI
        controller.showMainScreen();

        // Final garbage collect to settle the heap
        System.gc();
    }

    protected void pauseApp( ) { }

    protected void destroyApp( boolean unconditional ) throws MIDletStateChangeException
    { notifyDestroyed(); }
}
