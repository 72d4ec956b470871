package obvaza.aed.midp;

public class TypedResult
{
    public final Object value;
    public final TextItem type;

    public TypedResult(Object value, TextItem type)
    {
        this.value = value;
        this.type = type;
    }
}
