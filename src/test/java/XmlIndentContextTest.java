/*
 * Checks that XmlIndentContext writes its option flags and window bounds to XmlIndent.properties
 * under user.home, and reads them back when the next context is built. It also checks that
 * defaults apply when no file exists or when the saved bounds lie off every screen. Each test gets
 * a fresh temporary home, set as user.home before it runs, so no test sees another test's file or
 * the real one.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The options and window bounds kept in XmlIndent.properties in the user's home.
 */
class XmlIndentContextTest {

	@TempDir
	File home;

	@BeforeEach
	void pointHome() {
		// Set before each test so that every XmlIndentContext built afterwards reads and writes
		// its properties in the temporary folder.
		System.setProperty("user.home", home.getPath());
	}

	@Test
	void savedOptionsAndBoundsAreReadBack() {
		XmlIndentContext saved = new XmlIndentContext(new String[0]);
		saved.trimCdata = true;
		saved.concatenate = false;
		saved.indentSpace = true;
		saved.wrapNone = false;
		saved.wrapChar = true;
		saved.bounds = new Rectangle(10, 20, 300, 400);
		saved.saveProperties();
		assertTrue(new File(home, "XmlIndent.properties").isFile());

		// The single argument becomes fileName, while the options still come from the file saved
		// above.
		XmlIndentContext read = new XmlIndentContext(new String[] { "given.xml" });
		assertEquals("given.xml", read.fileName);
		assertTrue(read.trimCdata && read.indentSpace && read.wrapChar);
		// The flags left unset or set false before saving read back false, so each saved flag is
		// restored as written and not left at a default.
		assertFalse(read.trimNonXml || read.concatenate || read.indentTab || read.wrapNone || read.wrapWord);
		assertEquals(new Rectangle(10, 20, 300, 400), read.bounds);
	}

	@Test
	void defaultsApplyWithoutAFileOrForBoundsOffTheScreen() throws Exception {
		XmlIndentContext fresh = new XmlIndentContext(new String[0]);
		assertTrue(fresh.concatenate && fresh.wrapNone);
		assertEquals(new Rectangle(0, 0, 385, 650), fresh.bounds);

		// The file sets concatenate to false, yet it reads back true below, and bounds far outside
		// every screen are replaced by the default 385 by 650 at the origin.
		Files.writeString(new File(home, "XmlIndent.properties").toPath(), "concatenate=false\nbounds=-9000,-9000,300,400\n");
		XmlIndentContext offScreen = new XmlIndentContext(new String[0]);
		assertTrue(offScreen.concatenate);
		assertEquals(new Rectangle(0, 0, 385, 650), offScreen.bounds);
	}

}
