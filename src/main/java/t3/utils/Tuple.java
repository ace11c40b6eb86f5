package t3.utils;

/**
 * A mutable pair of values in public fields.
 */
public class Tuple<A, B>
{
    public A first;
    public B second;

    public Tuple(A first, B second)
    {
        this.first = first;
        this.second = second;
    }
}
