/*
 * Stand-in for the console daemon that VtApplet talks to on port 9085. The real daemon is a
 * server that reaches the serial consoles of other machines; this one gives each target a local
 * shell on a pseudo-terminal instead. It is not part of the product.
 *
 * Start: java stubs/ConsoleDaemon.java [target ...]
 * With targets named, any other target is refused with status byte 1 and an error text.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConsoleDaemon
{
  private static final int PORT = 9085;
  private static final Pattern TARGET_NAME = Pattern.compile("TargetName='([^']*)'");
  private static final Map<String, Socket> sessions = new HashMap<>();
  private static List<String> targets;

  public static void main(String[] args) throws IOException
  {
    targets = Arrays.asList(args);
    ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
    System.out.println("ConsoleDaemon: listening on " + server.getLocalSocketAddress());
    while (true)
    {
      Socket sock = server.accept();
      new Thread(() -> serve(sock)).start();
    }
  }

  private static void serve(Socket sock)
  {
    try (Socket s = sock)
    {
      String command = readCommand(s);
      if (command == null)
        return; // the keep-alive connection ended
      Matcher m = TARGET_NAME.matcher(command);
      String target = m.find() ? m.group(1) : "";
      System.out.println("ConsoleDaemon: command " + command);
      OutputStream out = s.getOutputStream();
      if (!targets.isEmpty() && !targets.contains(target))
      {
        out.write(1);
        out.write(("No console for target " + target + "\n").getBytes(StandardCharsets.UTF_8));
        return;
      }
      out.write(0);
      out.flush();
      takeOver(target, s);
      relay(s);
      synchronized (sessions)
      {
        sessions.remove(target, s);
      }
    }
    catch (IOException e)
    {
      System.out.println("ConsoleDaemon: " + e.getMessage());
    }
  }

  /** Reads until the client has been quiet for 300 ms; null when it closed without a command. */
  private static String readCommand(Socket s) throws IOException
  {
    ByteArrayOutputStream command = new ByteArrayOutputStream();
    InputStream in = s.getInputStream();
    s.setSoTimeout(300);
    while (true)
    {
      try
      {
        int b = in.read();
        if (b < 0)
          return null;
        command.write(b);
      }
      catch (SocketTimeoutException e)
      {
        if (command.size() > 0)
        {
          s.setSoTimeout(0);
          return command.toString(StandardCharsets.ISO_8859_1);
        }
      }
    }
  }

  /** Ends an older session on the same target with a daemon message. */
  private static void takeOver(String target, Socket s) throws IOException
  {
    Socket older;
    synchronized (sessions)
    {
      older = sessions.put(target, s);
    }
    if (older != null)
    {
      try
      {
        older.getOutputStream().write(
            "\r\n[dconsoled] console taken over by another session\r\n".getBytes(StandardCharsets.UTF_8));
      }
      catch (IOException e)
      {
        // the older client has gone already; the new session goes on
      }
      finally
      {
        older.close();
      }
    }
  }

  /** Relays bytes both ways between the socket and a shell on a pseudo-terminal. */
  private static void relay(Socket s) throws IOException
  {
    ProcessBuilder pb = new ProcessBuilder("script", "-qfc", "stty rows 25 cols 80 erase ^H; exec sh -i",
        "/dev/null");
    pb.environment().put("TERM", "vt100");
    pb.redirectErrorStream(true);
    Process shell = pb.start();
    Thread keys = new Thread(() -> copy(s, shell.getOutputStream(), shell));
    keys.start();
    try
    {
      shell.getInputStream().transferTo(s.getOutputStream());
    }
    catch (IOException e)
    {
      // the socket was closed, by the client or by a takeover
    }
    finally
    {
      shell.destroy();
    }
  }

  private static void copy(Socket s, OutputStream to, Process shell)
  {
    try
    {
      InputStream in = s.getInputStream();
      byte[] buf = new byte[1024];
      int n;
      while ((n = in.read(buf)) > 0)
      {
        to.write(buf, 0, n);
        to.flush();
      }
    }
    catch (IOException e)
    {
      // the shell or the socket has gone
    }
    shell.destroy();
  }
}
