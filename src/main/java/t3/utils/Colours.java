/*
 * Colour helpers for SWT. blendColours averages a list of colours into one, and brighter rebuilds
 * a colour in HSB space with its saturation scaled. Each call that builds a colour returns a new
 * Color made on a device.
 */
package t3.utils;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.RGB;

public class Colours
{
    /**
     * Averages each RGB channel and rounds it. A null or empty list returns the system list background colour.
     */
    public static Color blendColours(Device device, List<Color> colours)
    {
        if ((colours == null) || colours.isEmpty())
        {
            return device.getSystemColor(SWT.COLOR_LIST_BACKGROUND);
        }
        
        double totalRed = 0;
        double totalGreen = 0;
        double totalBlue = 0;
        
        for (Color c: colours)
        {
            totalRed   = totalRed + c.getRed();
            totalGreen = totalGreen + c.getGreen();
            totalBlue  = totalBlue + c.getBlue();
        }
        
        return new Color(device,
                         (int)Math.round(totalRed/colours.size()),
                         (int)Math.round(totalGreen/colours.size()),
                         (int)Math.round(totalBlue/colours.size()));
    }
    
    public static Color brighter(Color colour)
    {
        return brighter(colour, 0.1f);
    }

    public static Color brighter(Color colour, float saturationFactor)
    {
        float[] baseColorHSB = colour.getRGB().getHSB();
        
        // Hue and brightness are kept and only the saturation is scaled; with the default 0.1 a
        // pure red (saturation 1) becomes a pale red (saturation 0.1) at the same brightness.
        RGB brighterColourRGB = new RGB(baseColorHSB[0], baseColorHSB[1] * saturationFactor, baseColorHSB[2]);
        
        return new Color(colour.getDevice(), brighterColourRGB);
    }
}
