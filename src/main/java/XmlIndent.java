/*
 * Runs a Swing editor that loads, reformats, searches and saves XML text. The constructor reads
 * settings into an XmlIndentContext, then builds the XmlIndentFrame on the event thread and opens
 * any file named on the command line. Each formatting action parses the text area's current text
 * with a new XmlParser, writes the chosen output form into a buffer and puts it back in the text
 * area with the caret at the start. The find actions share the markers list: highlight fills it
 * with match offsets and light-blue marks, then findSelect paints the chosen match yellow and
 * moves the caret there, so the next or previous search steps from that spot.
 */
import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

// TODO
// - add compact (ie. no whitespace - try if a range of nodes are selected)
// - other format: <tag name='val'...> on each line but no indentation - as required to schemify xml
// - toggle preserve string
// - statusbar on bottom of popup showing search results

public class XmlIndent {

	/**
	 * Title prefix; save, open and clear set the window title to this plus " - " and the file
	 * name.
	 */
	private static final String APPNAME = "Xml Indent";

	private XmlIndentFrame frame;

	/**
	 * Directory handed out through getCurrDir and changed through setCurrDir; it starts as ".".
	 */
	private String currDir = ".";
	/**
	 * Path last opened or saved, emptied by clear; it is set before reading or writing, so it
	 * changes even when that fails.
	 */
	private String fname = "";

	/**
	 * Settings and the command-line file name, built before the frame exists.
	 */
	XmlIndentContext ctx;

	/**
	 * Start offsets of the current find matches, ascending because highlight scans forward;
	 * removeHighlights replaces it with a new empty list.
	 */
	private ArrayList<Integer> markers = new ArrayList<Integer>();

	/**
	 * Light blue marks every match and yellow marks the one findSelect picks; both use
	 * MyHighlightPainter, which is how removal tells them from other highlights.
	 */
	Highlighter.HighlightPainter highlightPainterNonSelected = new MyHighlightPainter(new Color(0xDDDDFF));
	Highlighter.HighlightPainter highlightPainterSelected = new MyHighlightPainter(new Color(0xFFFF66));

	// ==========================================================================================

	public static void main(String[] args) {
		new XmlIndent(args);
	}

	public XmlIndent(String[] args) {
		// Built on the calling thread, so settings are loaded before any window appears.
		ctx = new XmlIndentContext(args);
		// Frame creation and the first open both run on the event thread, and open comes after the
		// frame because it writes into it.
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				// Turns off bold fonts in the Metal look and feel.
				UIManager.put("swing.boldMetal", Boolean.FALSE);
				frame = new XmlIndentFrame(XmlIndent.this);
				if (ctx.fileName != null) open(ctx.fileName);
			}
		});
	}

	// ==========================================================================================

	public void save(String fname) {
		frame.setTitle(APPNAME + " - " + fname);
		this.fname = fname;
		try {
			File file = new File(fname);
			// An existing file is deleted before it is written again.
			if (file.exists()) file.delete();
			FileOutputStream out = new FileOutputStream(fname);
			PrintStream pout = new PrintStream(out);

			// println adds a line separator after the last line of the text.
			pout.println(frame.getXmlTextArea().getText());
			pout.close();
			// PrintStream keeps its IOExceptions to itself, so a failed write shows only here.
			if (pout.checkError()) throw new IOException("the write failed");
			frame.setStatus("File written: " + fname);
		} catch (Exception e) {
			// Any failure is only shown in the status bar; the title and fname have already
			// changed to the new name.
			frame.setStatus("ERROR writing file " + fname + ": " + e.getMessage());
		}
	}

	public void clear() {
		fname = "";
		frame.setTitle(APPNAME + " - " + fname);
		frame.getXmlTextArea().setText("");
	}

	public void open(String fname) {
		frame.setTitle(APPNAME + " - " + fname);
		this.fname = fname;
		try {
			FileReader fp = new FileReader(fname);
			BufferedReader in = new BufferedReader(fp);
			StringBuffer buf = new StringBuffer();
			String line;
			while ((line = in.readLine()) != null) {
				// Every line, the last one too, ends in "\r\n" whatever line ending the file used.
				buf.append(line).append("\r\n");
			}
			in.close();
			frame.getXmlTextArea().setText(buf.toString());
			// Caret at the start so the view shows the top of the file.
			frame.getXmlTextArea().setCaretPosition(0);
		} catch (Exception e) {
			frame.setStatus("ERROR loading file " + fname + ": " + e.getMessage());
		}
	}

	// ==========================================================================================

	public void indentTab() {
		try {
			StringReader in = new StringReader(frame.getXmlTextArea().getText());
			XmlParser parser = new XmlParser();
			// If parse throws IOException, the text area is left as it was and only the message is
			// shown; the other reformatting actions below work the same way.
			parser.parse(in, true, frame);
			StringBuffer xmlout = new StringBuffer();
			parser.outputIndentedTab(xmlout);
			frame.getXmlTextArea().setText(xmlout.toString());
			frame.getXmlTextArea().setCaretPosition(0);
		} catch (IOException e) {
			frame.setStatus(e.getMessage());
		}
	}

	public void indentSpace() {
		try {
			StringReader in = new StringReader(frame.getXmlTextArea().getText());
			XmlParser parser = new XmlParser();
			parser.parse(in, true, frame);
			StringBuffer xmlout = new StringBuffer();
			parser.outputIndentedSpace(xmlout, 4);
			frame.getXmlTextArea().setText(xmlout.toString());
			frame.getXmlTextArea().setCaretPosition(0);
		} catch (IOException e) {
			frame.setStatus(e.getMessage());
		}
	}

	public void concatenate() {
		try {
			StringReader in = new StringReader(frame.getXmlTextArea().getText());
			XmlParser parser = new XmlParser();
			parser.parse(in, true, frame);
			StringBuffer xmlout = new StringBuffer();
			parser.outputConcatenated(xmlout);
			frame.getXmlTextArea().setText(xmlout.toString());
			frame.getXmlTextArea().setCaretPosition(0);
		} catch (IOException e) {
			frame.setStatus(e.getMessage());
		}
	}

	// ==========================================================================================

	public void trimNonXml() {
		try {
			StringReader in = new StringReader(frame.getXmlTextArea().getText());
			XmlParser parser = new XmlParser();
			// Parsing comes first, so text that makes the parser throw IOException is not trimmed.
			parser.parse(in, true, frame);
			String res = frame.getXmlTextArea().getText();
			// Keeps the span from the first '<' to the last '>', so "log: <a/> done" becomes
			// "<a/>"; with no '<', or no '>' after it, the text is unchanged.
			int start = res.indexOf('<');
			if (start != -1) {
				int end = res.lastIndexOf('>');
				if (end != -1 && start < end) {
					res = res.substring(start,end + 1);
				}
			}
			frame.getXmlTextArea().setText(res);
			frame.getXmlTextArea().setCaretPosition(0);
		} catch (IOException e) {
			frame.setStatus(e.getMessage());
		}
	}

	public void trimCdata() {
		try {
			StringReader in = new StringReader(frame.getXmlTextArea().getText());
			XmlParser parser = new XmlParser();
			parser.parse(in, true, frame);
			StringBuffer xmlout = new StringBuffer();
			parser.outputStripCdata(xmlout);
			frame.getXmlTextArea().setText(xmlout.toString());
			frame.getXmlTextArea().setCaretPosition(0);
		} catch (IOException e) {
			frame.setStatus(e.getMessage());
		}
	}

	// ==========================================================================================

	public void findNext() {
		String pattern = frame.getFindTextField().getText();
		// The search runs again on each call, so markers match the text as it is now, even after
		// edits.
		highlight(frame.getXmlTextArea(), pattern);
		int pos = frame.getXmlTextArea().getCaretPosition();
		int foundPos = -1;
		// Takes the first match strictly after the caret: with markers 3, 10, 20 and the caret at
		// 10 it picks 20; past the last match it reports not found rather than wrapping.
		for (int m : markers) {
			if (m > pos) {
				foundPos = m;
				break;
			}
		}
		if (foundPos < 0) {
			frame.setStatus("Pattern not found");
			return;
		}
		findSelect(foundPos, foundPos + pattern.length());
	}

	public void findPrev() {
		String pattern = frame.getFindTextField().getText();
		highlight(frame.getXmlTextArea(), pattern);
		int pos = frame.getXmlTextArea().getCaretPosition();
		int foundPos = -1;
		// Keeps the last match strictly before the caret: with markers 3, 10, 20 and the caret at
		// 10 it ends on 3, stopping early because markers are ascending.
		for (int m : markers) {
			if (m >= pos) break;
			foundPos = m;
		}
		if (foundPos < 0) {
			frame.setStatus("Pattern not found");
			return;
		}
		findSelect(foundPos, foundPos + pattern.length());
	}

	public void findFirst() {
		String pattern = frame.getFindTextField().getText();
		highlight(frame.getXmlTextArea(), pattern);
		if (markers.size() == 0) {
			frame.setStatus("Pattern not found");
			return;
		}
		int foundPos = markers.get(0);
		findSelect(foundPos, foundPos + pattern.length());
	}

	public void findLast() {
		String pattern = frame.getFindTextField().getText();
		highlight(frame.getXmlTextArea(), pattern);
		if (markers.size() == 0) {
			frame.setStatus("Pattern not found");
			return;
		}
		int foundPos = markers.get(markers.size() - 1);
		findSelect(foundPos, foundPos + pattern.length());
	}

	// ==========================================================================================

	public void findMark() {
		String pattern = frame.getFindTextField().getText();
		// An empty pattern clears all match highlights and markers instead of searching.
		if (pattern.length() > 0) {
			highlight(frame.getXmlTextArea(), pattern);
		} else {
			removeHighlights(frame.getXmlTextArea());
		}
		// Focus goes back to the find field so typing can continue there.
		frame.getFindTextField().requestFocus();
	}

	/**
	 * Exists so instanceof can tell this program's match highlights from any others the text area
	 * holds, such as its selection.
	 */
	class MyHighlightPainter extends DefaultHighlighter.DefaultHighlightPainter {
		public MyHighlightPainter(Color color) {
			super(color);
		}
	}

	/**
	 * Swaps the light-blue mark at startPos for a yellow one and moves the caret to startPos,
	 * which is where findNext and findPrev then count from.
	 */
	private void findSelect(int startPos, int endPos) {
		Highlighter hilite = frame.getXmlTextArea().getHighlighter();
		Highlighter.Highlight[] hilights = hilite.getHighlights();
		for (int i = 0; i < hilights.length; i++) {
			// Highlights with other painters are never touched.
			if (!(hilights[i].getPainter() instanceof MyHighlightPainter)) {
				continue;
			}
			// Removing the light-blue mark first keeps two painters from drawing over the same
			// span.
			if (hilights[i].getStartOffset() == startPos) {
				hilite.removeHighlight(hilights[i]);
				break;
			}
		}
		try {
			// A bad offset is ignored; the caret and status are still updated.
			hilite.addHighlight(startPos, endPos, highlightPainterSelected);
		} catch (BadLocationException e) {
		}
		frame.getXmlTextArea().setCaretPosition(startPos);
		frame.setStatus("Pattern found at " + startPos);
		frame.getFindTextField().requestFocus();
	}

	/**
	 * Clears old marks, then records and highlights each non-overlapping occurrence of pattern and
	 * reports the count in the status bar.
	 */
	private void highlight(JTextComponent textComp, String pattern) {
		// First remove all old highlights
		removeHighlights(textComp);

		// Return if highlight string is null or empty
		if (pattern == null || pattern.length() == 0) {
			return;
		}

		// Search for pattern
		try {
			Highlighter hilite = textComp.getHighlighter();
			Document doc = textComp.getDocument();
			String text = doc.getText(0, doc.getLength());
			int start = 0;
			int pos;
			int n = 0;
			while ((pos = text.indexOf(pattern, start)) >= 0) {
				++n;
				markers.add(pos);
				hilite.addHighlight(pos, pos + pattern.length(), highlightPainterNonSelected);
				// Resuming after the whole match keeps matches from overlapping: "aa" in "aaaa"
				// marks offsets 0 and 2, not 1.
				start = pos + pattern.length();
			}
			frame.setStatus("Marked: " + n);
		} catch (BadLocationException e) {
		}
	}

	/**
	 * Starts a new empty markers list and removes only the highlights painted by
	 * MyHighlightPainter.
	 */
	private void removeHighlights(JTextComponent textComp) {
		markers = new ArrayList<Integer>();
		Highlighter hilite = textComp.getHighlighter();
		Highlighter.Highlight[] hilights = hilite.getHighlights();
		for (int i = 0; i < hilights.length; i++) {
			if (hilights[i].getPainter() instanceof MyHighlightPainter) {
				hilite.removeHighlight(hilights[i]);
			}
		}
	}

	// ==========================================================================================

	public String getCurrDir() {
		return currDir;
	}

	public void setCurrDir(String currDir) {
		this.currDir = currDir;
	}

	public String getFname() {
		return fname;
	}

	public String getAppName() {
		return APPNAME;
	}

}
