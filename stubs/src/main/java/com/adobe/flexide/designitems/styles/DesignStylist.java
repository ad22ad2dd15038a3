// Stand-in for the host IDE's design stylist: the style sheets (Style tags and .css sources) of the
// document shown on the board.
package com.adobe.flexide.designitems.styles;

import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexide.embeddedplayer.ExternalPlayer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;

public class DesignStylist
{
	private final IProject myProject;
	private IMXMLModel myModel;
	private final List<String> myStyleSources = new ArrayList<String>();

	public DesignStylist(ExternalPlayer player, Object unused, IProject project)
	{
		myProject = project;
	}

	/** Takes the model's Style tags (their source attribute or inline text). */
	public void setDocumentModel(IMXMLModel model)
	{
		myModel = model;
		myStyleSources.clear();
		if (model != null)
			collect(model.getRoot());
	}

	private void collect(IMXMLItem item)
	{
		if (item == null)
			return;
		if (item.getTag() != null && "Style".equals(item.getTag().getName().getName()))
		{
			String src = item.getTag().getAttributeStringValue("source");
			myStyleSources.add(src != null ? src : String.valueOf(item.getModel().getTextProvider().getText(item.getOffset(), item.getLength())));
		}
		for (IMXMLItem c : item.getChildren())
			collect(c);
	}

	public void dispose()
	{
		myModel = null;
		myStyleSources.clear();
	}
}
