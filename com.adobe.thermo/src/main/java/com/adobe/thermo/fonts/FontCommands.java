package com.adobe.thermo.fonts;

import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;

import java.util.Locale;

import org.eclipse.swt.program.Program;

/**
 * This class contains the font commands which the remote side can call.
 * 
 *
 */
public class FontCommands implements IRemoteObjectImplementation {
	
	/** the static instance of FontCommands*/
	private static FontCommands instance;
	
	/**
	 * Static method to get the instance of FontCommands class
	 * */
	public static synchronized FontCommands getInstance()
	{
		// Synchronized so that concurrent callers always share one instance.
		if(instance==null)
		{
			instance=new FontCommands();
		}
		return instance;
	}
	
	/**
	 * This function creates and runs the font embedding dialog.
	 * */
	@RemoteFunction
	public void showFontEmbeddingDlg()
	{
		FontEmbeddingDialog fed = new FontEmbeddingDialog();
		fed.run(null);
	}

	/**
	 * This function is used to open the link whenever a "More Info"  link from the remote side is clicked.
	 * 
	 * @param urlInfo String value of the font vendor id for which the information needs to be fetched
	 * */
	@RemoteFunction
	public void moreFontInfo(String urlInfo)
	{
		String url = "http://www.vendor.example/go/font_vendor_id";

		// A null or empty urlInfo leaves the base URL unchanged.
		if (urlInfo != null && urlInfo.length() > 0)
		{
			url = url + urlInfo;
		}
		
		Locale locale = Locale.getDefault();
		String language = locale.toString();
		// Non-English locales append the full locale string, e.g. "de_DE". English locales of any
		// country add no parameter.
		if (!locale.getLanguage().equals(Locale.ENGLISH.getLanguage()))
		{
			url = url + "&applanguage=" + language;
		}
		
		// Opens the URL with the system's default handler.
		Program.launch(url);
	}
}
