/*
 * Loads images from classpath resources and caches them in a registry keyed by path. Each path is
 * loaded at most once, and later calls return the same shared Image.
 */
package t3.utils.gui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

public class ImageSource {

    private static final ImageSource INSTANCE = new ImageSource();
	private final ImageRegistry imageRegistry = new ImageRegistry();
	
	private ImageSource() {
	}
	
	public static Image getImage(String path) {
	    Image image = INSTANCE.imageRegistry.get(path);
	    if (null == image) {
	        // The path is resolved against this class, so a leading slash means the classpath
	        // root.
	        INSTANCE.imageRegistry.put(path, ImageDescriptor.createFromFile(INSTANCE.getClass(), path).createImage());
	        image = INSTANCE.imageRegistry.get(path);
	    }
	    return image;
	}
}
