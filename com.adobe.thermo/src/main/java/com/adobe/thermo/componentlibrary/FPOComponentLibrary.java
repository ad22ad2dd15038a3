/*
 * Supplies a fixed catalog of placeholder components with no backing project or assets. The
 * library type picked at construction selects one of two preset FPO lists, and getComponents
 * builds FPOComponent wrappers for that list on its first call, caching them in componentList and
 * pointing each back to this library. getComponent only searches that cache, so it finds nothing
 * until getComponents has run.
 */
package com.adobe.thermo.componentlibrary;

import com.adobe.flexbuilder.project.IFlexLibraryProject;
import com.adobe.thermo.core.workspace.IComponentLibrary;
import com.adobe.thermo.core.workspace.ILibraryComponent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

public class FPOComponentLibrary implements IComponentLibrary {
	
	public enum FPOLibraryType {PLACEHOLDERS, CHARTS, MOBILE};
	/**
	 * Each constant pairs an id, used as the component's qualified name, with a source path whose
	 * last segment becomes its component name; only constants added to a list in the constructor
	 * ever become components.
	 */
	public enum FPO {IMAGE("fpo.Image", "/assets/images/fpo_image.png"), 
		MAP("fpo.Map", "/assets/graphics/fc_map.fxg"),
		AVATAR("fpo.Avatar", "/assets/graphics/fc_avatar.fxg"),
		STANDARD_AD("fpo.StandardAd", "/assets/graphics/fc_standard_ad.fxg"),
		LEADERBOARD_AD("fpo.LeaderboardAd", "/assets/graphics/fc_leaderboard_ad.fxg"),
		SKYSCRAPER_AD("fpo.SkyscraperAd", "/assets/graphics/fc_skyscraper_ad.fxg"),
		VIDEO("fpo.Video", "/assets/media/fpo_video.flv"),
		SWF("fpo.Swf", "/assets/images/fpo_swf.swf"),
		LINE_CHART("fpo.LineChart", "assets/graphics/fc_line.fxg"),
		HORIZ_BAR_CHART("fpo.BarChart", "assets/graphics/fc_bar.fxg"),
		VERT_BAR_CHART("fpo.ColumnChart", "assets/graphics/fc_column.fxg"),
		PIE_CHART("fpo.PieChart", "assets/graphics/fc_pie.fxg"),
		TABLET("fpo.Tablet", "assets/graphics/fc_tablet.fxg"),
		KEYBOARD("fpo.Keyboard", "assets/graphics/fc_mobile_keyboard.fxg"),
		SMARTPHONE("fpo.Smartphone", "assets/graphics/fc_smartphone.fxg");		
		
		public String id,source;
		FPO(String fpoId, String fpoSource) {
			this.id = fpoId;
			this.source = fpoSource;
		}
	};
	
	private ArrayList<FPO> fpoComponentList = new ArrayList<FPO>();
	private ArrayList<FPO> chartComponentList = new ArrayList<FPO>();
	private ArrayList<ILibraryComponent> componentList = new ArrayList<ILibraryComponent>();
	
	private FPOLibraryType type;
	
	public FPOComponentLibrary(FPOLibraryType fpoType){
		
		type = fpoType;
		
		fpoComponentList = new ArrayList<FPO>();
		
		// Insertion order here is the order getComponents yields; image, video and swf come first.
		fpoComponentList.add(FPO.IMAGE);
		fpoComponentList.add(FPO.VIDEO);
		fpoComponentList.add(FPO.SWF);
		fpoComponentList.add(FPO.MAP);
		fpoComponentList.add(FPO.AVATAR);
		fpoComponentList.add(FPO.STANDARD_AD);
		fpoComponentList.add(FPO.LEADERBOARD_AD);
		fpoComponentList.add(FPO.SKYSCRAPER_AD);
		
		chartComponentList.add(FPO.HORIZ_BAR_CHART);
		chartComponentList.add(FPO.LINE_CHART);
		chartComponentList.add(FPO.VERT_BAR_CHART);
		chartComponentList.add(FPO.PIE_CHART);
	}
	
	@Override
	public Map<IPath, List<IPath>> getAssetMap() {
		// Returns null rather than an empty map; no FPO carries assets.
		return null;
	}

	@Override
	public ILibraryComponent getComponent(String componentName) {
		Iterator<ILibraryComponent> iter = componentList.iterator();
		
		while(iter.hasNext()) {
			ILibraryComponent component = iter.next();
			
			// Matches on the exact file name taken from the source path, such as fc_map.fxg for
			// MAP, not on the id.
			if(component.getComponentName().equals(componentName)) {
				return component;
			}
		}
		
		return null;
	}

	private ArrayList<FPO> getFPOListforCurrentType() {
		ArrayList<FPO> listByType = null;
		// MOBILE has no case, so it falls to default and yields null.
		switch(this.type) {
			case PLACEHOLDERS:
				listByType = fpoComponentList;
				break;
			case CHARTS:
				listByType = chartComponentList;
				break;
			default:
				break;
		}
		
		return listByType;
	}

	@Override
	public ArrayList<ILibraryComponent> getComponents() {
		// An empty cache triggers the build, so for MOBILE the null check returns null on every
		// call and the cache stays empty.
		if(componentList.isEmpty()) //Init if necessary
		{ 
			ArrayList<FPO> listByType = getFPOListforCurrentType();
			
			if(listByType == null) //No list for this library type
				return null;
			
			for(FPO fpo : listByType) {
				FPOComponent component = new FPOComponent(fpo);
				component.setLibrary(this);
				componentList.add(component);
			}
		}
		
		return componentList;

	}

	@Override
	public IFlexLibraryProject getFlexLibraryProject() {
		return null; //No project is associated w/an FPO
	}

	@Override
	//Class name followed by the library type
	public String getName() {
		// Appends the enum name directly, e.g.
		// com.adobe.thermo.componentlibrary.FPOComponentLibraryCHARTS, giving each library type a
		// distinct name.
		return FPOComponentLibrary.class.getName() + type.toString();
	}

	@Override
	public void setAssets(Map<IPath, List<IPath>> assets) {
	}

	@Override
	public void setComponents(List<ILibraryComponent> components) {
	}

}
