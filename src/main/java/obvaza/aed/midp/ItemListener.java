package obvaza.aed.midp;

public interface ItemListener {
    public void onItemSelected(WordRecord word);
}
