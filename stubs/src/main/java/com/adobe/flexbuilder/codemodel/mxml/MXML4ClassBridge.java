// Stand-in for the host IDE code model: MXML4ClassBridge, reads what an MXML component file declares (its view states).
package com.adobe.flexbuilder.codemodel.mxml;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;

public class MXML4ClassBridge
{
	private final MXMLData data;

	public MXML4ClassBridge(IPath mxmlFile)
	{
		String text;
		try
		{
			text = new String(Files.readAllBytes(mxmlFile.toFile().toPath()), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			text = "";
		}
		data = new MXMLData(text);
	}

	/** The named State tags under the root's states property, in order (the one caller passes true). */
	public IState[] getStates(boolean all)
	{
		List<IState> states = new ArrayList<IState>();
		MXMLTagData root = data.getRootTag();
		if (root != null)
			for (MXMLTagData child : root.getChildren())
				if ("states".equals(child.getXMLName().getName()))
					for (MXMLTagData s : child.getChildren())
						if ("State".equals(s.getXMLName().getName()) && s.hasAttribute("name"))
						{
							final String name = s.getRawAttributeValue("name");
							states.add(new IState()
							{
								public String getName() { return name; }
								public String getStateName() { return name; }
							});
						}
		return states.toArray(new IState[states.size()]);
	}
}
