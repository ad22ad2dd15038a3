/*
 * Maps an MXML tag name to the qualified name of the class the tag creates. The project that owns
 * the file supplies its tag-information index, which resolves the tag in the context of the open
 * document.
 */
package com.adobe.thermo.modelmanipulation.editconflictmanager;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.common.PrefixedXMLName;
import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.indices.ITagInformation;
import com.adobe.flexbuilder.codemodel.indices.ITagInformationIndex;
import com.adobe.flexbuilder.codemodel.project.IProject;
import com.adobe.flexide.mxml.core.document.MXMLDocument;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class CMUtils
{
		/**
		 * Returns an empty string when the tag maps to no class.
		 */
		public static String xmlNameToQName(PrefixedXMLName xmlName, String absPath, MXMLDocument doc)
		{
			String ret;
			ITagInformation tagInfo = getTagInfo(absPath, xmlName, doc);
			IClass cs = tagInfo.getClassForTag();
			ret = "";
			if (cs != null)
			{
				ret = cs.getQualifiedName();
			}
			return ret;
		}
		
		/**
		 * Finds the project from the absolute path, then asks that project's tagInfo index about
		 * the tag name within the given document.
		 */
		private static ITagInformation getTagInfo(String absolutePath, XMLName tagName, MXMLDocument activeDocument)
		{
			IProject project = null;
			IPath src = new Path(absolutePath);
			project = CMFactory.getManager().getProjectForFile(src);
			ITagInformationIndex tiIndex = (ITagInformationIndex)project.getIndex("tagInfo");
			ITagInformation information = tiIndex.getTagInformation(tagName, activeDocument);
			return information;
		}
		
}
