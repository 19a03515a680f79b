/*
 * Splits XML-like text read from a Reader into a flat, ordered list of items using a hand-written
 * character state machine: text data, tags, processing instructions, comments, CDATA sections,
 * `<!...>` declarations, and begin/end markers for conditional comments. A second state machine
 * inside Tag splits each tag's text into a name and its attributes. After parse fills the shared
 * list, each output method walks the list in order. The output methods can re-indent by a nesting
 * level that rises on begin tags and falls on end tags, concatenate the items, strip CDATA
 * wrappers, or keep only data and tags. parse is the only place that assigns the status sink, so
 * any output method that reports a warning needs parse to have run first.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmlParser
{
   /**
    * Items in document order. parse only appends and never clears the list, so calling parse twice
    * on one instance adds the second document after the first.
    */
   ArrayList<Item> list = new ArrayList<Item>();
   private StatusInterface status;
   
   /**
    * A shared static padding buffer. spaces doubles it in place until it is long enough, and the
    * growth is kept for every later call and every instance.
    */
   private static String SPACES = "                                                                     ";
   private static String TABS   = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
   
   /**
    * Returns level times indent spaces, for example level 3 with indent 4 gives 12. A negative
    * product is reported through status and yields an empty string rather than letting substring
    * throw.
    */
   private String spaces(int count, int indent)
   {
      count *= indent;
      if (count < 0) {
         status.setStatus("Space count < 0: " + count);
         return "";
      }
      while (count > SPACES.length()) {
         SPACES += SPACES;
      }
      return SPACES.substring(0, count);
   }
   
   /**
    * Works the same way as spaces, but with tabs and without a negative check. Callers only pass
    * levels that are clamped at zero, so substring always gets a valid end.
    */
   private String tabs(int count) 
   {
      while (count > TABS.length()) {
         TABS += TABS;
      }
      return TABS.substring(0, count);
   }

   /**
    * Exits with status 1, so main never goes on with a wrong argument count.
    */
   private static void usage() 
   {
      System.err.println("Usage: java XmlFilter <xml_file>");
      System.exit(1);
   }
   
   /**
    * Command-line entry: takes exactly one file path, parses it with trimming on, sends warnings
    * to standard error, and prints only data and tags to standard output. Any exception is printed
    * as a stack trace.
    */
   public static void main(String[] arg) 
   {
      if (arg.length != 1) {
         usage();
      }
      try {
         FileReader r = new FileReader(arg[0]);
         BufferedReader br = new BufferedReader(r);
         
         XmlParser f = new XmlParser();
         f.parse(br, true, new StatusToSystemErr());
         f.outputDataOnly(System.out);
         
         br.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   
   // 0= Normalzeichen
   // 1= '<' gefunden
   // 2= '<?'
   // 3= '<?...?'
   // 4= '<!'
   // 5= '<!-'
   // 6= '<!--'
   // 7= '<!--...-'
   // 8= '<!--...--'
   // 9= '<!['
   //10= '<![C'
   //11= '<![CD'
   //12= '<![CDA'
   //13= '<![CDAT'
   //14= '<![CDATA'
   //15= '<![CDATA[...'
   //16= '<![CDATA[...]'
   //17= '<![CDATA[...]]'
   //18= '<!...'
   //19= '<...'
   //-1= Fehler 
   //-2= Fehler 

   public void parse(Reader reader, boolean trim, StatusInterface status) throws IOException
   {
      // state starts at 0 (plain text). States 20 to 34 and 66 extend the table above. The loop
      // reads the next character before it tests for a negative state, so an error state stops
      // parsing with one more character consumed and the rest of the input left unread.
      int d, state=0;
      char c=' ';
      StringBuffer sb = new StringBuffer();
      // lineNr counts newlines seen so far, starting at 1. startLine keeps the line of the '<'
      // that opened the current construct and is the line stored in every markup item.
      int lineNr=1, startLine=1;
      
      this.status = status;
      
// The label lets each case jump straight to the next character instead of breaking out of the
// switch first.
nextChar:
      while ((d=reader.read()) != -1 && state >= 0) {
         c = (char) d;
            
         // The line is counted before dispatch, so a newline inside a tag or comment still
         // advances lineNr.
         if (c == '\n') {
            lineNr++;
         }
         switch (state) {
            // Text builds up until a '<' appears. It is then emitted as Data, trimmed if requested
            // and dropped if empty, and it carries the line where the text ended. Example: "  hi
            // <b>" with trim on yields Data "hi" and then starts the tag.
            case 0:
               if (c == '<') {
                  startLine = lineNr;
                  String text = sb.toString();
                  if (trim) {
                     text = text.trim();
                  }
                  if (text.length() > 0) {
                      Data data;
                     // Daten vorhanden
                     list.add(data = new Data(lineNr, text));
                     debug(lineNr, state, c, data);
                  }
                  sb.delete(0, sb.length());
                  state = 1; continue nextChar;
               }
               else {
                  sb.append(c);
               }
               continue nextChar;
            // A '?' leads to an instruction, a '!' to a comment, CDATA or declaration, and a space
            // to state 23, which looks for the "< --[if" form. Any other character is the first
            // character of a tag, and the '<' itself is never stored.
            case 1: // '<'
               if (c == '?') {
                  state = 2; continue nextChar;
               }
               if (c == '!') {
                  state = 4; continue nextChar;
               }
               if (c == ' ') {
                  state = 23; continue nextChar;
               }
               sb.append(c);
               state = 19; continue nextChar;
            // Characters up to a '?' belong to the instruction body.
            case 2: // '<?'
               if (c == '?') {
                  state = 3; continue nextChar;
               }
               sb.append(c); continue nextChar;
            case 3: // '<?...?'
               if (c == '>') {
                  Instruction t;
                  list.add(t = new Instruction(startLine, sb.toString()));
                  debug(lineNr, state, c, t);
                  sb.delete(0, sb.length());
                  state = 0; continue nextChar;
               }
               // A '?' not followed by '>' is put back together with the current character, so
               // "<?a?b?>" yields the body "a?b".
               sb.append('?'); sb.append(c); state = 2; continue nextChar;
            // '-' begins a comment and '[' begins CDATA or "[endif". Anything else is the first
            // character of a declaration, so "<!DOCTYPE x>" becomes DocType "DOCTYPE x".
            case 4: // '<!'
               if (c == '-') {
                  state = 5; continue nextChar;
               }
               if (c == '[') {
                  // CDATA matchen
                  state = 9; continue nextChar;
               }
               {
                  sb.append(c); state = 18; continue nextChar;
               }
            case 5: // '<!-'
               if (c == '-') {
                  state = 6; continue nextChar;
               }
               // "<!-" without a second '-' sets -2, which ends parsing at the next character.
               state = -2; continue nextChar;
            // Comment body. A '[' is kept and also starts the check for "[if" in states 20 and 21.
            case 6: // '<!--'
               if (c == '-') {
                  state = 7; continue nextChar;
               }
               if (c == '[') {
                  // [if matchen
                  sb.append(c); state = 20; continue nextChar;
               }
               sb.append(c); continue nextChar;
            case 7: // '<!--...-'
               if (c == '-') {
                   state = 8; continue nextChar;
               }
               // A single '-' inside the body is restored with the following character. State 66
               // then continues the body but no longer checks for '['.
               sb.append('-'); sb.append(c); state = 66; continue nextChar;
            case 8: // '<!--...--'
               if (c == '>') {
                  Comment cm;
                  list.add(cm = new Comment(startLine, sb.toString()));
                  debug(lineNr, state, c, cm);
                  sb.delete(0, sb.length());
                  state = 0; continue nextChar;
               }
               // After "--" only '>' is accepted. "<!-- a -- b -->" therefore stops at the space
               // after the first "--", and the rest of the input is not parsed.
               status.setStatus("State=-2 c="+c+" sb=" + sb.toString());
               state = -2; continue nextChar;
            // 'C' starts the exact, case-sensitive match of "CDATA[" through states 10 to 14. 'e'
            // or 'E' jumps to state 30 to match "endif", and the 'e' itself is not buffered. Any
            // other character sets -1.
            case 9: //<![..
               if (c == 'C') {
                   state = 10; continue nextChar;
               }
               if (c == 'e' || c == 'E') {
                   state = 30; continue nextChar;
               }
               state = -1; continue nextChar;
            case 10: //<![C..
               if (c == 'D') {
                   state = 11; continue nextChar;
               }
               state = -1; continue nextChar;
            case 11: //<![CD..
               if (c == 'A') {
                   state = 12; continue nextChar;
               }
               state = -1; continue nextChar;
            case 12: //<![CDA..
               if (c == 'T') {
                   state = 13; continue nextChar;
               }
               state = -1; continue nextChar;
            case 13: //<![CDAT..
               if (c == 'A') {
                   state = 14; continue nextChar;
               }
               state = -1; continue nextChar;
            case 14: //<![CDATA
               if (c == '[') {
                   state = 15; continue nextChar;
               }
               state = -1; continue nextChar;
            // CDATA content is buffered until "]]>". Brackets that do not complete the terminator
            // are restored in states 16 and 17.
            case 15: //<![CDATA[...
               if (c == ']') {
                   state = 16; continue nextChar;
               }
               sb.append(c); continue nextChar;
            case 16: //<![CDATA[...]..
               if (c == ']') {
                   state = 17; continue nextChar;
               }
               sb.append(']'); sb.append(c); state=15; continue nextChar;
            case 17: //<![CDATA[...]]..
               if (c == '>') {
                  Cdata t;
                  list.add(t = new Cdata(startLine, sb.toString()));
                  debug(lineNr, state, c, t);
                  sb.delete(0, sb.length());
                  state = 0; continue nextChar;
               }
               // A third ']' keeps one ']' as content and stays in this state. For "a]]]>", ']'
               // goes to 16, ']' to 17, ']' appends "]", and '>' emits Cdata "a]".
               if (c == ']') {
                  sb.append("]"); continue nextChar;
               }
               sb.append("]]"); sb.append(c); state=15; continue nextChar;
            // The declaration ends at the first '>', whatever comes before it.
            case 18: //<!..
               if (c == '>') {
                  DocType dt;
                  list.add(dt = new DocType(startLine, sb.toString()));
                  debug(lineNr, state, c, dt);
                  sb.delete(0, sb.length());
                  state = 0; continue nextChar;
               }
               sb.append(c); continue nextChar;
            // Tag text is everything between the angle brackets, for example "<a href='x'/>" gives
            // "a href='x'/". Quotes are not tracked here, so a '>' inside a quoted value ends the
            // tag at that point.
            case 19: //<..
               if (c == '>') {
                  Tag tag;
                  list.add(tag = new Tag(startLine, sb.toString()));
                  debug(lineNr, state, c, tag);
                  sb.delete(0, sb.length());
                  state = 0; continue nextChar;
               }
               sb.append(c); continue nextChar;
            // States 20 and 21 match "if" without regard to case. On a mismatch the text goes back
            // to the comment body, with the characters already buffered kept as comment text.
            case 20: //<!--[..
               sb.append(c);
               if (c == 'i' || c == 'I') {
                  state = 21; continue nextChar;
               }
               state = 6; continue nextChar;
            case 21: //<!--[i..
               sb.append(c);
               if (c == 'f' || c == 'F') {
                  state = 22; continue nextChar;
               }
               state = 6; continue nextChar;
            case 22: //<!--[if..
               // Everything up to the next '>' is thrown away. "<!--[if IE]>" yields one begin-If
               // item and its condition text is not kept.
               if (c == '>') {
                  If ifItem;
                  list.add(ifItem = new If(startLine, true));
                  debug(lineNr, state, c, ifItem);
                  sb.delete(0, sb.length());
                  state = 0; continue nextChar;
               }
               sb.append(c); continue nextChar;
            // States 23 to 28 try to match "--[if" after "< ". On a mismatch only the current
            // character goes into the buffer as tag text, so the space and the dashes already
            // matched are lost. Example: "< -x>" yields Tag "x".
            case 23: //< ...
               if (c == '-') {
                  state = 24; continue nextChar;
               }
               sb.append(c); state = 19; continue nextChar;
            case 24: //< -...
               if (c == '-') {
                  state = 25; continue nextChar;
               }
               sb.append(c); state = 19; continue nextChar;
            case 25: //< --...
               if (c == '[') {
                  state = 26; continue nextChar;
               }
               sb.append(c); state = 19; continue nextChar;
            case 26: //< --[...
               if (c == 'i' || c == 'I') {
                  state = 27; continue nextChar;
               }
               sb.append(c); state = 19; continue nextChar;
            case 27: //< --[i...
               if (c == 'f' || c == 'F') {
                  state = 28; continue nextChar;
               }
               sb.append(c); state = 19; continue nextChar;
            case 28: //< --[if...
               if (c == '>') {
                  If ifItem;
                  list.add(ifItem = new If(startLine, true));
                  debug(lineNr, state, c, ifItem);
                  sb.delete(0, sb.length());
                  state = 0; continue nextChar;
               }
               sb.append(c); continue nextChar;
            case 29:
               sb.append(c);
               if (c == 'e' || c == 'E') {
                  state = 30; continue nextChar;
               }
               state = 19; continue nextChar;
            // States 30 to 34 buffer each character while matching "endif". On a mismatch they
            // fall back to tag state 19 with that buffer. Example: "<![endif]>" reaches 34 on 'f',
            // buffers "]>" and emits an end-If.
            case 30: //<![e..
               sb.append(c);
               if (c == 'n' || c == 'N') {
                  state = 31; continue nextChar;
               }
               state = 19; continue nextChar;
            case 31: //<![en..
               sb.append(c);
               if (c == 'd' || c == 'D') {
                  state = 32; continue nextChar;
               }
               state = 19; continue nextChar;
            case 32: //<![end..
               sb.append(c);
               if (c == 'i' || c == 'I') {
                  state = 33; continue nextChar;
               }
               state = 19; continue nextChar;
            case 33: //<![endi..
               sb.append(c);
               if (c == 'f' || c == 'F') {
                  state = 34; continue nextChar;
               }
               state = 19; continue nextChar;
            case 34: //<![endif...
               sb.append(c);
               if (c == '>') {
                  If ifItem;
                  list.add(ifItem = new If(startLine, false));
                  debug(lineNr, state, c, ifItem);
                  sb.delete(0, sb.length());
                  state = 0; continue nextChar;
               }
               continue nextChar;
            // A comment body after a restored '-'. A further '-' again starts the check for the
            // closing "--".
            case 66: // '<!--...-x' Kommentar geht weiter
               if (c == '-') {
                  state = 7; continue nextChar;
               }
               sb.append(c); continue nextChar;
         }
      }
      // d is -1 at the end of input. A positive d here means the character that was read when a
      // negative state stopped the loop, so the state and line are reported.
      if (d > 0) {
         status.setStatus("exit: read()=" + d + "  state=" + state + "  line=" + lineNr);
      }
      // Leftover text is always trimmed here, whatever the trim flag says. An unfinished construct
      // also ends up as Data, so a trailing "<b" yields Data "b".
      String text = sb.toString().trim();
      if (text.length() > 0) {
         Data data;
         // Daten vorhanden
         list.add(data = new Data(lineNr, text));
         debug(lineNr, state, c, data);
      }
   }
   
   /**
    * Receives every item as parse adds it. The body is empty, so it has no effect.
    */
   private void debug(int line, int state, char c, Item i)
   {
   }
   
   public void tmp() {
      int state=0, linenr=0;
      if (state < 0) {
         status.setStatus("Error on line " + linenr + ": ");
         switch (state) {
            case -2:
               status.setStatus("Malformed comment <!--...-->"); break;
            case -1:
               status.setStatus("Malformed <[CDATA[...]]>"); break;
         }
      }
   }
   
   /**
    * Begin tags and begin-Ifs print at the current level and then raise it. End tags lower the
    * level first, so they line up with their start. With spaces 2, "<a><b/></a>" prints "<a>", "
    * <b/>", "</a>". An end tag without a start is reported, and the level is clamped at zero.
    */
   public void outputIndented(PrintStream out, int spaces)
   {
      int level=0;
      
      for (Item i : list) {
         switch (i.getType()) {
         case Item.TYP_DATA:
         case Item.TYP_INSTRUCTION:
         case Item.TYP_COMMENT:
         case Item.TYP_CDATA:
         case Item.TYP_COMPLETE_TAG:
         case Item.TYP_DOCTYPE:
            out.print(spaces(level, spaces));
            break;
         case Item.TYP_BEGIN_TAG:
         case Item.TYP_BEGIN_IF:
            out.print(spaces(level++, spaces));
            break;
         case Item.TYP_END_TAG:
         case Item.TYP_END_IF:
            level--;
            if (level < 0) {
               level = 0;
               status.setStatus("Start tag is missing for: " + i.toString());
            }
            out.print(spaces(level, spaces));
            break;
         }
         out.println(i);
      }
   }
   
   /**
    * Uses the same level rules as outputIndented, but indents with one tab per level and ends each
    * item with CRLF, writing into the buffer.
    */
   public void outputIndentedTab(StringBuffer sb)
   {
      int level=0;
    
      for (Item i : list) {
         switch (i.getType()) {
         case Item.TYP_DATA:
         case Item.TYP_INSTRUCTION:
         case Item.TYP_COMMENT:
         case Item.TYP_CDATA:
         case Item.TYP_COMPLETE_TAG:
         case Item.TYP_DOCTYPE:
            sb.append(tabs(level));
            break;
         case Item.TYP_BEGIN_TAG:
         case Item.TYP_BEGIN_IF:
            sb.append(tabs(level++));
            break;
         case Item.TYP_END_TAG:
         case Item.TYP_END_IF:
            level--;
            if (level < 0) {
               level = 0;
               status.setStatus("Start tag is missing for: " + i.toString());
            }
            sb.append(tabs(level));
            break;
         }
         sb.append(i);
         sb.append("\r\n");
      }
   }

   /**
    * Uses the same level rules as outputIndented, writing indent spaces per level and CRLF line
    * ends into the buffer.
    */
   public void outputIndentedSpace(StringBuffer sb, int indent)
   {
      int level=0;
    
      for (Item i : list) {
         switch (i.getType()) {
         case Item.TYP_DATA:
         case Item.TYP_INSTRUCTION:
         case Item.TYP_COMMENT:
         case Item.TYP_CDATA:
         case Item.TYP_COMPLETE_TAG:
         case Item.TYP_DOCTYPE:
            sb.append(spaces(level, indent));
            break;
         case Item.TYP_BEGIN_TAG:
         case Item.TYP_BEGIN_IF:
            sb.append(spaces(level++, indent));
            break;
         case Item.TYP_END_TAG:
         case Item.TYP_END_IF:
            level--;
            if (level < 0) {
               level = 0;
               status.setStatus("Start tag is missing for: " + i.toString());
            }
            sb.append(spaces(level, indent));
            break;
         }
         sb.append(i);
         sb.append("\r\n");
      }
   }
   
   /**
    * Items are joined with no separator, so whitespace that trimming removed is not restored.
    */
   public void outputConcatenated(StringBuffer sb)
   {
      for (Item i : list) {
         sb.append(i);
      }
   }
   
   /**
    * The pattern is non-greedy, so it takes only the first CDATA section in an item. DOTALL lets
    * it match content that spans lines.
    */
   private static final Pattern CDATAPATTERN = Pattern.compile("<!\\[CDATA\\[(.*?)\\]\\]", Pattern.DOTALL);
   /**
    * Cdata.toString wraps the content as "<![CDATA[...]]>", so a Cdata item is reduced to its bare
    * content. Items whose text does not match are copied unchanged.
    */
   public void outputStripCdata(StringBuffer sb)
   {
      for (Item i : list) {
         String s = i.toString();
         Matcher m = CDATAPATTERN.matcher(s);
         if (m.find()) {
            s = s.substring(m.start(1), m.end(1));
         }
         sb.append(s);
      }      
   }
   
   /**
    * Keeps only data and tags. Instructions, comments, CDATA, declarations and If markers are
    * dropped, and each Data item is followed by one space. Example: "<p> hi </p>" parsed with
    * trimming prints "<p>hi </p>".
    */
   public void outputDataOnly(PrintStream out)
   {
      for (Item i : list) {
         switch (i.getType()) {
         case Item.TYP_DATA:
            out.print(i.toString()+" "); break;
         case Item.TYP_BEGIN_TAG:
            out.print(i.toString()); break;
         case Item.TYP_END_TAG:
            out.print(i.toString()); break;
         case Item.TYP_COMPLETE_TAG:
            out.print(i.toString()); break;
         }
      }
   }
   
   /**
    * With newLine true each Data item is followed by CRLF. Otherwise data and tags are joined with
    * nothing between them.
    */
   public void outputDataOnly(StringBuffer sb, boolean newLine)
   {
      for (Item i : list) {
         switch (i.getType()) {
         case Item.TYP_DATA:
            if (newLine) {
               sb.append(i.toString()+"\r\n"); break;
            } else {
               sb.append(i.toString()); break;
            }
         case Item.TYP_BEGIN_TAG:
            sb.append(i.toString()); break;
         case Item.TYP_END_TAG:
            sb.append(i.toString()); break;
         case Item.TYP_COMPLETE_TAG:
            sb.append(i.toString()); break;
         }
      }
   }
   
   /**
    * Same as outputDataOnly, except that data text is upper-cased with the default locale by
    * String.toUpperCase(). Tag text keeps its case.
    */
   public void outputDataOnlyUpperCase(StringBuffer sb, boolean newLine)
   {
      for (Item i : list) {
         switch (i.getType()) {
         case Item.TYP_DATA:
            if (newLine) {
               sb.append(i.toString().toUpperCase()+"\r\n"); break;
            } else {
               sb.append(i.toString().toUpperCase()); break;
            }
         case Item.TYP_BEGIN_TAG:
            sb.append(i.toString()); break;
         case Item.TYP_END_TAG:
            sb.append(i.toString()); break;
         case Item.TYP_COMPLETE_TAG:
            sb.append(i.toString()); break;
         }
      }
   }
   
   /**
    * Marks the start or end of a conditional section, chosen by startif. It prints fixed
    * placeholders, so the condition text is never reproduced.
    */
   class If extends Item
   {
      public If(int linenr, boolean startif) {
         _type = startif ? TYP_BEGIN_IF : TYP_END_IF;
      }
      
      public String toString() {
         return _type == TYP_BEGIN_IF ?
            "<_IF_>" : "</_IF_>";
      }
   }
   
   /**
    * Base of all items. Each subclass constructor sets _type to one of the codes below, and the
    * output methods choose their handling by switching on it.
    */
   class Item {
      public static final int TYP_DATA           = 0;
      public static final int TYP_BEGIN_TAG      = 1;
      public static final int TYP_END_TAG        = 2;
      public static final int TYP_COMPLETE_TAG   = 3;
      public static final int TYP_INSTRUCTION    = 4;
      public static final int TYP_COMMENT        = 5;
      public static final int TYP_CDATA          = 6;
      public static final int TYP_DOCTYPE        = 7;
      public static final int TYP_BEGIN_IF       = 8;
      public static final int TYP_END_IF         = 9;
      int _type;
      /**
       * The line parse passed in: the '<' line for markup and the end line for text.
       */
      int _line;
      
      public int getType() {
         return _type;
      }
   }
   
   /**
    * Text between markup, stored exactly as parse passed it, trimmed or not.
    */
   class Data extends Item {
      String _s;
      
      public Data(int line, String s) {
         _type = TYP_DATA;
         _s    = s;
         
         _line = line;
      }
      
      public String toString() {
         return _s;
      }
   }
   
   /**
    * Holds only the inner content. toString puts back the "<![CDATA[" and "]]>" that parse
    * consumed.
    */
   class Cdata extends Item {
      String _s;
      
      public Cdata(int line, String s) {
         _type = TYP_CDATA;
         _s = s;
         _line = line;
      }
      
      public String toString() {
         return "<![CDATA[" + _s + "]]>";
      }
   }
   
   /**
    * Holds the text after "<!". toString adds back "<!" and ">".
    */
   class DocType extends Item {
      String _s;
      
      public DocType(int line, String s) {
         _type = TYP_DOCTYPE;
         _s = s;
         _line = line;
      }
      
      public String toString() {
         return "<!" + _s + ">";
      }
   }
   
   /**
    * toString restores the delimiters, so a body " x " prints as "<!-- x -->".
    */
   class Comment extends Item {
      String _s;
      
      public Comment(int line, String s) {
         _type = TYP_COMMENT;
         _s = s;
         _line = line;
      }
      
      public String toString() {
         return "<!--" + _s + "-->";
      }
   }

   /**
    * toString restores "<?" and "?>" around the stored body.
    */
   class Instruction extends Item {
      String _s;
      
      public Instruction(int line, String s) {
         _type = TYP_INSTRUCTION;
         _s = s;
         _line = line;
      }
      
      public String toString() {
         return "<?" + _s + "?>";
      }
   }

   /**
    * A begin, end or self-closing tag, classified from its raw text and then split into a name and
    * attributes.
    */
   class Tag extends Item {
      String    _tagName;
      /**
       * Only attributes that had a value are added, in the order they appeared.
       */
      ArrayList<XmlParser.Attribute> _attributes = new ArrayList<XmlParser.Attribute>();

      /**
       * A leading '/' means an end tag, a trailing '/' a complete tag, and anything else a begin
       * tag. The type is set before parsing, which keeps the name in its original case.
       */
      public Tag(int line, String t) {
         if (t.startsWith("/")) {
            _type = TYP_END_TAG;
         } else
         if (t.endsWith("/")) {
            _type = TYP_COMPLETE_TAG;
         } else
            _type = TYP_BEGIN_TAG;
         _line = line;
         parseAttributes(t, false);
         // Tagname muss / entfernt haben
         if (_tagName.startsWith("/")) {
            _tagName = _tagName.substring(1, _tagName.length());
         } else
         if (_tagName.endsWith("/")) {
            _tagName = _tagName.substring(0, _tagName.length()-1);
         }
      }
      
      /**
       * Rebuilds the tag from its parts: one space before each attribute, no spaces around '=',
       * and the original quote put back unless the delimiter is '~'. So "a  href = 'x'" prints as
       * "<a href='x'>".
       */
      public String toString() {
         StringBuffer sb = new StringBuffer();
         sb.append('<');
         if (_type == TYP_END_TAG) {
            sb.append("/");
         }
         sb.append(_tagName);
         for (XmlParser.Attribute a : _attributes) {
            sb.append(' ');
            sb.append(a._name);
            sb.append('=');
            if (a._delimiter != '~') {
               sb.append(a._delimiter);
            }
            sb.append(a._value);
            if (a._delimiter != '~') {
               sb.append(a._delimiter);
            }
         }
         if (_type == TYP_COMPLETE_TAG) {
            sb.append("/");
         }
         sb.append('>');
         return sb.toString();
      }

      // 0= Tagname lesen
      // 1= ' ' gefunden
      // 2= Attributname lesen
      // 3= Attributname fertig, '=' erwartet
      // 4= '=' gefunden
      // 5= Whitespace nach '='
      // 6= Attributwert in '"'
      // 7= Attributwert in '\''
      // 8= Attributwert ohne Begrenzer
      //-1= Fehler
      private void parseAttributes(String tag, boolean toLower) 
      {
         // Runs the attribute state machine described above over the tag text, starting in state 0
         // (tag name).
         int state=0;
         int n = tag.length();
         int index=0;
         StringBuffer sb = new StringBuffer();
         Attribute a = null;
nextchar: 
         for (int i=0; i<n && state >= 0; i++) {
            char c = tag.charAt(i);
            
            switch (state) {
            case 0: // am Lesen in sb; c ist Teil des Tagnamens
               if (Character.isWhitespace(c)) {
                  state = 1;
                  _tagName = sb.toString();
                  if (toLower) {
                     _tagName = _tagName.toLowerCase();
                  }
                  sb.delete(0, sb.length());
                  continue nextchar;
               }
               sb.append(c);
               continue nextchar;
            case 1: // 1= ' ' gefunden; jetzt kommt bei Whitespace ein neues Attribut
               if (Character.isWhitespace(c)) {
                  continue nextchar;
               }
               sb.append(c);
               state = 2;
               continue nextchar;
            case 2: // Attributnamen lesen bis Whitespace oder '='
               // A name ends either at whitespace, after which an '=' must follow, or directly at
               // '='. Both paths create the Attribute that the value states then fill in.
               if (Character.isWhitespace(c)) {
                  // Ende des Attributnames;
                  a = new Attribute();
                  a._name = sb.toString();
                  sb.delete(0, sb.length());
                  state = 3;
                  continue nextchar;
               }
               if (c == '=') {
                  a = new Attribute();
                  a._name = sb.toString();
                  sb.delete(0, sb.length());
                  state = 4;
                  continue nextchar;
               }
               sb.append(c);
               continue nextchar;
            case 3: // Attributname ist fertig, suche '='
               if (Character.isWhitespace(c)) {
                  continue nextchar;
               }
               if (c == '=') {
                  state = 4;
                  continue nextchar;
               }
               state = -1;
               continue nextchar;
            // A quote sets the delimiter and the matching value state. Any other character starts
            // an unquoted value marked with '~'.
            case 4: // nach '=' frei
               if (Character.isWhitespace(c)) {
                  state = 5;
                  continue nextchar;
               }
               if (c == '"') { // Wert muss irgendwie begrenzt sein
                  a._delimiter = '"';
                  state = 6;
                  continue nextchar;
               }
               if (c == '\'') {
                  a._delimiter = '\'';
                  state = 7;
                  continue nextchar;
               }
               if (!Character.isWhitespace(c)) {
                  // Attributwert kein String
                  sb.append(c);
                  a._delimiter = '~';
                  state = 8;
                  continue nextchar;
               }
               state = -1;
               continue nextchar;
            case 5: // nach '=' Whitespace
               if (Character.isWhitespace(c)) {
                  continue nextchar;
               }
               if (c == '"') { // Wert muss irgendwie begrenzt sein
                  a._delimiter = '"';
                  state = 6;
                  continue nextchar;
               }
               if (c == '\'') {
                  a._delimiter = '\'';
                  state = 7;
                  continue nextchar;
               }
               if (!Character.isWhitespace(c)) {
                  // Attributwert kein String
                  sb.append(c);
                  a._delimiter = '~';
                  state = 8;
                  continue nextchar;
               }
               state = -1;
               continue nextchar;
            // The value runs to the next matching quote, so it may contain spaces and the other
            // quote character. No escape sequences are recognised.
            case 6: // Attributwert "...
               if (c == '"') {
                  a._value = sb.toString();
                  _attributes.add(a);
                  sb.delete(0, sb.length());
                  state = 1;
                  continue nextchar;
               }
               sb.append(c);
               continue nextchar;
            case 7: // Attributwert '...
               if (c == '\'') {
                  a._value = sb.toString();
                  _attributes.add(a);
                  sb.delete(0, sb.length());
                  state = 1;
                  continue nextchar;
               }
               sb.append(c);
               continue nextchar;
            // An unquoted value ends at whitespace. One that runs to the end of the text is
            // handled after the loop.
            case 8: // Attributwert
               if (Character.isWhitespace(c)) {
                  a._value = sb.toString();
                  _attributes.add(a);
                  sb.delete(0, sb.length());
                  state = 1;
                  continue nextchar;
               }
               sb.append(c);
               continue nextchar;
            }
         }
         // _tagName is set here when the text had no whitespace, or at the first whitespace
         // otherwise, so it is never null afterwards. A bare name still open when the text ends is
         // not kept; an unquoted value is, without the '/' that closes a complete tag.
         if (state == 8) {
            a._value = tag.endsWith("/") ? sb.substring(0, sb.length() - 1) : sb.toString();
            _attributes.add(a);
         }
         // The text had no whitespace, so all of it is the name: "br/" gives "br/" here, and the
         // constructor then removes the slash.
         if (state == 0) {
            // Tagname nur
            _tagName = sb.toString();
            if (toLower) {
               _tagName = _tagName.toLowerCase();
            }
         }
      }
   }
   
   /**
    * A name and value pair. _delimiter is '"' or '\'' for quoted values and '~' for unquoted ones.
    * Tag.toString reads these fields directly and does not use this toString.
    */
   static class Attribute {
      String _name;
      String _value;
      char   _delimiter;
      
      public String toString() {
         return "Attribute[name=" + _name + ",value=" + _value + ",delimiter=" + _delimiter + "]";
      }
   }
}
