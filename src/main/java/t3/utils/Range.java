package t3.utils;

/**
 * A span of a serialized text: from start (inclusive) to end (exclusive).
 */
public class Range
{
    public final int start;
    public final int end;

    public Range(int start, int end)
    {
        this.start = start;
        this.end = end;
    }
}
