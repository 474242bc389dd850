/*
 * Turns AWT key events into bytes for the remote side and relays them through a pipe to a
 * background thread that writes them to the given stream. keyPressed sends navigation and function
 * keys as escape sequences through sendOutput, except Shift+Page Up/Down, which move the
 * terminal's scrollback view instead. keyTyped writes typed characters, Alt+letter and Enter
 * straight into the pipe. KeySender drains the pipe on its own thread until it reads end of stream
 * or hits an I/O error. Scrollback, newline mode and encoding only take effect once the caller
 * sets term.
 */
package dortetra;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;

public class VtKeyListener extends VtOutputHandler implements KeyListener, VtConstants
{
	
	/**
	 * Terminal consulted for scrollback, newline mode and encoding; while null those steps are
	 * skipped and ISO-8859-1 is used.
	 */
	DorteTra term = null;
	
	private PipedInputStream m_PipeIn = null;
	/**
	 * Every key handler writes only to this end; KeySender reads the connected input end.
	 */
	private PipedOutputStream m_PipeOut = new PipedOutputStream();
	private KeySender m_KeySender = null;
	
	/**
	 * Constructor, instantiates an instance of VtKeyListener.
	 * @param outputStream - The output stream to write data to.
	 * @throws IOException
	 */
	public VtKeyListener( DataOutputStream outputStream ) throws IOException
	{
		// The pipe is connected before the thread starts, so its first read finds a connected
		// pipe.
		m_PipeIn = new PipedInputStream(m_PipeOut);
		m_KeySender = new KeySender( outputStream, m_PipeIn );
		m_KeySender.start();
	}

	/**
	 * Translates the key presses into control characters to send to the terminal.
	 */
	public void keyPressed(KeyEvent e) 
	{
		int keyCode = e.getKeyCode();
		boolean handled = false;
		
		switch (keyCode) 
		{
			case KeyEvent.VK_PAGE_UP:
				// Shift+Page Up scrolls back one more screen, capped at scrollbackScreens; handled
				// keeps the reset at the end of the method from undoing it.
				if( e.isShiftDown() && term != null )
				{
					if( term.scrollbackLevel < term.scrollbackScreens )
					{
						term.scrollbackLevel++;
						term.getDisplay().repaint();
					}
					handled = true;
				}
				else
				{
					// Without Shift, or with no terminal, the key goes to the host instead.
					byte VK_PGUP[] = { 0x1B, 0x5B, 0x35, 0x7E };
					sendOutput(VK_PGUP, 0, VK_PGUP.length);
				}
				break;
				
			case KeyEvent.VK_PAGE_DOWN:
				if( e.isShiftDown() && term != null )
				{
					// Shift+Page Down moves toward the live screen and stops at level 0.
					if( term.scrollbackLevel > 0 )
					{
						term.scrollbackLevel--;
						term.getDisplay().repaint();
					}
					handled = true;
				}
				else
				{
					byte VK_PGDN[] = { 0x1B, 0x5B, 0x36, 0x7E };
					sendOutput(VK_PGDN, 0, VK_PGDN.length);
				}
				break;
				
			case KeyEvent.VK_HOME:
				byte VK_HOME[] = { 0x1B, 0x5B, 0x31, 0x7E };
				sendOutput(VK_HOME, 0, VK_HOME.length);
				break;

			case KeyEvent.VK_END:
				byte VK_END[] = { 0x1B, 0x5B, 0x34, 0x7E };
				sendOutput(VK_END, 0, VK_END.length);
				break;

			case KeyEvent.VK_LEFT:
				byte VK_LEFT[] = { 0x1B, 0x5B, 0x44 };
				// When cursorKeyMode is set, the second byte is swapped so that arrows go out in
				// the alternate cursor-key form.
				if( cursorKeyMode ) VK_LEFT[1] = 0x4F;
				sendOutput(VK_LEFT, 0, VK_LEFT.length);
				break;
				
			case KeyEvent.VK_RIGHT:
				byte VK_RIGHT[] = { 0x1B, 0x5B, 0x43 };
				if( cursorKeyMode ) VK_RIGHT[1] = 0x4F;
				sendOutput(VK_RIGHT, 0, VK_RIGHT.length);
				break;

			case KeyEvent.VK_UP:
				byte VK_UP[] = { 0x1B, 0x5B, 0x41 };
				if( cursorKeyMode ) VK_UP[1] = 0x4F;
				sendOutput(VK_UP, 0, VK_UP.length);
				break;
				
			case KeyEvent.VK_DOWN:
				byte VK_DOWN[] = { 0x1B, 0x5B, 0x42 };
				if( cursorKeyMode ) VK_DOWN[1] = 0x4F;
				sendOutput(VK_DOWN, 0, VK_DOWN.length);
				break;
				
			case KeyEvent.VK_F1:
				byte VK_F1[] = { 0x1B, 0x4F, 0x50 };
				sendOutput(VK_F1, 0, VK_F1.length);
				break;

			case KeyEvent.VK_F2:
				byte VK_F2[] = { 0x1B, 0x4F, 0x51 };
				sendOutput(VK_F2, 0, VK_F2.length);
				break;

			case KeyEvent.VK_F3:
				byte VK_F3[] = { 0x1B, 0x4F, 0x52 };
				sendOutput(VK_F3, 0, VK_F3.length);
				break;

			case KeyEvent.VK_F4:
				byte VK_F4[] = { 0x1B, 0x4F, 0x53 };
				sendOutput(VK_F4, 0, VK_F4.length);
				break;

			case KeyEvent.VK_F5:
				byte VK_F5[] = { 0x1B, 0x5B, 0x31, 0x35, 0x7E };
				sendOutput(VK_F5, 0, VK_F5.length);
				break;

			case KeyEvent.VK_F6:
				byte VK_F6[] = { 0x1B, 0x5B, 0x31, 0x37, 0x7E };
				sendOutput(VK_F6, 0, VK_F6.length);
				break;

			case KeyEvent.VK_F7:
				byte VK_F7[] = { 0x1B, 0x5B, 0x31, 0x38, 0x7E };
				sendOutput(VK_F7, 0, VK_F7.length);
				break;

			case KeyEvent.VK_F8:
				byte VK_F8[] = { 0x1B, 0x5B, 0x31, 0x39, 0x7E };
				sendOutput(VK_F8, 0, VK_F8.length);
				break;

			case KeyEvent.VK_F9:
				byte VK_F9[] = { 0x1B, 0x5B, 0x32, 0x30, 0x7E };
				sendOutput(VK_F9, 0, VK_F9.length);
				break;

			case KeyEvent.VK_F10:
				byte VK_F10[] = { 0x1B, 0x5B, 0x32, 0x31, 0x7E };
				sendOutput(VK_F10, 0, VK_F10.length);
				break;

			case KeyEvent.VK_F11:
				byte VK_F11[] = { 0x1B, 0x5B, 0x32, 0x33, 0x7E };
				sendOutput(VK_F11, 0, VK_F11.length);
				break;

			case KeyEvent.VK_F12:
				byte VK_F12[] = { 0x1B, 0x5B, 0x32, 0x34, 0x7E };
				sendOutput(VK_F12, 0, VK_F12.length);
				break;

			case KeyEvent.VK_DELETE:
				byte VK_DELETE[] = { 0x1B, 0x5B, 0x33, 0x7E };
				sendOutput(VK_DELETE, 0, VK_DELETE.length);
				break;

			case KeyEvent.VK_INSERT:
				byte VK_INSERT[] = { 0x1B, 0x5B, 0x32, 0x7E };
				sendOutput( VK_INSERT, 0, VK_INSERT.length );
				break;
				
			case KeyEvent.VK_SHIFT:
				// Shift on its own, as before a Shift+Page scroll, leaves the view where it is.
				handled = true;
				break;

			// Keys not listed send nothing here; their characters, if any, arrive through
			// keyTyped.
			default:

		}

		// Every key other than Shift or a Shift+Page scroll, including keys that send nothing,
		// resets scrollbackLevel to 0.
		if (!handled && term != null)
		{
			// Any other key returns the view from scrollback to the live screen
			term.scrollbackLevel = 0;
		}
	}

	public void keyReleased(KeyEvent e) 
	{ 
	}
	
	public void keyTyped(KeyEvent e) 
	{
		try
		{
			// Alt with an ASCII letter sends ESC and then the letter; Alt with any other character
			// sends nothing.
			if( e.isAltDown() )
			{
				char chr = e.getKeyChar();
				
				if( (chr >= 'a' && chr <= 'z') || (chr >= 'A' && chr <= 'Z') )
				{
					m_PipeOut.write( ESC );
					m_PipeOut.write( (byte) chr );
				}
			}
			else if( e.getKeyChar() == '\n' )
			{
				// Enter always sends a carriage return, followed by a line feed only in newline
				// mode.
				m_PipeOut.write( (byte) '\r' );
				if( term != null && term.newLineMode == true )
				{
					m_PipeOut.write( (byte) '\n' );
				}
			}
			else if( e.getKeyChar() != DEL )
			{
				// DEL is skipped: AWT types it after the Delete key, which keyPressed has already
				// sent as ESC [ 3 ~.
				try
				{
					byte[] buff;
						
					// The character is encoded in the terminal's encoding, so under UTF-8 an 'é'
					// becomes two bytes.
					buff = Character.toString(e.getKeyChar()).getBytes((term != null)?term.getCharacterEncoding():"ISO-8859-1");
					m_PipeOut.write( buff );
				}
				catch( UnsupportedEncodingException ex )
				{
					// The fallback writes only the low 8 bits of the char.
					m_PipeOut.write( (byte) e.getKeyChar() );
				}
			}
			// Flushing wakes a reader that is waiting on the pipe.
			m_PipeOut.flush();
		}
		catch( IOException ex )
		{
			ex.printStackTrace();
		}
	}
	
	public void debugPrint( Object toPrint )
	{
	}
	
	public void sendOutput(byte buffer[], int offset, int length) 
	{
		try
		{
			// Line feeds are rewritten to carriage returns in the caller's own array before the
			// write, so {'a','\n'} goes out as {'a','\r'}.
			for(int idx=offset; idx<(offset+length); idx++)
			{
				if( buffer[idx] == (byte) '\n' )
				{
					buffer[idx] = (byte) '\r';
				}
			}
			m_PipeOut.write( buffer, offset, length );
			m_PipeOut.flush();
		}
		catch( IOException ex )
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Closing both ends lets KeySender's loop stop instead of waiting on the pipe.
	 */
	public void close()
	{
		try
		{
			m_PipeIn.close();
			m_PipeOut.close();
		}
		catch( IOException ex )
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Copies bytes from the pipe to the output stream in chunks of up to 1024, flushing after
	 * each, so key handlers write only to the pipe.
	 */
	class KeySender extends Thread 
	{
		
		DataOutputStream m_StreamToWriteTo = null;
		PipedInputStream m_PipeIn = null;
		
		public KeySender( DataOutputStream outputStream, PipedInputStream pipeInputStream )
		{
			m_StreamToWriteTo = outputStream;
			m_PipeIn = pipeInputStream;
		}

		public void run() 
		{
			byte[] buff = new byte[1024];
	    
			while (true) 
			{
				try
				{
					int sz = 0;
					
					debugPrint( "Ready to read..." );
					
					// Blocks until at least one byte arrives; a negative count means the writer
					// closed the pipe.
					sz = m_PipeIn.read(buff);

					debugPrint( "Done reading..." + m_PipeIn.available() );
					
					if( sz < 0 )
					{
						debugPrint( "EOF Read for input buffer...exiting..." );
						return;
					}
					
					m_StreamToWriteTo.write(buff, 0, sz);
					m_StreamToWriteTo.flush();
				}
				catch( IOException ex )
				{
					// An I/O error also ends the thread, after which bytes written into the pipe
					// are no longer forwarded.
					ex.printStackTrace();
					debugPrint( "IO Exception Read for input buffer...exiting..." );
					return;
				}
			}    
  		}
  	}

}
