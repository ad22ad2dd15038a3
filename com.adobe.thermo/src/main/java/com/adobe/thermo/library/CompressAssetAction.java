/*
 * Compresses an image asset into a new JPEG file next to it. compressAsset opens the
 * AssetCompressionSettings modal dialog and reads compressionValue from the result. It keeps the
 * path and value in fields of the shared instance, then runs compressImage on the display thread
 * inside an edit batch. compressImage picks a base name not used in the folder, runs
 * CompressImageRefactoring, and copies the original's externalized setting to the new file.
 * isEnabled and canCompressSource decide whether an existing file or a BitmapImage source can be
 * compressed.
 */
package com.adobe.thermo.library;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.thermo.batching.EditBatchingManager;
import com.adobe.thermo.core.flashviews.FlexDialogResultHandler;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;
import com.adobe.thermo.utils.MXMLModelQueries;
import com.adobe.thermo.utils.NameUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ltk.core.refactoring.PerformRefactoringOperation;
import org.eclipse.swt.widgets.Display;

public class CompressAssetAction
{
    private final static String JPG = "jpg";
    private final static String SLASH = "/";
	
	
	/**
	 * Used as regular expressions in matches and compared against the lowercased extension.
	 */
	private static String[] supportedCompressionExtensions = {".jpg", ".jpeg", ".png", ".gif"};
	
	private static CompressAssetAction _instance;
	/**
	 * Created lazily on the first call; callers share this one instance and therefore its
	 * assetPath and compressionValue.
	 */
	public static CompressAssetAction getInstance()
	{
		if (_instance == null)
			_instance = new CompressAssetAction();
		return _instance;
	}

	/**
	 * Set by compressAsset and read inside the runnable; compressImage passes assetPath to the
	 * refactoring as the source.
	 */
	private String assetPath =  null;
	private double compressionValue = 0;

	@SuppressWarnings("unchecked")
	public void compressAsset(String path)
	{
	    Map<String, Object> initialData = new HashMap<String, Object>();
	    initialData.put("path", path);
	    
	    FlexDialogResultHandler resultHandler = FlexDialogManagerInterface.getInstance().doModal("AssetCompressionSettings", initialData);
	    Map<String, Object> resultData = (Map<String, Object>) resultHandler.getData();         
	    
	    // A null result, or one without compressionValue, ends the call without any change.
	    if(resultData == null)
	    	return;

	    String compressionKey = "compressionValue";
    	if (resultData.containsKey(compressionKey))
    	{
            assetPath = path;
            // Parsed from the value's string form; a non-numeric value throws before the batch
            // begins.
            compressionValue = Double.parseDouble(resultData.get(compressionKey).toString());
            
            // The batch opened here is always closed in the finally block.
            EditBatchingManager.getInstance().editBatchBegin();

            try 
            {
                IRunnableWithProgress op = new IRunnableWithProgress()
                {
                    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException 
                    {
                        // syncExec runs compression on the display thread and blocks until it
                        // finishes.
                        Display.getDefault().syncExec(new Runnable()
                                {
                                        public void run()
                                        {
                                            compressImage(assetPath, compressionValue);      
                                        }
                                } 
                        );
                    }
                };
    	
                // Run directly with a NullProgressMonitor, not through a progress dialog.
                op.run(new NullProgressMonitor());

            } catch (InvocationTargetException e) 
            {
                System.out.println(e);
            }
            catch (InterruptedException e) 
            {
                System.out.println(e);
            }
            finally
            {
                // In finally, so models are synced and the batch is closed even if compression
                // throws.
                WorkspaceManager.getInstance().syncAllModelsToSource();			
                
                EditBatchingManager.getInstance().editBatchEnd();
            }            
    	}
	}

    public boolean isEnabled(String path) 
    {
    	File assetFile = new File(path);
    	if (assetFile == null || !assetFile.isFile())
    		return false;		
    	// Example: "photo.PNG" gives ".PNG", which is lowercased to ".png" and matches; a path
    	// with no dot is rejected.
    	int index = path.lastIndexOf(".");
    	if (index == -1)
    		return false;
    	String fileType = path.substring(path.lastIndexOf("."), path.length());	
    	fileType = fileType.toLowerCase();
    	for (String extensionType : supportedCompressionExtensions) 
    	{      		
    		if (fileType.matches(extensionType))
    			return true;
		}
    	return false;
	}

	/**
	 * Requires a component instance that is a BitmapImage and whose source decodes to a file that
	 * isEnabled accepts.
	 */
	public boolean canCompressSource(IInstance item)
	{		
		if (!(item instanceof IComponentInstance))
			return false;
		if (!item.isInstanceOf("spark.primitives.BitmapImage"))
			return false;
		
		IFile source = MXMLModelQueries.decodeSource((IComponentInstance)item);
		if (source == null)
			return false;
		
		String osPath = source.getLocation().toOSString();
				
		return isEnabled(osPath);
	}
	

	public void compressSource(IInstance item)
	{		
		// Callers are expected to check canCompressSource first; a bad item fails the assertion
		// when assertions are enabled and otherwise returns quietly.
		if (!(item instanceof IComponentInstance) || !item.isInstanceOf("spark.primitives.BitmapImage"))
		{
			assert false;
			return;
		}
			
		IFile source = MXMLModelQueries.decodeSource((IComponentInstance)item);
		String osPath = source.getLocation().toPortableString();
		
		assert(isEnabled(osPath));
		compressAsset(osPath);
	}


    private void compressImage(String path, double compressionValue)
    {
    	File fileToCompress = new File(path);
    	File directoryFiles = fileToCompress.getParentFile();
    	Collection<String> blackListNames = new ArrayList<String>();
		// Gathers the base names of every file in the folder, for example "a.png", "a.jpg", "b"
		// become "a", "a", "b", so the output never reuses one.
		String fileNames[] = directoryFiles.list(null);
		for (String fName : fileNames) 
		{
			if (fName.lastIndexOf(".") != -1)		
				blackListNames.add(fName.substring(0, fName.lastIndexOf(".")));
			else
				blackListNames.add(fName);
		}    	
    	
     	String fileName = path.substring(path.lastIndexOf(SLASH)+1, path.length());
     	fileName = fileName.substring(0, fileName.lastIndexOf("."));

     	// A taken name is replaced by one from NameUtils.generateName, given the full list of used
     	// names.
     	if (blackListNames.contains(fileName))
     		fileName =  NameUtils.generateName(fileName, blackListNames);
     		
     	String newFilePath = path.substring(0, path.lastIndexOf(SLASH)+1 );
     	// The output always gets a .jpg extension, whatever the input format.
     	fileName = fileName.concat(".").concat(JPG);
     	newFilePath = newFilePath.concat(fileName);

     	// Add a change command for adding the new asset file.  
     	          

     	CompressImageRefactoring ciRefactoring = 
     	new CompressImageRefactoring(newFilePath, assetPath, compressionValue);
     	PerformRefactoringOperation op = new PerformRefactoringOperation(ciRefactoring, 6);

     	try 
     	{
     		op.run(new NullProgressMonitor());
     	} 
     	catch (CoreException e) 
     	{
     		e.printStackTrace();
     	}
     	finally
     	{
     	    // Internal or external we need to know the new file's externalization setting.
     	    ExternalizedAssetManager.getInstance().setPersistentExternalizedSetting(newFilePath, 
     	            ExternalizedAssetManager.getInstance().isExternalized(new Path(path)));
     	}
    }

}
