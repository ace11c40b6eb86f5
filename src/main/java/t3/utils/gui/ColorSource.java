package t3.utils.gui;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class ColorSource {

	private static final ColorSource INSTANCE = new ColorSource();
	private final ColorRegistry colorRegistry = new ColorRegistry();
	
	private ColorSource() {
	}
	
	/**
	 * One Color per key, created once and owned by the registry. Key is the decimal components
	 * joined, e.g. (10,20,30) gives "102030".
	 */
	public static Color getColor(RGB rgb) {
		String rgbKey = Integer.toString(rgb.red)+Integer.toString(rgb.green)+Integer.toString(rgb.blue);
		Color color = INSTANCE.colorRegistry.get(rgbKey);
		if (null == color) {
			INSTANCE.colorRegistry.put(rgbKey, rgb);
			color = INSTANCE.colorRegistry.get(rgbKey);
		}
		return color;
	}
}
