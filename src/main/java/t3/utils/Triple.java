package t3.utils;

/**
 * A mutable holder for three values in public fields. With the no-argument constructor, all three
 * stay null.
 */
public class Triple<A, B, C>
{
    public A first;
    public B second;
    public C third;

    public Triple()
    {
    }
}
