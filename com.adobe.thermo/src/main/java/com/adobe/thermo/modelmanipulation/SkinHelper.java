package com.adobe.thermo.modelmanipulation;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.DataBindingUtils;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils.PartStatus;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils.SkinPartInfo;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils.SkinPartsInfo;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.project.actionscript.ActionScriptCore;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.util.FileCreator;
import com.adobe.flexbuilder.util.GraphUtil;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.surface.DesignCommander;
import com.adobe.flexide.fcproject.utils.VisualDefinitionDependencyGraph;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.artboard.Activator;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.core.flashviews.FlexAlert;
import com.adobe.thermo.core.flashviews.FlexAlert.DismisserId;
import com.adobe.thermo.core.flashviews.FlexAlert.DismisserSet;
import com.adobe.thermo.core.fxp.FXPCommands;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.createcomponent.CreateComponentCommands;
import com.adobe.thermo.dialog.FlexIssuesDialog;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.geometry.IGeometryHelper;
import com.adobe.thermo.interfaces.NameUtilsInterface;
import com.adobe.thermo.modelmanipulation.ComponentFileCreator.CreateNewComponentException;
import com.adobe.thermo.modelmanipulation.ComponentFileCreator.CreateNewComponentResult;
import com.adobe.thermo.modelmanipulation.ComponentFileCreator.GenericNameHint;
import com.adobe.thermo.modelmanipulation.ComponentFileCreator.NameHint;
import com.adobe.thermo.modelmanipulation.ComponentFileCreator.PartNameHint;
import com.adobe.thermo.modelmanipulation.ComponentFileCreator.SkinNameHint;
import com.adobe.thermo.undo.ThermoUndoSystem;
import com.adobe.thermo.utils.CodeModelUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Helper for locating and creating skin and item renderer source files.
 */
public class SkinHelper implements WorkspaceManager.ISkinHelper
{
	public static final double DEFAULT_SCROLLBAR_LENGTH = 200;
	public static final double DEFAULT_SCROLLBAR_THICKNESS = 15;
	public static final double DEFAULT_LIST_WIDTH = 140;
	public static final double DEFAULT_LIST_HEIGHT = 127;

	/**
	 * Registers a new instance as the workspace's skin helper.
	 */
	public static void initialize()
	{
		WorkspaceManager.getInstance().setSkinHelper(new SkinHelper());
	}

	public boolean visualDefinitionSourceIsAvailable(IComponentInstance component)
	{
		if (componentDefinitionSourceIsAvailable(component) ||
			skinSourceIsAvailable(component) ||
			itemRendererSourceIsAvailable(component))
		{
			return true;
		}

		return false;
	}

	public boolean skinSourceIsAvailable(IComponentInstance component)
	{
		return factorySourceIsAvailable(component, "skinClass");
	}

	public boolean itemRendererSourceIsAvailable(IComponentInstance component)
	{
		return factorySourceIsAvailable(component, "itemRenderer");
	}

	public boolean componentDefinitionSourceIsAvailable(IComponentInstance component)
	{
		IFile defFile = ModelUtils.getDefinitionFile(component.getModel().getContext(), component.getAsClass());
        if (defFile != null && defFile.exists())
            return true;

		return false;
	}

	/**
	 * Checks in a fixed order: component definition, then skin, then item renderer. Returns null
	 * when none of them applies.
	 */
	public IFile ensureVisualDefinitionSourceExistsInProject(IComponentInstance component)
	{
    	if (componentDefinitionSourceIsAvailable(component))
    	{
   			return ensureComponentDefinitionSourceExistsInProject(component);
    	}
    	else if (skinSourceIsAvailable(component))
    	{
   			return ensureSkinSourceExistsInProject(component);
    	}
    	else if (itemRendererSourceIsAvailable(component))
    	{
   			return ensureItemRendererSourceExistsInProject(component);
    	}

    	// No visual definition source is available.
    	return null;
	}

	public IFile ensureSkinSourceExistsInProject(IComponentInstance component)
	{
    	return ensureFactorySourceExistsInProject(component, "skinClass");
	}

	public IFile ensureItemRendererSourceExistsInProject(IComponentInstance component)
	{
    	return ensureFactorySourceExistsInProject(component, "itemRenderer");
	}

	/**
	 * This returns only a file that already exists and never creates one.
	 */
	public IFile ensureComponentDefinitionSourceExistsInProject(IComponentInstance component)
	{
		// we don't synthesize your definition file for you -- nor create any skins, for that matter.
		// so if it's not there, we won't deliver.
		return getComponentDefinitionSourceInProject(component);
	}

	public IFile getVisualDefinitionSourceInProject(IComponentInstance component)
	{
		return ModelUtils.getVisualDefinitionSourceInProject(component);
	}

	public IFile getComponentDefinitionSourceInProject(IComponentInstance component)
	{
		return ModelUtils.getComponentDefinitionSourceInProject(component);
	}

	public IFile getSkinSourceInProject(IComponentInstance component)
	{
		return ModelUtils.getSkinSourceInProject(component);
	}

	public IFile getItemRendererSourceInProject(IComponentInstance component)
	{
		return ModelUtils.getItemRendererSourceInProject(component);
	}

	public boolean checkRequiredSkinPartsAssigned()
	{
		// An empty catalog means every required part is assigned. Any issue returns false,
		// including when dialogs are suppressed and nothing is shown.
		Map<String, Map<SkinPartInfo, PartStatus>> partStatus = catalogSkinPartIssues();
		if (partStatus.isEmpty())
			return true;

		// make sure it's ok to put up dialogs.
		if (WorkspaceManager.getInstance().getSuppressDialogs())
			return false;

		// We had an issue, so build a message to tell the user what it is.
		StringBuilder message = new StringBuilder();
		for (String skinClass : partStatus.keySet())
		{
			Map<SkinPartInfo, PartStatus> issues = partStatus.get(skinClass);
			for (SkinPartInfo info : issues.keySet())
			{
				String line;
				if (issues.get(info) == PartStatus.NOT_ASSIGNED)
				{
					line = ThermoMessages.format("Launch.msgRequiredSkinPartMissing", skinClass, info.name);
				}
				else
				{
					line = ThermoMessages.format("Launch.msgRequiredSkinPartMissingPartial", skinClass, info.name);
				}
				message.append(line);
			}
		}

		// Show the dialog.
		final String title = ThermoMessages.getString("Launch.titleMissingSkinParts");
		final String caption = ThermoMessages.getString("Launch.captionMissingSkinParts");
		final String issueString = message.toString();

		FlexIssuesDialog.showModal(title, caption, issueString, DismisserSet.OK);			
		return false;
	}

	/**
	 * Build a map from Skin class name to a mapping from SkinPartInfos to PartStatuses
	 * for the problems found in that skin class, for all skin classes reachable from
	 * the main application that have required parts that haven't yet been assigned.
	 * @return the described map.
	 */
	private Map<String, Map<SkinPartInfo, PartStatus>> catalogSkinPartIssues()
	{
		// build a map from skin class to skin part issues related to that class.
		Map<String, Map<SkinPartInfo, PartStatus>> projectSkinIssues =
			new HashMap<String, Map<SkinPartInfo, PartStatus>>();	

		// Get the current context.
		IFile currentFile = WorkspaceManager.getInstance().getCurrentFile();
		IActionScriptProject currentASProject = ActionScriptCore.getProject(currentFile);
		// The walk starts at the project's main application, so only skins reachable from it are
		// checked.
		IFile mainFile = currentASProject.getMainApplication();

		// Find all reachable nodes.
		VisualDefinitionDependencyGraph dependencyGraph = new VisualDefinitionDependencyGraph() {
			protected IBaseMXMLModel getModel(IFile projectFile)
			{
				return WorkspaceManager.getInstance().getBaseModelForProjectFile(projectFile);
			}

			@Override
			protected boolean filterDefinition(IFile definition)
			{
				// The graph follows only definitions that pass the base filter and that the
				// current partial-compatibility manager accepts.
				if (super.filterDefinition(definition) && WorkspaceManager
						.getInstance()
						.getCurrentPartialCompatibilityManager()
						.isCompatible(definition))
				{
					return true;
				}
				
				return false;
			}
		};
		@SuppressWarnings("unchecked")
		Collection<IFile> mxmlFiles = (Collection<IFile>)GraphUtil.findReachableNodes((GraphUtil.IDirectedGraph<IFile>)dependencyGraph, mainFile);
				
		// iterate over all our skins, and build up the map of skin parts which have any issues.
		for (IFile file : mxmlFiles)
		{
			Pair<String, Map<SkinPartInfo, PartStatus>> skinFileProgress = getSkinPartProgress(file);
			if (skinFileProgress == null)
				continue;

			String skinName = skinFileProgress.getLeft();
			Map<SkinPartInfo, PartStatus> skinPartIssues = skinFileProgress.getRight();

			// Remove non-required parts and parts that have already been assigned.
			for (Iterator<SkinPartInfo> iter = skinPartIssues.keySet().iterator(); iter.hasNext();)
			{
				SkinPartInfo info = iter.next();
				if (!info.required || skinPartIssues.get(info) != PartStatus.NOT_ASSIGNED)
				{
					iter.remove();
				}
			}

			// if we didn't end up with any mappings, we've got no issue.
			if (skinPartIssues.isEmpty())
				continue;

			projectSkinIssues.put(skinName, skinPartIssues);
		}

		return projectSkinIssues;
	}

	/**
	 * Utility to extract all the information about required parts from
	 * a skin definition, and what the current status is of each required
	 * part.
	 * @param skinFile the file containing the skin to inspect.
	 * @return the skin class name and the status of each part, or null if the file is not a skin.
	 */
	private Pair<String, Map<SkinPartInfo, PartStatus>> getSkinPartProgress(IFile skinFile)
	{
		// Skin should be registered already...
		IBaseMXMLModel skinModel = WorkspaceManager.getInstance().getBaseModelForProjectFile(skinFile);
		if (skinModel == null)
			return null;

		String skinClassName, hostClassName;
		// Code-model queries run under the CMFactory lock. Returning from inside the block
		// releases it.
		synchronized (CMFactory.getLockObject())
		{
			IClass skinClass = skinModel.getCodeModelClass(false);
			// Files that are not Spark skins, such as ordinary MXML components, yield null and are
			// skipped by the caller.
			if (!skinClass.isInstanceOf("spark.components.supportClasses.Skin"))
				return null;

			skinClassName = skinClass.getName();
			hostClassName = CodeModelUtils.getHostComponentClass(skinClass);
		}

		// Without a host component class there are no declared parts to check against.
		if (hostClassName == null)
			return null;

		// Get the static (class-based) skin parts information.
		IProject project = skinModel.getContext().getProject();;		
		SkinPartsInfo partsInfo = ModelUtils.getSkinPartsForType(project, hostClassName);

		// Gather additional skin part information by inspecting the skin definition.
		Map<SkinPartInfo, PartStatus> progress = ModelUtils.getSkinPartProgressForDefinition(partsInfo, skinModel.getRoot());

		return new Pair<String, Map<SkinPartInfo, PartStatus>>(skinClassName, progress);
	}

   	/**
   	 * Returns the component's existing skin or renderer file, or creates one from the bundled
   	 * wireframe source. Returns null if the user cancels a prompt or no source can be found.
   	 * Exceptions are logged, not rethrown, so the returned file may be a newly created one whose
   	 * part files were not finished.
   	 */
   	private IFile ensureFactorySourceExistsInProject(IComponentInstance component, String factoryProperty)
   	{
		DesignCommander commander =
			ArtBoardPart.getCurrentInstance().getCommanderForModel(component.getModel());
	
		IFile definitionFile = null;
		boolean inUndoBatch = false;
		try
		{
	        ComponentFileCreator.CreateNewComponentResult result = null;
	        definitionFile = ModelUtils.getFactoryDefinitionFile(component, factoryProperty);
	        // A null file and a missing file both lead to creating a new one.
	        if (definitionFile == null || !definitionFile.exists())
	        {
	        	// About to delete stuff. That's ok... prompt.
        		if (!promptToRemoveObsoleteProperties(component))
        			return null;

    			// Prompt if we've got a developer list.
        		if (!promptIfEditingDeveloperList(component))
        			return null;

        		// We need to create a file. Get a name, in which to create the file.
	        	String userLabel = component.getPrivateAttribute("http://ns.adobe.com/fxg/2008/dt", "userLabel");
                // The design-time userLabel, which may be absent, seeds the suggested class name.
                NameHint defaultName = new SkinNameHint(userLabel, component.getAsClass());
                
                NameHint hint = null;
                if (!WorkspaceManager.getInstance().getSuppressDialogs())
                {
                	String dialogTitle = ThermoMessages.format(
                		"SkinHelper.EditComponent", //$NON-NLS-1$
                		NameUtilsInterface.getInstance().friendlySkinnableComponentName(component.getAsClass()));
            		// The left value is true when the user confirmed, and getRight().getLeft() is
            		// the chosen name.
            		Pair<Boolean, Pair<String, Boolean>> promptResult = CreateComponentCommands.promptForComponentName(defaultName, dialogTitle,
            			ThermoMessages.getString("SkinHelper.EditingThisComponentWill"), true); //$NON-NLS-1$

                	// If the user canceled, cancel the operation.
            		if (!promptResult.getLeft())
            			return null;
            		
            		hint = new GenericNameHint(promptResult.getRight().getLeft());
                }
                else
                {
                	// With dialogs suppressed, the suggested name is used without asking.
                	hint = new GenericNameHint(defaultName.createClassName());
                }
                
	            // The undo transaction opens only after every prompt has passed, so a cancel
	            // returns with nothing to close. inUndoBatch records that it was opened, so the
	            // finally block ends it exactly once.
	            ThermoUndoSystem.getInstance().beginUndoTransaction("ensureFactorySourceExistsInProject"); //$NON-NLS-1$
	            inUndoBatch = true;

		        result = makeOneDefaultFactoryFile(commander, component, factoryProperty, hint);
		        if (result != null)
		        {
		        	definitionFile = result.file;
		        	// Runs only after the file was created, so a failed creation leaves the text
		        	// styles in place. It clears the base item (stateful = false) so every state
		        	// loses them.
		        	removeObsoletePropertiesWithoutPrompt(component, false);
		        }
	        }
	
	        if (definitionFile != null && definitionFile.exists())
	        {
		        // An existing file still gets a transaction, because ensurePartSourceExists may
		        // create part files and edit that file's model.
		        if (!inUndoBatch)
		        {
		        	ThermoUndoSystem.getInstance().beginUndoTransaction("ensureFactorySourceExistsInProject"); //$NON-NLS-1$
		        	inUndoBatch = true;
		        }
	
		        // Fill in the parts of the skin, too.
		        ensurePartSourceExists(component, definitionFile);
		        
		        // result is non-null only when this call created the file. A file that already
		        // existed keeps its current factory property and fixedThumbSize.
		        if (result != null)
		        {
		        	// The property is set in every state so all states use the new file.
		        	component.setPropertyInAllStates(factoryProperty, result.classQualifiedName);
	
		            if (component.isInstanceOf("spark.components.supportClasses.ScrollBarBase"))
		            {
		            	// Newly created scroll bar skins use a fixed thumb size.
		            	component.setPropertyInAllStates("fixedThumbSize", "true");  //$NON-NLS-1$  
		        	}
		        }
	        }
        }
        catch (Exception e)
        {
            GlobalLog.log("Error creating skin in project", e); //$NON-NLS-1$
        }
        finally
        {
	        if (inUndoBatch)
	            ThermoUndoSystem.getInstance().endUndoTransaction();
		}

        return definitionFile;
    }

	/**
	 * This only checks for sources and never creates anything, so callers can learn whether
	 * editing is possible before any confirmation dialog appears. A bundled wireframe source
	 * counts as available.
	 */
	private boolean factorySourceIsAvailable(IComponentInstance component, String factoryProperty)
	{
    	// if it already has a definition file, then it's available. Otherwise we need to try
    	// harder. If there's a default source that's "ok", then it's available too. (we want to be
    	// able to tell whether we can wireframe, before waiting for the user to make modal confirmation
    	// dialogs decide it's cool to create default files in project)
    	if (hasFactoryDefinitionFile(component, factoryProperty))
    		return true;
    	
    	DesignCommander commander =
    		ArtBoardPart.getCurrentInstance().getCommanderForModel(component.getModel());	
    	InputStream inputStream = getDefaultFactorySourceCode(component, commander, factoryProperty);
    	if (inputStream != null)
    		return true;
    	
		return false;
	}

    /** Loads the bundled wireframe source for the given class. */
	private InputStream getThermoFriendlyFactorySource(String asClass)
	{
		// The dots in the class name become path separators. For example,
		// "spark.skins.wireframe.ButtonSkin" loads
		// "WireframeSkins/spark/skins/wireframe/ButtonSkin.mxml".
		return Activator.getBundledFileContents("WireframeSkins/" + asClass.replaceAll("\\.", "\\/") + ".mxml"); //$NON-NLS-1$
	}

	private boolean hasFactoryDefinitionFile(IComponentInstance component, String factoryProperty)
	{
        IFile definitionFile = ModelUtils.getFactoryDefinitionFile(component, factoryProperty);
		// A null file and a file that no longer exists both count as having none.
		return definitionFile == null ? false : definitionFile.exists();
	}

	private InputStream getDefaultFactorySourceCode(IComponentInstance component, DesignCommander commander, String factoryProperty)
	{
        IMXMLModel model = component.getModel();
        // Without a model there is nothing to resolve, so no source is returned.
        if (model == null)
        	return null;

        // Get the class.
		String factoryQName = component.getPropertyStringValue(factoryProperty);

		// not set as an attr? check the CSS
		if (factoryQName == null)
		{
			if (commander != null)
				factoryQName = commander.getItemStyle(component, factoryProperty);

			// CSS lookups can yield an empty string or the literal text "undefined" or "null". All
			// of these mean no factory is set.
			if (factoryQName == null || factoryQName.length() == 0 || factoryQName.equals("undefined") || factoryQName.equals("null"))
				return null;

	        // Gotta split out the class name. We have been given a string like '[class FooSkin]', and we
	        // want just the class name "FooSkin".
	        Matcher m = Pattern.compile("\\[class (.*)\\]").matcher(factoryQName);
	        if (m.matches())
	        	factoryQName = "spark.skins.wireframe." + m.group(1);
	        else
	        	assert(false);
		}

        // We'll use this from now on if we need to create a file.
        return getThermoFriendlyFactorySource(factoryQName);
	}

	/** Handle creating and using a visual definition (skin) for a generic SkinnableComponent */
    private void ensurePartSourceExists(IComponentInstance component, IFile file)
		throws Exception, CoreException, FileCreator.FileAlreadyExistsException,
		FileCreator.FileCreatorException, ModelEditException, FileNotFoundException
    {
		// The parts' CSS is read on a surface showing the skin: an offscreen one while it is not on
		// the art board.
		IGeometryHelper gh = GeometryManager.newOnscreenGeometryHelper(WorkspaceManager.getInstance().getStatefulModelForProjectFile(file));
		try
		{
			ensurePartSourceExists(component, file, gh.getDesignCommander());
		}
		finally
		{
			gh.dispose();
		}
    }

    private void ensurePartSourceExists(IComponentInstance component, IFile file, DesignCommander commander)
		throws Exception, CoreException, FileCreator.FileAlreadyExistsException,
		FileCreator.FileCreatorException, ModelEditException, FileNotFoundException
    {
    	IMXMLModel model = WorkspaceManager.getInstance().getBaseModelForProjectFile(file);
		
        // Query for the class... is it a Skin/GraphicElement or a component? 
        // Adjust our query/narrowing path accordingly, and then assignment location to 'skin'/'itemRenderer', if necessary.
    	boolean changedSkin = false;
    	ComponentFileCreator.CreateNewComponentResult result = null;
        SkinPartsInfo partsInfo = ModelUtils.getSkinPartsForType(model.getContext().getProject(), component.getAsClass());

        // Found some parts?
        if (partsInfo.parts.size() > 0)
        {
        	// Fill in the parts.
        	for (SkinPartInfo partInfo : partsInfo.parts)
        	{
        		// Look up each part by its ID and take care of it.
				IMXMLItem part = model.findItemByID(partInfo.name);
				// IDs that are missing from the skin, or that name something other than a
				// component instance, are skipped.
				if (part instanceof IComponentInstance)
				{
					IComponentInstance partCi = (IComponentInstance)part;

					// What type of component is it?
					NameHint name = null;
					boolean hasDefinitionFile = hasFactoryDefinitionFile(partCi, "skinClass");
					if (hasDefinitionFile)
						continue;

					hasDefinitionFile = hasFactoryDefinitionFile(partCi, "itemRenderer");
					if (hasDefinitionFile)
						continue;

					// No definition, so use the component name, and make one.
					String thisComponentName = file.getLocation().removeFileExtension().lastSegment();
					name = new PartNameHint(thisComponentName, component.getAsClass(), partCi.getID());
					
					// Plain?
					if (partCi.isInstanceOf("spark.components.supportClasses.SkinnableComponent"))
					{
				        result = makeOneDefaultFactoryFile(commander, partCi, "skinClass", name);
				        if (result != null)
				        {
				            // Assignment location to skinClass. [Replace or add]
				            partCi.setProperty("skinClass", result.classQualifiedName);
				            changedSkin = true;
				        }
					}
					else // Renderer/Editor?
					{
				        result = makeOneDefaultFactoryFile(commander, partCi, "itemRenderer", name);
				        if (result != null)
				        {
				            // Assignment location to itemRenderer. [Replace or add]
				            partCi.setProperty("itemRenderer", result.classQualifiedName);
				            changedSkin = true;
				        }
					}
				}
        	}
        }
        
        if (changedSkin)
        {
        	WorkspaceManager.getInstance().saveModelForProjectFile(model);
        }
    }

	private CreateNewComponentResult makeOneDefaultFactoryFile(DesignCommander commander, IComponentInstance component, String factoryProperty,
		NameHint nameHint) throws CreateNewComponentException
	{
		// Thermo-friendly source.
        InputStream defaultFactoryFileContents = getDefaultFactorySourceCode(component, commander, factoryProperty);
	
        // Default to failure, we can't make it if we don't have a definition.
        if (defaultFactoryFileContents != null)
        {
	        ComponentFileCreator fc = new ComponentFileCreator();
	    	ComponentFileCreator.CreateNewComponentResult result =
	    		fc.createComponentWithContents(
	    			component.getModel().getContext().getProject(),
	    			nameHint,
	    			defaultFactoryFileContents);

	        return result;
        }
        
        return null;
	}

	/**
	 * Returns true to go ahead. No prompt is shown when dialogs are suppressed, the component is
	 * not a Spark List, or it is not a developer list. Otherwise only OK goes ahead.
	 */
	private boolean promptIfEditingDeveloperList(IComponentInstance component)
	{
		if (WorkspaceManager.getInstance().getSuppressDialogs())
			return true;

		// If it's not a user list...
		if (!component.isInstanceOf("spark.components.List"))
			return true;
		
		// or it doesn't have a developer skin...
		if (!WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager().isDeveloperList(component))
			return true;
		
		FlexAlert.DismisserId result = new FlexAlert(
			ThermoMessages.getString("EditWireframeComponent.warningTitle"),
			ThermoMessages.getString("SkinHelper.EditDeveloperList"),
			DismisserSet.OK_CANCEL).showModal();

		if (result == DismisserId.OK)
			return true;
				
		return false;
	}
	
	/**
	 * Returns true when it is fine to go ahead. Only inheriting text styles on the base item,
	 * other than width and height, trigger the prompt. A bound value switches to the message about
	 * deleted code.
	 */
	private boolean promptToRemoveObsoleteProperties(IComponentInstance component)
	{
		// Prompt if any inheriting text style (other than width/height) is set; these get removed.
		boolean willRemoveBinding = false;
		boolean willRemoveProperty = false;

		// Get the base item because we're concerned w/ modifications to the item at the point in time
		// where we're going to set the skin class.
		IComponentInstance baseComponent = (IComponentInstance)StatefulMXMLModelFactory.getBaseItem(component);

		// Ask if we're going to lose properties.
		IProject currProject = FXPCommands.getInstance().getCurrentProject();
		for (IMXMLProperty prop : baseComponent.getProperties())
		{
			String propName = prop.getPropertyName();
			if (!propName.equals("width") && !propName.equals("height") &&
				ModelUtils.isInheritingTextStyle(prop, currProject))
			{
				willRemoveProperty = true;
				if (DataBindingUtils.hasBinding(prop.getStringValue()))
				{
					willRemoveBinding = true;
				}
			}
		}
		
		// Nothing will be removed, so there's nothing to ask.
		if (!willRemoveProperty)
			return true;

		String warningMessage = willRemoveBinding
			? ThermoMessages.getString("EditWireframeComponent.msgDeletesCode")
			: ThermoMessages.getString("EditWireframeComponent.msgLosesStyles");
		
		FlexAlert.DismisserId result = new FlexAlert(
			ThermoMessages.getString("EditWireframeComponent.warningTitle"), warningMessage, DismisserSet.OK_CANCEL).showModal();

		if (result == DismisserId.OK)
			return true;
				
		return false;
	}

	public void removeObsoletePropertiesInCurrentState(IComponentInstance component) throws ModelEditException
	{
		removeObsoletePropertiesWithoutPrompt(component, true);
	}
	
	/**
	 * The edit batch groups the removals, and the finally block closes it even if a removal
	 * throws. stateful selects the current state's properties; otherwise the base item's
	 * properties are used.
	 */
	private void removeObsoletePropertiesWithoutPrompt(IComponentInstance component, boolean stateful) throws ModelEditException
	{
		// Remove stuff.
		component.getModel().beginEditBatch();
		try
		{
			List<? extends IMXMLProperty> properties;
			IProject currProject = FXPCommands.getInstance().getCurrentProject();

			// Stateful removal works on the current state; otherwise the base item is fixed
			// so that states stay consistent.
			if (stateful)
			{
				properties = component.getProperties();
			}
			else
			{
				IComponentInstance baseComponent = (IComponentInstance)StatefulMXMLModelFactory.getBaseItem(component);
				properties = baseComponent.getProperties();
			}

			Iterator<? extends IMXMLProperty> properties2 = properties.iterator();
			while (properties2.hasNext())
			{
				IMXMLProperty prop = properties2.next();
				if (ModelUtils.isInheritingTextStyle(prop, currProject))
				{
					prop.remove();
				}
			}
		}
		finally
		{
			component.getModel().endEditBatch();
		}
	}
}
