package com.adobe.thermo.createcomponent;

import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.editorcore.dvswfbuilder.EmbedDirective;
import com.adobe.thermo.fxg.FXGUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Utility class to determine which FXG files contain embedded references to
 * a particular file.
 */
public class FXGReferenceFinder extends DefaultHandler {

	/**
	 * Determine if the specified FXG file contains an embedded reference to
	 * pathToLookFor. If it does, return true.
	 */
	public static boolean hasReference(
		IFile fxgFile,
		IPath pathToLookFor)
	{
		// Use a fresh finder for each query, because doParse never resets foundReference once it
		// is set.
		FXGReferenceFinder finder = new FXGReferenceFinder();
		finder.doParse(fxgFile.getProject(), fxgFile, pathToLookFor);
		return finder.foundReference();
	}

	/**
	 * Parse fxgFile.
	 */
	public void doParse(
		IProject project,
		IFile fxgFile,
		IPath pathToLookFor)
	{
		// save the path for the duration of the parse
		this.pathToLookFor = pathToLookFor;

		// compute the path of the container of the file we want to parse
		fxgFileContainerPath = fxgFile.getLocation().removeLastSegments(1);

		// build a list that indicates the paths of our source folders
		sourceFolderPaths = new ArrayList<IPath>();
		IContainer[] sourceContainers =
			FlexProjectManager.getActionScriptOrFlexProject(project).getSourceContainers();
		for (IContainer sourceContainer : sourceContainers)
		{
			// save the container's path on our list
			IPath sourceFolderPath = sourceContainer.getLocation();
			sourceFolderPaths.add(sourceFolderPath);
		}

		FileInputStream fis = null;
		try {

			// do the parse
			XMLReader xr = XMLReaderFactory.createXMLReader();
			// Namespace processing is needed so startElement receives the uri and localName it
			// checks against the FXG namespace.
			xr.setFeature("http://xml.org/sax/features/namespaces", true);
			xr.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			// do not resolve external entities
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xr.setContentHandler(this);

			/*
			 * create and setup the input source
			 */
			fis = new FileInputStream(fxgFile.getLocation().toFile());
			InputSource source = new InputSource(fis);
			xr.parse(source);

		} catch (SAXException e) {
			// if we didn't find a reference, log the failure
			if (!foundReference)
				GlobalLog.log(
						"FXGReferenceFinder.doParse(): couldn't parse file "
							+ fxgFile.getLocation().toString(),
							e);
		}
		catch (FileNotFoundException e){
			GlobalLog.log(
					"FXGReferenceFinder.doParse(): couldn't open file "
							+ fxgFile.getLocation().toString(),
							e);
		}
		catch (IOException e){
			GlobalLog.log(
					"FXGReferenceFinder.doParse(): IOException in file "
							+ fxgFile.getLocation().toString(),
							e);
		}
		finally {
			// This runs on every exit, including the exception thrown to stop the parse early, so
			// the stream is always closed once it was opened.
			if (fis != null)
			{
				try {
					fis.close();
				}
				catch (IOException e) {
					GlobalLog.log(
							"FXGReferenceFinder.doParse(): IOException while closing file "
							+ fxgFile.getLocation().toString(),
							e);
				}
			}

		}
	}

	/**
	 * Did we find the reference we were looking for?
	 */
	public boolean foundReference() {
		return foundReference;
	}

	public void startElement(String uri, String localName, String qNameStr, Attributes attributes)
	throws org.xml.sax.SAXException
	{

		super.startElement(uri, localName, qNameStr, attributes);
		
		// Only BitmapGraphic, BitmapImage, and BitmapFill are checked
		// for embeds, using their source attribute.
		if ( (FXGUtils.isFXGNamespace(uri)) &&
				 (localName.equals("BitmapGraphic") ||
						 localName.equals("BitmapImage") ||
								 localName.equals("BitmapFill")) )
		{
			// Elements without a source attribute cannot carry an embed and are skipped.
			String sourceVal = attributes.getValue("source");
			if (sourceVal != null){
				EmbedDirective parsedEmbed = EmbedDirective.parse(sourceVal);
				if (parsedEmbed != null){
					int embedType = parsedEmbed.getType();
					// only embeds of type 1 name a file
					if (embedType == 1)
					{
						String fileName = parsedEmbed.getFileName();
						if ((fileName != null) && isReferencedPath(fileName)){
							// Set the flag before throwing: the catch in doParse logs only when no
							// reference was found, so this deliberate early stop is not reported
							// as a parse failure.
							foundReference = true;
							// stop the parse, we found what we were looking for
							throw new org.xml.sax.SAXException();
						}
					}
				}
			}
		}
	}

	/**
	 * Is the path referenced by embedPathStr equal to this.pathToLookFor?
	 */
	private boolean isReferencedPath(String embedPathStr)
	{
		// resolve embedPathStr and see if we match pathToLookFor
		IPath embedPath = new Path(embedPathStr);
		if (embedPath.isAbsolute()) {

			// it's an absolute path
			// remove the leading slash to make it relative
			embedPath = embedPath.makeRelative();

			// check the paths of the source folders
			for (IPath sourceFolderPath : sourceFolderPaths)
			{
				// Absolute embeds are rooted at each source folder, and a match under any one
				// counts. For example, "/img/a.png" with source folder /p/src resolves to
				// /p/src/img/a.png.
				IPath fullEmbedPath = sourceFolderPath.append(embedPath);
				if (fullEmbedPath.equals(pathToLookFor))
					return true;
			}
		}
		else {
			// it's a relative path, rooted at the location of the
			// FXG file we're processing
			IPath fullEmbedPath = fxgFileContainerPath.append(embedPath);
			// Relative embeds resolve against the FXG file's own folder. For example, "img/a.png"
			// in /p/src/skins/x.fxg resolves to /p/src/skins/img/a.png. pathToLookFor must be a
			// filesystem location like these for equals to match.
			if (fullEmbedPath.equals(pathToLookFor))
				return true;
		}
		return false;
	}

	private IPath pathToLookFor;
	private IPath fxgFileContainerPath;
	private List<IPath> sourceFolderPaths;
	private boolean foundReference = false;
}
