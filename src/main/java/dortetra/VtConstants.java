/*
 * Constants shared by the classes that implement this interface, such as VtDisplay, which use them
 * without qualification: ASCII control bytes, character-set selectors, display attribute bit
 * flags, color indices and DDS codes.
 */
package dortetra;

public interface VtConstants{

  /**
   * C0 control codes from the ASCII standard. SP is the first printable character, and VtDisplay
   * draws anything below it as a line-art glyph.
   */
  public static final byte BEL = (byte)0x07;
  public static final byte BS = (byte)0x08;
  public static final byte HT = (byte)0x09;
  public static final byte LF = (byte)0x0a;
  public static final byte VT = (byte)0x0b;
  public static final byte FF = (byte)0x0c;
  public static final byte CR = (byte)0x0d;
  public static final byte SO = (byte)0x0e;
  public static final byte SI = (byte)0x0f;
  public static final byte CAN = (byte)0x18;
  public static final byte SUB = (byte)0x1a;
  public static final byte ESC = (byte)0x1b;
  public static final byte SP = (byte)0x20;
  public static final byte DEL = (byte)0x7f;
  public static final byte CSI = (byte)0x9b;

  public static final int CHARSET_DEFAULT = 0;
  public static final int CHARSET_GRAPHIC = 1;

  /**
   * Bit flags that are OR'd together in one attribute byte. VtDisplay tests the BOLD and REVERSE
   * bits.
   */
  public static final byte ATTR_NONE = 0x00;
  public static final byte ATTR_BOLD = 0x01;
  public static final byte ATTR_UNDERSCORE = 0x02;
  public static final byte ATTR_BLINK = 0x04;
  public static final byte ATTR_REVERSE = 0x08;

  /**
   * Indices 0–7 into VtDisplay.colorTable. Bold adds 8 to reach the bright half of that table.
   */
  public static final byte COLOR_BLACK = 0x00;
  public static final byte COLOR_RED = 0x01;
  public static final byte COLOR_GREEN = 0x02;
  public static final byte COLOR_BROWN = 0x03;
  public static final byte COLOR_BLUE = 0x04;
  public static final byte COLOR_MAGENTA = 0x05;
  public static final byte COLOR_CYAN = 0x06;
  public static final byte COLOR_WHITE = 0x07;

  public final static byte DDS_NORMAL_DS = 0;
  public final static byte DDS_UI_TERMINATED = 1;
  public final static byte DDS_FORCE_TAKEOVER = 2;
  public final static byte DDS_INIT_SESSION = 3;
  /**
   * ATTN occupies only the high bit, so it is kept apart from codes 0–3.
   */
  public final static byte DDS_ATTN = (byte)0x80;

  public final static int DDS_SUCCESSFUL_REGISTER = 1;
  public final static int DDS_FAILED_REGISTER = 2;
  public final static int DDS_SESSION_TAKEOVER = 3;
}
