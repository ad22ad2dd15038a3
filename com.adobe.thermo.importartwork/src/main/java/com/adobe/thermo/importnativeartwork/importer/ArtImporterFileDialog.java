/*
 * Shows a native open-file dialog for importing artwork and media, and returns the chosen files as
 * normalized absolute paths. A FileFilterType picks the extension filters: the two "all" kinds
 * expand into a list of filters, and any other kind shows only itself. Tooltips are suppressed
 * while the dialog is open. When the caller gives no starting directory, the dialog starts in the
 * remembered asset directory and saves the folder the user browsed to back there afterwards.
 */
package com.adobe.thermo.importnativeartwork.importer;

import com.adobe.flexide.fcproject.FCFilenames;
import com.adobe.thermo.core.flashviews.ToolTipDisabler;
import com.adobe.thermo.importnativeartwork.ui.ImportArtworkMessages;
import com.adobe.thermo.utils.FileUIUtils;
import com.adobe.thermo.utils.FileUIUtils.CwdType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;

public class ArtImporterFileDialog
{
	/** Possible file filters to use for the import dialog.
	 */
	public enum FileFilterType {
		ALL ("*.ai; *.psd; *.fxg; *.png; *.gif; *.swf; *.jpg; *.jpeg; *.flv; *.f4v; *.mp3", "ImportArtwork.filetypeALL"),
		ALL_FROM_WELCOME ("*.ai; *.psd; *.fxg", "ImportArtwork.filetypeALL"),
		AI ("*.ai", "ImportArtwork.filetypeAI"),
		PSD ("*.psd", "ImportArtwork.filetypePSD"),
		FXG ("*.fxg", "ImportArtwork.filetypeFXG"),
		GIF ("*.gif", "ImportArtwork.filetypeGIF"),
		JPG ("*.jpg; *.jpeg", "ImportArtwork.filetypeJPG"),
		PNG ("*.png", "ImportArtwork.filetypePNG"),
		IMAGES ("*.png; *.gif; *.jpg; *.jpeg", "ImportArtwork.filetypeIMAGES"),
		SWF ("*.swf", "ImportArtwork.filetypeSWF"),
		VIDEOAUDIO ("*.mp3; *.flv; *.f4v", "ImportArtwork.filetypeVIDEOAUDIO"),
		FLV ("*.flv; *.f4v", "ImportArtwork.filetypeFLV"),
		MP3 ("*.mp3", "ImportArtwork.filetypeMP3");
		
		/**
		 * Semicolon-separated glob patterns, passed as one SWT filter extension entry, so a single
		 * dialog choice matches every listed type.
		 */
		public final String filterString;
		/**
		 * Message key, not display text; it is resolved through ImportArtworkMessages when the
		 * dialog is built.
		 */
		public final String filterUIKey;
		
		FileFilterType (String filter, String key)
		{
			filterString = filter; filterUIKey = key;
		}
	};
	
	/** 
	 * Prompt the user to select one or more files
	 * @param startingDirectory
	 * @param type The valid file types.
	 */
	public File[] browseForFileOfType(String startingDirectory, FileFilterType type, boolean multiSelection)
	{
		// Null and the empty string both count as "not provided", and that also controls whether
		// the asset directory is saved at the end.
		boolean startingDirectoryProvided = !(((startingDirectory == null) || "".equals(startingDirectory)));
		FileDialog fd;
		if(multiSelection) {
			// SWT.MULTI lets getFileNames return more than one name; with SWT.SINGLE the result
			// holds at most one file.
			fd = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.OPEN | SWT.MULTI);
		} else {
			fd = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.OPEN | SWT.SINGLE);
		}
		fd.setText(ImportArtworkMessages.getString("ImportArtwork.importDialogTitle")); //$NON-NLS-1$

		if (!startingDirectoryProvided) {
			// Falls back to the directory stored for asset imports, so the dialog reopens where
			// the last unguided import ended.
			fd.setFilterPath(FileUIUtils.getCwdForType(CwdType.ASSET));
		} else {
			File startingFile = new File(startingDirectory);
		    fd.setFilterPath(startingFile.getPath());
		}
		String[] extArray; String[] nameArray;
		
		List<FileFilterType> filters;
		// The first filter added becomes the dialog's initial choice, so ALL puts its combined
		// pattern first and then eight entries are shown in total.
		if (type == FileFilterType.ALL)
		{	
			filters = new ArrayList<FileFilterType>();
			filters.add(FileFilterType.ALL);
			filters.add(FileFilterType.IMAGES);
			filters.add(FileFilterType.AI);
			filters.add(FileFilterType.PSD);
			filters.add(FileFilterType.FXG);
			filters.add(FileFilterType.SWF);
			filters.add(FileFilterType.MP3);
			filters.add(FileFilterType.FLV);
		}
		else if(type == FileFilterType.ALL_FROM_WELCOME)
		{
			filters = new ArrayList<FileFilterType>();
			filters.add(FileFilterType.ALL_FROM_WELCOME);
			filters.add(FileFilterType.AI);
			filters.add(FileFilterType.PSD);
			filters.add(FileFilterType.FXG);
		}
		else
		{
			// Any other type shows exactly one filter, e.g. JPG gives the single entry "*.jpg;
			// *.jpeg".
			filters = Collections.singletonList(type);
		}
		extArray = new String[filters.size () ];
		nameArray = new String[filters.size () ];
		// extArray and nameArray are parallel: index i holds a filter's pattern and its label, as
		// SWT requires.
		for (int i=0; i < filters.size (); i++)
		{
			extArray[i] = filters.get(i).filterString;
			nameArray[i] = ImportArtworkMessages.getString(filters.get (i).filterUIKey);
		}
		
		fd.setFilterExtensions(extArray);
		fd.setFilterNames(nameArray);
		
		// The try/finally ensures dialogFinished runs even when open throws or the user cancels,
		// so tooltips are always restored.
		ToolTipDisabler.dialogAboutToDisplay();
		try { 
			String openedFile = fd.open();			
			// Cancel returns null, not an empty array, so callers must check for null.
			if(null == openedFile) return null;
		} finally {
			ToolTipDisabler.dialogFinished();
		}
		
		// getFileNames gives bare names relative to getFilterPath, so each one is joined with that
		// folder before normalizing.
		String[] tempFileArray = fd.getFileNames();
		ArrayList<File> files = new ArrayList<File>();
		if (tempFileArray != null)
		{
			for(int i = 0; i < tempFileArray.length; i++)
			{
				File tempFile = new File(fd.getFilterPath() + File.separator + tempFileArray[i]);
				File normFile = FCFilenames.normalize(tempFile);
				files.add(normFile);
			}
			// An explicit starting directory leaves the remembered asset folder untouched.
			if (!startingDirectoryProvided) {
	            FileUIUtils.setCwdForType(CwdType.ASSET, fd.getFilterPath());
			}
		}
		
		// If getFileNames returned null, the result is an empty array rather than null.
		return (File[])files.toArray(new File[0]);
	}
}
