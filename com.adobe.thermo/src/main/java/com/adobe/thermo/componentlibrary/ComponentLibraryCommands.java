package com.adobe.thermo.componentlibrary;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.ExternalComponentCreator;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.project.FlexBuilderInstallation;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.util.PathUtils;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fcproject.FCFlexFilenames;
import com.adobe.thermo.componentspanel.ComponentsCommands;
import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.workspace.ComponentLibraryManager;
import com.adobe.thermo.core.workspace.ComponentsLibraryDataModel;
import com.adobe.thermo.core.workspace.IComponentLibrary;
import com.adobe.thermo.core.workspace.ILibraryComponent;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.library.ExportLibraryOperation;
import com.adobe.thermo.library.LibraryCommands;
import com.adobe.thermo.library.ThermoImportLibraryOperation;
import com.adobe.thermo.models.UIModel;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Singleton created when the class loads. The constructor registers it with
 * ExternalComponentCreator under its class name.
 */
public class ComponentLibraryCommands implements IRemoteObjectImplementation, ExternalComponentCreator.IExternalComponentCreator
{
	/**
	 * Used both as the folder name on disk and as the library name for lookups. The workspace
	 * project opened for FPO assets is looked up by this same name.
	 */
	private static final String DEFAULT_PATTERN_LIBRARY =	"DefaultPatternLibrary"; 
	public static ComponentLibraryCommands getInstance()
	{
		return _instance;
	}
	
	private static ComponentLibraryCommands _instance = new ComponentLibraryCommands();
	
	private ComponentLibraryCommands()
	{
		ExternalComponentCreator.addExternalCreator(this.getClass().getName(), this);
	}
	
	private ComponentsLibraryDataModel model = ComponentsLibraryDataModel.getInstance();

	private static final String UNIQUE_SRC_DIR_FXPL = "fx_temp_src_dir_987654321_4.fxpl";
	
	/**
	 * Natives load first, then the FPO placeholder and chart libraries, then the pattern library
	 * from disk.
	 */
	public void initialize()
	{
		loadDefaultNativeComponents();
		loadFPOComponentLibrary();
		loadDefaultPatternLibrary();	
	}
	
	@Synchronous
	@RemoteFunction @Command
	public List<List<String>> getCommonComponentLibraryData()
	{
		return model.getComponents();
	}
	
	@RemoteFunction @Command @Synchronous
	public List<Object> getCommonComponentCategories()
	{
		ArrayList<String> categories = new ArrayList<String>();
		
		for(ComponentsLibraryDataModel.CategoryTag tag : model.getCategories())
			categories.add(tag.toString());

		return Arrays.asList(categories.toArray());
	}
	
	/**
	 * Argument layout: 0 is x, 1 is y, and 2 and 5 go to the component lookup. Coordinates are
	 * rounded, e.g. "12.6" -> 13.0. Any exception, including a missing index or an unparsable
	 * number, is logged as fatal and not rethrown.
	 */
	public void createComponentWithArguments(List<String> inArguments)
	{
		try
		{
			double xLocation = Double.parseDouble(inArguments.get(0));
			double yLocation = Double.parseDouble(inArguments.get(1));
			
			xLocation = Math.round(xLocation);
			yLocation = Math.round(yLocation); 
			
			ILibraryComponent component = ComponentLibraryManager.getInstance().getComponent(inArguments.get(2), inArguments.get(5));
			// An unknown component returns without switching tools.
			if(component == null)
				return;
			
			createInstanceInProject(component, xLocation, yLocation);
			UIModel.getInstance().setCurrentTool(Integer.toString(UIModel.SELECT_TOOL));
		} catch (Exception e ) {
			GlobalLog.logFatal("createComponentFailed", e);
		}
	}
   
	@Command
	public void createLibraryComponent(ILibraryComponent component, double xLocation, double yLocation)
	{
		createInstanceInProject(component, xLocation, yLocation);
	}

	/**
	 * FPO components are handled first. Natives are passed on as [x, y, qualified name]. Any other
	 * kind creates nothing.
	 */
	private void createInstanceInProject(ILibraryComponent component, double xLocation, double yLocation)
	{
		String componentQualifiedNAme = component.getQualifiedName();
		List<String> inArguments = new ArrayList<String>();
		inArguments.add(String.valueOf(xLocation));
		inArguments.add(String.valueOf(yLocation));
		
		if(component instanceof FPOComponent)
		{
			try 
			{
				createFPOAssetAt(component, xLocation, yLocation);
			} 
			catch (CoreException e) 
			{
				GlobalLog.log("CoreException, couldn't create FPO component " +
						component + " error: " + e.getLocalizedMessage());
			}
			
			return;
		}
		
		if(component instanceof NativeComponent)
		{
			inArguments.add(componentQualifiedNAme);
			ComponentsCommands.getInstance().createComponentWithArguments(inArguments);
			return;
		}
		
		//TODO TODO TODO creating instances of the other sorts is still a mystery..
	}
	
	private void createFPOAssetAt(ILibraryComponent component, 
						       double xLocation, 
						       double yLocation)
									throws CoreException 
	{
		assert(component instanceof FPOComponent);
		
		//this will *always* have a valid asset file attached to
		//the FPO component.
		FPOComponent fpo = (FPOComponent)component;
		String fpoAssetPath = getFPOPath(fpo.getAssetFile().toOSString());
		
		//The DefaultPatternLibrary is the library that always
		//contains the FPOComponents.
		IComponentLibrary library = 
			ComponentLibraryManager.getInstance().getLibraryByName(DEFAULT_PATTERN_LIBRARY);
		
		if(library == null) 
		{
			GlobalLog.log("Unable to find Default_Pattern_Library, can't create component: " +
					component.getComponentName());
			return;
		}
		
		//WARNING!!! This could crash if the underlying assumption that the
		//workspace folder is the same as the project name is ever broken.
		IProject foundProject = 
			ResourcesPlugin.getWorkspace().getRoot().getProject(library.getName());
		
		// The project must be open and refreshed before the file is resolved by location and
		// registered with the code model.
		if(!foundProject.isOpen())
			foundProject.open(new NullProgressMonitor());
		
		foundProject.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
		
		// lock the model for this next code block
		synchronized(CMFactory.getLockObject())
		{
			// The check and the registration happen under one lock, so the project is registered
			// only once.
			if(!CMFactory.getRegistrar().isProjectRegistered(foundProject))
				CMFactory.getRegistrar().registerProject(foundProject, null);
		}
		
		//it *should* be something real.
		assert(foundProject.exists());		
		
		//first check if the path that was gleaned from the XML definition
		//in fact corresponds to a real existing file
		IFile fpoFile = 
			ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(fpoAssetPath));		
		
		// An asset path from the definition that has no file creates no instance.
		if(!fpoFile.exists())
		{
			//make sure if something goes wrong you don't create a bogus instance.
			return;
		}
		
		IPath newSource = null;
		
		//only export if we don't already have an existing IDefinition to point to.
		if(!ComponentLibraryManager.getInstance().doesCurrentProjectContainDefinition(fpoFile))
		{
			//this set needs to be the leaf-node file-system reference.
			Set<IFile> filesToExport = new HashSet<IFile>();
			filesToExport.add(fpoFile);
			
			// Pass in a non-existent directory to be used as a temporary,
			// and keeps the main project naming scheme clean from pollution
			ExportLibraryOperation exportOp = new ExportLibraryOperation(filesToExport, 
					getUniqueSourceDirPathForAssetRefactoring(UIModel.getInstance().getCurrentProject()));
			
			IActionScriptProject curProject = UIModel.getInstance().getCurrentActionScriptProject();        
			// The import always targets the current project's first source container.
			IContainer mainSrc = curProject.getSourceContainers()[0];
			
			// Send the fxpl file in to the import so that it will
			// handle mapping it from *.fxpl -> *.swc
			// false for don't delete the export
			ThermoImportLibraryOperation importOp = 
				new ThermoImportLibraryOperation(getUniqueSourceDirPathForAssetRefactoring(UIModel.getInstance().getCurrentProject()), 
													      mainSrc,
													      false);
			
			Map<IPath, IPath> changes = null;
			
			try {
				exportOp.run(new NullProgressMonitor());
				importOp.run(new NullProgressMonitor());
				
				// Use the same FQN as the creator, and create an instance for the
				// provided QName inside the Source Container.
				changes = importOp.getChanges();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {			
				e.printStackTrace();
			}
			
			if(changes == null)
			{
				//log something needs to be done here to avoid bad state.
				return;
			}
			
			//the new source is the changes mapping
			newSource = changes.get(fpoFile.getProjectRelativePath());
		}		 
		
		//if we already know about a definition that matches the file we want
		//add it, otherwise use the exported version.
		if(newSource == null)
			newSource = fpoFile.getProjectRelativePath();
		
		try
		{
			if(fpo.getQualifiedName().equals(FPOComponentLibrary.FPO.VIDEO.id))
			{
				// Drops the first segment, e.g. src/assets/a.flv -> assets/a.flv.
				IPath videoPath = newSource.removeFirstSegments(1);
				String videoSource = videoPath.makeRelative().toPortableString();
				
				IMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
				
				IComponentInstance compInstance =
					ComponentsCommands.createInstance(model, "spark.components.VideoDisplay", null, false, xLocation, yLocation, true);
				
				ComponentsCommands.setInitialComponentProperties("spark.components.VideoDisplay", null, videoSource, false, compInstance);
				compInstance.setProperty("scaleMode", "stretch");
				
				WorkspaceManager.getSelectionManager(model).set(compInstance);
			}
			else if(fpo.getQualifiedName().equals(FPOComponentLibrary.FPO.SWF.id))
			{
				IPath swfPath = newSource.removeFirstSegments(1);
				String swfSource = swfPath.makeRelative().toPortableString();
				
				IMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
				
				IComponentInstance compInstance =
					ComponentsCommands.createInstance(model, "mx.controls.MovieClipSWFLoader", null, false, xLocation, yLocation, true);
				
				ComponentsCommands.setInitialComponentProperties("mx.controls.MovieClipSWFLoader", null, swfSource, false, compInstance);
				compInstance.setProperty("maintainAspectRatio", "false");
				
				WorkspaceManager.getSelectionManager(model).set(compInstance);
			}
			else
			{
				// For fxg, resolves the path back to a workspace file to get its qualified name.
				// If no file is found there, it uses the original fpoFile's name instead.
				if(newSource.getFileExtension().equalsIgnoreCase("fxg"))
				{
					IPath absoluteFilePath = UIModel.getInstance().getCurrentProject().getLocation();
					absoluteFilePath = PathUtils.relativeToAbsolute(newSource, absoluteFilePath);
					IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile
						(PathUtils.absoluteToRelative(absoluteFilePath, ResourcesPlugin.getWorkspace().getRoot().getLocation()));
					if(file != null && file.exists())
					{
						String fxgQualifiedName = FCFlexFilenames.fileToQualifiedName(file);
						LibraryCommands.getInstance().createComponentInstance(fxgQualifiedName, false, xLocation, yLocation, true);
					}
					else
					{
						String fxgQualifiedName = FCFlexFilenames.fileToQualifiedName(fpoFile);
						LibraryCommands.getInstance().createComponentInstance(fxgQualifiedName, false, xLocation, yLocation, true);
					}
				}
				else
				{
					LibraryCommands.getInstance().createAssetInstance(newSource.makeAbsolute().toOSString(), false, xLocation, yLocation, true);
				}					
			}
		}
		catch(ModelEditException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The path is recomputed here, so the current project must be the same one used for
			// export and import.
			File fxplTempFile = new File(getUniqueSourceDirPathForAssetRefactoring(UIModel.getInstance().getCurrentProject()));
			
			//FXPL cleanup
			if(fxplTempFile.exists() && fxplTempFile.canWrite())
			{
				fxplTempFile.delete();
			}
		}
	}
	
	private void loadDefaultPatternLibrary()
	{
		LoadComponentLibraryOperation op =  new LoadComponentLibraryOperation(new Path(getDefaultComponentLibraryPath()));
		
		//TODO - show some progress that is heard out.
		try 
		{
			op.run(new NullProgressMonitor());
		}
		catch (InvocationTargetException e) 
		{
			GlobalLog.logFatal(e.getMessage());
			e.printStackTrace();
		} 
		catch (InterruptedException e) 
		{
			GlobalLog.logFatal(e.getMessage());
		}
	}
	
	private void loadDefaultNativeComponents()
	{		
		ComponentLibraryManager.getInstance().addLibrary(new NativeComponentLibrary());
	}
	
	private void loadFPOComponentLibrary()
	{
		ComponentLibraryManager.getInstance().addLibrary(new FPOComponentLibrary(FPOComponentLibrary.FPOLibraryType.PLACEHOLDERS));
		ComponentLibraryManager.getInstance().addLibrary(new FPOComponentLibrary(FPOComponentLibrary.FPOLibraryType.CHARTS));
	}
	
	// Needs to be data-driven, or else this is very fragile.
	// Cares way too much about where other things are (more than one class)
	private String getDefaultComponentLibraryPath()
	{
		return getPatternLibraryRoot().toOSString();
	}
	
	private String getFPOPath(String fpoFilename)
	{
		IPath fpoPath = getPatternLibraryRoot().append("src/");
		fpoPath = fpoPath.append(fpoFilename);
		return fpoPath.toOSString();
	}

	private IPath getPatternLibraryRoot()
	{
		// Release Build
		IPath appDir = 
			new Path(this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
		// Three segments up from the code source, e.g. /a/b/c/d/e.jar ->
		// /a/b/DefaultPatternLibrary.
		appDir = appDir.removeLastSegments(3);
		appDir = appDir.append(DEFAULT_PATTERN_LIBRARY);
		// check for some arbitrary file - just to see if it exists
		File appDirFile = new File(appDir.toOSString());
		// Falls back to the dev-build location and returns null when neither location applies.
		if(appDirFile == null || !appDirFile.exists())
		{
			// Dev Build
			if (FlexBuilderInstallation.isDevBuild())
			{
				try
				{
					IPath flexPlugin = FlexBuilderInstallation.getFlexPluginPath();
					IPath patternLibParent = flexPlugin.append("../../ide_designer/build.com.adobe.thermo/" +
							"installers/RIBS/Installer/Extras");
					return patternLibParent.append(DEFAULT_PATTERN_LIBRARY);
				}
				catch (CoreException e)
				{
					GlobalLog.log("Unable to locate pattern library in dev build");
				}
			}
			GlobalLog.log("Neither pattern library location is good... returning null");
			return null;
		}
		
		return appDir;
	}
   

	
	private String getUniqueSourceDirPathForAssetRefactoring(IProject expandedProject)
	{
		//the goal here is to get just *above* the expanded project
		//2 removes should get it there and then find /UNIQUE_SRC_DIR_FXPL
		//to get right to where we want to go.
		IPath projectDir = expandedProject.getLocation().removeLastSegments(2);
		IPath uniqueDir = projectDir.append(UNIQUE_SRC_DIR_FXPL);
		return uniqueDir.toOSString();
	}

}
