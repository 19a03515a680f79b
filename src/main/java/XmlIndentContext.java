/*
 * Holds the program's settings: the optional file name from the command line, the output-mode and
 * wrap flags, and the main window bounds. The constructor checks the arguments and then
 * loadProperties reads XmlIndent.properties from the user's home folder into the fields;
 * saveProperties copies the fields back and writes the same file. Flags are kept in the file as
 * the strings "true" and "false".
 */
import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class XmlIndentContext {

	private static final String PROPERTIES_FNAME = "XmlIndent.properties";

	/**
	 * Fallback window at the screen origin, 385 wide and 650 high.
	 */
	private static final Rectangle defaultBounds = new Rectangle(0, 0, 385, 650);

	LinkedProperties properties = new LinkedProperties();
	/**
	 * When this is null, settings are neither read nor written.
	 */
	String userHome = System.getProperty("user.home");
	Rectangle bounds = defaultBounds; /* main window bounds */

	String fileName;

	boolean trimNonXml = false;
	boolean trimCdata = false;
	/**
	 * Replaced in loadProperties, which the constructor always calls.
	 */
	boolean concatenate = true;
	boolean indentSpace = false;
	boolean indentTab = false;
	boolean wrapNone = true;
	boolean wrapWord = false;
	boolean wrapChar = false;

	// ==========================================================================================

	public static void usage() {
		System.out.println("Usage: XmlIndent [<filename>]");
		// Exits with status 1, so no window is started.
		System.exit(1);
	}

	public XmlIndentContext(String[] args) {
		// More than one argument prints the usage line and ends the program.
		if (args.length > 1) usage();
		if (args.length > 0) {
			fileName = args[0];
		}
		loadProperties();
	}

	// ==========================================================================================

	public void loadProperties() {

		if (userHome != null) {
			try {
				// A failed read prints its stack trace, and the defaults below are used.
				properties.load(userHome + File.separator + PROPERTIES_FNAME);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Only the exact string "true" sets a flag; "TRUE" or "yes" read as false.
		trimNonXml = "true".equals(properties.getProperty("trimnonxml", "false"));
		trimCdata = "true".equals(properties.getProperty("trimcdata", "false"));
		concatenate = "true".equals(properties.getProperty("concatenate", "false"));
		indentSpace = "true".equals(properties.getProperty("indentspace", "false"));
		indentTab = "true".equals(properties.getProperty("indenttab", "false"));
		// Keeps at least one output mode on: when none of the three is set, concatenate is chosen.
		if (!concatenate && !indentSpace && !indentTab) {
			concatenate = true;
		}
		wrapNone = "true".equals(properties.getProperty("wrapnone", "true"));
		wrapWord = "true".equals(properties.getProperty("wrapword", "false"));
		wrapChar = "true".equals(properties.getProperty("wrapchar", "false"));

		bounds = properties.getRectangleProperty("bounds", defaultBounds);
		// If the saved top-left corner lies outside the rectangle WindowUtils.getDeviceRectangle
		// returns for these bounds, the default bounds are used.
		if (!WindowUtils.getDeviceRectangle(bounds).contains(bounds.x,bounds.y)) {
			bounds = defaultBounds;
		}
	}

	// ==========================================================================================

	public void saveProperties() {

		// Fields are copied into the properties first, so the stored file holds the values current
		// at save time.
		properties.setProperty("trimnonxml", (trimNonXml ? "true" : "false"));
		properties.setProperty("trimcdata", (trimCdata ? "true" : "false"));
		properties.setProperty("concatenate", (concatenate ? "true" : "false"));
		properties.setProperty("indentspace", (indentSpace ? "true" : "false"));
		properties.setProperty("indenttab", (indentTab ? "true" : "false"));
		properties.setProperty("wrapnone", (wrapNone ? "true" : "false"));
		properties.setProperty("wrapword", (wrapWord ? "true" : "false"));
		properties.setProperty("wrapchar", (wrapChar ? "true" : "false"));

		properties.setRectangleProperty("bounds", bounds);

		if (userHome != null) {
			try {
				// A failed write prints its stack trace and is otherwise ignored.
				properties.store(userHome + File.separator + PROPERTIES_FNAME, "For Java program: XmlIndent");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
