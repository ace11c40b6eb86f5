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
	 * joined by commas, e.g. (10,20,30) gives "10,20,30".
	 */
	public static Color getColor(RGB rgb) {
		String rgbKey = rgb.red + "," + rgb.green + "," + rgb.blue;
		Color color = INSTANCE.colorRegistry.get(rgbKey);
		if (null == color) {
			INSTANCE.colorRegistry.put(rgbKey, rgb);
			color = INSTANCE.colorRegistry.get(rgbKey);
		}
		return color;
	}
}
