/*
 * Turns a value into text and returns that text together with the ranges marked non-portable.
 */
package t3.utils;

import java.util.ArrayList;

public interface DBValueSerializer
{
    Result serialize(Object value);
    Result serialize(Object value, SerializationOption option);

    class Result
    {
        public String text;
        public ArrayList<Range> nonPortable;
    }
}
