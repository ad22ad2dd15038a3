// Stand-in for the host IDE's component factory manager: makes the board's stand-ins of the items
// (their type info from the registry) for the surfaces of one art board.
package com.adobe.flexide.designitems.factory;

import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexide.designitems.styles.DesignStylist;
import com.adobe.flexide.designitems.surface.FXGComponentManager;
import com.adobe.flexide.designitems.surface.ISurfaceManager;
import com.adobe.flexide.designitems.types.DesignTypeInfo;
import com.adobe.flexide.designitems.types.DesignTypeRegistry;
import com.adobe.flexide.embeddedplayer.ExternalPlayer;

import java.util.IdentityHashMap;
import java.util.Map;

public class ComponentFactoryManager
{
	private final ISurfaceManager myManager;
	private final DesignTypeRegistry myRegistry;
	private final DesignStylist myStylist;
	private final FXGComponentManager myFXGManager;
	private final Map<IMXMLItem, DesignTypeInfo> myCreated = new IdentityHashMap<IMXMLItem, DesignTypeInfo>();
	private boolean myPreviewMode;

	public ComponentFactoryManager(ISurfaceManager manager, ExternalPlayer player, DesignTypeRegistry registry, DesignStylist stylist, Object unused,
		FXGComponentManager fxgManager)
	{
		myManager = manager;
		myRegistry = registry;
		myStylist = stylist;
		myFXGManager = fxgManager;
	}

	/** The type info the board creates the item with (kept until the item is created again). */
	public DesignTypeInfo createItem(IMXMLItem item, boolean offscreen)
	{
		DesignTypeInfo info = myRegistry == null ? new DesignTypeInfo() : myRegistry.getTypeInfo(item, offscreen);
		myCreated.put(item, info);
		return info;
	}

	public void setPreviewMode(boolean preview) { myPreviewMode = preview; }

	public void dumpInfo()
	{
		System.out.println("ComponentFactoryManager: " + myCreated.size() + " items created, preview=" + myPreviewMode);
	}

	public void dispose()
	{
		myCreated.clear();
	}
}
