// Stand-in for the host IDE's utilities: localized web links.
package com.adobe.flexbuilder.util;

import java.util.Locale;

public class LocalizationUtil
{
	/** The link with its locale placeholder ({locale} or %LOCALE%) replaced by the user's locale, e.g. en_US. */
	public static String localizeGoURL(String url)
	{
		String l = Locale.getDefault().toString();
		return url.replace("{locale}", l).replace("%LOCALE%", l);
	}
}
