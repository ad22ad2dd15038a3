/*
 * Finds the places that reference a component id and turns each into a record. A record says
 * whether the reference sits in an MXML tag or in script code, whether its file is compatible, and
 * whether it counts as an interaction or an effect. analyze takes the code-model lock, looks up
 * the id as a variable of the model's class, searches the workspace for its occurrences and builds
 * one record per occurrence, dropping namespace declarations. For skin models it also adds a
 * record when the id names a skin part of the host component. isDeveloperEvent reuses the
 * interaction check for event-handler properties.
 */
package com.adobe.thermo.modelmanipulation.editconflictmanager;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.common.PrefixedXMLName;
import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionFilter;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IDefinitionLink;
import com.adobe.flexbuilder.codemodel.definitions.IFunction;
import com.adobe.flexbuilder.codemodel.indices.IClassNameIndex;
import com.adobe.flexbuilder.codemodel.indices.ISearchIndex;
import com.adobe.flexbuilder.codemodel.internal.definitions.links.DefinitionLinkFactory;
import com.adobe.flexbuilder.codemodel.mxml.MXMLOffsetInformation;
import com.adobe.flexbuilder.codemodel.mxml.MXMLTagData;
import com.adobe.flexbuilder.codemodel.project.IProject;
import com.adobe.flexbuilder.codemodel.search.IDefinitionOccurrence;
import com.adobe.flexbuilder.codemodel.search.IOccurrence;
import com.adobe.flexbuilder.codemodel.search.SearchFilter;
import com.adobe.flexbuilder.codemodel.search.SearchScope;
import com.adobe.flexbuilder.codemodel.tree.IASNode;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fcproject.InteractionUtils;
import com.adobe.flexide.fcproject.validator.IInteractionDefinitionHelper;
import com.adobe.flexide.fcproject.validator.InteractionValidator;
import com.adobe.flexide.mxml.core.document.MXMLDocument;
import com.adobe.thermo.core.desdev.PartialCompatibilityManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.interactions.InteractionsManager;
import com.adobe.thermo.models.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class CodeDependencyAnalyzer
{
	
	/**
	 * Runs the whole analysis under the code-model lock; the nested synchronized blocks on the
	 * same object in the helpers re-enter it on this thread.
	 */
	public static CodeDependencyInfo analyze(ModelIdPair mip)
	{
		CodeDependencyInfo ret;
		synchronized (CMFactory.getLockObject())
		{
			ret = analyzeInLock(mip);
		}
		return ret;
	}

	private static CodeDependencyInfo analyzeInLock(ModelIdPair mip)
	{
		IClass cl1 = mip.model.getCodeModelClass(false);
		IFile file = mip.model.getTextProvider().getFile();
		
		// The id is resolved as a variable member of the model's class, so only references to that
		// member are collected.
		List<CompatibleOccurrence> refs = getOccurrences(mip.id, cl1, file);
		
		log("Here are all the occurrences of id from mip: ");
		CodeDependencyInfo ret = analyzeOccurrencesInLock(refs);
		
		// Skin models get an extra record when the id matches a skin part declared by the host
		// component class.
		if (cl1.isInstanceOf("spark.components.supportClasses.Skin"))
		{
			String hostClassName = ModelUtils.getHostComponentClass(mip.model);
			assert(hostClassName != null) : "Attempting to delete items from skin with no host component";
			IClass hostClass = ModelUtils.getCodeModelClass(UIModel.getInstance().getCurrentProject(), hostClassName);
			ModelUtils.SkinPartInfo partInfo = getSkinPartInfo(mip.id, hostClass);
			if (partInfo != null)
			{
				ret.add(new SkinningReferenceRecord(hostClassName, partInfo));
			}
		}
		
		return ret;
	}
	
	/**
	 * Turns each occurrence into one record, keeping the order of refs and skipping
	 * namespace-declaration attributes.
	 */
	private static CodeDependencyInfo analyzeOccurrencesInLock(List<CompatibleOccurrence> refs)
	{
		CodeDependencyInfo ret = new CodeDependencyInfo();
		for (CompatibleOccurrence oc : refs)
		{
			log("oc " + oc);
			
			CodeReferenceRecord record = makeRecord(oc);
			if (! ignoreThisRecord(record))
			{
				ret.add(record);
			}
		}
		
		return ret;
	}

	/**
	 * Takes no lock itself. Each element must be an IDefinitionOccurrence or the cast throws
	 * ClassCastException, and unlike getOccurrences it does not drop instance occurrences.
	 */
	public static CodeDependencyInfo analyzeRawOccurrencesInLock(List<IOccurrence> refs)
	{
		List<CompatibleOccurrence> coc = new ArrayList<CompatibleOccurrence>();
		for (IOccurrence occ : refs) {
			boolean isCompatible = isOccurrenceFromCompatibleFile(occ);
			coc.add(new CompatibleOccurrence((IDefinitionOccurrence)occ, isCompatible));
		}
		return analyzeOccurrencesInLock(coc);
	}

	// filters out namespace declarations like <foo xmlns:hey="bar">
	private static boolean ignoreThisRecord(CodeReferenceRecord record)
	{
		boolean ignore = false;
		if (record instanceof TagReferenceRecord)
		{
			TagReferenceRecord trr = (TagReferenceRecord)record;
			assert(trr.attributeName != null);
			// A null attribute name keeps the record.
			if (trr.attributeName != null)
			{
				ignore = trr.attributeName.startsWith("xmlns:");
			}
		}
		return ignore;
	}
	
	// partId is the SkinPart id we are looking for. 
	// cls is the host class
	private static ModelUtils.SkinPartInfo getSkinPartInfo(String partId, IClass cls)
	{

		// Hosts that are not SkinnableComponent subclasses yield null without a lookup.
		if (! cls.isInstanceOf("spark.components.supportClasses.SkinnableComponent"))
		{
			return(null);
		}
		
		ModelUtils.SkinPartsInfo infos = ModelUtils.getSkinPartsForType(UIModel.getInstance().getCurrentProject(), cls.getQualifiedName());
		// Scans the parts by name: the first match is returned, and null means the id is not a
		// part.
		for (ModelUtils.SkinPartInfo info : infos.parts)
		{
			if (info.name.equals(partId))
			{
				return(info);
			}
		}
		return(null);
	}
	
	
	/**
	 * Pairs an occurrence with the compatibility of its file, computed once at collection and
	 * carried into the record.
	 */
	private static class CompatibleOccurrence
	{
		public final IDefinitionOccurrence occurrence;
		public final boolean isCompatible;
		CompatibleOccurrence(IDefinitionOccurrence oc, boolean compat)
		{
			occurrence = oc;
			isCompatible = compat;
		}
	}
	
	/**
	 * Compatibility is decided per file by the workspace's current PartialCompatibilityManager,
	 * using the occurrence's absolute path.
	 */
	private static boolean isOccurrenceFromCompatibleFile(IOccurrence oc)
	{
		PartialCompatibilityManager pcm = WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager();
		IFile occFile = (IFile)CMFactory.getResourceFromAbsolutePath(oc.getPath());
		assert(occFile.exists());
		boolean isCompatible = pcm.isCompatible(occFile);
		return isCompatible;
	}

	/**
	 * Drops instance occurrences, and also drops any occurrence that is not an
	 * IDefinitionOccurrence, which trips the assertion when assertions are enabled.
	 */
	public static List<CompatibleOccurrence> getOccurrences(String id, IClass cls, IFile srcFile)
	{
		// Restricts the lookup to variables declared directly on cls.
		ASDefinitionFilter memberFilter = ASDefinitionFilter.createImmediateMemberFilter(cls, ASDefinitionFilter.ClassificationValue.VARIABLES, true);
		IDefinition targetDefinition = cls.getMemberByName(id, memberFilter);
		IOccurrence[] refs = getOccurrences(targetDefinition, srcFile);
		
		ArrayList<CompatibleOccurrence> ret = new ArrayList<CompatibleOccurrence>();
		for (IOccurrence oc : refs)
		{
			if (oc instanceof IDefinitionOccurrence)
			{
				IDefinitionOccurrence ido = (IDefinitionOccurrence)oc;
				if (! ido.isInstance())
				{
					boolean isCompatible = isOccurrenceFromCompatibleFile(oc);
					ret.add(new CompatibleOccurrence((IDefinitionOccurrence)oc, isCompatible));
				}
			}
			else
			{
				assert(false);
			}
		}
		return ret;
	}
	
	
	/**
	 * Only fetching the project and its search index is locked; the search itself runs after the
	 * block over the workspace scope of file.
	 */
	private static IOccurrence[] getOccurrences(IDefinition d, IFile file)
	{
		ISearchIndex index;
		synchronized (CMFactory.getLockObject())
		{
			IProject curProj =
				CMFactory.getManager().getProjectForFile(file.getLocation());
			
			index =
				(ISearchIndex) curProj.getIndex("searchIndex");
		}
		
		SearchScope scope =
			SearchScope.createWorkspaceScope(file.getLocation());
		SearchFilter filter = new SearchFilter(true, true, false);

		IOccurrence[] refs = index.getOccurrences(d, scope, filter);
		return refs;
	}
	
	/**
	 * Tries the MXML tag reading first. When that yields null (a non-MXML file, an unloadable
	 * document or an offset outside any tag), the occurrence is treated as script code, and the
	 * record holds a null link if no enclosing function is found.
	 */
	private static CodeReferenceRecord makeRecord(CompatibleOccurrence oc)
	{
		CodeReferenceRecord ret = analyzeAsTag(oc);
		if (ret == null)
		{
			IDefinition asRef = oc.occurrence.getContainer();
			IDefinitionLink funcLink = null;
			IFunction funcDef = resolveFunction(asRef);
			if (funcDef != null)
			{
				funcLink = DefinitionLinkFactory.createLink(funcDef);
				assert(funcLink != null);
			}
			ASReferenceRecord retTemp = new ASReferenceRecord(funcLink, oc.isCompatible);
			// In files that are not compatible the flag stays false, which matches the note on the
			// field.
			retTemp.isCatalystInteraction = isCatalystInteraction(funcDef, oc.isCompatible);
			ret = retTemp;
		}
		return(ret);
	}
	
	
	// walks up the parents until the enclosing function is found
	private static IFunction resolveFunction(IASNode asRef)
	{
		IFunction ret = null;
		// Starts at the container itself, so a container that is a function is returned directly;
		// reaching the root gives null.
		while (ret == null && asRef != null)
		{
			if (asRef instanceof IFunction)
			{
				ret = (IFunction)asRef;
			}
			asRef = asRef.getParent();
		}
		return(ret);
	}
	
	/**
	 * Returns a tag record only when the occurrence sits inside an MXML tag. The record carries
	 * the qualified class name of the tag and the attribute under the offset, which may be null.
	 */
	private static TagReferenceRecord analyzeAsTag(CompatibleOccurrence coc)
	{
		IDefinitionOccurrence oc = coc.occurrence;
		IFile file = (IFile)CMFactory.getResourceFromAbsolutePath(oc.getPath());
		assert(file.exists());
		// Putting the constant first makes a null extension count as not MXML instead of throwing.
		if (! "mxml".equals(file.getFileExtension()))
		{
			return null;
		}
		MXMLDocument doc;
		try
		{
			doc = WorkspaceManager.getInstance().getDocumentManager().getDocument(file);
		}
		catch (CoreException e)
		{
			GlobalLog.logFatal("doc manager", e);
			return(null);
		}
		TagReferenceRecord ret = null;
		MXMLOffsetInformation offsetInformation = new MXMLOffsetInformation(oc.getStart(), doc);
		MXMLTagData tagData = offsetInformation.getTagData();
		// The dump is built only when logging is on, because dumpMXML loads the document again.
		if (doLog && tagData != null)
		{
			log("tag: " + CMDebugUtil.dumpMXML(oc.getPath(), oc.getStart(), oc.getEnd()));
		}
		if (tagData != null)
		{
			PrefixedXMLName name = tagData.getXMLName();
			String qname = CMUtils.xmlNameToQName(name, oc.getPath(), doc);
			ret = new TagReferenceRecord(qname, offsetInformation.getAttributeName(), coc.isCompatible);
			// Only tags in compatible files can be marked as effects.
			ret.isTrackEffect = isEffectName(qname, file);
		}
		return(ret);
	}
	
	/**
	 * True when the file is compatible and the class named qName is an instance of
	 * mx.effects.IEffect; a name the index cannot find gives false.
	 */
	private static boolean isEffectName(String qName, IFile file)
	{
		boolean ret = false;
		PartialCompatibilityManager pcm = WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager();
		boolean isCompatible = pcm.isCompatible(file);
		if (isCompatible)
		{
			IClassNameIndex cnindex;
			synchronized (CMFactory.getLockObject())
			{
				IProject curProj =
					CMFactory.getManager().getProjectForFile(file.getLocation());
				cnindex = (IClassNameIndex) curProj.getIndex("className");
			}
			IClass cls = cnindex.getByQualifiedName(qName);
			assert(cls != null);
			if (cls != null)
			{
				ret = cls.isInstanceOf("mx.effects.IEffect");
			}
		}
		return(ret);
	}
	
	/**
	 * Overload that derives compatibility from the source file before running the interaction
	 * check.
	 */
	private static boolean isCatalystInteraction(IFunction funcDef, IFile sourceFile)
	{
		PartialCompatibilityManager pcm = WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager();
		boolean isCompatible = pcm.isCompatible(sourceFile);
		return isCatalystInteraction(funcDef, isCompatible);
	}
		
	/**
	 * Interactions count only in compatible files. A global interaction getter counts unless
	 * developer code also references it; any other function counts when the validator accepts it,
	 * and there a null function gives false.
	 */
	private static boolean isCatalystInteraction(IFunction funcDef, boolean isCompatible)
	{
		boolean ret = false;
		if (isCompatible)
		{
			InteractionValidator iv = new InteractionValidator();
			IInteractionDefinitionHelper helper = InteractionsManager.getInstance().getDefinitionHelper();
			
			if (InteractionUtils.isGlobalInteractionGetter(funcDef, helper))
			{
				ret = ! InteractionsManager.getInstance().isGetterReferencedByDevCode(funcDef);
			}
			else
			{
				ret = (funcDef != null) && iv.valid(funcDef, helper);
			}
			log("validator says: " + ret);
		}
		return ret;
	}
	
	
	/**
	 * A handler whose function cannot be resolved counts as developer code; a resolved one counts
	 * only when it is not an interaction, for example a validated interaction function in a
	 * compatible file gives false.
	 */
	public static boolean isDeveloperEvent(IMXMLProperty prop)
	{
		boolean ret = true;
		assert(ModelUtils.isEventHandler(prop));
		
		synchronized (CMFactory.getLockObject())
		{
			IFunction func = InteractionUtils.getFuncForProperty(prop);
			if (func != null)
			{
				IFile file = prop.getModel().getTextProvider().getFile();
				assert(file != null);
				ret = ! isCatalystInteraction(func, file);
			}
		}
		return(ret);
	}

	
	
	/**
	 * Controls both log and the MXML dump in analyzeAsTag; off by default.
	 */
	public static boolean doLog = false;
	private static void log(String s){ if (doLog) System.out.println("CodeDependencyAnalyzer"+": "+s); }

}
