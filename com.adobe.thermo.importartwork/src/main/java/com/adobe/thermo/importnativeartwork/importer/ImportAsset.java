package com.adobe.thermo.importnativeartwork.importer;

import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;
import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.mxmlmodel.INamespaceHelper;
import com.adobe.flexbuilder.mxmlmodel.NamespaceUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.flexide.fcproject.FCFilenames;
import com.adobe.flexide.mxml.core.utils.SimpleXMLWriter;
import com.adobe.flexide.nativelibs.NativeImporter;
import com.adobe.thermo.undo.ThermoUndoFileAndDocManager;
import com.adobe.thermo.utils.FolderCreationResults;
import com.adobe.thermo.utils.ThermoUtilsMessages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.IOverwriteQuery;
import org.eclipse.ui.wizards.datatransfer.IImportStructureProvider;
import org.eclipse.ui.wizards.datatransfer.ImportOperation;

/**
 * This class allows importing of a single asset and providing the paths for the folder/filename
 * combo which MXML can resolve
 * 
 */
public class ImportAsset extends ImportBase
{

	/**
	 * Determines where this asset should go in the /assets folder
	 * 
	 */
	public enum AssetType
	{
		IMAGE, MEDIA, GRAPHIC, ROOT
	};

	public ImportAsset(String assetName)
	{
		m_assetName = assetName;
		
		// swf files use a different image class than jpg, png, gif, etc.
		String ext = new Path(assetName).getFileExtension();
		if (ext.equalsIgnoreCase("swf"))
		{
			m_imageClass = "mx.controls.MovieClipSWFLoader";
		} else
		{
			m_imageClass = "spark.primitives.BitmapImage";
		}

		m_videoPlayerClass = "spark.components.VideoPlayer";
	}

	/**
	 * Returns the assets folder for the given type, creating it if needed.
	 */
	public static FolderCreationResults getAssetsFolder2(IProject inProject, AssetType type) throws CoreException
	{
		return getAssetsFolder2(inProject, type, true);
	}

	/**
	 * Returns the assets folder for the given type. A missing type sub-folder is only created if
	 * createFolder is set.
	 */
	public static FolderCreationResults getAssetsFolder2(IProject inProject, AssetType type, boolean createFolder) throws CoreException
	{
		// Assets always live under src/assets. A missing assets folder is created even when
		// createFolder is false.
		String sourcefolderName = "src";
		IFolder assetsFolder = inProject.getFolder(sourcefolderName + "/"
				+ "assets");

		boolean wasCreated = false;

		// create asset folder
		if (!assetsFolder.exists())
		{
			// With force false, creation fails if the folder is out of sync with the file system.
			assetsFolder.create(false, true, null);
			wasCreated = true;
		}

		// find folder name based on enumeration type
		String folderExt;

		if (type == AssetType.IMAGE)
		{
			folderExt = "images";
		} else if (type == AssetType.MEDIA)
		{
			folderExt = "media";
		} else if (type == AssetType.GRAPHIC)
		{
			folderExt = "graphics";
		}
		// the root of the assets folder
		else if (type == AssetType.ROOT)
		{
			// ROOT maps to the assets folder itself.
			folderExt = "";
		} else
		{
			assert(false); // unknown asset type
			folderExt = "";
		}
		
		// every type except ROOT goes into a sub-folder of the assets folder
		if (type != AssetType.ROOT){
			// The flag is reset so it reports only the type sub-folder. A freshly created assets
			// root is not reported for non-ROOT types.
			wasCreated = false;
			assetsFolder = inProject.getFolder(assetsFolder.getProjectRelativePath() + "/"
					+ folderExt);
			// With createFolder false, a missing sub-folder comes back as a handle that does not
			// exist.
			if (!assetsFolder.exists() && createFolder)
			{
				assetsFolder.create(false, true, null);
				wasCreated = true;
			}
		}

		return new FolderCreationResults(assetsFolder, wasCreated);
	}

	/**
	 * Returns the images assets folder. {@link #getAssetsFolder2(IProject, AssetType)} also tells
	 * whether the folder was actually created.
	 */
	public static IFolder getAssetsFolder(IProject inProject) throws CoreException
	{
		return getAssetsFolder2(inProject, AssetType.IMAGE).folder;
	}

	/**
	 * Copies the file to the proper place in the assets folder. Leaves the local file definition
	 * alone.
	 * 
	 * On mac a temporary copy is used if the path contains supplementary characters.
	 * 
	 * @return The file name of the asset after copied into assets folder
	 */
	public static String copyFileToAssets(File inAssetFile, IProject inProject)
	{
		String assetName = null;
		IPath path = new Path(inAssetFile.getPath());

		int niresult = -1;
		File supplementalFile = null;

		// work around for supplemental characters in path on mac
		if (Platform.getOS().equals(Platform.OS_MACOSX)
				&& FCFilenames.containsSupplementaryChars(path.makeAbsolute().toString()))
		{
			try
			{
				String tempFileName = FCFilenames.generateCleanFilename(path.removeFileExtension()
						.lastSegment(),
						null,
						path.getFileExtension());
				supplementalFile = File.createTempFile(tempFileName, "." + path.getFileExtension());
				// Backup only; the temp file is deleted explicitly once the import ends.
				supplementalFile.deleteOnExit();

				niresult = NativeImporter.CopyFileTo(path.toString(),
						supplementalFile.toString(),
						true);
			} catch (IOException ignore)
			{

			}

			if (niresult != 0)
			{
				return null;
			}
		}

		File toImport;
		if (supplementalFile != null)
		{
			toImport = supplementalFile;
		} else
		{
			toImport = inAssetFile;
		}

		try
		{
			// Check if is media / flv file
			boolean isMedia = false;
			String ext = ImportManager.getFileType(toImport);

			// FLV, F4V and MP3 files are treated as media
			if (ext.equalsIgnoreCase("flv")
					|| ext.equalsIgnoreCase("f4v")
					|| ext.equalsIgnoreCase("mp3"))
			{
				isMedia = true;
			}
			FolderCreationResults folderResults = getAssetsFolder2(inProject,
					isMedia ? AssetType.MEDIA : AssetType.IMAGE);
			IFolder assetsFolder = folderResults.folder;

			// The name comes from the original file, not the temp copy, so the asset keeps the
			// user's name.
			String fileName = inAssetFile.getName();
			Path path2 = new Path(inAssetFile.getAbsolutePath());

			// An extension-less source gets the detected type appended, e.g. "photo" with type png
			// becomes "photo.png".
			if (path2.getFileExtension() == null)
			{
				fileName = fileName + "." + ext;
			}

			// The name is unique within the target folder, so the import never meets an existing
			// file.
			assetName = FCFilenames.generateUniqueFilenameWithExtension(fileName,
					ThermoUtilsMessages.getString("FileUtils.defaultAsset"),
					assetsFolder);

			ImportOperation field = new ImportOperation(assetsFolder.getFullPath(),
					null,
					new ImportFileStructureProvider(assetName),
					new IOverwriteQuery()
					{
						// Never overwrite.
						public String queryOverwrite(String pathString)
						{
							return NO;
						}
					});

			ArrayList<File> filesToImport = new ArrayList<File>();
			filesToImport.add(toImport);

			field.setFilesToImport(filesToImport);
			// Puts the file directly in assetsFolder instead of recreating its source directories.
			field.setCreateContainerStructure(false);

			// Runs in the calling thread and cannot be cancelled. getActiveWorkbenchWindow is null
			// outside the UI thread.
			PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow()
					.run(false, false, field);

			// Make the folder addition undoable if a new folder was created
			if (folderResults.wasCreated)
			{
				ThermoUndoFileAndDocManager.getInstance().makeFolderAdditionUndoable(assetsFolder);
			}

			// get the newly created file
			IPath newFilePath = assetsFolder.getProjectRelativePath();
			newFilePath = newFilePath.addTrailingSeparator();
			newFilePath = newFilePath.append(assetName);

			IFile newFile = inProject.getFile(newFilePath);

			// clear the read-only attribute of the file just copied
			ResourceAttributes attr = newFile.getResourceAttributes();
			attr.setReadOnly(false);
			newFile.setResourceAttributes(attr);

			ThermoUndoFileAndDocManager.getInstance().makeFileAdditionUndoable(newFile);
		} catch (Exception ex)
		{
			ex.printStackTrace();
			assetName = null;
		}

		// if a supplemental file was created, clean it up.
		if (supplementalFile != null)
		{
			// Temp cleanup runs after success and failure alike.
			supplementalFile.delete();
			supplementalFile = null;
		}

		return assetName;
	}

	/**
	 * Serves exactly one file with no children. Its label is the unique asset name, not the file's
	 * own name.
	 */
	private static class ImportFileStructureProvider implements IImportStructureProvider
	{
		private String myAssetName;

		public ImportFileStructureProvider(String inAssetName)
		{
			myAssetName = inAssetName;
		}

		public List<?> getChildren(Object element)
		{
			return null;
		}

		public InputStream getContents(Object element)
		{
			try
			{
				// A missing file yields null contents rather than an exception.
				return new FileInputStream((File) element);
			} catch (FileNotFoundException ex)
			{
				// do nothing
			}

			return null;
		}

		public String getFullPath(Object element)
		{
			return ((File) element).getPath();
		}

		public String getLabel(Object element)
		{
			return myAssetName;
		}

		public boolean isFolder(Object element)
		{
			return false;
		}
	}

	/** ====================== Importer Overrides =================== */
	@Override
	protected void defineNamespace(SimpleXMLWriter xmlWriter, INamespaceHelper namespaceHelper)
	{
		super.defineNamespace(xmlWriter, namespaceHelper);
		
		// Add the image namespace
		m_imageNamespace = namespaceHelper.getTagForClass(m_imageClass).getXmlNamespace();
		m_imagePrefix = NamespaceUtils.getSuggestedPrefixForNamespace(m_imageNamespace);
		xmlWriter.defineNamespace(m_imagePrefix, m_imageNamespace);

		// Add the video player namespace
		m_videoPlayerNamespace = namespaceHelper.getTagForClass(m_videoPlayerClass)
				.getXmlNamespace();
		m_videoPlayerPrefix = NamespaceUtils.getSuggestedPrefixForNamespace(m_videoPlayerNamespace);
		xmlWriter.defineNamespace(m_videoPlayerPrefix, m_videoPlayerNamespace);
	}

	@Override
	protected void defineNamespace(IStatefulMXMLModel model)
	{

		// Check if we have a prefix for this namespace
		m_imageNamespace = model.getNamespaceHelper().getTagForClass(m_imageClass).getXmlNamespace();
		// findPrefix is null when the root tag does not declare this namespace yet.
		m_imagePrefix = model.getRoot().getTag().findPrefix(m_imageNamespace);

		m_videoPlayerNamespace = model.getNamespaceHelper()
				.getTagForClass(m_videoPlayerClass)
				.getXmlNamespace();
		m_videoPlayerPrefix = model.getRoot().getTag().findPrefix(m_videoPlayerNamespace);

		if (m_imagePrefix == null)
		{
			// The document does not define a prefix for this namespace yet,
			// so add the suggested one.
			m_imagePrefix = NamespaceUtils.getSuggestedPrefixForNamespace(m_imageNamespace);

			XMLName imageTagName = model.getNamespaceHelper().getTagForClass(m_imageClass);
			model.getRoot()
					.getTag()
					.ensureNamespaceHasPrefix(imageTagName, model, m_imagePrefix, false);

		}

		if (m_videoPlayerPrefix == null)
		{
			// The document does not define a prefix for this namespace yet,
			// so add the suggested one.
			m_videoPlayerPrefix = NamespaceUtils.getSuggestedPrefixForNamespace(m_videoPlayerNamespace);

			XMLName imageTagName = model.getNamespaceHelper()
					.getTagForClass(m_videoPlayerClass);
			model.getRoot()
					.getTag()
					.ensureNamespaceHasPrefix(imageTagName, model, m_videoPlayerPrefix, false);
		}
	}

	@Override
	protected void insertContentIntoMXML(SimpleXMLWriter xmlWriter, INamespaceHelper namespaceHelper)
			throws IOException
	{
		// first figure out the file extension... and separate strategies for
		// mp3 vs video
		boolean isVideo = false;
		boolean isAudio = false;
		boolean isSWF = false;

		// Only the last three characters are checked, so "a.F4V" is video and "x.jpeg" falls
		// through to the image branch.
		String suffix = m_assetName.substring(m_assetName.length() - 3, m_assetName.length())
				.toLowerCase();
		if (suffix.equalsIgnoreCase("flv")
				|| suffix.equalsIgnoreCase("f4v"))
		{
			isVideo = true;
		} else if (suffix.equalsIgnoreCase("mp3"))
		{
			isAudio = true;
		} else if (suffix.equalsIgnoreCase("swf"))
		{
			isSWF = true;
		}

		String path = null;

		String assetsFolderName = "assets";
		if (isVideo)
		{
			// The prefix and namespace come from defineNamespace, which must run before this
			// method.
			XMLName videoPlayerTagName = namespaceHelper.getTagForClass(m_videoPlayerClass);

			xmlWriter.defineInheritedNamespace(m_videoPlayerPrefix, m_videoPlayerNamespace);
			xmlWriter.startElement(videoPlayerTagName.getXmlNamespace(),
					videoPlayerTagName.getName());

			xmlWriter.addAttribute(null, "autoPlay", "false");
			xmlWriter.addAttribute(null, "scaleMode", "letterbox");

			// Construct our source
			path = assetsFolderName + "/" + "media" + "/" + m_assetName;

		} else if (isAudio)
		{
			// audio files are not inserted into the MXML
			return;
		} else if (isSWF)
		{
			// SWF files are not inserted into the MXML
			return;
		}
		// BitmapImage
		else
		{
			XMLName imageTagName = namespaceHelper.getTagForClass(m_imageClass);

			xmlWriter.defineInheritedNamespace(m_imagePrefix, m_imageNamespace);
			xmlWriter.startElement(imageTagName.getXmlNamespace(), imageTagName.getName());

			// Images are embedded from the images sub-folder, e.g. "logo.png" gives
			// @Embed('/assets/images/logo.png').
			path = "@Embed('/" + assetsFolderName + "/" + "images" + "/"
					+ m_assetName + "')";

			// turn smoothing on for bitmap images
			if (m_imageClass.equals("spark.primitives.BitmapImage"))
			{
				xmlWriter.addAttribute(null, "smooth", IMXMLConstants.TRUE);
			}
		}

		xmlWriter.addAttribute(null, "source", ItemUtils.processSetSource(path));
		xmlWriter.endElement();
	}

	/** ===================== Private variables ================================= */
	private String m_assetName;

	private String m_imageClass;
	private String m_imageNamespace;
	private String m_imagePrefix;

	private String m_videoPlayerClass;
	private String m_videoPlayerNamespace;
	private String m_videoPlayerPrefix;

}
