/*
 * Opens one terminal window per console target named on the command line, each with its own socket
 * to a console daemon on RCONSOLED_PORT. main splits the target list and reports entries marked
 * FAILED in a dialog. It builds and starts one VtApplet for each other entry; the constructor
 * expands short keywords and takes the quoted host for the window title. start sends the command
 * string and reads a one-byte status, then either records the daemon's error text or builds the
 * AWT window. Once the window is up, a DataListener thread feeds socket bytes to the terminal,
 * while a VtKeyListener holding the output stream gets key events and pasted bytes. Errors from
 * every target collect in one static string that main shows after all targets are tried, and
 * closeGui tears down the frame, listener, socket and key listener together.
 */
package dortetra;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;

import javax.swing.JOptionPane;

/**
 * Serial console terminal window connected to the console daemon.
 */
public class VtApplet implements VtConstants, ClipboardOwner, AdjustmentListener, ActionListener,
    RConsoleConstants
{

  /**
   * Connect timeout in milliseconds for each target's socket; it does not limit how long reads
   * wait.
   */
  private final int sock_timeout = 5000;
  private String dest_ip;
  private DataListener listener;

  /** The terminal GUI */
  private DorteTra term;
  private Frame frame;
  private Component termDisplay;
  private String title;
  private Menu encodingMenu;
  private CheckboxMenuItem insertModeItem, newlineModeItem;
  private Clipboard clip;
  private VtKeyListener m_KeyListener;

  /** Error message messages bundle */
  private static Messages m_Msgs;

  /**
   * Like m_Msgs, this is set only in main, so main has to run before any instance's start; it
   * titles every error dialog.
   */
  private static String error;

  private DataInputStream vterm_in;
  private DataOutputStream vterm_out;
  private Socket sock;
  private String dest_string;
  private String dest_host;
  private String connect_string;
  /**
   * Shared by every instance: start appends one "title:\nmessage" block per failed target, and
   * main shows the whole text once after all targets; empty means nothing failed.
   */
  private static String full_error_message = "";
  /**
   * Last chunk the DataListener thread read, decoded with the platform default charset, kept so
   * the text sent just before the daemon closes can be shown.
   */
  private String lastReadBufferData = null;

  // Keywords *******************************************************************************
  private static final String TARGET_HW_TYPE_MODEL = "TargetHWTypeModel=";
  /**
   * The constructor replaces each short form with the long keyword just above it, so command
   * strings may use either form.
   */
  private static final String TARGET_HW_TYPE_MODEL_SHORT = "s_M=";
  private static final String TARGET_HW_SERIAL_NUM = "TargetHWSerialNum=";
  private static final String TARGET_HW_SERIAL_NUM_SHORT = "s_N=";
  private static final String TARGET_LPARID = "TargetLPARID=";
  private static final String TARGET_LPARID_SHORT = "s_D=";
  private static final String TARGET_NAME = "TargetName=";
  private static final String TARGET_NAME_SHORT = "s_A=";
  URL serverURL;
  /**
   * Command string with all keywords in long form; start sends it to the daemon unchanged.
   */
  private String commandString;
  private String daemonHost;
  /**
   * Text between the first and last single quote of the command string; it fills the {0} of the
   * window title.
   */
  private String targetHost;

  /**
   * Main method to be called for command line interface
   */
  public static void main(String[] args)
  {
    // Check usage
    if (args.length < 2)
    {
      // args[0] must hold the ';'-separated targets and args[1] the daemon host; with fewer than
      // two arguments the process exits with status 1.
      System.err.println("Missing command line arguments.");
      System.exit(1);
    }

    // Setup localized error message
    Locale l = Locale.getDefault();
    // Must happen before any VtApplet starts, because start, the menus and all dialogs read this
    // static bundle.
    m_Msgs = new Messages(l);
    error = m_Msgs.getString("VtApplet.Error");

    // Parse the targets -------------
    // Delimeter for the targets is ';'
    // Each ';'-separated entry is one target; an entry starting with "FAILED" carries a
    // comma-separated list of targets to report instead of open.
    String targets[] = (args[0]).split(";");
    try
    {
      // An extra connection to the daemon is opened once before any target, with a fixed 5000 ms
      // timeout; if it fails the error is only logged and the targets are still processed.
      InetAddress daemonAddress = InetAddress.getByName(args[1]);
      InetSocketAddress sockAddr = new InetSocketAddress(daemonAddress, RCONSOLED_PORT);

      // Open socket for host/port
      Socket sock = new Socket();

      // Connect
      System.out.println("VtApplet: Keep Alive Socket connection attempted.");
      sock.connect(sockAddr, 5000);
      System.out.println("VtApplet: Keep Alive Socket connection completed");
    }
    catch (IOException e)
    {
      System.out.println("VtApplet: IOException from keepAlive: " + e.getMessage());
    }

    // Iterate through the targets and set up the connection
    for (int t = 0; t < targets.length; t++)
    {
      // A FAILED entry opens no window; it only reports the targets it lists.
      if (targets[t].startsWith("FAILED"))
      {
        System.out.println("$$$--> Failed targets were passed: ");
        // Skips seven characters, the six letters of FAILED plus one separator, so "FAILED,a,b"
        // yields "a,b"; an entry of exactly "FAILED" makes substring throw
        // StringIndexOutOfBoundsException.
        String failedTargets = targets[t].substring(7, targets[t].length());
        System.out.println("$$$-->      " + failedTargets);
        String error_failed = m_Msgs.getString("VtApplet.Error_Failed");
        // Each listed target gets its own line in the dialog.
        String failedMessage = failedTargets.replace(',', '\n');
        JOptionPane.showMessageDialog(null, error_failed + "\n" + failedMessage, error,
            JOptionPane.ERROR_MESSAGE);
        continue;
      }

      System.out.println("$$$--> About to start VtApplet " + t);
      // start runs on this thread and blocks in connect and in the status read, so targets open
      // one after another; an IOException in one is recorded and the loop goes on.
      new VtApplet(targets[t], args[1], t).start();
      System.out.println("$$$--> Started VtApplet " + t);
    }

    // Output the errors to user (if there are any)
    if (full_error_message.length() > 1)
    {
      // Display error text from reading stream
      System.out.println("$$$--> Displaying full error message " + full_error_message);
      // Reached only after every start has returned, so a single dialog lists all failures, each
      // block headed by its window title.
      JOptionPane.showMessageDialog(null, full_error_message, error, JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Creates the terminal for one target, expanding the short keywords of its command string
   * 
   * @param commandStringShort The command string for the target, possibly with short keywords
   * @param daemonHost The host of the console daemon
   * @param t The index of the target
   */
  public VtApplet(String commandStringShort, String daemonHost, int t)
  {
    System.out.println("-------------> Initializing VtApplet " + t + " <-------------");
    System.out.println("                commandStringShort - " + commandStringShort);
    System.out.println("                daemonHost         - " + daemonHost);
    // String.replace swaps every literal occurrence, so "s_A='host1'" becomes
    // "TargetName='host1'"; no long keyword contains a short one, so the order of the four
    // replacements does not change the result.
    commandStringShort = commandStringShort.replace(TARGET_HW_TYPE_MODEL_SHORT,
        TARGET_HW_TYPE_MODEL);
    commandStringShort = commandStringShort.replace(TARGET_HW_SERIAL_NUM_SHORT,
        TARGET_HW_SERIAL_NUM);
    commandStringShort = commandStringShort.replace(TARGET_LPARID_SHORT, TARGET_LPARID);
    commandStringShort = commandStringShort.replace(TARGET_NAME_SHORT, TARGET_NAME);
    System.out.println("                commandStringLong  - " + commandStringShort);
    // For "TargetName='host1'" the first quote is at 11, so beginIndex is 12, and the last quote
    // at 17 gives endIndex 17, yielding "host1".
    int beginIndex = commandStringShort.indexOf("'") + 1;
    int endIndex = commandStringShort.lastIndexOf("'");
    // With no quote, beginIndex is 0 and endIndex is -1, and with a single quote beginIndex
    // exceeds endIndex; in both cases substring throws StringIndexOutOfBoundsException.
    String targetHost = commandStringShort.substring(beginIndex, endIndex);
    this.commandString = commandStringShort;
    this.daemonHost = daemonHost;
    this.targetHost = targetHost;
  }

  /**
   * Opens the socket to the daemon, creates the GUI and reads the incoming data in a
   * secondary thread.
   */
  public void start()
  {
    try
    {
      /********************
       * Construct the GUI *
       ********************/

      // Set up the GUI's title bar
      title = m_Msgs.getString("VtApplet.Title");
      // The target host is the only argument of the message pattern, so the title pattern should
      // use {0} for the host.
      title = MessageFormat.format(title, targetHost);
      System.out.println("VtApplet: Command string: " + this.commandString);

      // Use the stings to connect to the daemon
      InetAddress daemonAddress = InetAddress.getByName(daemonHost);
      // Every target uses the same daemon port; targets differ only in their command strings.
      InetSocketAddress sockAddr = new InetSocketAddress(daemonAddress, RCONSOLED_PORT);

      // Open socket for host/port
      sock = new Socket();

      // Connect
      System.out.println("VtApplet: Socket connection attempted.");
      // Uses a 5000 ms connect timeout; a timeout or refused connection ends up in the IOException
      // handler below.
      sock.connect(sockAddr, sock_timeout);
      System.out.println("VtApplet: Socket connection completed");

      // Get the output and input streams
      vterm_out = new DataOutputStream(sock.getOutputStream());
      vterm_in = new DataInputStream(sock.getInputStream());

      // Send the command string to daemon to start the screen sessions
      vterm_out.writeBytes(this.commandString);
      // writeBytes keeps only the low byte of each char, so only characters up to 255 arrive
      // unchanged; the flush pushes the command out before the blocking read for the reply.
      vterm_out.flush();

      // The first byte contains the error state (1 - error 0 - good).
      byte statusBuf[] = new byte[1];
      // Blocks until at least one byte arrives or the daemon closes the connection, so len is 1
      // here or -1 at end of stream, and -1 goes to the else branch below.
      int len = vterm_in.read(statusBuf, 0, statusBuf.length);
      System.out.println("VtApplet: Read status len: " + len);
      if (len > 0)
      {
        System.out.println("VtApplet: Read status buf[0]: " + statusBuf[0]);
        int status = statusBuf[0];
        // Only the value 1 means error; any other status byte, not only 0, opens the terminal
        // window.
        if (status == 1)
        {
          System.out.println("VtApplet: Read first byte as error");

          // Only read up to 1k worth of error text
          byte errBuf[] = new byte[1024];
          // A single read, so the error text is whatever has arrived at that moment, up to 1024
          // bytes; anything sent later is not read.
          len = vterm_in.read(errBuf, 0, errBuf.length);
          System.out.println("VtApplet: Read error len: " + len);
          if (len > 0)
          {
            // Convert string from buffer to display message prepended with frame title info
            String errorFromRead = new String(errBuf, 0, len);
            System.out.println("VtApplet: Read error buff " + errorFromRead);

            // Check if we've already displayed this message
            if (full_error_message.indexOf(title) < 0)
            {
              // Skipped when the summary already contains this title, so two targets with the same
              // host record only the first error.
              full_error_message += title + ":\n" + errorFromRead + "\n";
            }
          }
          // No window is built for this target; its error waits in full_error_message until main
          // shows it.
          sock.close();
        }
        else
        {
          System.out.println("VtApplet: Read first byte as good");

          // Create the VtKeyListener
          m_KeyListener = new VtKeyListener(vterm_out);

          // Create the Terminal Display (term)
          term = new DorteTra(80, 25, m_KeyListener);
          // The key listener is created before the terminal that takes it, so its term field is
          // filled in afterwards.
          m_KeyListener.term = term;
          termDisplay = term.getDisplay();
          // Registered on the display component, so keystrokes are caught only while the display
          // has focus.
          termDisplay.addKeyListener(m_KeyListener);

          // Create the actual GUI
          frame = new Frame(title);
          frame.setLayout(new BorderLayout());
          frame.add(termDisplay, BorderLayout.CENTER);
          // With resizing off, the window size changes only through the pack calls in setFont.
          frame.setResizable(false);

          // Closing the window goes through closeGui, so the listener thread, socket and key
          // listener stop along with it.
          frame.addWindowListener(new WindowAdapter()
          {
            public void windowClosing(WindowEvent ev)
            {
              closeGui();
            }

            public void windowActivated(WindowEvent ev)
            {
              // Makes the display visible again each time the window is activated.
              termDisplay.setVisible(true);
            }
          });

          MenuBar menuBar = new MenuBar();

          Menu fileMenu = new Menu(m_Msgs.getString("VtApplet.File"));
          menuBar.add(fileMenu);

          MenuItem exitItem = new MenuItem(m_Msgs.getString("VtApplet.Exit"));
          exitItem.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent ev)
            {
              closeGui();
            }
          });
          fileMenu.add(exitItem);

          try
          {
            // If the system clipboard can't be obtained, the empty catch below skips the whole
            // Edit menu while the rest of the menu bar is still built.
            clip = Toolkit.getDefaultToolkit().getSystemClipboard();

            Menu editMenu = new Menu(m_Msgs.getString("VtApplet.Edit"));
            menuBar.add(editMenu);

            MenuItem copyItem = new MenuItem(m_Msgs.getString("VtApplet.Copy"));
            copyItem.addActionListener(new ActionListener()
            {
              public void actionPerformed(ActionEvent ev)
              {
                String textString = term.getTerminalContents();
                // Copies all of the terminal's text at once with this instance as owner;
                // lostOwnership ignores losing it.
                clip.setContents(new StringSelection(textString), VtApplet.this);
              }
            });
            editMenu.add(copyItem);

            MenuItem pasteItem = new MenuItem(m_Msgs.getString("VtApplet.Paste"));
            pasteItem.addActionListener(new ActionListener()
            {
              public void actionPerformed(ActionEvent ev)
              {
                try
                {
                  Transferable contents = clip.getContents(VtApplet.this);
                  // Non-text clipboard contents make this throw; that failure, like any other
                  // here, goes to debugPrint and nothing is sent.
                  String textString = (String) contents.getTransferData(DataFlavor.stringFlavor);
                  byte bytes[] = null;
                  try
                  {
                    // Encoded with the terminal's current encoding so pasted text matches the
                    // Encoding menu's choice; an unknown encoding name falls back to the platform
                    // default.
                    bytes = textString.getBytes(term.getCharacterEncoding());
                  }
                  catch (UnsupportedEncodingException e)
                  {
                    bytes = textString.getBytes();
                  }
                  // The whole pasted text goes to the key listener in one sendOutput call.
                  m_KeyListener.sendOutput(bytes, 0, bytes.length);
                }
                catch (Exception e)
                {
                  debugPrint(e);
                }
              }
            });
            editMenu.add(pasteItem);
          }
          catch (Exception e)
          {}

          // ("Font" related menu items)
          ActionListener actionListener = new ActionListener()
          {
            public void actionPerformed(ActionEvent ev)
            {
              final String cmd = ev.getActionCommand();
              // Only the Choose item uses this listener; the modal dialog applies its own choice
              // through setFont.
              if ("choose".equals(cmd))
              {
                new FontSelectionDialog(frame);
              }
            }
          };

          Menu fontMenu = new Menu(m_Msgs.getString("VtApplet.Font"));
          menuBar.add(fontMenu);

          MenuItem fontItem;
          fontItem = new MenuItem(m_Msgs.getString("VtApplet.Choose"));
          fontItem.setActionCommand("choose");
          fontItem.addActionListener(actionListener);
          fontMenu.add(fontItem);

          ItemListener itemListener = new ItemListener()
          {
            public void itemStateChanged(ItemEvent e)
            {
              // Deselect events are ignored, so unchecking the ticked item only clears its tick
              // and leaves the encoding unchanged.
              if (e.getStateChange() == ItemEvent.SELECTED)
              {
                String encoding = (String) e.getItem();
                // Works like a radio group: the chosen label is ticked and every other item
                // cleared.
                for (int i = 0; i < encodingMenu.getItemCount(); ++i)
                {
                  CheckboxMenuItem item = (CheckboxMenuItem) encodingMenu.getItem(i);
                  String itemStr = item.getLabel();
                  if (itemStr.equals(encoding))
                  {
                    item.setState(true);
                  }
                  else
                  {
                    item.setState(false);
                  }
                }
                // The item's label text itself is passed as the encoding name, so each localized
                // label has to be a charset name the terminal accepts.
                term.setCharacterEncoding(encoding);
              }
            }
          };

          encodingMenu = new Menu(m_Msgs.getString("VtApplet.Encoding"));
          menuBar.add(encodingMenu);

          CheckboxMenuItem encodingItem;

          encodingItem = new CheckboxMenuItem(m_Msgs.getString("VtApplet.UTF-8"));
          // setState on its own sends no item event, so ticking UTF-8 here does not call
          // setCharacterEncoding.
          encodingItem.setState(true);
          encodingItem.addItemListener(itemListener);
          encodingMenu.add(encodingItem);

          encodingItem = new CheckboxMenuItem(m_Msgs.getString("VtApplet.ISO8559-1"));
          encodingItem.addItemListener(itemListener);
          encodingMenu.add(encodingItem);

          encodingItem = new CheckboxMenuItem(m_Msgs.getString("VtApplet.ISO8559-2"));
          encodingItem.addItemListener(itemListener);
          encodingMenu.add(encodingItem);

          encodingItem = new CheckboxMenuItem(m_Msgs.getString("VtApplet.ISO8559-5"));
          encodingItem.addItemListener(itemListener);
          encodingMenu.add(encodingItem);

          encodingItem = new CheckboxMenuItem(m_Msgs.getString("VtApplet.EUC-JP"));
          encodingItem.addItemListener(itemListener);
          encodingMenu.add(encodingItem);

          encodingItem = new CheckboxMenuItem(m_Msgs.getString("VtApplet.EUC-KR"));
          encodingItem.addItemListener(itemListener);
          encodingMenu.add(encodingItem);

          encodingItem = new CheckboxMenuItem(m_Msgs.getString("VtApplet.GB2312"));
          encodingItem.addItemListener(itemListener);
          encodingMenu.add(encodingItem);

          encodingItem = new CheckboxMenuItem(m_Msgs.getString("VtApplet.BIG5"));
          encodingItem.addItemListener(itemListener);
          encodingMenu.add(encodingItem);

          Menu optionsMenu = new Menu(m_Msgs.getString("VtApplet.Options"));
          menuBar.add(optionsMenu);

          MenuItem editOptions = new MenuItem(m_Msgs.getString("VtApplet.EditElipses"));
          editOptions.setActionCommand("edit_options");
          // Handled by this class's actionPerformed, which opens OptionsDialog.
          editOptions.addActionListener(this);
          optionsMenu.add(editOptions);

          frame.setMenuBar(menuBar);

          // Maximum scrollbackScreens+1 with a visible amount of 1 lets values run from 0 to
          // scrollbackScreens; starting at the top value gives scrollbackLevel 0 in
          // adjustmentValueChanged.
          Scrollbar scrollbar = new Scrollbar(Scrollbar.VERTICAL, 0, 1, 0,
              term.scrollbackScreens + 1);
          frame.add(scrollbar, BorderLayout.EAST);
          // scrollbar should not receive keyboard focus to avoid interference with typing
          scrollbar.setFocusable(false);
          scrollbar.setValue(term.scrollbackScreens);
          scrollbar.addAdjustmentListener(this);

          // setFont uses both term and frame, so this must come after both exist; it also packs
          // the frame before it is first shown.
          setFontSize(12);

          frame.pack();

          // This is basically the last step for the GUI
          frame.setVisible(true);

          /*************************
           * Call the DataListener *
           *************************/
          listener = new DataListener();
          // Started only after the window is shown, so incoming bytes always find a built
          // terminal; from here the listener thread and the AWT event thread both use term.
          listener.start();

          // get the location on the screen for the GUI
          frame.getLocationOnScreen();
        }
      }
      else
      {
        // The daemon closed before sending a status byte; this is reported at once in its own
        // dialog, not through main's summary.
        sock.close();
        JOptionPane.showMessageDialog(null,
            title + "\n" +
            "Can not read status byte from daemon",
            error, JOptionPane.ERROR_MESSAGE);
      }
    } catch (IOException e)
    {
      // Any IOException from the lookup, connect, stream setup, write or either read ends up here,
      // whether or not a window was built.
      System.out.println("VtApplet: IOException: " + e.getMessage());
      // Reported in the error summary after all targets, like a target the daemon refused.
      full_error_message += title + ":\n" + e + "\n";
      // closeGui checks each part for null, so it copes with a frame, listener or key listener
      // that was never created.
      closeGui();
    }

  }

  /**
   * 
   */
  public void stop()
  {
    // Stopping shuts down the same way as closing the window.
    closeGui();
  }

  /**
   * @param e AdjustmentEvent
   */
  public void adjustmentValueChanged(AdjustmentEvent e)
  {
    // With scrollbackScreens 3, moving the bar to value 1 gives scrollbackLevel 2, and the top
    // value 3 gives 0.
    term.scrollbackLevel = term.scrollbackScreens - e.getValue();
    // Repaint so the display draws at the new scrollback level.
    termDisplay.repaint();
  }

  /**
   * @param e ActionEvent
   */
  public void actionPerformed(ActionEvent e)
  {
    if ("edit_options".equals(e.getActionCommand()))
    {
      // The dialog is modal, so this call returns only after it is dismissed.
      new OptionsDialog(frame);
    }
  }

  /**
   * @param clip Clipboard
   * @param contents Transferable
   */
  public void lostOwnership(Clipboard clip, Transferable contents)
  {}

  /**
   * @param fontSize int
   */
  public void setFontSize(int fontSize)
  {
    // Monospaced is a Java logical font name, so it resolves on every platform.
    setFont(new Font("Monospaced", Font.PLAIN, fontSize));
  }

  /**
   * @param font Font
   */
  public void setFont(Font font)
  {
    // pack resizes the frame around the new font, since the frame can't be resized by hand.
    term.getDisplay().setFont(font);
    frame.pack();
  }

  /**
   * 
   */
  public void closeGui()
  {
    // Clean up the GUI
    if (frame != null)
    {
      // The isDisplayable check keeps a second closeGui from disposing the frame again.
      if (frame.isDisplayable())
        frame.dispose();
    }

    // Stop the DataListener
    if (listener != null)
    {
      // Clearing the flag before the socket is closed, and so before the IOException below is
      // handled, keeps the listener from calling closeGui a second time.
      listener.stopListening();
    }

    // Close the socket
    if (sock != null)
    {
      try
      {
        // Closing the socket makes a read blocked in DataListener throw, which ends that thread.
        sock.close();
      } catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    // Stop the KeyListener
    if (m_KeyListener != null)
    {
      // The key listener is closed last, after the socket has been closed.
      m_KeyListener.close();
    }
  }

  /**
   * @param e Object
   */
  public void debugPrint(Object e)
  {}

  /**
   * Modal dialog for the terminal's insert and newline modes; its checkboxes start from term's
   * current values, OK writes both back, and closing the window discards the changes. Because it
   * is modal, setVisible in the constructor blocks until the dialog is disposed.
   */
  class OptionsDialog
    extends Dialog
    implements ActionListener
  {
    Checkbox insertModeCheckbox, newLineModeCheckbox;

    /**
     * @param parent Frame
     * 
     */
    OptionsDialog(Frame parent)
    {
      super(parent, true);
      // Three rows: the two checkboxes, then the OK button.
      setLayout(new GridLayout(3, 1));

      insertModeCheckbox = new Checkbox(m_Msgs.getString("VtApplet.InsertMode"), term.insertMode);
      add(insertModeCheckbox);

      newLineModeCheckbox = new Checkbox(m_Msgs.getString("VtApplet.NewlineMode"), term.newLineMode);
      add(newLineModeCheckbox);

      Button okButton = new Button(m_Msgs.getString("VtApplet.OK"));
      okButton.setActionCommand("ok");
      okButton.addActionListener(this);
      add(okButton);

      addWindowListener(new WindowAdapter()
      {
        public void windowClosing(WindowEvent e)
        {
          dispose();
        }
      });
      pack();
      setVisible(true);
    }

    /**
     * @param e ActionEvent
     */
    public void actionPerformed(ActionEvent e)
    {
      final String cmd = e.getActionCommand();
      if ("ok".equals(cmd))
      {
        term.insertMode = insertModeCheckbox.getState();

        term.newLineMode = newLineModeCheckbox.getState();
      }
      // Disposed whichever command arrives, so the dialog always closes after a button press.
      dispose();
    }

    /**
     * Modal dialog with the same layout and behaviour as OptionsDialog: the insert and newline
     * modes start from term and are written back only on OK.
     */
    class MessageDialog
      extends Dialog
      implements ActionListener
    {
      Checkbox insertModeCheckbox, newLineModeCheckbox;

      /**
       * @param parent Frame
       * 
       */
      MessageDialog(Frame parent)
      {
        super(parent, true);
        setLayout(new GridLayout(3, 1));

        insertModeCheckbox = new Checkbox(m_Msgs.getString("VtApplet.InsertMode"), term.insertMode);
        add(insertModeCheckbox);

        newLineModeCheckbox = new Checkbox(m_Msgs.getString("VtApplet.NewlineMode"),
            term.newLineMode);
        add(newLineModeCheckbox);

        Button okButton = new Button(m_Msgs.getString("VtApplet.OK"));
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        add(okButton);

        addWindowListener(new WindowAdapter()
        {
          public void windowClosing(WindowEvent e)
          {
            dispose();
          }
        });
        pack();
        setVisible(true);
      }

      /**
       * @param e ActionEvent
       */
      public void actionPerformed(ActionEvent e)
      {
        final String cmd = e.getActionCommand();
        if ("ok".equals(cmd))
        {
          term.insertMode = insertModeCheckbox.getState();

          term.newLineMode = newLineModeCheckbox.getState();
        }
        dispose();
      }
    }
  }

  /**
   * Modal dialog listing every installed font family and a fixed set of sizes, with the display's
   * current font preselected where it appears; OK applies the chosen pair through the outer
   * setFont, and Cancel or closing the window changes nothing.
   */
  class FontSelectionDialog
    extends Dialog
    implements ActionListener
  {
    List familyList, sizeList;

    /**
     * @param parent Frame
     * 
     */
    FontSelectionDialog(Frame parent)
    {
      super(parent, m_Msgs.getString("VtApplet.FontSelection"), true);
      setLayout(new BorderLayout());

      Panel panel = new Panel(new BorderLayout());
      panel.add(new Label(m_Msgs.getString("VtApplet.FontName")), BorderLayout.NORTH);
      familyList = new List(8);
      panel.add(familyList, BorderLayout.CENTER);
      add(panel, BorderLayout.CENTER);

      panel = new Panel(new BorderLayout());
      panel.add(new Label(m_Msgs.getString("VtApplet.FontSize")), BorderLayout.NORTH);
      sizeList = new List(8);
      panel.add(sizeList, BorderLayout.CENTER);
      add(panel, BorderLayout.EAST);

      panel = new Panel();
      Button okButton = new Button(m_Msgs.getString("VtApplet.OK"));
      okButton.setActionCommand("ok");
      okButton.addActionListener(this);
      panel.add(okButton);
      Button cancelButton = new Button(m_Msgs.getString("VtApplet.Cancel"));
      cancelButton.setActionCommand("cancel");
      cancelButton.addActionListener(this);
      panel.add(cancelButton);
      add(panel, BorderLayout.SOUTH);

      // initialize the lists
      Font font = termDisplay.getFont();
      String family = font.getFamily();
      int size = font.getSize();
      String families[] = GraphicsEnvironment.getLocalGraphicsEnvironment()
          .getAvailableFontFamilyNames();
      // Stays -1 unless a family name matches the current one exactly, in which case nothing is
      // preselected.
      int selectedItem = -1;
      for (int i = 0; i < families.length; ++i)
      {
        familyList.add(families[i]);
        if (families[i].equals(family))
          selectedItem = i;
      }

      if (selectedItem != -1)
      {
        familyList.select(selectedItem);
        // Scrolls the list so the preselected family is in view.
        familyList.makeVisible(selectedItem);
      }

      // Fixed sizes in points; a current size missing from the list, such as 15, leaves nothing
      // selected, and OK then changes nothing.
      sizeList.add("9");
      sizeList.add("10");
      sizeList.add("11");
      sizeList.add("12");
      sizeList.add("13");
      sizeList.add("14");
      sizeList.add("16");
      sizeList.add("18");
      sizeList.add("20");
      sizeList.add("22");
      sizeList.add("24");
      sizeList.add("26");
      sizeList.add("28");

      String sizeStr = String.valueOf(size);
      for (int i = 0; i < sizeList.getItemCount(); ++i)
      {
        if (sizeStr.equals(sizeList.getItem(i)))
        {
          sizeList.select(i);
          sizeList.makeVisible(i);
          break;
        }
      }

      addWindowListener(new WindowAdapter()
      {
        public void windowClosing(WindowEvent e)
        {
          dispose();
        }
      });
      pack();
      setVisible(true);
    }

    /**
     * @param e ActionEvent
     */
    public void actionPerformed(ActionEvent e)
    {
      final String cmd = e.getActionCommand();
      // Disposed before the choice is read, so OK and Cancel both close the dialog at once.
      dispose();
      if ("ok".equals(cmd))
      {
        String family = familyList.getSelectedItem();
        // OK without a family selected changes nothing, and the size check below works the same
        // way.
        if (family == null)
          return;
        if (family.equals(""))
          return;

        String sizeStr = sizeList.getSelectedItem();
        if (sizeStr == null)
          return;
        if (sizeStr.equals(""))
          return;
        // parseInt can't fail here, since every entry added to sizeList is a number.
        int size = Integer.parseInt(sizeList.getSelectedItem());

        Font newFont = new Font(family, Font.PLAIN, size);
        // Goes through the outer setFont so the frame is repacked around the new font.
        VtApplet.this.setFont(newFont);
      }
    }
  }

  /**
   * Thread that copies socket data into the terminal until the daemon closes the connection or
   * closeGui clears the listening flag; in the first case it closes the GUI itself.
   */
  class DataListener
    extends Thread
  {
    /**
     * volatile because closeGui clears it on another thread while this thread reads it.
     */
    private volatile boolean listening = true;

    /**
     * 
     */
    public void stopListening()
    {
      listening = false;
    }

    /**
     * 
     */
    public void run()
    {
      try
      {
        // Up to 4096 bytes per read; parseIncomingData also gets count, so only the filled part is
        // parsed.
        byte buf[] = new byte[4096];
        int count;
        // The flag is checked only between reads; a thread blocked in read is ended by the socket
        // close in closeGui.
        while (listening)
        {
          count = vterm_in.read(buf);

          // -1 means the daemon closed the connection
          if (count == -1)
          {
            // Only the last chunk before the close is checked, so the daemon's text is shown as an
            // error when that chunk carries the [dconsoled] marker.
            if (lastReadBufferData != null && lastReadBufferData.contains("[dconsoled]"))
            {
              // Display daemon error to user
              JOptionPane.showMessageDialog(null,
                  title + ":\n" + lastReadBufferData,
                  error, JOptionPane.ERROR_MESSAGE);
            }
            else
            {
              JOptionPane.showMessageDialog(null,
                  title + ":\n" + "Closing serial console",
                  title, JOptionPane.INFORMATION_MESSAGE);
              System.out.println(title + ":" + "Console daemon closed socket connection");
            }

            // Leave the loop; the GUI is closed in finally
            throw new EOFException();
          }
          else
          {
            lastReadBufferData = new String(buf, 0, count);
          }

          // Parsing runs on this listener thread, not on the AWT event thread.
          term.parseIncomingData(buf, count);
        }
      }
      catch (EOFException eofe)
      {}
      catch (IOException ioe)
      {
        // An exception caused by closeGui's socket close arrives with listening already false and
        // is ignored.
        if (listening)
          debugPrint(ioe);
      }
      finally
      {
        // Closes the GUI when the connection ended on its own; when closeGui stopped the thread it
        // has already run, so it isn't called twice.
        if (listening)
          closeGui();
      }
    }
  }
}
