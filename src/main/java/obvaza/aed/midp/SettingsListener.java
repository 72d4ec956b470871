package obvaza.aed.midp;

public interface SettingsListener {
    public void onSizeChanged(SelectionEvent ev);
    public void onStyleChanged(SelectionEvent ev);
    public void onRegistrationChanged(SelectionEvent ev);
}
