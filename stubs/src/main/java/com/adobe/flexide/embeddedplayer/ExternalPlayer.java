/*
 * Stand-in for the host IDE's embedded player (its ExternalInterface end). No movie runs here: calls
 * from Java to the movie are printed, and the calls a movie would make come from the run's script
 * (see com.adobe.flexide.playerview.PlayerScript).
 */
package com.adobe.flexide.embeddedplayer;

import com.adobe.flexide.playerview.MovieAnswers;
import com.adobe.flexide.playerview.PlayerListenerHost;
import com.adobe.flexide.playerview.PlayerScript;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ExternalPlayer
{
	private static final Pattern NAME = Pattern.compile("^<invoke name=\"([^\"]*)\"");

	private static volatile Function<String, String> ourRemotingHandler;

	private final PlayerListenerHost myListenerHost;

	public ExternalPlayer(PlayerListenerHost inListenerHost)
	{
		myListenerHost = inListenerHost;
	}

	/** The program registers here, at its start, the entry that a movie's remote-object call reaches. */
	public static void setRemotingHandler(Function<String, String> inHandler)
	{
		ourRemotingHandler = inHandler;
	}

	public static Function<String, String> getRemotingHandler()
	{
		return ourRemotingHandler;
	}

	/**
	 * A call from Java to the movie: printed; a modal dialog gets its answer from the script, a question
	 * its value (MovieAnswers). The stand-in surfaces lay out at once, so waitForUpdateComplete answers
	 * false: the art board turns its drawing back on (while off, SWT on GTK keeps the mouse buttons from its control).
	 */
	public String callFunction(String inRequest)
	{
		System.out.println("[java->movie] " + inRequest);
		PlayerScript.movieCalled(inRequest);
		return inRequest.startsWith("<invoke name=\"waitForUpdateComplete\"") ? "<false/>" : MovieAnswers.answer(inRequest);
	}

	/**
	 * A call from the movie: "remote.method" goes to the remote objects, a bare name to the callbacks
	 * the program registered with this player. Answers the XML the movie would get back.
	 */
	public String handleRequest(String inRequest) throws Exception
	{
		Matcher m = NAME.matcher(inRequest);
		if (myListenerHost == null || !m.find() || m.group(1).indexOf('.') >= 0)
			return ourRemotingHandler.apply(inRequest);
		String name = m.group(1);
		Element invoke = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new InputSource(new StringReader(inRequest))).getDocumentElement();
		ArrayList<String> params = new ArrayList<String>();
		for (Node n = invoke.getElementsByTagName("arguments").item(0).getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				params.add(n.getNodeName().equals("string") || n.getNodeName().equals("number") ? n.getTextContent() : n.getNodeName());
		if (!myListenerHost.dispatch(name, params))
			return "<exception>no callback " + name + "</exception>";
		return "<undefined/>";
	}
}
