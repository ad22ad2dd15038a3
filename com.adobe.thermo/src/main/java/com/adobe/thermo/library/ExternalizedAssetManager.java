package com.adobe.thermo.library;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IArray;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.util.ProjectUtil;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.flexide.exportimport.library.AssetDescriptor;
import com.adobe.flexide.exportimport.library.AssetReferenceSearch;
import com.adobe.thermo.Activator;
import com.adobe.thermo.core.desdev.PartialCompatibilityManager;
import com.adobe.thermo.core.desdev.ThermoDesDevMessages;
import com.adobe.thermo.core.flashviews.FlexDialogResultHandler;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.preferences.DSMASettingPrefs;
import com.adobe.thermo.project.ProjectModelSharingAdapter;
import com.adobe.thermo.undo.ThermoUndoSystem;
import com.adobe.thermo.utils.MXMLModelQueries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * When enabled, manages externalizing and embedding assets as well as keeping track of the state
 */
public class ExternalizedAssetManager {

	/**
	 * Key in the warning dialog's result map whose Boolean value is saved as the
	 * "thermo.pref.dsma.linked" setting.
	 */
	private static final String DONT_ASK_AGAIN_OPTION = "dontAskSetting";

	private static ExternalizedAssetManager _instance = new ExternalizedAssetManager();
	/**
	 * Also the name of the project preference node that holds the externalized settings, and the
	 * label of the undo transaction in externalizeAsset.
	 */
	private String commandName = "com.adobe.thermo.ExternalizedAssetManager";

	// Quickly tracks Map of String(name), Boolean(isExternalized)
	private Map<String, Object> publishData;

	private Preferences externalizedPrefs;

	private String embedBeginningStr = "@Embed('";
	private String embedClosingStr = "')";

	public static ExternalizedAssetManager getInstance() {
		return _instance;
	}

	public ExternalizedAssetManager() {
		initializeExternalizedPreferences();
	}	
	
	/**
	 * Primary method to set an asset's externalized status to true or false.
	 * @param assetFile The IFile for the asset to be externalized or de-externalized
	 * @param externalize  true to externalize (link) the asset, false to embed it
	 * @param forceDontShowWarningDialog  true to skip the linked asset warning dialog
	 */
	public void externalizeAsset(IFile assetFile, boolean externalize, boolean forceDontShowWarningDialog) throws CoreException {
		
		// Do a null check to make sure we've got a good reference to work with
		if (assetFile == null) {
			GlobalLog.log("ExternalizedAssetManager: null file referenced passed in.");
			return;
		}
		
		// Only files inside an "assets/" folder can be linked or embedded by this manager
		if (convertPathToLocal(assetFile.getFullPath().toString()) == null
				|| convertPathToLocal(assetFile.getLocation().toString()) == null) {
			GlobalLog.log("ExternalizedAssetManager: file is not within an assets folder.");
			return;
		}
		
		// Reloads publishData from the project preferences, so the checks below see the currently
		// stored state.
		initializeExternalizedPreferences();
		
		// The dialog comes before any model change. Dismissing it (null result) returns with
		// nothing modified.
		if (!forceDontShowWarningDialog) {
			// If we're supposed to show dialogs (not in an automatic program), and our DSMA settings aren't already saved.
			if ( !WorkspaceManager.getInstance().getSuppressDialogs() &&
				!DSMASettingPrefs.getInstance().getDsmaSettingForKey("thermo.pref.dsma.linked") ) {
				
				// Launch warning dialog
				if (externalize) {
					Map<String, Object> initialData = new HashMap<String, Object>();
					initialData.put("path", assetFile.getLocation().toString());
					FlexDialogResultHandler resultHandler = FlexDialogManagerInterface.getInstance().doModal("ConvertToLinkedAssetWarning", initialData);
					
					Map<String, Object> resultData = (Map<String, Object>)resultHandler.getData();

					if (resultData == null)
						return;
					if (resultData.containsKey(DONT_ASK_AGAIN_OPTION))
						DSMASettingPrefs.getInstance().setDsmaSettingForKey("thermo.pref.dsma.linked", (Boolean)resultData.get(DONT_ASK_AGAIN_OPTION));
				}
			}
		}
		
		// Fetch image source, images always have "source" property when modeled in MXML model.
		IPath imageSourceToFind = assetFile.getFullPath();
		// The flag is inverted again inside getImageInstances, so the search receives the
		// externalize value itself.
		List<IBaseComponentInstance> imageInstances = getImageInstances(imageSourceToFind.toString(), !externalize);

		// Synchronize on the model model with a block
		synchronized ( CMFactory.getLockObject() ) {
			// Get AssetDescriptor for image to be externalized or embedded
			AssetDescriptor assetSrc = new AssetDescriptor(imageSourceToFind, !externalize);
			AssetReferenceSearch search = new AssetReferenceSearch(assetSrc);
			List<AssetReferenceSearch.MatchOccurrence> occurrences = search.getOccurrences();
			
			// Confirm the state we're trying to change is possible
			PartialCompatibilityManager pcm = WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager();
			// Every reference to the asset must be in a compatible file. One incompatible file
			// aborts the whole change before the undo transaction opens, so nothing is left half
			// converted.
			for (AssetReferenceSearch.MatchOccurrence o : occurrences) {
				// If we find any that are not compatible, show dialog, exit silently if dialogs are suppressed
				if (!pcm.isCompatible(o.file))
				{
					if (!WorkspaceManager.getInstance().getSuppressDialogs()) {
						// Let user know the change isn't possible
						WorkspaceManager.IFlexAlertHelper alertHelper = WorkspaceManager.getInstance().getFlexAlertHelper();
						String alertMessage = externalize ? "Compatibility.linkedImagesAlertMessage" : "Compatibility.embeddedImagesAlertMessage";
						alertHelper.showError(ThermoDesDevMessages.getString("Compatibility.alertTitle"), ThermoDesDevMessages.getString(alertMessage));
					}
					return;
				}
			}

		}

		// A filesystem location rather than the workspace path. The helpers below reduce it to its
		// "assets/..." suffix.
		String absolutePath = assetFile.getLocation().toString();

		// Update all references to the asset within a single undo transaction
		ThermoUndoSystem.getInstance().beginUndoTransaction(commandName);
		// Instance sources, dataList rows and the stored setting all change inside one undo
		// transaction. The finally block closes the transaction even if a step throws.
		try {
			updateSourcePropertyOnInstances(imageInstances, absolutePath, !externalize);
			externalizePathsWithinDatalists(absolutePath, externalize);
			
			// Add externalized setting
			getInstance().setPersistentExternalizedSetting(absolutePath, externalize);

			// Caution!! Force externalized info to Project Node here
			IActionScriptProject project = UIModel.getInstance().getCurrentActionScriptProject();
			// Resolved from the location again, so a file outside the workspace only gets logged
			// and its project node is left unchanged.
			IFile file = (IFile)ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(absolutePath));
			if (file != null && file.exists()) {
				ProjectModelSharingAdapter.getAdapter(project).setExternalizedStateOnNode(file.getProjectRelativePath(), externalize);
			} else {
				GlobalLog.log(new StringBuilder().append("ExternalizedAssetManager: couldn't find file with path ").append(absolutePath).toString());
			}
		} finally {
			ThermoUndoSystem.getInstance().endUndoTransaction();
		}
	}
	
	/**
	 * Isolates whether or not these asset externalization commands can be displayed or not
	 * @param path  Path referencing location of file that we are checking if we can externalize
	 * @return True if we can externalize this file, otherwise false
	 */
	public boolean isExternalizeItemEnabled(String path) {
		// Accepts only gif, jpg, jpeg and png, ignoring case. "a.PNG" gives true, "a.bmp" and "a"
		// (no extension) give false.
		IPath filePath = new Path(path);
		// Eligible gif jpg png file extensions 
		String ext = filePath.getFileExtension();
		if (ext == null || "".equals(ext)) {
			return false;
		} else {
			if (!ext.equalsIgnoreCase("gif") && !ext.equalsIgnoreCase("jpg") && !ext.equalsIgnoreCase("png")
					&& !ext.equalsIgnoreCase("jpeg")) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Determine if a particular asset is currently set to be externalized when publishing.
	 * @return  True if this asset is currently set to be externalized, otherwise false.
	 */
	public boolean isExternalized(IPath fullPath) {
		// fullPath must be non-null. A path with no "assets/" segment is never externalized.
		initializeExternalizedPreferences();
		String localPath = convertPathToLocal(fullPath.toString());
		
		// If this path is not from the assets dir, return false.
		if (localPath == null)
			return false;
		
		// Quick check to see if this exists in our Map
		if (publishData.containsKey(localPath))
			return true;
		
		return false;
	}

	/**
	 * If an externally linked file is moved within the project, clear the old and add the new to publishData map
	 * @param source
	 * @param dest
	 */
	public void renameExternalizedFile(String source, String dest) {
		// source and dest are project-relative paths. Nothing happens unless source is currently
		// externalized.
		if (isExternalized(new Path(source))) {
			IProject curProj = UIModel.getInstance().getCurrentActionScriptProject().getProject();
			IFile srcFile = curProj.getFile(source);
			IFile destFile = curProj.getFile(dest);

			// The destination is added before the source is removed, both in one supplemental undo
			// transaction.
			ThermoUndoSystem.getInstance().beginSupplementalUndoTransaction("rename a previously externalized file");
			try {
				setPersistentExternalizedSetting(destFile.getLocation().toString(), true);
				setPersistentExternalizedSetting(srcFile.getLocation().toString(), false);
			} finally {
				ThermoUndoSystem.getInstance().endSupplementalUndoTransaction();
			}
		}
	}
	
	/**
	 * True only for a BitmapImage whose source decodes to a file that is not yet externalized and
	 * has an image extension.
	 */
	public boolean canExternalizeSource(IInstance instance) {
		// Make sure this instance is a Spark.BitmapImage
		if( instance instanceof IComponentInstance && ((IComponentInstance)instance).isInstanceOf("spark.primitives.BitmapImage") ) {
			IFile source = MXMLModelQueries.decodeSource(((IComponentInstance)instance));
			if (source != null) {
				IPath sourcePath = source.getLocation();
				if (!isExternalized(sourcePath) && isExternalizeItemEnabled(sourcePath.toString()))
					return true;
				else
					return false;
			}
		}
		return false;
	}
	
	/**
	 * Use the design model (and edit session), to modify a BitmapImage's source property to indicate its an externalized asset.
	 * This externalization is verified prior to recording the change in preferences.
	 * @param item  The BitmapImage object that will have its source modified to indicate external asset 
	 */
	public void externalizeSource(IInstance item) {
		// Test for BitmapImage should be done upstream
		assert ( item instanceof IComponentInstance && item.isInstanceOf("spark.primitives.BitmapImage") );

		// Get path in question
		IFile asset = MXMLModelQueries.decodeSource((IComponentInstance)item);
		
		assert asset != null;

		// Always passes false for the dialog override, so the warning dialog can appear here. A
		// CoreException is only logged.
		try {
			externalizeAsset(asset, true, false);
		} catch (CoreException e) {
			GlobalLog.log(new StringBuilder()
					.append("ExternalizedAssetManager: Core exception caught while externalizing asset: ")
					.append(e.getLocalizedMessage()).toString());
		}
	}

	/**
	 * Save externalization setting for a particular path, keyed by its path local to the assets directory,
	 * and record the change in the undo history.
	 * @param path  String representation of full file path to the file in question
	 * @param isExternalized  true if externalized setting is desired, false to remove entry
	 */
	public void setPersistentExternalizedSetting(String path, boolean isExternalized) {	
		// The key is the "assets/..." suffix. Two files with the same suffix under different roots
		// share one entry.
		String localPath = convertPathToLocal(path);
		if (localPath == null)
			return;
		externalizedPrefs = getPreferences(false);
		
		/**
		 * The eclipse preferences can be in an illegal state, in which case the preferences are re-initialized.
		 */
		try {
			// Syncing first picks up changes stored elsewhere before this write. An
			// IllegalStateException from a removed node leads to a reload instead.
			if (null != externalizedPrefs) {
				externalizedPrefs.sync();
			} else {
				// If void, re-init preferences and try again
				initializeExternalizedPreferences();
			}
		} catch (BackingStoreException e) {
			GlobalLog.log("ExternalizedAssetManager cannot access Eclipse preferences to set state.");
		} catch (IllegalStateException e) {
			initializeExternalizedPreferences();
		}

		if (isExternalized) {
			// Add
			publishData.put(localPath, isExternalized);
			externalizedPrefs.putBoolean(localPath, isExternalized);
		} else {
			// Remove
			publishData.remove(localPath);
			externalizedPrefs.remove(localPath);
		}

		try {
			// The undo record in the finally block is added even when flushing fails.
			externalizedPrefs.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		} finally {
			// Create undable command to add to undo history
			IFile file = (IFile) ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(path));
			ThermoLinkedImageUndo linkedImgUndo;
			
			// The file goes in the first constructor slot when externalizing and in the second
			// when removing.
			if (isExternalized) {
				linkedImgUndo = new ThermoLinkedImageUndo("ExternalizedAssetManager", file, null);
			} else {
				linkedImgUndo = new ThermoLinkedImageUndo("ExternalizedAssetManager", null, file);
			}

			if (null != linkedImgUndo)
				ThermoUndoSystem.getInstance().getHistory().add(linkedImgUndo);
		}
	}
	
	/**
	 * Converts an embedded source="/assets/..." property value into a Linked source="asset" value
	 * @param path	Relative path of asset being converted
	 * @return  Path that's directly usable for linked source properties
	 */
	public String generateLinkedAssetPath(String path) {
		// change @Embed('assets/ouch4.jpg') --> assets/ouch4.jpg
		if (path.contains(embedBeginningStr))
			path = path.replace(embedBeginningStr, IMXMLConstants.emptyString);
		// Example: "@Embed('/assets/a.jpg')" becomes "/assets/a.jpg" and then "assets/a.jpg". The
		// path must not be empty, because substring(0,1) is taken.
		if (path.contains(embedClosingStr))
			path = path.replace(embedClosingStr, IMXMLConstants.emptyString);
		
		// Don't store path with embedded directory designator
		if (path.substring(0,1).equals("/"))
			path = path.substring(1, path.length());
		
		return path;
	}
	
	/**
	 * Converts source="assets/..." or "/assets..." property value into a embedded source="@Embed('/assets/...')" value
	 * @param path	Relative path of asset being converted
	 * @return  Path that's directly usable for embedded source properties
	 */
	public String generateEmbeddedAssetPath(String path) {
		String newEmbeddedPath = IMXMLConstants.emptyString;
		
		// Example: "assets/a.jpg" becomes "/assets/a.jpg" and then "@Embed('/assets/a.jpg')". A
		// path shorter than two characters gets no leading slash.
		if (path.length() >= 2 && !path.substring(0,1).equals("/"))
			path = new StringBuilder().append("/").append(path).toString();
		
		if (!path.startsWith(embedBeginningStr))
			newEmbeddedPath = new StringBuilder().append(embedBeginningStr).append(path).toString();
		if (!path.endsWith(embedClosingStr))
			newEmbeddedPath = newEmbeddedPath.concat(embedClosingStr);
		
		return newEmbeddedPath;
	}

	/**
	 * Fetches all Spark.primitives.BitmapImage instances from all mxml files in the current project
	 * which have an source attribute value that matches the asset path being modified
	 * @param path String representation of asset being embedded or un-embedded
	 * @param swapImageForBitmapImage Pass in true if the asset is being embedded
	 * @return  List of instances that are using this image and must externalize
	 */
	private List<IBaseComponentInstance> getImageInstances(String path, Boolean swapImageForBitmapImage) {
		
		List<IBaseComponentInstance> imageInstances = null;
		
		// Acquire Model object lock & sync files with model
		synchronized ( CMFactory.getLockObject() ) {
			
			Map<String, IBaseMXMLModel> modelCache = new HashMap<String, IBaseMXMLModel>();
			// Find all instances in all MXML files
			String classToSearchFor = "spark.primitives.BitmapImage";
			try {
				// The search uses the "assets/..." suffix, and the flag is flipped back to mean
				// "externalizing". A CoreException leaves the result null.
				imageInstances = findInstancesForPropertyNameValueMatch(classToSearchFor, "source", convertPathToLocal(path), !swapImageForBitmapImage, modelCache);
			} catch (CoreException e) {
				e.printStackTrace();
			} finally {
				// empty our model cache, so as not to blow the heap
				modelCache.clear();
			}
		}
		return imageInstances;
	}

	/**
	 * Find and return all mxml item instances which have a propertyName whose value contains the
	 * given propertyValue
	 * @param instanceQName  qualified class name of the instances to search for
	 * @param propertyName
	 * @param propertyValue
	 * @param doExternalize If true, we are externalizing, otherwise we're embedding and exclude property values that already contain "@Embed"
	 * @param modelCache  Map of current models that may be needed
	 * @return List of mxml item instances
	 * @throws CoreException 
	 */
	private List<IBaseComponentInstance> findInstancesForPropertyNameValueMatch(String instanceQName,
			String propertyName, String propertyValue, Boolean doExternalize, Map<String, IBaseMXMLModel> modelCache) throws CoreException {
		
		// Matching is by substring. A value of "assets/a.png" also matches any source that merely
		// contains it.
		List<IBaseComponentInstance> result = new ArrayList<IBaseComponentInstance>();

		assert instanceQName != null;
		assert propertyName != null;
		assert propertyValue != null;
		if (modelCache == null) {
			modelCache = new HashMap<String, IBaseMXMLModel>();
		}
		
		// Java monitors are reentrant, so callers that already hold this lock can call in without
		// deadlocking.
		synchronized ( CMFactory.getLockObject() ) {

			for (IFile mxmlFile : ProjectUtil.getMXMLFiles(UIModel.getInstance().getCurrentProject())) {
				IBaseMXMLModel model = null;
				
				// add model to cache if it's not already in the hash table
				if (!modelCache.containsKey(mxmlFile.getFullPath().toPortableString())) {
					try {
						if (mxmlFile.exists()) {
							model = WorkspaceManager.getInstance().getBaseModelForProjectFile(mxmlFile);
							
							// Sync the model with its source and add it to a cache mapped to the filename
							model.getTextProvider().syncToSource();
							modelCache.put(mxmlFile.getFullPath().toPortableString(), model);
						}
					} catch (Exception e) {
						// Log and skip files whose model can't be loaded
						GlobalLog.log(new StringBuilder().append("Error loading design model for ").append(mxmlFile).toString());
					}
				}

				model = modelCache.get(mxmlFile.getFullPath().toPortableString());
				if (model != null) {
					for (IComponentInstance ci : model.findComponentInstanceByClassname(instanceQName)) {
						String foundPropertyValue = ci.getPropertyStringValue(propertyName);
						if (foundPropertyValue != null && foundPropertyValue.contains(propertyValue)) {
							if (doExternalize) {
								result.add((IBaseComponentInstance) ci);
							} else {
								// When embedding, sources that are already @Embed'd are left out
								// so they are not wrapped twice.
								if (!foundPropertyValue.contains("@Embed"))
									// Only included item if it not already @Embed'd
									result.add((IBaseComponentInstance) ci);
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Converts an absolute path into a path local to the assets folder, including this root
	 * folder.  This is currently done by searching for the string "assets/" and returning the substring
	 * starting from that index until the end of the string.
	 * A null return string indicates that the path passed in was null (improper), or that the path didn't
	 * contain the char sequence "assets/"
	 * @param path  String representation of absolute file path that precedes the /assets directory
	 * @return  String starting with "assets/", null if there's no occurrence found
	 */
	private String convertPathToLocal(String path) {
		String result = null;
		if (path != null) {
			// lastIndexOf keeps the innermost "assets/" segment. Example:
			// "/work/proj/src/assets/img/a.png" gives "assets/img/a.png". With no such segment the
			// result is null.
			int idx = path.lastIndexOf("assets/");
			
			// Make sure we have an occurrence
			if (idx < 0)
				return null;
			
			result = path.substring(idx, path.length());
			
			// Ensure there's no starting slash
			if (result.substring(0, 1) == "/")
				result = result.substring(1);
		}
		
		return result;
	}

	private Preferences getPreferences(boolean create) {
		IProject project = UIModel.getInstance().getCurrentProject();
		if (project == null) {
			return null;
		}
		if (create) {
			// Only the create branch builds the project-scope node "com.adobe.thermo"/commandName.
			return (new ProjectScope(project)).getNode("com.adobe.thermo").node(commandName);
		}
		// Walk the existing nodes only, so that no node gets created
		Preferences node = Platform.getPreferencesService().getRootNode().node("project");
		try {
			String[] s = { project.getName(), "com.adobe.thermo", commandName };
			for (int i = 0; i < s.length; i++) {
				if (!node.nodeExists(s[i])) {
					return null;
				}
				node = node.node(s[i]);
			}
		} catch (BackingStoreException e) {
			Activator.log("Could not read project settings", e);
			return null;
		}
		return node;
	}
	

	/**
	 * Initialize the externalized preferences if not already done, create if this project doesn't have preferences yet
	 */
	private void initializeExternalizedPreferences() {
		externalizedPrefs = getPreferences(false);
		// A fresh map on every call, so entries removed from the store elsewhere disappear here
		// too. Stored keys with unreadable values count as true.
		publishData = new HashMap<String, Object>();
		
		try {
			if (null != externalizedPrefs) {
				// Load values from preferences to Map for easy/quick access
				for (String name : externalizedPrefs.keys())
					publishData.put(name, externalizedPrefs.getBoolean(name, true));
			} else {
				// If void, then add preferences and try again
				externalizedPrefs = getPreferences(true);
			}
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Iterate through all mxml files in the current project and switch dataList references to the asset to the correct value
	 * Ofcourse this is only possible if the property being changed is a string/embedded value ("abc.jpg" or @Embed("/assets/abc.jpg")).
	 * @param path String representation of asset being used by a dataList item.
	 * @param externalize  If true is passed in, need to switch to linked path, otherse if refernce is to /assets/... then switch to embedded
	 */
	private void externalizePathsWithinDatalists(String path, Boolean externalize) {
		Map<String, IBaseMXMLModel> modelCache = new HashMap<String, IBaseMXMLModel>();
		
		// Acquire Model object lock & sync files with model
		synchronized ( CMFactory.getLockObject() ) {
			try {
				// The local path may be null when the asset is outside an "assets/" folder. The
				// assert in the callee covers only that.
				externalizeSparkListImageReferences(convertPathToLocal(path), externalize, modelCache);
			} catch (CoreException e) {
				GlobalLog.log("Error externalizing or embedded an object referenced in dataList.");
			}
		}	
	}


	/**
	 * Iterate through a list of component instances and swap their path value to reflect either embedded or linked
	 * @param imageInstances List of instances referencing this image that need to have their source values updated
	 * @param path String representation of asset being embedded or un-embedded
	 * @param doEmbed Pass in true to embed asset, pass in false if externalizing asset
	 */
	private void updateSourcePropertyOnInstances(List<IBaseComponentInstance> imageInstances, String path, Boolean doEmbed) {
		
		String newPropertyPath = null;
		ArrayList<IComponentInstance> itemsToSelect = new ArrayList<IComponentInstance>();
		ISelectionManager sm = WorkspaceManager.getSelectionManager(UIModel.getInstance().getCurrentMXMLModel());		

		try {
			// Synchronize with CMFactory before editing!
			synchronized ( CMFactory.getLockObject() ) {
				for (IBaseComponentInstance imageInstance : imageInstances) {
						newPropertyPath = path;
						// Every instance gets the same value, built from the asset's "assets/..."
						// suffix rather than from the instance's current source.
						newPropertyPath = (doEmbed) ? generateEmbeddedAssetPath(convertPathToLocal(newPropertyPath)) : generateLinkedAssetPath(convertPathToLocal(newPropertyPath));
						// Sets the source in every state of the instance, not only the current
						// one.
						ItemUtils.setSourcePropertyAllStates(imageInstance, newPropertyPath);
				}
			}
			sm.add(itemsToSelect);
		} catch (ModelEditException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Iterate through list instances in all mxml files of the current project, and search for source values which contain the given propertyValue.
	 * @param propertyValue  Path value of asset which has been added or removed as a BitmapImage
	 * @param doExternalize  true if asset is being externalized, otherwise we assume that it's being embedded
	 * @param modelCache  Cache of models that may be used to prevent re-forms from occuring two-many times
	 * @throws CoreException
	 */
	private void externalizeSparkListImageReferences(String propertyValue, Boolean doExternalize, Map<String, IBaseMXMLModel> modelCache) throws CoreException {
		assert propertyValue != null;
		if (modelCache == null) {
			modelCache = new HashMap<String, IBaseMXMLModel>();
		}

		// Acquire Model object lock & sync files with model
		synchronized ( CMFactory.getLockObject() ) {
			IBaseMXMLModel model = null;
			for (IFile mxmlFile : ProjectUtil.getMXMLFiles(UIModel.getInstance().getCurrentProject())) {
				// add model to cache if it's not already in the hash table
				if (!modelCache.containsKey(mxmlFile.getFullPath().toPortableString())) {
					try {
						if (mxmlFile.exists()) {
							model = WorkspaceManager.getInstance().getBaseModelForProjectFile(mxmlFile);
							
							// Sync the model with its source and add it to a cache mapped to the filename
							model.getTextProvider().syncToSource();
							modelCache.put(mxmlFile.getFullPath().toPortableString(), model);
						}
					} catch (Exception e) {
						// Log and skip files whose model can't be loaded
						GlobalLog.log(new StringBuilder().append("Error loading design model for ").append(mxmlFile).toString());
					}
				}

				model = modelCache.get(mxmlFile.getFullPath().toPortableString());

				if (model != null) {

					// Only spark.components.List instances with a dataProvider property are
					// visited.
					for (IComponentInstance ci : model.findComponentInstanceByClassname("spark.components.List")) {
						if (ci.hasProperty("dataProvider")) {
							IComponentInstance dataProvider = (IComponentInstance) ci.getPropertyValue("dataProvider");
							
							if (dataProvider != null) {
								checkAndExternalizeMatchedDataProviderSource(propertyValue, doExternalize, dataProvider);
							}
						}
					}
				}
			}
		}
	}


	/**
	 * If a path within the dataProvider's source array is found to contain the given propertyValue, then embed or externalize that path.
	 * @param propertyValue  Path value of asset which has been added or removed as a BitmapImage
	 * @param doExternalize  true if asset is being externalized, otherwise all non "@Embed" items will be embedded.
	 * @param dataProvider  The dataProvider whose source array will be iterated through for path comparison
	 */
	private void checkAndExternalizeMatchedDataProviderSource(String propertyValue, Boolean doExternalize, IComponentInstance dataProvider) {
		// Only component rows of the dataProvider's "source" array are checked, and every property
		// of each row is compared as a string.
		IArray dataArray = dataProvider.getArrayAccessor("source");
		for (int i = 0; i < dataArray.size(); i++) {
			IMXMLItem row = dataArray.get(i);
			if (row instanceof IComponentInstance) {
				IComponentInstance myItem = (IComponentInstance) row;
				
				for (IMXMLProperty itemProp : myItem.getProperties()) {
					String itemPropertyValue = itemProp.getValue().toString();

					if (itemPropertyValue.contains(propertyValue)) {
						// Set the new value to either embedded or linked, depending on external flag value
						if (doExternalize) {
							try {
								// propertyValue is already the "assets/..." suffix, so the linked
								// form keeps it unchanged.
								myItem.setProperty(itemProp.getPropertyName(), generateLinkedAssetPath(propertyValue));
							} catch (ModelEditException e) {
								// Swallow exception with warning, not knowing what kind of failures might occur
								GlobalLog.log("Unabled to externalize datalist referenced image.");
							}
						} else {
							// Values already containing "@Embed" are skipped, so embedding twice
							// leaves them as they are.
							if (!itemPropertyValue.contains("@Embed")) {
								try {
									myItem.setProperty(itemProp.getPropertyName(), generateEmbeddedAssetPath(propertyValue));
								} catch (ModelEditException e) {
									// Swallow exception with warning, not knowing what kind of failures might occur
									GlobalLog.log("Unabled to embed datalist referenced image.");
								}
							}
						}

					}
				}
			}
		}
	}

}
