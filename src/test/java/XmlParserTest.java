/*
 * Tests XmlParser in two ways. As its own program it runs in a child JVM, so its exit code and its
 * standard output and error can be read. As a library, parse fills in items that the output
 * methods then write as indented, concatenated or data-only text, while the reported messages are
 * collected in a list for checking. XmlIndentTest also uses the helper java to run the desktop
 * main class.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * XmlParser as a command-line filter, the calls it offers to other code, and the parse rules
 * that the desktop layouts rest on.
 */
class XmlParserTest {

	@TempDir
	File dir;

	/**
	 * Exit code and the full standard output and error of one child run.
	 */
	static class Result {
		int exitCode;
		String out;
		String err;
	}

	/** Runs a main class of the built program in a JVM of its own. */
	static Result java(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		// Uses the java launcher of the running JVM, and puts the folder or jar that holds the
		// compiled XmlParser on the class path, so the child loads the same classes.
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(new File(XmlParser.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		command.addAll(List.of(args));
		// Output goes to temporary files instead of pipes, so a child that writes a lot cannot
		// block on a full pipe before waitFor returns.
		File out = File.createTempFile("out", ".txt");
		File err = File.createTempFile("err", ".txt");
		Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
		Result result = new Result();
		result.exitCode = process.waitFor();
		result.out = Files.readString(out.toPath());
		result.err = Files.readString(err.toPath());
		out.delete();
		err.delete();
		return result;
	}

	private XmlParser parse(String xml, List<String> messages) throws Exception {
		XmlParser parser = new XmlParser();
		// Parses the text and adds each message the parser reports to the given list.
		parser.parse(new StringReader(xml), true, messages::add);
		return parser;
	}

	@Test
	void commandLinePrintsTheDataOnlyForm() throws Exception {
		File file = new File(dir, "in.xml");
		Files.writeString(file.toPath(), "<?xml version=\"1.0\"?>\n<!DOCTYPE r>\n<!-- note -->\n<r a=\"1\">\n"
				+ "  <b>hello  world</b>\n  <c/><![CDATA[skip]]>\n</r>\n");
		Result result = java("XmlParser", file.getPath());
		assertEquals(0, result.exitCode);
		// The declaration, DOCTYPE, comment and CDATA are left out and whitespace between tags is
		// dropped. The text keeps its inner double space and gains one trailing space.
		assertEquals("<r a=\"1\"><b>hello  world </b><c/></r>", result.out);
		assertEquals("", result.err);
	}

	@Test
	void commandLineWritesProblemsAndUsageToStandardError() throws Exception {
		File file = new File(dir, "bad.xml");
		Files.writeString(file.toPath(), "<a><!-- x -- y --></a>");
		Result result = java("XmlParser", file.getPath());
		// The start tag read before the bad comment is still printed, and the problem goes to
		// standard error.
		assertEquals("<a>", result.out.substring(0, 3));
		assertTrue(result.err.startsWith("State=-2 c="));

		Result usage = java("XmlParser");
		assertEquals(1, usage.exitCode);
		assertEquals("", usage.out);
		assertTrue(usage.err.startsWith("Usage: "));
	}

	@Test
	void callsOfferedToOtherCode() throws Exception {
		List<String> messages = new ArrayList<String>();
		XmlParser parser = parse("<a><b>One two</b><c/></a></d>", messages);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
		// 2 is the number of spaces per level: b and c sit at two spaces and b's text at four. The
		// stray </d> is written at depth 0 and reported.
		parser.outputIndented(out, 2);
		String n = System.lineSeparator();
		assertEquals("<a>" + n + "  <b>" + n + "    One two" + n + "  </b>" + n + "  <c/>" + n + "</a>" + n + "</d>" + n,
				bytes.toString(StandardCharsets.UTF_8));
		assertEquals(List.of("Start tag is missing for: </d>"), messages);

		StringBuffer lines = new StringBuffer();
		// With true, each text item ends with CRLF; with false, as in the upper-case call, nothing
		// is added.
		parser.outputDataOnly(lines, true);
		assertEquals("<a><b>One two\r\n</b><c/></a></d>", lines.toString());
		StringBuffer upper = new StringBuffer();
		parser.outputDataOnlyUpperCase(upper, false);
		assertEquals("<a><b>ONE TWO</b><c/></a></d>", upper.toString());
	}

	@Test
	void everyKindOfItemIsRebuiltAsRead() throws Exception {
		List<String> messages = new ArrayList<String>();
		XmlParser parser = parse("<?xml version=\"1.0\"?> <!DOCTYPE note> <!-- a-b --> <r k='1' m=\"2\" n=3 >"
				+ "<![CDATA[x]]]]> <!--[if IE]><p/><![endif]--> text <e v=4/><g w=5></g></r>", messages);
		StringBuffer sb = new StringBuffer();
		parser.outputConcatenated(sb);
		// Quote styles and unquoted values are kept as written, while the space before r's closing
		// > is dropped. The conditional comment becomes an _IF_ element around its content,
		// whitespace-only text between items disappears, and " text " loses its spaces.
		assertEquals("<?xml version=\"1.0\"?><!DOCTYPE note><!-- a-b --><r k='1' m=\"2\" n=3>"
				+ "<![CDATA[x]]]]><_IF_><p/></_IF_>text<e v=4/><g w=5></g></r>", sb.toString());
		assertEquals(List.of(), messages);
	}

	@Test
	void malformedMarkupStopsTheParseAndIsReported() throws Exception {
		List<String> messages = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		// An unknown section name after <![ ends the parse. Only the item completed before it,
		// <a>, is output, and one exit message is reported.
		parse("<a><![CDX[y]]></a>", messages).outputConcatenated(sb);
		assertEquals("<a>", sb.toString());
		assertEquals(List.of("exit: read()=91  state=-1  line=1"), messages);
	}

}
