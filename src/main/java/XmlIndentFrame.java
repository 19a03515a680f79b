/*
 * Builds and runs the Swing main window: a text area for XML, a status line and a find bar stacked
 * in one GridBag column, plus a single File menu. Each menu item and find button is bound to a
 * small inner AbstractAction. Most of these hand the work of opening, saving, clearing, finding
 * and reformatting to the XmlIndent app object. The others change the text area directly. The
 * option choices (the two trims, the indent mode and the wrap mode) and the window bounds live in
 * the XmlIndentContext shared with the app. initGUI reads them to preset the menu and the wrap
 * state, and the actions write them back. Paste and the two trim toggles rerun one pipeline: an
 * optional non-XML trim, then an optional CDATA trim, then concatenate, space indent or tab
 * indent.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Main window of XmlIndent, with a mode each for "indent-tab", "indent-space" and "concatenate".
 *
 *
 [x] trim non-xml
 [x] trim cdata
 indent-tab / indent-space / concatenate
 ( ) wrapnone              <-- turns off lineWrap
 ( ) wrapword              <-- turns on lineWrap and wrapStyle word
 ( ) wrapchar              <-- turns on lineWrap
 */
public class XmlIndentFrame extends JFrame implements StatusInterface {

  /**
   * Receives the open, save, clear, find, trim and format calls made by the actions below, and
   * supplies the file name and current directory used by the file dialogs.
   */
  private final XmlIndent app;

  private JMenuBar menuBar;
  private JMenu fileMenu;
  private JMenuItem openFileMenuItem;
  private JMenuItem saveFileMenuItem;
  private JMenuItem saveAsFileMenuItem;
  private JMenuItem clearFileMenuItem;

  private JMenuItem pasteFileMenuItem;
  private JSeparator jSeparator2;
    private JCheckBoxMenuItem trimNonXmlFileMenuItem;
    private JCheckBoxMenuItem trimCdataFileMenuItem;
  private JSeparator jSeparator4;
    private ButtonGroup indentButtonGroup;
      private JRadioButtonMenuItem indentTabFileMenuItem;
      private JRadioButtonMenuItem indentSpaceFileMenuItem;
      private JRadioButtonMenuItem concatenateFileMenuItem;
  private JSeparator jSeparator5;
      private ButtonGroup wrapButtonGroup;
    private JRadioButtonMenuItem wrapNoneFileMenuItem;
    private JRadioButtonMenuItem wrapWordFileMenuItem;
    private JRadioButtonMenuItem wrapCharFileMenuItem;
  private JSeparator jSeparator1;

  private JMenuItem printFileMenuItem;
  private JSeparator jSeparator3;
  private JMenuItem exitFileMenuItem;
  
  private JPanel centerPanel;
  private JScrollPane xmlScrollPane;
  private JTextArea xmlTextArea;
  private JLabel statusLabel;
  private JPanel statusPanel;
  private JPanel findPanel;
  private JLabel findLabel;
  private JTextField findTextField;
  private JButton findFirstButton;
  private JButton findPrevButton;
  private JButton findNextButton;
  private JButton findLastButton;
  private JButton findMarkButton;

  /**
   * Kept in a field so that SaveAction can fall back to the Save-as dialog when the app has no
   * file name yet.
   */
  private SaveAsAction saveAsAction;

  /**
   * This is the same XmlIndentContext object the app holds, so any flag or bounds change made here
   * is what its saveProperties writes out.
   */
  private XmlIndentContext ctx;

  /**
   * ctx is assigned before initGUI runs, because initGUI reads ctx flags and ctx.bounds while it
   * builds the menu and sizes the window. Swapping these two lines would make initGUI dereference
   * a null ctx.
   */
  public XmlIndentFrame(XmlIndent app) {
    this.app = app;
    this.ctx = app.ctx;
    setTitle(app.getAppName());
    initGUI();
  }
  
  private void initGUI() {
    // If any step of the build throws, the stack trace is printed and the frame is left as built
    // up to that point. Because setVisible is the last step, such a frame may never be shown.
    try {
      // { layout 3rows, 1col [xmlScrollPane, statusLabel, findPanel]
      addWindowListener(new MyWindowListener());

      // Placed at BorderLayout.CENTER, the panel takes all of the content pane except the menu
      // bar.
      centerPanel = new JPanel();
      getContentPane().add(centerPanel, BorderLayout.CENTER);

      GridBagLayout centerPanelLayout = new GridBagLayout();
      // Only row 0 has a nonzero weight, so all extra height goes to the text area row. For
      // example, if the frame grows 100 px taller, row 0 gains all 100 px while the status and
      // find rows keep their preferred heights. The single column likewise takes all extra width,
      // and the 7 px sizes are only minimums.
      centerPanelLayout.rowWeights = new double[]{0.1, 0.0, 0.0, 0.0}; // row weights for the 4 rows
        centerPanelLayout.rowHeights = new int[]{7, 7, 7, 7}; // row heights in pixels for the 4 rows
        centerPanelLayout.columnWeights = new double[]{0.7}; // column weights for the 1 column
        centerPanelLayout.columnWidths = new int[]{7}; // column widths in pixels for the 1 column
      centerPanel.setLayout(centerPanelLayout);

      {
        xmlScrollPane = new JScrollPane();
        // The constraints put the scroll pane at column 0, row 0, with fill BOTH, so it stretches
        // over the whole weighted row.
        centerPanel.add(xmlScrollPane, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // With both bars always shown, the viewport keeps the same size whether or not the content
        // overflows, including when wrapping is off and lines run long.
        xmlScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        xmlScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        xmlTextArea = new JTextArea();
        // Sets tab stops every 4 columns, which governs how text indented with tab characters is
        // laid out on screen.
        xmlTextArea.setTabSize(4);
        xmlScrollPane.setViewportView(xmlTextArea);
        // The Wrap items below are only set selected, which fires no action, so the saved wrap
        // mode is put in force here.
        if (ctx.wrapWord) new XmlWrapWordAction().actionPerformed(null);
        // JTextArea starts with line wrap off, so the Wrap None setting needs no call here.
        if (ctx.wrapChar) new XmlWrapCharsAction().actionPerformed(null);
      }

      {
        statusPanel = new JPanel();
        // The status panel sits in row 2 and fills only horizontally, so it keeps its preferred
        // height.
        centerPanel.add(statusPanel, new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        statusLabel = new JLabel();
        statusPanel.add(statusLabel);
        // This placeholder stays until the first setStatus call replaces it.
        statusLabel.setText("(status)");
      }

      {
        findPanel = new JPanel();
        // With X_AXIS, the label, the text field and the five buttons are laid out side by side in
        // one row.
        BoxLayout findPanelLayout = new BoxLayout(findPanel, javax.swing.BoxLayout.X_AXIS);
        findPanel.setLayout(findPanelLayout);
        centerPanel.add(findPanel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        findLabel = new JLabel("Find: ");
        findPanel.add(findLabel);

        findTextField = new JTextField();
        findPanel.add(findTextField);
        // Adds keyboard shortcuts: the Enter key combinations in the find field run the same four
        // searches as the arrow buttons.
        findTextField.addKeyListener(new MyKeyListener());

        findFirstButton = new JButton();
        findPanel.add(findFirstButton);
        findFirstButton.setText("|<");
        // setAction takes the button text from the action's name, so the label shown is the one
        // passed to the FindFirstAction constructor, replacing the text set just above. The same
        // holds for every button and menu item below.
        findFirstButton.setAction(new FindFirstAction());

        findPrevButton = new JButton();
        findPanel.add(findPrevButton);
        findPrevButton.setText("<");
        findPrevButton.setAction(new FindPrevAction());

        findNextButton = new JButton();
        findPanel.add(findNextButton);
        findNextButton.setText(">");
        findNextButton.setAction(new FindNextAction());

        findLastButton = new JButton();
        findPanel.add(findLastButton);
        findLastButton.setText(">|");
        findLastButton.setAction(new FindLastAction());

        findMarkButton = new JButton();
        findPanel.add(findMarkButton);
        findMarkButton.setText("Mark");
        findMarkButton.setAction(new FindMarkAction());
      }
      // } layout 3rows, 1col [xmlScrollPane, statusLabel, findPanel]


      { // { menu
        menuBar = new JMenuBar();
        setJMenuBar(menuBar);

          {
            fileMenu = new JMenu();
            menuBar.add(fileMenu);
            fileMenu.setText("File");

            {
              openFileMenuItem = new JMenuItem();
              openFileMenuItem.setText("Open");
              // The frame is passed as the parent, so the file dialog opens over this window.
              openFileMenuItem.setAction(new OpenAction(this));
              fileMenu.add(openFileMenuItem);
            }

            {
              saveFileMenuItem = new JMenuItem();
              fileMenu.add(saveFileMenuItem);
              saveFileMenuItem.setText("Save");
              saveFileMenuItem.setAction(new SaveAction());
            }

            {
              saveAsFileMenuItem = new JMenuItem();
              fileMenu.add(saveAsFileMenuItem);
              saveAsFileMenuItem.setText("Save-as");
              // The assignment inside the call both binds the menu item and stores the action in
              // saveAsAction for SaveAction to use.
              saveAsFileMenuItem.setAction(saveAsAction = new SaveAsAction(this));
            }

            {
              clearFileMenuItem = new JMenuItem();
              fileMenu.add(clearFileMenuItem);
              clearFileMenuItem.setText("Clear");
              clearFileMenuItem.setAction(new ClearAction(this));
            }

            {
              pasteFileMenuItem = new JMenuItem();
              fileMenu.add(pasteFileMenuItem);
              pasteFileMenuItem.setText("Paste");
              pasteFileMenuItem.setAction(new PasteAction(this));
            }

            // { trim
            jSeparator3 = new JSeparator();
            fileMenu.add(jSeparator3);

            {
              trimNonXmlFileMenuItem = new JCheckBoxMenuItem();
              fileMenu.add(trimNonXmlFileMenuItem);
              trimNonXmlFileMenuItem.setText("Trim Non-XML");
              trimNonXmlFileMenuItem.setAction(new TrimNonXmlAction());
              // setSelected fires no ActionEvent, so the checkbox shows the saved state without
              // running the trim pipeline at startup. It is called after setAction, so binding the
              // action cannot reset the check mark.
              trimNonXmlFileMenuItem.setSelected(ctx.trimNonXml);
            }

            {
              trimCdataFileMenuItem = new JCheckBoxMenuItem();
              fileMenu.add(trimCdataFileMenuItem);
              trimCdataFileMenuItem.setText("Trim Cdata");
              trimCdataFileMenuItem.setAction(new TrimCdataAction());
              trimCdataFileMenuItem.setSelected(ctx.trimCdata);
            }
            // } trim
            
            // { indentButtonGroup
            jSeparator2 = new JSeparator();
            fileMenu.add(jSeparator2);

            // The group lets at most one of the three indent-mode items be checked at a time.
            indentButtonGroup = new ButtonGroup();

            {
              indentTabFileMenuItem = new JRadioButtonMenuItem();
              indentTabFileMenuItem.setText("Indent+Tab");
              fileMenu.add(indentTabFileMenuItem);
              indentTabFileMenuItem.setAction(new IndentTabAction());
              indentTabFileMenuItem.setSelected(ctx.indentTab);
              // Each item is added to the group after its saved state is applied. ButtonGroup.add
              // unchecks an item that arrives already selected when the group already holds a
              // selection. For example, if ctx.indentTab and ctx.indentSpace were both true,
              // Indent+Tab stays checked and Indent+Space is unchecked as it is added.
              indentButtonGroup.add(indentTabFileMenuItem);
            }

            {
              indentSpaceFileMenuItem = new JRadioButtonMenuItem();
              fileMenu.add(indentSpaceFileMenuItem);
              indentSpaceFileMenuItem.setText("Indent+Space");
              indentSpaceFileMenuItem.setAction(new IndentSpaceAction());
              indentSpaceFileMenuItem.setSelected(ctx.indentSpace);
              indentButtonGroup.add(indentSpaceFileMenuItem);
            }

            {
              concatenateFileMenuItem = new JRadioButtonMenuItem();
              fileMenu.add(concatenateFileMenuItem);
              concatenateFileMenuItem.setText("Concatenate");
              concatenateFileMenuItem.setAction(new ConcatenateAction());
              concatenateFileMenuItem.setSelected(ctx.concatenate);
              indentButtonGroup.add(concatenateFileMenuItem);
            }
            // } indentButtonGroup

            // { wrapButtonGroup
            jSeparator5 = new JSeparator();
            fileMenu.add(jSeparator5);

            // This group works the same way for the three wrap items, keeping at most one checked.
            wrapButtonGroup = new ButtonGroup();

            {
              wrapNoneFileMenuItem = new JRadioButtonMenuItem();
              wrapNoneFileMenuItem.setText("Wrap None");
              fileMenu.add(wrapNoneFileMenuItem);
              wrapNoneFileMenuItem.setAction(new WrapNoneAction());
              // Only the check mark is preset here; the text area's actual wrap settings were
              // already applied from ctx when the text area was built.
              wrapNoneFileMenuItem.setSelected(ctx.wrapNone);
              wrapButtonGroup.add(wrapNoneFileMenuItem);
            }

            {
              wrapWordFileMenuItem = new JRadioButtonMenuItem();
              wrapWordFileMenuItem.setText("Wrap Word");
              fileMenu.add(wrapWordFileMenuItem);
              wrapWordFileMenuItem.setAction(new WrapWordAction());
              wrapWordFileMenuItem.setSelected(ctx.wrapWord);
              wrapButtonGroup.add(wrapWordFileMenuItem);
            }

            {
              wrapCharFileMenuItem = new JRadioButtonMenuItem();
              wrapCharFileMenuItem.setText("Wrap Char");
              fileMenu.add(wrapCharFileMenuItem);
              wrapCharFileMenuItem.setAction(new WrapCharAction());
              wrapCharFileMenuItem.setSelected(ctx.wrapChar);
              wrapButtonGroup.add(wrapCharFileMenuItem);
            }
            // } wrapButtonGroup
            
            jSeparator1 = new JSeparator();
            fileMenu.add(jSeparator1);

            {
              printFileMenuItem = new JMenuItem();
              fileMenu.add(printFileMenuItem);
              printFileMenuItem.setText("Print");
              printFileMenuItem.setAction(new PrintAction());
            }

            jSeparator4 = new JSeparator();
            fileMenu.add(jSeparator4);

            {
              exitFileMenuItem = new JMenuItem();
              // No setText call is made here; the label "Exit" comes only from the action's name.
              exitFileMenuItem.setAction(new ExitAction());
              fileMenu.add(exitFileMenuItem);
            }

          } // fileMenu
      } // } menu

      // pack lays the frame out at its preferred sizes, then setBounds replaces that size and
      // position with the ones saved in the context.
      pack();
      setBounds(ctx.bounds);
      // The frame is made visible last, so it appears only once the menu and all panels are in
      // place.
      setVisible(true);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the text area created in initGUI. It is non-null once the constructor has finished
   * without an exception.
   */
  public JTextArea getXmlTextArea() {
    return xmlTextArea;
  }

  /**
   * Writes the message into the label in row 2, replacing the previous one. PrintAction also
   * writes there directly when printing fails.
   */
  @Override
  public void setStatus(String status) {
    statusLabel.setText(status);
  }

  /**
   * Returns the find field created in initGUI, the field to which MyKeyListener is attached.
   */
  public JTextField getFindTextField() { return findTextField; }


              //
              // Listeners
              //

              private class MyWindowListener extends WindowAdapter {
                /**
                 * A JFrame only hides on close by default. Calling dispose here releases the
                 * frame, which then fires windowClosed, where the state is saved and the process
                 * ends.
                 */
                @Override
                public void windowClosing(WindowEvent e) {
                  dispose();
                }

                /**
                 * Reached after dispose, from either the close box or ExitAction. The bounds are
                 * stored before saveProperties so that the saved file holds the window's last
                 * position and size.
                 */
                @Override
                public void windowClosed(WindowEvent e) {
                  System.out.println("~ MyWindowListener.windowClosed() 1");
                  XmlIndentFrame.this.ctx.bounds = XmlIndentFrame.this.getBounds();
                  XmlIndentFrame.this.ctx.saveProperties();
                  System.out.println("~ MyWindowListener.windowClosed() 2");
                  // Ends the JVM with status 0, even if other non-daemon threads are still
                  // running.
                  System.exit(0);
                }
              }

              /**
               * Runs app.findMark. Unlike the other find buttons, it has no keyboard shortcut in
               * MyKeyListener.
               */
              private class FindMarkAction extends AbstractAction {
                public FindMarkAction() {
                  super("Mark");
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                  app.findMark();
                }
              }

              /**
               * Runs app.findLast. Ctrl+Enter in the find field does the same.
               */
              private class FindLastAction extends AbstractAction {
                public FindLastAction() {
                  super(">|");
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                  app.findLast();
                }
              }

              /**
               * Runs app.findFirst. Shift+Ctrl+Enter in the find field does the same.
               */
              private class FindFirstAction extends AbstractAction {
                public FindFirstAction() {
                  super("|<");
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                  app.findFirst();
                }
              }

              /**
               * Runs app.findPrev. Shift+Enter in the find field does the same.
               */
              private class FindPrevAction extends AbstractAction {
                public FindPrevAction() {
                  super("<");
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                  app.findPrev();
                }
              }

              /**
               * Runs app.findNext. A plain Enter in the find field does the same.
               */
              private class FindNextAction extends AbstractAction {
                public FindNextAction() {
                  super(">");
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                  app.findNext();
                }
              }

              /**
               * Toggling Trim Cdata updates the flag and then reprocesses the current text through
               * the whole trim-and-format pipeline, not just the CDATA step.
               */
              private class TrimCdataAction extends AbstractAction {

                public TrimCdataAction() {
                  super("Trim Cdata");
                }

                @Override
                public void actionPerformed(ActionEvent evt) {
                  // A JCheckBoxMenuItem toggles before it fires, so isSelected already gives the
                  // new state. An event from any other source leaves the flag as it is and only
                  // reruns the pipeline.
                  Object source = evt.getSource();
                  if (source instanceof JCheckBoxMenuItem) {
                    ctx.trimCdata = ((JCheckBoxMenuItem) source).isSelected();
                  }
                  // The steps run in a fixed order: non-XML trim, then CDATA trim, then
                  // formatting, so formatting works on text that has already been trimmed. With
                  // both trim flags off, only the formatting step runs.
                  if (ctx.trimNonXml) {
                    app.trimNonXml();
                  }
                  if (ctx.trimCdata) {
                    app.trimCdata();
                  }
                  // Exactly one format runs, chosen in priority order concatenate, then
                  // indentSpace, then indentTab. If all three flags are false, the text is trimmed
                  // but not reformatted.
                  if (ctx.concatenate) {
                    app.concatenate();
                  } else if (ctx.indentSpace) {
                    app.indentSpace();
                  } else if (ctx.indentTab) {
                    app.indentTab();
                  }
                }
              }

              /**
               * This action runs the same pipeline as TrimCdataAction and differs only in the flag
               * it writes. For example, unchecking Trim Non-XML while Trim Cdata and Indent+Tab
               * are on runs trimCdata and then indentTab.
               */
              private class TrimNonXmlAction extends AbstractAction {

                public TrimNonXmlAction() {
                  super("Trim Non-XML");
                }

                @Override
                public void actionPerformed(ActionEvent evt) {
                  Object source = evt.getSource();
                  if (source instanceof JCheckBoxMenuItem) {
                    ctx.trimNonXml = ((JCheckBoxMenuItem) source).isSelected();
                  }
                  if (ctx.trimNonXml) {
                    app.trimNonXml();
                  }
                  if (ctx.trimCdata) {
                    app.trimCdata();
                  }
                  if (ctx.concatenate) {
                    app.concatenate();
                  } else if (ctx.indentSpace) {
                    app.indentSpace();
                  } else if (ctx.indentTab) {
                    app.indentTab();
                  }
                }
              }

              private class WrapCharAction extends AbstractAction {
                public WrapCharAction() {
                  super("Wrap Char");
                }

                @Override
                public void actionPerformed(ActionEvent evt) {
                  Object source = evt.getSource();
                  // Events whose source is not a radio menu item are ignored, so this action only
                  // responds to its menu item.
                  if (!(source instanceof JRadioButtonMenuItem)) return;
                  JRadioButtonMenuItem buttonMenuItem = (JRadioButtonMenuItem)source;
                  // Sets all three ctx wrap flags so that exactly one is true, and sets each check
                  // mark to match its flag; these flags are what saveProperties later stores.
                  if (buttonMenuItem.isSelected()) {
                    wrapNoneFileMenuItem.setSelected((ctx.wrapNone = false));
                    wrapWordFileMenuItem.setSelected((ctx.wrapWord = false));
                    wrapCharFileMenuItem.setSelected((ctx.wrapChar = true));
                    // Line wrap on with word style off breaks long lines at any character, even in
                    // the middle of a tag name.
                    xmlTextArea.setLineWrap(true);
                    xmlTextArea.setWrapStyleWord(false);
                  }
                }
              }

              private class WrapWordAction extends AbstractAction {
                public WrapWordAction() {
                  super("Wrap Word");
                }

                @Override
                public void actionPerformed(ActionEvent evt) {
                  Object source = evt.getSource();
                  if (!(source instanceof JRadioButtonMenuItem)) return;
                  JRadioButtonMenuItem buttonMenuItem = (JRadioButtonMenuItem)source;
                  if (buttonMenuItem.isSelected()) {
                    wrapNoneFileMenuItem.setSelected((ctx.wrapNone = false));
                    wrapWordFileMenuItem.setSelected((ctx.wrapWord = true));
                    wrapCharFileMenuItem.setSelected((ctx.wrapChar = false));
                    xmlTextArea.setLineWrap(true);
                    // Word style makes the text area break lines at word boundaries instead of
                    // inside words.
                    xmlTextArea.setWrapStyleWord(true);
                  }
                }
              }

              private class WrapNoneAction extends AbstractAction {
                public WrapNoneAction() {
                  super("Wrap None");
                }

                @Override
                public void actionPerformed(ActionEvent evt) {
                  Object source = evt.getSource();
                  if (!(source instanceof JRadioButtonMenuItem)) return;
                  JRadioButtonMenuItem buttonMenuItem = (JRadioButtonMenuItem)source;
                  if (buttonMenuItem.isSelected()) {
                    wrapNoneFileMenuItem.setSelected((ctx.wrapNone = true));
                    wrapWordFileMenuItem.setSelected((ctx.wrapWord = false));
                    wrapCharFileMenuItem.setSelected((ctx.wrapChar = false));
                    // With wrapping off, long lines stay whole and are reached with the horizontal
                    // scroll bar.
                    xmlTextArea.setLineWrap(false);
                    xmlTextArea.setWrapStyleWord(false);
                  }
                }
              }

              /**
               * Switches to concatenate mode and reformats the current text at once. Unlike Paste
               * and the trim toggles, it does not rerun either trim.
               */
              private class ConcatenateAction extends AbstractAction {
                public ConcatenateAction() {
                  super("Concatenate");
                }

                @Override
                public void actionPerformed(ActionEvent evt) {
                  Object source = evt.getSource();
                  if (!(source instanceof JRadioButtonMenuItem)) return;
                  JRadioButtonMenuItem buttonMenuItem = (JRadioButtonMenuItem)source;
                  if (buttonMenuItem.isSelected()) {
                    // Unchecks the other two items and sets the three mode flags so that
                    // concatenate is the only one true, which the pipeline's priority chain relies
                    // on.
                    indentTabFileMenuItem.setSelected(false);
                    indentSpaceFileMenuItem.setSelected(false);
                    ctx.indentTab = false;
                    ctx.indentSpace = false;
                    ctx.concatenate = true;
                    app.concatenate();
                  }
                }
              }

              /**
               * Switches to space indentation and reformats the current text. The flag handling
               * mirrors ConcatenateAction, and no trims are rerun.
               */
              private class IndentSpaceAction extends AbstractAction {
                public IndentSpaceAction() {
                  super("Indent+Space");
                }

                @Override
                public void actionPerformed(ActionEvent evt) {
                  Object source = evt.getSource();
                  if (!(source instanceof JRadioButtonMenuItem)) return;
                  JRadioButtonMenuItem buttonMenuItem = (JRadioButtonMenuItem)source;
                  if (buttonMenuItem.isSelected()) {
                    indentTabFileMenuItem.setSelected(false);
                    concatenateFileMenuItem.setSelected(false);
                    ctx.indentTab = false;
                    ctx.indentSpace = true;
                    ctx.concatenate = false;
                    app.indentSpace();
                  }
                }
              }
 
              /**
               * Switches to tab indentation and reformats the current text. The flag handling
               * mirrors ConcatenateAction, and no trims are rerun.
               */
              private class IndentTabAction extends AbstractAction {
                public IndentTabAction() {
                  super("Indent+Tab");
                }

                @Override
                public void actionPerformed(ActionEvent evt) {
                  Object source = evt.getSource();
                  if (!(source instanceof JRadioButtonMenuItem)) return;
                  JRadioButtonMenuItem buttonMenuItem = (JRadioButtonMenuItem)source;
                  if (buttonMenuItem.isSelected()) {
                    indentSpaceFileMenuItem.setSelected(false);
                    concatenateFileMenuItem.setSelected(false);
                    ctx.indentTab = true;
                    ctx.indentSpace = false;
                    ctx.concatenate = false;
                    app.indentTab();
                  }
                }
              }

              /**
               * Replaces the whole text with the clipboard contents and then runs the same
               * trim-and-format pipeline as the trim toggles.
               */
              private class PasteAction extends AbstractAction {
                public PasteAction(Component parent) {
                  super ("Paste");
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                  xmlTextArea.setText(""); // so won't interfere with paste
                  // paste brings in the system clipboard's text. If the clipboard holds no text,
                  // the area stays empty and the pipeline still runs on the empty text.
                  xmlTextArea.paste();
                  xmlTextArea.setCaretPosition(0); // back to the start of the pasted text
                  if (ctx.trimNonXml) {
                    app.trimNonXml();
                  }
                  if (ctx.trimCdata) {
                    app.trimCdata();
                  }
                  if (ctx.concatenate) {
                    app.concatenate();
                  } else if (ctx.indentSpace) {
                    app.indentSpace();
                  } else if (ctx.indentTab) {
                    app.indentTab();
                  }
                }
              }

              /**
               * Runs app.clear with no confirmation step.
               */
              private class ClearAction extends AbstractAction {
                public ClearAction(Component parent) {
                  super ("Clear");
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                  app.clear();
                }
              }

              /**
               * The stored parent is used to position the save dialog over the main window.
               */
              private class SaveAsAction extends AbstractAction {
                private final Component parent;

                public SaveAsAction(Component parent) {
                  super ("Save-as");
                  this.parent = parent;
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                  JFileChooser chooser = new JFileChooser();
                  // The dialog opens in the directory the app remembers from the last Open or
                  // Save-as.
                  chooser.setCurrentDirectory(new File(app.getCurrDir()));
                  chooser.setFileFilter(new XmlFileFilter());
                  // If the dialog is cancelled or fails, nothing is saved and the remembered
                  // directory is left unchanged.
                  if (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
                    // Remembers the directory shown when the dialog was approved, so the next file
                    // dialog starts there. The chosen path is passed on as typed; no extension is
                    // added here.
                    app.setCurrDir(chooser.getCurrentDirectory().getPath());
                    String outpFname = chooser.getSelectedFile().getPath();
                    app.save(outpFname);
                  }
                }
              }

              /**
               * Saves to the app's current file name when there is one; otherwise it behaves
               * exactly like Save-as.
               */
              private class SaveAction extends AbstractAction {
                public SaveAction() {
                  super ("Save");
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                  String outpFname = app.getFname();
                  // Both a null and an empty name count as no file. The same event is then passed
                  // on to saveAsAction, which opens the Save-as dialog.
                  if (outpFname != null && outpFname.length() > 0) {
                    app.save(app.getFname());
                  } else {
                    saveAsAction.actionPerformed(e);
                  }
                }
              }

              /**
               * Works like SaveAsAction, but with an open dialog and a final call to app.open.
               */
              private class OpenAction extends AbstractAction {
                private final Component parent;

                public OpenAction(Component parent) {
                  super ("Open");
                  this.parent = parent;
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                  JFileChooser chooser = new JFileChooser();
                  chooser.setCurrentDirectory(new File(app.getCurrDir()));
                  chooser.setFileFilter(new XmlFileFilter()); 
                  if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
                    // As in Save-as, the directory shown at approval becomes the starting
                    // directory for the next file dialog.
                    app.setCurrDir(chooser.getCurrentDirectory().getPath());
                    String inpFname = chooser.getSelectedFile().getPath();
                    app.open(inpFname);
                  }
                }
              }

              //
              // Wrapping
              //

              private class XmlWrapCharsAction extends AbstractAction {

                /**
                 * Called from initGUI with a null event. That works because actionPerformed never
                 * reads evt.
                 */
                public XmlWrapCharsAction() {
                  super("chars");
                }

                @Override
                public void actionPerformed(ActionEvent evt) {
                  xmlTextArea.setLineWrap(true);
                  xmlTextArea.setWrapStyleWord(false);
                }
              }

              private class XmlWrapWordAction extends AbstractAction {

                /**
                 * Also called from initGUI with a null event. It sets the same wrap mode as
                 * WrapWordAction but does not touch the ctx flags or the check marks.
                 */
                public XmlWrapWordAction() {
                  super("word");
                }

                @Override
                public void actionPerformed(ActionEvent evt) {
                  xmlTextArea.setLineWrap(true);
                  xmlTextArea.setWrapStyleWord(true);
                }
              }

              private class XmlWrapNoneAction extends AbstractAction {

                public XmlWrapNoneAction() {
                  super("none");
                }

                @Override
                public void actionPerformed(ActionEvent evt) {
                  xmlTextArea.setLineWrap(false);
                  xmlTextArea.setWrapStyleWord(false);
                }
              }

              /**
               * Stores the bounds and saves the properties, then disposes the frame. The dispose
               * leads to windowClosed in MyWindowListener, which stores and saves once more and
               * then exits the JVM.
               */
              private class ExitAction extends AbstractAction {

                public ExitAction() {
                  super("Exit");
                }

                @Override
                public void actionPerformed(ActionEvent evt) {
                  ctx.bounds = getBounds();
                  System.out.println("~ ExitAction.actionPerformed() 1");
                  ctx.saveProperties();
                  System.out.println("~ ExitAction.actionPerformed() 2");
                  dispose();
                }
              }

              //
              // Printing
              //

              private class PrintAction extends AbstractAction {

                public PrintAction() {
                  super("Print");
                }

                @Override
                public void actionPerformed(ActionEvent evt) {
                  // The regular font is read before the try block, so the finally block can always
                  // put it back.
                  Font regFont = xmlTextArea.getFont();
                  try {
                    String userName = System.getProperty("user.name");

                    // The 9 point font is used only for printing; the regular font is put back
                    // after print returns or fails.
                    Font prtFont = regFont.deriveFont(9.0f);
                    xmlTextArea.setFont(prtFont);
                    MessageFormat headerFormat = null;
                    // MessageFormat replaces {0} with the page number as each page prints. The
                    // date is taken once, when the footer is built. A null header means pages have
                    // no header line.
                    MessageFormat footerFormat = new MessageFormat("User name: "+userName+" _____ Page  {0} _____ "+new Date().toString());
                    // print shows the print dialog and returns a boolean that is not checked here,
                    // so cancelling the dialog leaves the status line unchanged.
                    xmlTextArea.print(headerFormat, footerFormat);

                  } catch (Exception ex) {
                    // Any failure, such as a printer error, is reported in the status label
                    // instead of a dialog.
                    statusLabel.setText("ERROR "+ex.getMessage());
                  } finally {
                    xmlTextArea.setFont(regFont);
                  }
                }
              }

              /**
               * Gives the find field its Enter shortcuts, choosing among the four search
               * directions by the Shift and Ctrl keys held with Enter.
               */
              private class MyKeyListener implements KeyListener {
                /**
                 * Modifier state is tracked from the press and release events this field receives,
                 * and taken again from each Enter event, since a release elsewhere never comes here.
                 */
                boolean shiftDown = false;
                boolean controlDown = false;

                /**
                 * For example, Shift+Enter gives shiftDown true and controlDown false, so findPrev
                 * runs. The Shift and Ctrl presses alone only set the flags; no search is run.
                 */
                @Override
                public void keyPressed (KeyEvent e) { // Enter: next, Ctrl+Enter: last, Shift+Enter: prev, Shift+Ctrl+Enter: first
                  if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
                    shiftDown = true;
                  } else if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
                    controlDown = true;
                  }  else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // The flags are overwritten from the Enter event's own modifiers, so a missed
                    // release cannot make Enter choose the wrong direction.
                    shiftDown = e.isShiftDown();
                    controlDown = e.isControlDown();
                    if (!shiftDown && !controlDown) {
                      app.findNext();
                    } else if (!shiftDown && controlDown) {
                      app.findLast();
                    } else if (shiftDown && !controlDown) {
                      app.findPrev();
                    } else if (shiftDown && controlDown) {
                      app.findFirst();
                    }
                  }
                }

                @Override
                public void keyReleased (KeyEvent e) {
                  if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
                    shiftDown = false;
                  } else if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
                    controlDown = false;
                  }
                }

                /**
                 * Required by KeyListener. Typed characters need no handling here and go into the
                 * field as usual.
                 */
                @Override
                public void keyTyped(KeyEvent e) {}

              }
}
