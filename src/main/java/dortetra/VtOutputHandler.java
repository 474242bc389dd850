/*
 * Receiver of terminal output bytes; cursorKeyMode selects the arrow-key sequence form.
 */
package dortetra;

public abstract class VtOutputHandler
{

	boolean cursorKeyMode = false;

	public abstract void sendOutput(byte buffer[], int offset, int length);

}
