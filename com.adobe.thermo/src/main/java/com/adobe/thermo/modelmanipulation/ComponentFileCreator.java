/*
 * Creates new MXML component files in the project's first source folder. A NameHint subclass turns
 * a suggestion into a class name under the fixed components package. getUniqueClassName adds or
 * bumps a numeric suffix until the file path is free and valid. createComponentWithContents then
 * writes the file through FileCreator, registers it for undo, and returns the chosen name and
 * file. The open variant also loads the new file's model and gives it a root tag for the base
 * class, deleting the file if that fails.
 */
package com.adobe.thermo.modelmanipulation;

import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;
import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.IDesignModelContext;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.NamespaceUtils;
import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.internal.FlexFileTemplatesParameterTable;
import com.adobe.flexbuilder.util.FileCreator;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.flexbuilder.util.StringUtil;
import com.adobe.flexide.editorcore.filetemplates.TagInfo;
import com.adobe.flexide.fcproject.FCFlexFilenames;
import com.adobe.thermo.Activator;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.EclipseInternal;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.interfaces.NameUtilsInterface;
import com.adobe.thermo.undo.ThermoUndoFileAndDocManager;
import com.adobe.thermo.utils.TextUtils;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.swt.widgets.Display;

public class ComponentFileCreator {
	
	public static class CreateNewComponentResult {
		public String classQualifiedName;
		public IFile file;
	}
	
	public static class CreateNewComponentException extends Exception {
		private static final long serialVersionUID = 9202521367830791433L;

		public CreateNewComponentException(String msg, Throwable cause) {
			super(msg, cause);
		}
	}
	
	/**
	 * Subclasses set baseName in their constructors, and createQualifiedName puts it under the
	 * components package, so Foo becomes components.Foo.
	 */
	public abstract static class NameHint {
		protected String baseName;
		
		public String createClassName() { return baseName; }
		
		public String createQualifiedName() { return NEW_COMPONENT_PACKAGE + "." + createClassName(); }
		
		public static String getShortName(String fullName) {
			int last = fullName.lastIndexOf(".");
			if (last == -1)
				return fullName;
			
			return fullName.substring(last + 1);
		}

		/**
		 * Returns the suffix alone when the prefix is null or empty, or munges to null. Otherwise
		 * it strips whitespace and munges the prefix. The capitalized suffix is added unless the
		 * munged text already contains the suffix, ignoring case: Fancy with ButtonSkin gets the
		 * suffix appended, while MyButtonSkin stays as is.
		 */
		protected String buildNameFromPrefixAndSuffix(String prefix, String suffix) {
			String result = suffix;
			
			if (prefix != null && prefix.length() > 0) {
				String flexIdent = FCFlexFilenames.mungeToFlexFilename(StringUtil.removeWhitespace(prefix));
				if (flexIdent != null) {
					result = flexIdent;
					if (!result.toLowerCase().contains(suffix.toLowerCase())) 
						result += TextUtils.capitalize(suffix);
				}
			}
			
			return result;
		}
	}
	
	public static class GenericNameHint extends NameHint {
		public GenericNameHint(String name) { baseName = name; }
	}
	
	public static class SkinNameHint extends NameHint {
		public SkinNameHint(String suggestion, String hostComponentClass) {
			String suffix = NameUtilsInterface.getInstance().friendlyTypeFileName(hostComponentClass);
			assert suffix != null;
			
			baseName = buildNameFromPrefixAndSuffix(suggestion, suffix);
			
			// The localized skin suffix and a 1 are appended only when dialogs are not suppressed;
			// otherwise the built name is used as is.
			if (!WorkspaceManager.getInstance().getSuppressDialogs()) {
				baseName += ThermoMessages.getString("CreateComponent.defaultSkinSuffix.AS");
				baseName += "1";
			}
		}
	}
	
	private static final String CUSTOM_COMPONENT_PREFIX = "CustomComponent";
	
	public static class CustomComponentNameHint extends NameHint {
		public CustomComponentNameHint(String suggestion) {
			baseName = buildNameFromPrefixAndSuffix(suggestion, CUSTOM_COMPONENT_PREFIX);
			
			// With dialogs shown a 1 is appended; with them suppressed the built name is kept
			// unchanged.
			if (!WorkspaceManager.getInstance().getSuppressDialogs()) 
				baseName += "1";
		}
	}
	
	public static class PartNameHint extends NameHint {
		
		public PartNameHint(String suggestion, String hostComponentClass, String partName) {
			String suffix = NameUtilsInterface.getInstance().friendlySkinPartFileName(hostComponentClass, partName);
			baseName = buildNameFromPrefixAndSuffix(suggestion, suffix);
			
			// Unlike skin hints, only the localized skin suffix is appended here, with no trailing
			// 1.
			if (!WorkspaceManager.getInstance().getSuppressDialogs())
				baseName += ThermoMessages.getString("CreateComponent.defaultSkinSuffix.AS");
		}
	}
	
	private static final String NEW_COMPONENT_PACKAGE = "components";

	/**
	 * @param nameHint
	 *            What the component should be named, if possible. Might be munged or uniquifed if necessary.
	 */
	public CreateNewComponentResult createComponentWithContents(IProject project, NameHint nameHint, InputStream initialContents) throws CreateNewComponentException {
		assert project != null;
		assert nameHint != null;
		assert initialContents != null;
		
		final CreateNewComponentResult result = new CreateNewComponentResult();
		// The name is made unique before any path is derived, so the path below points at a file
		// that was absent when checked.
		result.classQualifiedName = getUniqueClassName(project, nameHint.createQualifiedName());
		
		IPath path = getPathForClassname(project, result.classQualifiedName);
		
		FileCreator creator = new FileCreator(path, initialContents);
		
		// Set before creation and cleared in the finally block, so ProjectFixer.ignoreThisFile
		// names the new file only while it is written, whether creation succeeds or fails.
		ProjectFixer.ignoreThisFile = creator.getFile();
		
		try {
			result.file = creator.create(new MyRunner(), false);
			
			int numFoldersCreated = creator.getNumFoldersCreated();
			// Registers the addition with the undo manager, together with the count of folders the
			// creator had to make for the path.
			ThermoUndoFileAndDocManager.getInstance().makeFileAdditionUndoable(result.file, numFoldersCreated);
			
			assert result.file.exists();
			return result;
		} catch (FileCreator.FileAlreadyExistsException e) {
			// The name was just checked to be free, so finding the file present means the
			// workspace and the filesystem disagree.
			throw new CreateNewComponentException("Out of sync with filesystem: " + path, e);
		} catch (FileCreator.FileCreatorException e) {
			throw new CreateNewComponentException("Failed to create new component file: " + path, e);
		} finally {
			ProjectFixer.ignoreThisFile = null;
		}
	}
	
	/**
	 * Attempt to find a decent name for the new skin instances class, if the requested name
	 * is already taken.
	 * 
	 * @param project
	 *            Where to create the skin component.
	 * @param requestedQName
	 *            The hopefully short-and-sweet name that was requested.
	 */
	public static String getUniqueClassName(IProject project, String requestedQName) {
		// The limit passed works out to 5, since Integer.MAX_VALUE has ten digits. The split gives
		// the name without its trailing number, plus that number or null.
		Pair<String, Integer> splitName = TextUtils.removeTrailingNumber(requestedQName, Integer.toString(Integer.MAX_VALUE).length() - 5); 

		final String baseName = splitName.getLeft();
		Integer numSuffix = splitName.getRight();
		
		// Tries up to 10001 candidates. Without a number the bare name comes first, then 2, 3 and
		// on, so components.Foo is followed by components.Foo2; with a number n the tries run n,
		// n+1 and upward.
		for (int attempts = 0;attempts  <= 10000; attempts++) {
			String classQualifiedName = baseName;
			if (numSuffix != null) 
				classQualifiedName += numSuffix;
			
			IPath path = getPathForClassname(project, classQualifiedName);
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
			// A candidate is accepted only if no workspace file exists at its path and the name
			// passes the MXML component name check for all conflict kinds.
			if (!file.exists() && FCFlexFilenames.isValidFlexComponentName(file, FCFlexFilenames.FileTypes.MXML, FCFlexFilenames.ConflictCheck.CHECK_ALL_CONFLICTS).isOK) 
				return classQualifiedName;
			
			if (numSuffix == null) {
				numSuffix = 2;
			} else {
				numSuffix++;
			}
		}
		
		throw new IllegalArgumentException("Bad component nameHint");
	}
	
	/**
	 * Runs the file creation in a modal context without progress reporting.
	 */
	static class MyRunner implements IRunnableContext {
		/**
		 * Ignores the cancelable flag and runs the runnable through ModalContext on the default
		 * display, with a monitor that reports nothing.
		 */
		public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {
			IProgressMonitor monitor = new NullProgressMonitor();
			Display display = Display.getDefault();
			
			ModalContext.run(runnable, fork, monitor, display);
		}		
	}
	
	public CreateNewComponentResult createComponentWithBaseClass(IDesignModelContext dmContext, NameHint nameHint, String baseClassQualifiedName) throws CreateNewComponentException {
		// The file body comes from the component template built around a Group tag.
		InputStream fileContents = getNewFileContents(dmContext);
		return createComponentWithContents(dmContext.getProject(), nameHint, fileContents);
	}

	/**
	 * Create the new file and open it in an MXML editor.
	 */
	public IBaseMXMLModel createComponentWithBaseClassAndOpen(IDesignModelContext dmContext, NameHint nameHint, String baseClassQualifiedName) throws CreateNewComponentException {
		CreateNewComponentResult createResult = createComponentWithBaseClass(dmContext, nameHint, baseClassQualifiedName);
		
		Exception err = null;
		try {
			IBaseMXMLModel newModel = WorkspaceManager.getInstance().getBaseModelForProjectFile(createResult.file);
			
			// Create a root of the base class so the new component is a subclass:
			newModel.newRoot(dmContext.getNamespaceHelper().getTagForClass(baseClassQualifiedName));
			return newModel;
		} catch (ModelEditException e) {
			err = e;
			// This null is never returned: the finally block sees err set and throws, and in Java
			// that replaces the pending return.
			return null;
		} finally {
			// Clean up:
			if (err != null) {
				try {
					// The half-made file is deleted first; a failed delete is only logged, so the
					// original failure is still the one thrown.
					createResult.file.delete(true, new NullProgressMonitor());
				} catch (CoreException e) {
					Activator.log("Failed to clean up new file after failing to create and open file: " + createResult.file, e);
				}
				
				throw new CreateNewComponentException("Failed to create and open new file: " + createResult.file, err);
			}
		}
	}

	/**
	 * Appends one segment per dot-separated part of the name to the first source folder and adds
	 * an mxml extension: components.FooSkin under /proj/src becomes
	 * /proj/src/components/FooSkin.mxml.
	 */
	private static IPath getPathForClassname(IProject project, String skinClassQualifiedName) {
		
		IActionScriptProject asProject = FlexProjectManager.getActionScriptOrFlexProject(project);
		IContainer[] sourceContainers = asProject.getSourceContainers();
		assert sourceContainers.length > 0;
		
		// With several source folders the first is used, and the warning carries a fresh exception
		// for the caller's stack trace.
		if (sourceContainers.length > 1) 
			Activator.log("Warning: there are more than one source folders in this project. Choosing one arbitrarily...", new Exception());
		
		IPath newComponentPath = sourceContainers[0].getFullPath();
		
		for (String qnameSegment : skinClassQualifiedName.split("\\."))
			newComponentPath = newComponentPath.append(qnameSegment);
		
		return newComponentPath.addFileExtension("mxml");
	}
	

	private InputStream getNewFileContents(IDesignModelContext context) {
		// The container tag is always spark.components.Group, resolved to its XML name and
		// namespace with the prefix suggested for that namespace.
		XMLName baseTag = context.getNamespaceHelper().getTagForClass("spark.components.Group");
		TagInfo groupTag = new TagInfo(baseTag.getName(), NamespaceUtils.getSuggestedPrefixForNamespace(baseTag.getXmlNamespace()), baseTag.getXmlNamespace());
		
		FlexFileTemplatesParameterTable parameterTable = new FlexFileTemplatesParameterTable();
		
		parameterTable.setAttributeValue("com.adobe.flexbuilder.project.filetemplates.parameters.wizard_attributes", IMXMLConstants.emptyString);
		parameterTable.setAttributeValue("com.adobe.flexbuilder.project.filetemplates.parameters.container_tag", groupTag);

		
		// Expands the new MXML component template with these parameters for the project, and
		// returns the text as a stream for FileCreator.
		String fileContent = FlexProjectManager.getFileTemplateContent(
				"com.adobe.flexide.mxml.core.filetemplates.new_mxml_component", 
				FlexProjectManager.getActionScriptOrFlexProject(context.getProject()), 
				parameterTable);
		
		return EclipseInternal.getStringBufferInputStream(fileContent);
	}
}
