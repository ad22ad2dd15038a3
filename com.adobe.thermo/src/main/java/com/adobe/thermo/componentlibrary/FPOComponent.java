/*
 * Presents one FPO enum constant as a library component: its name, asset path and qualified name
 * all come from the constant's id and source, and the owning library is attached afterwards
 * through setLibrary, as FPOComponentLibrary.getComponents does. Ordering sorts the image, video
 * and swf placeholders ahead of all others.
 */
package com.adobe.thermo.componentlibrary;

import com.adobe.thermo.componentlibrary.FPOComponentLibrary.FPO;
import com.adobe.thermo.core.workspace.ComponentsLibraryDataModel.CategoryTag;
import com.adobe.thermo.core.workspace.IComponentLibrary;
import com.adobe.thermo.core.workspace.ILibraryComponent;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class FPOComponent implements ILibraryComponent {

	private FPO fpo;
	private IComponentLibrary library;
	
	public FPOComponent(FPO fpo) {
		this.fpo = fpo;
	}

	@Override
	public CategoryTag[] getCategoryTags() {
		CategoryTag[] categoryTags = {CategoryTag.PLACEHOLDERS};
		return categoryTags;
	}

	@Override
	public String getComponentName() {
		// Takes the file name from the source path, e.g. IMAGE yields fpo_image.png, which also
		// feeds the localized friendly name.
		IPath fpoPath = new Path(fpo.source);
		return fpoPath.lastSegment();
	}

	@Override
	public IPath getComponentPreviewPath() {
		// Returns an empty path rather than null, since no preview is kept.
		return new Path("");
	}

	@Override
	public IComponentLibrary getLibrary() {
		return this.library;
	}

	@Override
	public String getQualifiedName() {
		return fpo.id; //For our purposes (FPOs) an abstract qualified name will do
	}

	@Override
	public boolean isNative() {
		return false;
	}

	@Override
	public void setComponentPreviewPath(IPath location) {}

	@Override
	public void setLibrary(IComponentLibrary componentLibrary) {
		this.library = componentLibrary;		
	}

	@Override
	public boolean isFPO() {
		return true;
	}

	@Override
	public IPath getAssetFile() {
		return new Path(fpo.source);
	}

	@Override
	public String getUIFriendlyName() {
		return ComponentLocalizationUtility.getLocalizedFriendlyNameByComponentFileName(getComponentName());
	}

	@Override
	public int compareTo(ILibraryComponent o) {
		
		String fpoID = this.getQualifiedName();
		
		// The image, video and swf FPOs always bubble to the top
		boolean thisTop = isTopFPO(fpoID);
		// When exactly one side is a top placeholder it sorts first: IMAGE against MAP gives -1;
		// when both or neither are top placeholders, the friendly names decide.
		if(thisTop != isTopFPO(o.getQualifiedName()))
			return thisTop ? -1 : 1;
		
		return this.getUIFriendlyName().compareTo(o.getUIFriendlyName());
	}

	@Override
	public boolean isSkinnable() {
		return false;
	}

	private static boolean isTopFPO(String id) {
		return FPO.IMAGE.id.equalsIgnoreCase(id) || FPO.VIDEO.id.equalsIgnoreCase(id) || FPO.SWF.id.equalsIgnoreCase(id);
	}

}
