/*
 * Brings FXG files in the 1.0 format up to date by round-tripping each one through MXML.
 * getOldFXGFilesInProject reads every .fxg file with a SAX parser and keeps those with a Graphic
 * element whose version is 1.0. update passes each such file to convertOldFile, which imports it
 * into a temporary MXML file in the same folder, converts that MXML back to FXG text, writes the
 * text over the original and deletes the temporary file. Each converted file adds one to
 * fxgUpdateCount.
 */
package com.adobe.thermo.fxpupdate;

import com.adobe.flexbuilder.project.IFlexBasedProject;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexide.mxml.core.utils.FileUtils;
import com.adobe.thermo.exportfxg.FXGExporter;
import com.adobe.thermo.importfxg.FXGImportFolders;
import com.adobe.thermo.importfxg.FXGImporter;
import com.adobe.thermo.importnativeartwork.importer.ImportAsset;
import com.adobe.thermo.utils.FolderCreationResults;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FXGUpdater
{

	static void update(IFlexBasedProject project)
			throws Exception
	{
		Collection<IFile> fxgFiles = getOldFXGFilesInProject(project);

		for (IFile file : fxgFiles)
		{
			convertOldFile(file, project);
		}
	}

	private static void convertOldFile(IFile oldFXGFile, IFlexBasedProject flexProject)
	throws Exception
	{
		// set up the folder to hold the assets
		IProject project = oldFXGFile.getProject();

		FolderCreationResults fcrr = ImportAsset.getAssetsFolder2(project, ImportAsset.AssetType.ROOT);
		FolderCreationResults fcri = ImportAsset.getAssetsFolder2(project, ImportAsset.AssetType.IMAGE);
		FolderCreationResults fcrg = ImportAsset.getAssetsFolder2(project, ImportAsset.AssetType.GRAPHIC);
		FXGImportFolders importFolders = new FXGImportFolders(fcrr, fcri, fcrg);
		// get a path for the temp mxml file
		// make sure it's in an unused filename location
		IPath tempMXMLFilePath = FileUtils.createUniqueFilePath(oldFXGFile.getParent().getLocation(), "FXGUpdaterTemp", "mxml");
		IActionScriptProject asProject = flexProject;
		IFile tempFile = asProject.getFile(tempMXMLFilePath);
		
		// import the old fxg into the temp mxml file
		IPath sourceFile = oldFXGFile.getRawLocation();
		IProgressMonitor monitor = null;
		FXGImporter importer = new FXGImporter(sourceFile, tempFile.getFullPath(), importFolders);
		FXGImporter.ImportResult res = importer.importFXG(monitor, "spark.components.Application", FXGImporter.NormalizeOption.NormalizeNone, false, null, FXGImporter.FileUndoOption.NoFileUndo, true, false, true, false, 0);

		// Any status other than OK throws a bare exception, which ends update and leaves the
		// remaining old FXG files unconverted.
		if (!res.status.isOK())
		{
			throw new Exception();
		}

		// rewrite the file from the mxml temp file
		FXGExporter exporter = new FXGExporter();
		try
		{
			String sFXG = FXGExporter.convertMXMLFileToFXG(tempFile);
			InputStream is = new ByteArrayInputStream(sFXG.getBytes("UTF-8"));
			// The text goes in as UTF-8 bytes; force lets the write proceed even if the workspace
			// is out of sync with the file on disk, and no local history entry is kept.
			oldFXGFile.setContents(is, true /* force */, false /* keepHistory */, null /* monitor */);
		}
		finally
		{
			// The exporter is disposed even when the conversion or the write throws.
			exporter.dispose();
		}

		// delete the temp mxml file from disk
		tempFile.delete(true, null);
		
		FXPUpdateStats.getInstance().fxgUpdateCount++;
	}

	/**
	 * Reads the whole file with SAX and reports whether any element named Graphic had a version
	 * attribute of exactly 1.0; a file with no such element, or only with other versions, is not
	 * old.
	 */
	private static boolean isOldFXG(IFile file)
	throws ParserConfigurationException, SAXException, CoreException, IOException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// External general and parameter entities are turned off so parsing does not load content
		// that the FXG file refers to outside itself.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();
		InputStream is = file.getContents();
		Handler handler = new Handler();
		try
		{
			parser.parse(is, handler);
		}
		finally
		{
			// The stream is closed even when parsing throws, and the exception then goes on to the
			// caller.
			is.close();
		}
		return handler.isOld;
	}

	/**
	 * isOld is set once a matching Graphic element is seen and never cleared, so one such element
	 * anywhere in the file is enough; the match is on the qualified name, so only an unprefixed
	 * Graphic tag counts.
	 */
	static class Handler extends DefaultHandler
	{
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
		{
			if (qName.equals("Graphic"))
			{
				String s = attributes.getValue("version");
				if (s != null && s.equals("1.0"))
				{
					isOld = true;
				}
			}
		}

		public boolean isOld = false;
	}

	/**
	 * Checks each .fxg file in turn; if parsing any one of them throws, the exception leaves this
	 * method and no list is returned.
	 */
	public static Collection<IFile> getOldFXGFilesInProject(IFlexBasedProject project)
			throws CoreException, ParserConfigurationException, SAXException, IOException
	{
		Collection<IFile> ret = new ArrayList<IFile>();

		Collection<IFile> fxgFiles = getFXGFilesInProject(project);

		for (IFile file : fxgFiles)
		{
			if (isOldFXG(file))
			{
				ret.add(file);
			}
		}

		return ret;
	}
	
    static Collection<IFile> getFXGFilesInProject(IFlexBasedProject project)
    throws CoreException
    {
        return UpdateUtils.getFilesInProjectWithExtension("fxg", project.getProject());
    }

}
