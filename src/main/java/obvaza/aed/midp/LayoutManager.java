package obvaza.aed.midp;

public class LayoutManager {
    private static Settings settings = Settings.getInstance();

    // LOAD DEFAULT LAYOUT
    static {
        applyLayout();
    }

    // LAYOUT SET TO WHAT THE SETTINGS INSTANCE SAYS
    public static void applyLayout() {
        if (settings.getLanguage() == 0) {
            new WordRelationLabels();
        } else if (settings.getLanguage() == 1) {
            new DefaultRelationLabels();
        }
    }
}
