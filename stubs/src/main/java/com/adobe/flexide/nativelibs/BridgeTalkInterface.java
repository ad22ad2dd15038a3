/*
 * Stand-in for the host IDE's BridgeTalk binding (nativelibs), the messaging between the desktop
 * design applications of one suite. This endpoint runs in process; no other application of the
 * suite exists on this platform. An editor is a command set by the system property
 * thermo.bridgetalk.<id>-<version> (e.g. thermo.bridgetalk.illustrator-15.1): that version is reported
 * installed, a roundtrip Start message runs the command with the ContentPath file and, when the command
 * ends, the editor answers Done (exit 0) or Cancel with that path.
 */
package com.adobe.flexide.nativelibs;

import java.io.StringReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BridgeTalkInterface
{
	private static final String MY_ID = "thermo";
	private static final String KEY = "thermo.bridgetalk.";
	private static final List<IBridgeTalkMessageListener> s_listeners = new CopyOnWriteArrayList<IBridgeTalkMessageListener>();

	public static boolean isBridgeTalkInited()
	{
		return true;
	}

	public static String getMyBridgeTalkId()
	{
		return MY_ID;
	}

	/** The latest version of the application a command is set for: "", none is installed. */
	public static String GetInstalledAppLatestVersion(String bridgeTalkId)
	{
		String latest = "";
		for (String key : System.getProperties().stringPropertyNames())
			if (key.startsWith(KEY + bridgeTalkId + "-"))
			{
				String v = key.substring(KEY.length() + bridgeTalkId.length() + 1);
				if (latest.isEmpty() || Double.parseDouble(v) > Double.parseDouble(latest))
					latest = v;
			}
		return latest;
	}

	public static String GetDiagnostics()
	{
		return "BridgeTalk endpoint " + MY_ID + " (stand-in): no other application of the suite on this platform; "
				+ s_listeners.size() + " message listener(s)";
	}

	/** Runs the target's command on a roundtrip Start message; false when no command is set for it. */
	public static boolean SendMessage(final String target, String body, String type)
	{
		final String command = System.getProperty(KEY + target);
		if (command == null)
			return false;
		try
		{
			org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new org.xml.sax.InputSource(new StringReader(body)));
			if (!"Start".equals(doc.getElementsByTagName("Name").item(0).getTextContent()))
				return true;
			final String path = doc.getElementsByTagName("ContentPath").item(0).getTextContent();
			// The editor comes up once the sender waits for its answer (the sender's event loop).
			org.eclipse.swt.widgets.Display.getDefault().asyncExec(() -> new Thread("BridgeTalk " + target)
			{
				public void run()
				{
					String name = "Cancel";
					try
					{
						name = new ProcessBuilder(command, path).inheritIO().start().waitFor() == 0 ? "Done" : "Cancel";
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					String reply = "<Roundtrip><Name>" + name + "</Name><ContentPath>"
						+ path.replace("&", "&amp;").replace("<", "&lt;") + "</ContentPath></Roundtrip>";
					for (IBridgeTalkMessageListener l : s_listeners)
						l.handleBridgeTalkMessage(target, reply);
				}
			}.start());
			return true;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static boolean SendScript(String target, String script)
	{
		return false;
	}

	/** Nothing to bring to the front: the target does not run here. */
	public static void BringToFront(String target)
	{
	}

	public static void registerMessageListener(IBridgeTalkMessageListener listener)
	{
		s_listeners.add(listener);
	}

	public static void removeMessageListener(IBridgeTalkMessageListener listener)
	{
		s_listeners.remove(listener);
	}
}
