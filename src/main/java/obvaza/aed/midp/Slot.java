package obvaza.aed.midp;

/** Container keyed by an object; equality compares only the key. */ 
class Slot
{
    public Object key;
    public int selection[];
    public boolean flags[][];
    public int scrollOffset;
    
    public final boolean equals( Object o )
    {
        if ( o != null && o instanceof Slot ) {
            Slot w = ( Slot ) o;
            if ( this.key.equals( w.key ) ) return true;
        }
        return false;
    }
}
