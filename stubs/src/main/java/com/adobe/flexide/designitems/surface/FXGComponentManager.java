// Stand-in for the host IDE's FXG component manager: the FXG components a document uses. No movie
// runs, so nothing is compiled or loaded: a scan finds them and reports them all loaded.
package com.adobe.flexide.designitems.surface;

import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexide.embeddedplayer.ExternalPlayer;
import com.adobe.flexide.playerview.PlayerListenerHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IPath;

public class FXGComponentManager
{
	private final IActionScriptProject myProject;
	private final List<IFXGComponentManagerListener> myListeners = new CopyOnWriteArrayList<IFXGComponentManagerListener>();
	private final Set<String> myComponents = new TreeSet<String>();
	private IPath myDefaultSwfs, myGraphicsPath;
	private boolean myLoaded = true;

	public FXGComponentManager(IActionScriptProject project, ExternalPlayer player, PlayerListenerHost listenerHost)
	{
		myProject = project;
	}

	public void setPrecompiledDefaultSwfs(IPath swfDirectory, IPath graphicsPath)
	{
		myDefaultSwfs = swfDirectory;
		myGraphicsPath = graphicsPath;
	}

	public void addListener(IFXGComponentManagerListener l) { myListeners.add(l); }
	public void removeListener(IFXGComponentManagerListener l) { myListeners.remove(l); }
	public boolean compSWFsLoaded() { return myLoaded; }

	/** Finds the model's FXG component instances (classes defined by .fxg files) and tells the listeners all are loaded. */
	public void scanModel(IMXMLModel model)
	{
		myLoaded = false;
		collect(model.getRoot());
		myLoaded = true;
		for (IFXGComponentManagerListener l : new ArrayList<IFXGComponentManagerListener>(myListeners))
			l.notifyAllSwfsLoaded(model);
	}

	private void collect(IMXMLItem item)
	{
		if (item == null)
			return;
		if (myProject != null && item.getTag() != null)
		{
			String cls = item.getAsClass();
			String path = cls.replace('.', '/') + ".fxg";
			if (myProject.getProject().getFolder("src").getFile(path).exists())
				myComponents.add(cls);
		}
		for (IMXMLItem c : item.getChildren())
			collect(c);
	}

	public void dispose()
	{
		myListeners.clear();
		myComponents.clear();
	}
}
