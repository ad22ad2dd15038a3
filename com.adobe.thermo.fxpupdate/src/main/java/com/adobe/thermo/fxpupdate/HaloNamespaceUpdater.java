package com.adobe.thermo.fxpupdate;

import com.adobe.flexbuilder.project.IFlexBasedProject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;

import org.eclipse.core.resources.IFile;

/**
 * Gets rid of any usages of the old mx namepsace
 * 
 *
 */
public class HaloNamespaceUpdater
{
	static void update(	IFlexBasedProject proj) throws Exception
	{
		Collection<IFile> files = 
			UpdateUtils.getFilesInProjectWithExtension("mxml", proj.getProject());
		for(IFile file : files)
		{
			doFile(file);
		}
		
	}

	/**
	 * The file is written only when the exact halo declaration text is present. Files without it
	 * are left untouched.
	 */
	private static void doFile(IFile file) throws Exception
	{
		// extract the file as a string
		InputStream is = file.getContents();
		// Reading turns every line ending into "\n" and decodes with the file's charset.
		// A rewritten file therefore loses CRLF endings and always ends with a newline.
		String charset = file.getCharset();
		String contents = convertStreamToString(is, charset);
		is.close();
		
		final String target = "xmlns:mx=\"library://ns.adobe.com/flex/halo\"";
		final String replacement = "xmlns:mx=\"library://ns.adobe.com/flex/mx\"";

		if(contents.contains(target))
		{
			// do the replacement, and write it back
			contents = contents.replace(target, replacement);
			byte[] bytes = contents.getBytes(charset);
			is = new ByteArrayInputStream(bytes);
			// force=true writes even if the resource is out of sync. No local history is kept.
			file.setContents(is, true, false, null);
			is.close();
			FXPUpdateStats.getInstance().haloNamepsaceFixups++;				
		}
	}

	/**
	 * Reads the stream line by line into a string, decoded with the given charset, ending each
	 * line with "\n".
	 * 
	 * @param is
	 * @return
	 * @throws Exception
	 */
	private static String convertStreamToString(InputStream is, String charset) throws Exception
	{

		BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null)
		{
			sb.append(line + "\n");
		}
		is.close();

		return sb.toString();
	}

}
