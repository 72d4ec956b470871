package obvaza.aed.midp;

/** Container keyed by an object; equality compares only the key. */ 
class Slot
{
    public Object key;
    public int indices[];
    public boolean flags[][];
    public int size;
    
    public final boolean equals( Object o )
    {
        if ( o != null && o instanceof Slot ) {
            Slot w = ( Slot ) o;
            if ( this.key.equals( w.key ) ) return true;
        }
        return false;
    }
}
