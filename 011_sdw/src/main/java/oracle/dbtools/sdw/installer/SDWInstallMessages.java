/*
 * Looks up installer texts in one resource bundle, loaded once for the default locale when the
 * class initialises. Static helpers forward to that single instance. A missing key does not throw
 * from the string and format lookups; it comes back wrapped as !KEY!. The upper-case constants are
 * the keys that the installer's command annotations use as text ids.
 */
package oracle.dbtools.sdw.installer;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class SDWInstallMessages
{

	public static final String HOST = "HOST";
	public static final String SYS_USER = "SYS_USER";
	public static final String SYS_PASSWORD = "SYS_PASSWORD";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String SCHEMA = "SCHEMA";
	public static final String PORT = "PORT";
	public static final String SERVICE_NAME = "SERVICE_NAME";

	private static final String BUNDLE_NAME = "oracle.dbtools.sdw.installer.SDWInstallMessages";

	private static final SDWInstallMessages INSTANCE = new SDWInstallMessages();
	private final ResourceBundle m_bundle;

	private SDWInstallMessages()
	{
		m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
				SDWInstallMessages.class.getClassLoader());
	}

	protected String getStringImpl(String key)
	{

		try
		{
			return m_bundle.getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing SCHEMA key, for example, returns !SCHEMA! instead of raising
			// MissingResourceException.
			return '!' + key + '!';
		}
	}

	public static String getString(String key)
	{
		return INSTANCE.getStringImpl(key);
	}

	public static String get(String key)
	{
		return getString(key);
	}

	protected String formatImpl(String key, Object... arguments)
	{

		try
		{
			return MessageFormat.format(m_bundle.getString(key), arguments);
		}
		catch (MissingResourceException e)
		{
			return '!' + key + '!';
		}
	}

	public static String format(String key, Object ... arguments)
	{
		return INSTANCE.formatImpl(key, arguments);
	}

	public final Integer getIntegerImpl(String key)
	{
		String s = getStringImpl(key);
		// A one-letter value yields its character code, so A gives 65. Anything else is parsed as
		// a decimal, and a non-number, including the !KEY! fallback, throws NumberFormatException.
		if (s.length() == 1 && Character.isLetter(s.charAt(0)))
			return new Integer(s.charAt(0));
		return Integer.valueOf(s);
	}

	public static Integer getInteger(String key)
	{
		return INSTANCE.getIntegerImpl(key);
	}

	public static ResourceBundle getBundle(Locale locale)
	{
		// Loads a new bundle for the given locale, falling back to the default locale for null,
		// instead of returning the one cached at startup.
		return ResourceBundle.getBundle(BUNDLE_NAME, (locale == null) ? Locale.getDefault() : locale,
				SDWInstallMessages.class.getClassLoader());
	}

	public static ResourceBundle getBundle()
	{
		return INSTANCE.m_bundle;
	}

}
