/*
 * A mutable holder for one value in a public field; the value is null unless it is set.
 */
package t3.utils;

public class OneTuple<T>
{
    public T v;

    public OneTuple()
    {
    }

    public OneTuple(T v)
    {
        this.v = v;
    }
}
