/*
 * Drives the XmlIndent application through its real Swing frame. Each test points user.home at a
 * temporary folder and starts the app. It then clicks menu items, buttons and file choosers, or
 * sends key events, on the event dispatch thread, and reads back the text area, title and status
 * label. start records the frames already open so that it picks out only the new XmlIndentFrame,
 * since frames from earlier starts stay open. onEdt and waitFor run queries on the dispatch thread
 * and poll until asynchronous work shows up.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The desktop functions, run through XmlIndent and its frame as a user runs them. No test closes
 * a frame, since closing it ends the JVM.
 */
class XmlIndentTest {

	@TempDir
	File home;

	XmlIndent app;
	XmlIndentFrame frame;

	private void start(String... args) throws Exception {
		// Setting user.home first makes the new context read its properties from this test's
		// folder. The empty invokeAndWait waits until events queued during construction have run,
		// so the frame exists before the frames are searched.
		System.setProperty("user.home", home.getPath());
		List<Frame> before = Arrays.asList(Frame.getFrames());
		app = new XmlIndent(args);
		SwingUtilities.invokeAndWait(() -> {});
		for (Frame f : Frame.getFrames()) {
			if (f instanceof XmlIndentFrame && !before.contains(f)) frame = (XmlIndentFrame) f;
		}
	}

	private static <T> T onEdt(Callable<T> call) throws Exception {
		// Runs the call on the event dispatch thread and hands its value back. A checked exception
		// is wrapped so it can leave the Runnable, and invokeAndWait then rethrows it to the
		// caller as an InvocationTargetException.
		AtomicReference<T> result = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 200 times, 50 ms apart, about ten seconds in all. The final assertTrue
		// checks once more, so a condition that never held fails the test instead of passing
		// quietly.
		for (int i = 0; i < 200 && !onEdt(condition); i++) Thread.sleep(50);
		assertTrue(onEdt(condition));
	}

	private JMenuItem item(String text) {
		// Looks only in the first menu of the bar. getItem returns null for a separator, hence the
		// null check.
		for (int i = 0; i < frame.getJMenuBar().getMenu(0).getItemCount(); i++) {
			JMenuItem item = frame.getJMenuBar().getMenu(0).getItem(i);
			if (item != null && text.equals(item.getText())) return item;
		}
		throw new AssertionError("no menu item " + text);
	}

	private void click(String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> item(text).doClick());
	}

	private void setText(String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			frame.getXmlTextArea().setText(text);
			frame.getXmlTextArea().setCaretPosition(0);
		});
	}

	private String text() throws Exception {
		return onEdt(() -> frame.getXmlTextArea().getText());
	}

	private String status() throws Exception {
		// The status label is taken to be the first label in the content pane whose text is not
		// the find field's caption "Find: ".
		return onEdt(() -> find(frame.getContentPane(), JLabel.class, l -> !l.getText().equals("Find: ")).getText());
	}

	private void clickButton(String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> find(frame.getContentPane(), JButton.class, b -> b.getText().equals(text)).doClick());
	}

	private static <T> T find(Container container, Class<T> type, Predicate<T> test) {
		// Depth-first search over the component tree that returns the first component of the type
		// that passes the test, or null if none does. Each component is checked itself before its
		// children are searched.
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
			T found = c instanceof Container ? find((Container) c, type, test) : null;
			if (found != null) return found;
		}
		return null;
	}

	/** Clicks a menu item that shows a file chooser, and approves the given file in it. */
	private JFileChooser choose(String menuText, File file) throws Exception {
		// invokeLater is used because the chooser dialog is modal and would hold an invokeAndWait
		// call until it closes. The chooser is then found by polling the visible dialogs.
		SwingUtilities.invokeLater(() -> item(menuText).doClick());
		AtomicReference<JFileChooser> chooser = new AtomicReference<JFileChooser>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isVisible() && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
					chooser.set((JFileChooser) ((JDialog) w).getContentPane().getComponent(0));
				}
			}
			return chooser.get() != null;
		});
		SwingUtilities.invokeAndWait(() -> {
			// approveSelection closes the dialog as if the user had pressed the approve button
			// with this file selected.
			chooser.get().setSelectedFile(file);
			chooser.get().approveSelection();
		});
		return chooser.get();
	}

	private void pressEnter(boolean shift, boolean control) throws Exception {
		// Calls each key listener of the find field directly instead of posting events. Modifier
		// presses and releases are sent around an Enter press whose modifier mask matches them, so
		// a listener sees the same state whether it tracks modifier keys or reads the mask.
		SwingUtilities.invokeAndWait(() -> {
			for (KeyListener l : frame.getFindTextField().getKeyListeners()) {
				if (shift) l.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SHIFT));
				if (control) l.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL));
				l.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER,
						(shift ? KeyEvent.SHIFT_DOWN_MASK : 0) | (control ? KeyEvent.CTRL_DOWN_MASK : 0)));
				if (shift) l.keyReleased(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_SHIFT));
				if (control) l.keyReleased(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL));
			}
		});
	}

	private KeyEvent key(int id, int keyCode) {
		return key(id, keyCode, 0);
	}

	private KeyEvent key(int id, int keyCode, int modifiers) {
		return new KeyEvent(frame.getFindTextField(), id, System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED);
	}

	// ==========================================================================================

	@Test
	void startLoadsTheFileNamedOnTheCommandLine() throws Exception {
		File file = new File(home, "start.xml");
		Files.writeString(file.toPath(), "<a>\n<b/></a>\n");
		start(file.getPath());
		waitFor(() -> frame.getTitle().equals("Xml Indent - " + file.getPath()));
		// The loaded text comes back with CRLF line ends although the file has LF.
		assertEquals("<a>\r\n<b/></a>\r\n", text());

		// Two file arguments are refused: the main class exits with 1 and prints its usage to
		// standard output.
		XmlParserTest.Result usage = XmlParserTest.java("XmlIndent", "a.xml", "b.xml");
		assertEquals(1, usage.exitCode);
		assertTrue(usage.out.startsWith("Usage: XmlIndent"));
	}

	@Test
	void openLoadsTheChosenXmlFile() throws Exception {
		File file = new File(home, "open.xml");
		Files.writeString(file.toPath(), "<x/>");
		start();
		JFileChooser chooser = choose("Open", file);
		waitFor(() -> frame.getTitle().equals("Xml Indent - " + file.getPath()));
		assertEquals("<x/>\r\n", text());
		// The chooser's filter accepts the home folder and an upper-case A.XML, and rejects a .txt
		// file.
		assertTrue(chooser.getFileFilter().accept(home));
		assertTrue(chooser.getFileFilter().accept(new File("A.XML")));
		assertFalse(chooser.getFileFilter().accept(new File(home, "notes.txt")));

		// A missing file does not throw; the failure is shown in the status label instead.
		SwingUtilities.invokeAndWait(() -> app.open(new File(home, "missing.xml").getPath()));
		assertTrue(status().startsWith("ERROR loading file "));
	}

	@Test
	void saveAsksForAFileOnceAndThenWritesToIt() throws Exception {
		File file = new File(home, "saved.xml");
		start();
		setText("<one/>");
		// The first Save has no file name yet, so it opens a chooser. The written file ends with
		// the platform line separator.
		choose("Save", file);
		waitFor(() -> file.exists());
		assertEquals("<one/>" + System.lineSeparator(), Files.readString(file.toPath()));
		assertEquals("File written: " + file.getPath(), status());

		setText("<two/>");
		// With the name now known, Save writes straight to the file without a chooser, so the file
		// can be read as soon as the click returns.
		click("Save");
		assertEquals("<two/>" + System.lineSeparator(), Files.readString(file.toPath()));

		String unwritable = new File(home, "no/such/folder.xml").getPath();
		// The folder does not exist, so opening the file fails and the failure is reported in the
		// status label.
		SwingUtilities.invokeAndWait(() -> app.save(unwritable));
		assertTrue(status().startsWith("ERROR writing file " + unwritable));

		// The file opens, but the system refuses the text written to it, as a full disk does.
		SwingUtilities.invokeAndWait(() -> app.save("/proc/self/oom_score_adj"));
		assertTrue(status().startsWith("ERROR writing file /proc/self/oom_score_adj"));
	}

	@Test
	void clearEmptiesTheTextAndForgetsTheFile() throws Exception {
		File file = new File(home, "clear.xml");
		Files.writeString(file.toPath(), "<c/>");
		start(file.getPath());
		click("Clear");
		assertEquals("", text());
		// Clear also empties the file name, which leaves the title prefix with nothing after it.
		assertEquals("", app.getFname());
		assertEquals("Xml Indent - ", frame.getTitle());
	}

	@Test
	void pasteTrimsAndLaysOutTheClipboardText() throws Exception {
		start();
		// Both choices made before Paste apply to the clipboard text: the text outside the outer
		// brackets is dropped, and the rest is indented with tabs.
		click("Trim Non-XML");
		click("Indent+Tab");
		SwingUtilities.invokeAndWait(() -> Toolkit.getDefaultToolkit().getSystemClipboard()
				.setContents(new StringSelection("log: <a><b>x</b></a> end"), null));
		click("Paste");
		// One tab per nesting level: <a> sits at 0, <b> at 1 and the text x at 2.
		assertEquals("<a>\r\n\t<b>\r\n\t\tx\r\n\t</b>\r\n</a>\r\n", text());
	}

	@Test
	void trimNonXmlKeepsFromFirstToLastBracket() throws Exception {
		start();
		setText("abc <a> <b/> </a> xyz");
		click("Trim Non-XML");
		// The outer brackets are kept, and the whitespace between tags is dropped as well.
		assertEquals("<a><b/></a>", text());
	}

	@Test
	void trimCdataUnwrapsSectionsThatSpanLines() throws Exception {
		start();
		setText("<s><![CDATA[line one\r\nline two]]></s>");
		click("Trim Cdata");
		// The CRLF inside the section stays; only the CDATA markers are removed.
		assertEquals("<s>line one\r\nline two</s>", text());
	}

	@Test
	void layoutItemsIndentWithTabsOrSpacesOrConcatenate() throws Exception {
		start();
		// Each layout click lays out the current text again. Indent+Space uses four spaces per
		// level, and Concatenate joins the items back with no whitespace between them.
		setText("<a> <b>x</b> </a>");
		click("Indent+Tab");
		assertEquals("<a>\r\n\t<b>\r\n\t\tx\r\n\t</b>\r\n</a>\r\n", text());
		click("Indent+Space");
		assertEquals("<a>\r\n    <b>\r\n        x\r\n    </b>\r\n</a>\r\n", text());
		click("Concatenate");
		assertEquals("<a><b>x</b></a>", text());
	}

	@Test
	void endTagWithoutStartTagIsReportedAndIndentRestartsAtZero() throws Exception {
		start();
		setText("</x><a><b/></a>");
		click("Indent+Space");
		// The stray </x> gets its own line at depth 0 and is named in the status. The <a> after it
		// also starts at 0, and the run with tabs below shows the same.
		assertEquals("</x>\r\n<a>\r\n    <b/>\r\n</a>\r\n", text());
		assertEquals("Start tag is missing for: </x>", status());

		setText("</x><a><b/></a>");
		click("Indent+Tab");
		assertEquals("</x>\r\n<a>\r\n\t<b/>\r\n</a>\r\n", text());
	}

	@Test
	void wrapChoiceIsSavedAndInForceAtTheNextStart() throws Exception {
		start();
		click("Wrap Word");
		JTextArea area = frame.getXmlTextArea();
		assertTrue(area.getLineWrap() && area.getWrapStyleWord());
		// Saved explicitly because the frame is never closed. The second start then reads the wrap
		// choice from the same home folder.
		app.ctx.saveProperties();

		// start again finds only the newly made frame, so the checks below see the restored wrap
		// state and the selected menu item.
		start();
		assertTrue(frame.getXmlTextArea().getLineWrap() && frame.getXmlTextArea().getWrapStyleWord());
		assertTrue(item("Wrap Word").isSelected());
		click("Wrap Char");
		assertTrue(frame.getXmlTextArea().getLineWrap() && !frame.getXmlTextArea().getWrapStyleWord());
		click("Wrap None");
		assertFalse(frame.getXmlTextArea().getLineWrap());
	}

	@Test
	void findKeysMoveBetweenMatchesAndMarkCountsThem() throws Exception {
		start();
		// Matches of ab start at 0, 3, 6 and 9, and the caret is at 0 after setText. Plain Enter
		// goes to the next match after the caret (3), Ctrl+Enter to the last (9), Shift+Enter to
		// the previous (6) and Shift+Ctrl+Enter to the first (0). Shift+Enter from 0 then finds
		// nothing.
		setText("ab-ab-ab-ab");
		SwingUtilities.invokeAndWait(() -> frame.getFindTextField().setText("ab"));
		pressEnter(false, false);
		assertEquals("Pattern found at 3", status());
		pressEnter(false, true);
		assertEquals("Pattern found at 9", status());
		pressEnter(true, false);
		assertEquals("Pattern found at 6", status());
		pressEnter(true, true);
		assertEquals("Pattern found at 0", status());
		assertEquals(0, (int) onEdt(() -> frame.getXmlTextArea().getCaretPosition()));
		pressEnter(true, false);
		assertEquals("Pattern not found", status());

		// b-a occurs three times in ab-ab-ab-ab, at 1, 4 and 7, and Mark adds one highlight per
		// match. An empty pattern removes them all.
		SwingUtilities.invokeAndWait(() -> frame.getFindTextField().setText("b-a"));
		clickButton("Mark");
		assertEquals("Marked: 3", status());
		assertEquals(3, (int) onEdt(() -> frame.getXmlTextArea().getHighlighter().getHighlights().length));
		SwingUtilities.invokeAndWait(() -> frame.getFindTextField().setText(""));
		clickButton("Mark");
		assertEquals(0, (int) onEdt(() -> frame.getXmlTextArea().getHighlighter().getHighlights().length));
	}

}
