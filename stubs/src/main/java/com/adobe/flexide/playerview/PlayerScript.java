/*
 * Stand-in for the movies' part in a run (the host's part, DESIGN.md): the system property
 * thermo.player.script names a file of ExternalInterface requests, one <invoke> per line. Once the
 * workbench is up, each goes in order to the entry a movie's call reaches ("remote.method" to the
 * remote objects, a bare name to the art board's callbacks) and the answer is printed. A modal Flash
 * dialog takes the next line as its answer when that line answers it (dialogTracker.dialogClosed
 * with the dialog's name; "ID_OK" without data sends back the data the dialog was sent), else it is
 * closed with "ID_OK" and the data it was given; a dialog's answer
 * waits as the next line until that dialog opens (e.g. from a menu). While a line
 * is still in progress and Java yields time to the player (a player runner waits), the art board's
 * next call goes in, as that movie runs on while Java waits for it (e.g. its start-up calls).
 */
package com.adobe.flexide.playerview;

import com.adobe.flexide.embeddedplayer.ExternalPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;

public class PlayerScript implements IStartup
{
	public static final String PROPERTY = "thermo.player.script";

	private static final Pattern MODAL = Pattern.compile("<invoke name=\"[^\"]*\\.doModal\"[^>]*><arguments><string>([^<]*)</string>");

	private static final Pattern CALLBACK = Pattern.compile("<invoke name=\"[^\".]*\"");

	private static final String CLOSED = "<invoke name=\"dialogTracker.dialogClosed\"";

	private static final Queue<String> ourLines = new ConcurrentLinkedQueue<String>();

	/** Lines sent and not yet answered. */
	private static int ourInProgress;

	public void earlyStartup()
	{
		String file = System.getProperty(PROPERTY);
		if (file == null)
			return;
		try
		{
			for (String line : Files.readAllLines(Paths.get(file)))
				if (line.trim().startsWith("<"))
					ourLines.add(line.trim());
		}
		catch (Exception e)
		{
			System.out.println("[script] " + e);
			return;
		}
		Display.getDefault().asyncExec(PlayerScript::next);
	}

	private static void next()
	{
		// The program registers its remote-object entry when it starts.
		if (ExternalPlayer.getRemotingHandler() == null)
		{
			Display.getDefault().timerExec(100, PlayerScript::next);
			return;
		}
		if (ourLines.isEmpty())
		{
			System.out.println("[script] done");
			return;
		}
		String line = take();
		if (line == null)
			Display.getDefault().timerExec(100, PlayerScript::next);
		else
		{
			send(line);
			Display.getDefault().asyncExec(PlayerScript::next);
		}
	}

	/** The next line, or null while it is a dialog's answer: that waits until its dialog opens (see movieCalled). */
	private static String take()
	{
		String line = ourLines.peek();
		return line == null || line.startsWith(CLOSED) ? null : ourLines.poll();
	}

	/**
	 * Java yields time to the player: while a line is in progress, the art board's movie makes its next
	 * call (a bare name, passing the panels' lines before it); a panel's request (remote.method) waits
	 * until the line in progress is answered, so that a @Command is not made part of that one's undo step.
	 */
	static void playerTime()
	{
		for (String line : ourLines)
			if (ourInProgress > 0 && CALLBACK.matcher(line).lookingAt() && ourLines.remove(line))
			{
				send(line);
				return;
			}
	}

	private static void send(String inRequest)
	{
		System.out.println("[movie->java] " + inRequest);
		String answer;
		ourInProgress++;
		try
		{
			PlayerViewer artBoard = PlayerViewer.getLatest();
			answer = artBoard == null ? ExternalPlayer.getRemotingHandler().apply(inRequest) : artBoard.getExternalPlayer().handleRequest(inRequest);
		}
		catch (Exception e)
		{
			answer = "<exception>" + e + "</exception>";
		}
		finally
		{
			ourInProgress--;
		}
		System.out.println("[answer] " + answer);
	}

	/** Called on each call from Java to the movies: a modal dialog gets its answer. */
	public static void movieCalled(String inRequest)
	{
		Matcher m = MODAL.matcher(inRequest);
		if (!m.find())
			return;
		String next = ourLines.peek();
		String answer;
		if (next != null && next.startsWith(CLOSED)
			&& next.contains("<arguments><string>" + m.group(1) + "</string>"))
			// OK without data of its own: the data the movie was sent comes back as the movie reads it (numbers as Double)
			answer = ourLines.poll().replace("<string>ID_OK</string></arguments>",
				"<string>ID_OK</string>" + inRequest.substring(m.end(), inRequest.lastIndexOf("</arguments>")) + "</arguments>");
		else
			answer = "<invoke name=\"dialogTracker.dialogClosed\" returntype=\"xml\"><arguments><string>" + m.group(1)
				+ "</string><string>ID_OK</string></arguments></invoke>";
		Display.getDefault().asyncExec(() -> send(answer));
	}
}
