/*
 * Stand-in for the host IDE's community help search (the command com.adobe.flexide.communityhelp.searchHelp,
 * defined in plugin.xml): opens the search page the system property thermo.help.searchURL names, {0} the
 * query and {1} the help configuration (URL-encoded), in the system's default web browser.
 */
package com.adobe.flexide.communityhelp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.program.Program;

public class SearchHelpHandler extends AbstractHandler
{
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		String query = URLEncoder.encode(String.valueOf(event.getParameter("com.adobe.flexide.communityhelp.searchHelpQuery")), StandardCharsets.UTF_8);
		String config = URLEncoder.encode(String.valueOf(event.getParameter("productHelpConfig")), StandardCharsets.UTF_8);
		String pattern = System.getProperty("thermo.help.searchURL", "https://duckduckgo.com/?q={0}");
		String url = pattern.replace("{0}", query).replace("{1}", config);
		if (!Program.launch(url))
			throw new ExecutionException("No web browser opened " + url);
		return null;
	}
}
