package com.adobe.thermo.wiring;

import com.adobe.flexbuilder.mxmlmodel.DataBindingUtils;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.thermo.modelmanipulation.AbstractFixer;
import com.adobe.thermo.modelmanipulation.MXMLFix;
import com.adobe.thermo.modelmanipulation.ProjectFixer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Fixer to remove the viewport property on a scrollbar
 * when the id of the item it references has changed.
 */
public class ScrollWiringFixer extends AbstractFixer
{
	/**
	 * This fixer only changes the file being fixed.
	 * @param changes
	 * @return false
	 */
	@Override
	public boolean fixesOtherFiles(Collection<? extends ProjectFixer.ProjectChange> changes)
	{
		return false;
	}
	
	/**
	 * 
	 * @param changes
	 * @param item
	 * @return the fixes for item
	 */
	@Override
	public Collection<? extends MXMLFix> generateFixes(Collection<? extends ProjectFixer.ProjectChange> changes, IBaseMXMLItem item)
	{
		List<MXMLFix> result = new ArrayList<MXMLFix>();

		if (item instanceof IMXMLProperty)
		{
			IMXMLProperty prop = (IMXMLProperty)item;
			if ("viewport".equals(prop.getPropertyName())) // $NON-NLS-1$
			{
				// When no binding target can be read, the value is null and no fix is produced.
				String viewportId = DataBindingUtils.getSimpleBindingTarget(prop.getFilteredStringValue());
				if (viewportId != null)
				{
					for (ProjectFixer.ProjectChange change : changes)
					{
						if (change instanceof ProjectFixer.ObjectIdChange)
						{
							// The binding still names an id that has just been renamed, so the
							// whole property is removed. Each matching change adds its own fix, so
							// two changes with the same old id give two fixes.
							if (viewportId.equals(((ProjectFixer.ObjectIdChange)change).oldValue))
							{
								// don't prompt the user.
								MXMLFix fix = MXMLFix.removeItem(item);
								// The removal is applied without asking the user.
								fix.setPromptUserBeforeApplying(false);
								result.add(fix);
							}
						}
					}
				}
			}
		}
		
		return result;

	}
}
