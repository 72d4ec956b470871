package obvaza.aed.midp;

public interface ResultListener
{
    public void handleResult( Placeholder p );
}
