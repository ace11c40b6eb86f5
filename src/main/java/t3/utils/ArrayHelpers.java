package t3.utils;

import java.util.Arrays;

public class ArrayHelpers
{
    /**
     * Reverse an array of bytes.
     *
     * @param data Array of bytes to reverse.
     * @param startIndex Starting index, from which to reverse.
     * @param count Number of bytes to reverse.
     */
    public static void reverse(byte[] data, int startIndex, int count)
    {
        // Reverses in place, an odd middle element stays put, and a range running past the end
        // stops there. For example, startIndex 1 and count 4 turn {0,1,2,3,4,5} into {0,4,3,2,1,5}.
        int endIndex = startIndex + count - 1;
        
        if (endIndex >= data.length)
        {
            endIndex = data.length - 1;
        }
        
        for (int i=0; i < (endIndex - startIndex + 1)/2; i++)
        {
            byte copy = data[endIndex - i];
            
            data[endIndex - i] = data[startIndex + i];
            data[startIndex + i] = copy;
        }
    }
    
    /**
     * Reverses a full-length copy, so the input array is left unchanged.
     */
    public static byte[] getReversed(byte[] data, int startIndex, int count)
    {
        byte[] output = Arrays.copyOf(data, data.length);
        
        reverse(output, startIndex, count);
        
        return output;
    }

    /**
     * Determines whether an array is null, or is of zero length.
     *
     * @param array Array to query.
     * @param <T> Type of the array to query.
     *
     * @return true if the array is null, or is of zero length; false otherwise.
     */
    public static <T> boolean isEmptyOrZeroLength(T[] array)
    {
        return (array == null) || (array.length == 0);
    }

    /**
     * Determines whether an array has exactly one element in it.
     *
     * @param array Array to query.
     * @param <T> Type of the array to query.
     *
     * @return true if the array has exactly one element in it; false otherwise.
     */
    public static <T> boolean hasOneElement(T[] array)
    {
        return (array != null) && (array.length == 1);
    }
}
