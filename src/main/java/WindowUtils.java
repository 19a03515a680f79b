import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

/**
 * Finds the screen that window bounds lie on.
 */
public class WindowUtils {

	/**
	 * Returns the bounds of the first screen device that the given bounds overlap, or the default
	 * screen's when they overlap none.
	 */
	public static Rectangle getDeviceRectangle(Rectangle bounds) {
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		for (GraphicsDevice device : env.getScreenDevices()) {
			Rectangle deviceBounds = device.getDefaultConfiguration().getBounds();
			if (deviceBounds.intersects(bounds)) {
				return deviceBounds;
			}
		}
		return env.getDefaultScreenDevice().getDefaultConfiguration().getBounds();
	}

}
