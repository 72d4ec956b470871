/*
 * Callbacks that Settings invokes after a language, font size or registration change.
 */
package obvaza.aed.midp;

public interface SettingsListener {
    public void onLanguageChanged(SelectionEvent ev);
    public void onFontSizeChanged(SelectionEvent ev);
    public void onRegistrationChanged(SelectionEvent ev);
}
