package dortetra;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class sets up text messages according to the users locale.
 */
public class Messages
{
  private static final String BUNDLE_NAME = "dortetra.vtApplet";

  private ResourceBundle m_ResourceBundle;

  /**
   * @param l Locale
   * 
   */
  public Messages(Locale l)
  {
    m_ResourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, l);
  }

  /**
   * @param key String
   */
  public String getString(String key)
  {
    try
    {
      return m_ResourceBundle.getString(key);
    }
    catch (MissingResourceException e)
    {
      // A missing key yields the key wrapped in '!' marks rather than an exception, so an absent
      // translation shows up visibly in the UI instead of aborting.
      return '!' + key + '!';
    }
  }
}
