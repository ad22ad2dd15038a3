/*
 * Describes a skin-part reference from a host component class. Assignability is computed once, at
 * construction, against the current project; EditConflictManager lets the deletion pass only when
 * it is true and weak references are ignored.
 */
package com.adobe.thermo.modelmanipulation.editconflictmanager;

import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexide.fcproject.FCSkinningInfo;
import com.adobe.thermo.models.UIModel;

public class SkinningReferenceRecord extends CodeReferenceRecord
{

	public final String hostComponentClass;
	public final String partId;
	public final boolean isCatalystAssignable;
	
	public SkinningReferenceRecord( String hostComponentClass, ModelUtils.SkinPartInfo info)
	{
		super(true);
		this.hostComponentClass = hostComponentClass;
		this.partId = info.name;
		this.isCatalystAssignable = FCSkinningInfo.isCatalystAssignablePart(UIModel.getInstance().getCurrentProject(),hostComponentClass,info,null);
	}
	
}
