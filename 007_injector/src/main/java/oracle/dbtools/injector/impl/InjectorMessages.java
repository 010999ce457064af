/*
 * Looks up injector messages by key in a resource bundle, loaded once for the default locale
 * through this class's loader, and formats them with MessageFormat. The static methods delegate to
 * one shared instance. A missing key does not throw; the lookup returns the key wrapped in
 * exclamation marks, such as !IO_ERROR!.
 */
package oracle.dbtools.injector.impl;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class InjectorMessages
{

	public static final String PROVIDER_WITH_GENERIC_TYPE_PARAMETER = "PROVIDER_WITH_GENERIC_TYPE_PARAMETER";
	public static final String CYCLIC_DEPENDENCY = "CYCLIC_DEPENDENCY";
	public static final String CLASS_NOT_FOUND = "CLASS_NOT_FOUND";
	public static final String NOT_AN_INSTANCE_OF_TYPE = "NOT_AN_INSTANCE_OF_TYPE";
	public static final String NO_PROVIDES_ANNOTATION = "NO_PROVIDES_ANNOTATION";
	public static final String IO_ERROR = "IO_ERROR";
	public static final String CANNOT_CREATE_DEPENDENCY = "CANNOT_CREATE_DEPENDENCY";
	/**
	 * No provider found for: {0}
	 * 
	 */
	public static final String NO_PROVIDER_FOUND = "NO_PROVIDER_FOUND";
	public static final String ILLEGAL_ACCESS = "ILLEGAL_ACCESS";
	public static final String PROVIDER_GENERIC_TYPE_PARAMETER = "PROVIDER_GENERIC_TYPE_PARAMETER";
	public static final String TOO_MANY_ANNOTATED_CONSTRUCTORS = "TOO_MANY_ANNOTATED_CONSTRUCTORS";
	public static final String ITERABLE_WITH_GENERIC_TYPE_PARAMETER = "ITERABLE_WITH_GENERIC_TYPE_PARAMETER";
	public static final String INSTANTIATION_ERROR = "INSTANTIATION_ERROR";
	public static final String INVOCATION_ERROR = "INVOCATION_ERROR";
	/**
	 * No provider found for: {0} when injecting dependencies for: {1}
	 * 
	 */
	public static final String NO_PROVIDER_FOUND_FOR_SITE = "NO_PROVIDER_FOUND_FOR_SITE";
	public static final String NO_PROVIDERS_FOUND = "NO_PROVIDERS_FOUND";
	public static final String ILLEGAL_ARGUMENT = "ILLEGAL_ARGUMENT";

	private static final String BUNDLE_NAME = "oracle.dbtools.injector.impl.InjectorMessages";

	/**
	 * Created during class initialization; if the bundle cannot be found, ResourceBundle.getBundle
	 * throws MissingResourceException and the class fails to initialize.
	 */
	private static final InjectorMessages INSTANCE = new InjectorMessages();

	private final ResourceBundle m_bundle;

	private InjectorMessages()
	{
		m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), InjectorMessages.class.getClassLoader());
	}

	protected String getStringImpl(String key)
	{
		try
		{
			return m_bundle.getString(key);
		}
		catch (MissingResourceException e)
		{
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
			// Arguments fill the pattern's {n} slots in order, so "No provider found for: {0}"
			// with "Foo" gives "No provider found for: Foo".
			return MessageFormat.format(m_bundle.getString(key), arguments);
		}
		catch (MissingResourceException e)
		{
			return '!' + key + '!';
		}
	}

	public static String format(String key, Object... arguments)
	{
		return INSTANCE.formatImpl(key, arguments);
	}

	/**
	 * A single letter yields its character code, so "A" gives 65; anything else is parsed as a
	 * decimal, so "42" gives 42, and a missing key's !KEY! text fails with NumberFormatException.
	 */
	public final Integer getIntegerImpl(String key)
	{
		String s = getStringImpl(key);
		if (s.length() == 1 && Character.isLetter(s.charAt(0)))
			return new Integer(s.charAt(0));
		else
			return Integer.valueOf(s);
	}

	public static Integer getInteger(String key)
	{
		return INSTANCE.getIntegerImpl(key);
	}

	/**
	 * Loads the bundle anew for the given locale, falling back to the default locale for null,
	 * rather than returning the cached bundle.
	 */
	public static ResourceBundle getBundle(Locale locale)
	{
		return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale,
				InjectorMessages.class.getClassLoader());
	}

	public static ResourceBundle getBundle()
	{
		return INSTANCE.m_bundle;
	}

}
