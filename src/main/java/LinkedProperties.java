import java.awt.Rectangle;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Properties that are stored in the order their keys were loaded or set, read from and written to
 * a file path, with a rectangle kept as one value "x,y,width,height".
 */
public class LinkedProperties extends java.util.Properties {

	private final Set<Object> keyOrder = new LinkedHashSet<Object>();

	@Override
	public synchronized Object put(Object key, Object value) {
		keyOrder.add(key);
		return super.put(key, value);
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		// store writes the entries in the order this set gives them.
		Map<Object, Object> entries = new LinkedHashMap<Object, Object>();
		for (Object key : keyOrder) {
			entries.put(key, get(key));
		}
		return entries.entrySet();
	}

	public void load(String fileName) throws IOException {
		try (FileInputStream in = new FileInputStream(fileName)) {
			load(in);
		}
	}

	public void store(String fileName, String comment) throws IOException {
		try (FileOutputStream out = new FileOutputStream(fileName)) {
			store(out, comment);
		}
	}

	public Rectangle getRectangleProperty(String key, Rectangle defaultValue) {
		String value = getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		String[] parts = value.split(",");
		return new Rectangle(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
				Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()));
	}

	public void setRectangleProperty(String key, Rectangle value) {
		setProperty(key, value.x + "," + value.y + "," + value.width + "," + value.height);
	}

}
