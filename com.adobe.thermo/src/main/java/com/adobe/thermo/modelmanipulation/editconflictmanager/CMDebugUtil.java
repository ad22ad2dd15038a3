/*
 * Debug helpers that print code-model nodes and describe the MXML tag at an offset. dumpNode logs
 * a node's range and can walk its ancestors through dumpNode2. dumpNode2 adds kind-specific
 * details and, for definitions, the tag summary built by dumpMXML. dumpMXML loads the file through
 * the workspace document manager and uses CMUtils to turn the tag's prefixed name into a qualified
 * class name. Every line goes through log, which adds the class name as a prefix.
 */
package com.adobe.thermo.modelmanipulation.editconflictmanager;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IFunction;
import com.adobe.flexbuilder.codemodel.definitions.IVariable;
import com.adobe.flexbuilder.codemodel.internal.tree.ITypedNode;
import com.adobe.flexbuilder.codemodel.mxml.MXMLOffsetInformation;
import com.adobe.flexbuilder.codemodel.mxml.MXMLTagData;
import com.adobe.flexbuilder.codemodel.tree.IASNode;
import com.adobe.flexbuilder.codemodel.tree.IIdentifierNode;
import com.adobe.flexbuilder.codemodel.tree.IScopedNode;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.mxml.core.document.MXMLDocument;
import com.adobe.thermo.core.workspace.WorkspaceManager;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class CMDebugUtil
{
	/**
	 * Logs the node's start and end offsets, the message, the node's string form and its identity
	 * hash, then an exit line.
	 */
	public static void dumpNode(IASNode node, String msg, IProject curProj)
	{
		int start = node.getStart();
		int end = node.getEnd();
		log("--- dumpNode<" + start + "," + end + ">" + msg + " " + node + " hash:" + node.hashCode());

		// The ancestor walk runs only when this flag is true; each ancestor is then logged through
		// dumpNode2 with its level, counting up from zero.
		boolean dumpParents = false;
		if (dumpParents)
		{
			IASNode p = node.getParent();
			int parentLevel = 0;
			while (p != null)
			{
				log("  Parent Level " + parentLevel);
				dumpNode2(p, msg, curProj);
				p = p.getParent();
				++parentLevel;
			}
		}
		log("--- [exit] dumpNode " + msg + " " + node); 
	}
	
	/**
	 * Logs one node, then adds lines for each interface it implements. Definitions also get the
	 * MXML tag at their range, and variables, functions, typed nodes, classes, identifiers and
	 * scoped nodes each add their own details, so one node can log several lines.
	 */
	private static void dumpNode2(IASNode node, String msg, IProject curProj)
	{
		
		
		log("       node: " + node + "<" + node.getStart() + "," + node.getEnd() + ">");
		if (node instanceof IDefinition)
		{
			IDefinition def = (IDefinition)node;
			String sPath = def.getContainingFilePath();
			String sMXML = dumpMXML(sPath, node.getStart(), node.getEnd());
			log("     mxml: " + sMXML);		
			if (def instanceof IVariable)
			{
				IVariable var = (IVariable)def;
				log("      var type=" + var.getVariableType() + " classification:" + var.getVariableClassification());
			}
			if (def instanceof IFunction)
			{
				IFunction fun = (IFunction)def;
				log("     func classification=" + fun.getFunctionClassification());	
				log("     fuc parent=" +  fun.getParent());
			}
			if (def instanceof ITypedNode)
			{
				ITypedNode tn = (ITypedNode)def;
				log("      typenode: " +  tn.getTypeNode());
			}
			if (def instanceof IClass)
			{
				IClass cl = (IClass)def;
				log("      class name " +  cl.getBaseClassName());	
			}
			

		}
		if (node instanceof IIdentifierNode)
		{
			IIdentifierNode iin = (IIdentifierNode)node;
			log("       iin: " + iin.getName());
		}
		if (node instanceof IScopedNode)
		{
			IScopedNode isn = (IScopedNode)node;
			log("       isn: " + isn.getScope());		
		}
	}
	
	
	/**
	 * Returns an empty string for non-MXML files or when the document cannot be loaded. Otherwise
	 * it describes the tag at start: its name, attributes and qualified class name, the attribute
	 * under the offset, and whether the offset lies inside an attribute.
	 */
	public static String dumpMXML(String absPath, int start, int end) 
	{
		String ret = "";
		IFile file = (IFile)CMFactory.getResourceFromAbsolutePath(absPath);
		assert(file.exists());
		// The extension comparison is case-sensitive, so only files ending in lowercase mxml are
		// described.
		if (! file.getFileExtension().equals("mxml"))
		{
			return "";
		}
		MXMLDocument doc;
		try
		{
			doc = WorkspaceManager.getInstance().getDocumentManager().getDocument(file);
		}
		catch (CoreException e)
		{
			GlobalLog.logFatal("doc manager", e);
			return "";
		}
		// Only start decides which tag and attribute are reported.
		MXMLOffsetInformation offsetInformation = new MXMLOffsetInformation(start, doc);
		MXMLTagData tagData = offsetInformation.getTagData();
		ret += "tag data: " + tagData + " at offset " + start;
		// Tag details are added only when the offset falls inside a tag; the attribute fields
		// below are appended either way.
		if (tagData != null)
		{
			ret += " xmlName " +tagData.getXMLName();
			ret += " prefixed " + tagData.getXMLName().getPrefixedName();
			ret += " attributeNames: " + tagData.getAttributeNames();
			ret += "\n   qname: " + CMUtils.xmlNameToQName(tagData.getXMLName(), absPath, doc);
		}
		ret += " attribName=" + offsetInformation.getAttributeName();
		ret += " inInsideAtt=" + offsetInformation.isInsideAttribute() + " " + offsetInformation.isInsideAttributeList();
		return ret;
	}

	/**
	 * Writes to standard output with a class-name prefix, and unlike the analyzer's log it has no
	 * switch to silence it.
	 */
	private static void log(String s)
	{
		System.out.println("CMDebugUtil"+": "+s);
	}
	

}
