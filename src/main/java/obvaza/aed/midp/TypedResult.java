/*
 * Pairs a source object with a TextItem; both are fixed at construction.
 */
package obvaza.aed.midp;

public class TypedResult
{
    public final Object source;
    public final TextItem item;

    public TypedResult(Object source, TextItem item)
    {
        this.source = source;
        this.item = item;
    }
}
