/*
 * Network constants: port numbers and a socket buffer size, inherited by implementing classes.
 */
package dortetra;

public interface RConsoleConstants
{
  public static final int VTERM_PORT = 9735;
  public static final int sockBufSize = 1024;
  
  /** Console daemon port number */
  public static final int RCONSOLED_PORT = 9085;
}
