/*
 * On library export, rewrites interaction function bodies in MXML files. It drops transitions that
 * target the application or use id chains, drops videos that use id chains, and drops containers
 * left empty by this. The replacements are gathered into one MultiTextEdit, and import returns an
 * empty edit. The work runs synchronously on the UI thread under the code-model lock. An
 * incompatible file, a file with no code-model class, or a read failure yields an empty edit.
 */
package com.adobe.thermo.interactions;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fcproject.InteractionUtils;
import com.adobe.flexide.fcproject.validator.IInteractionDefinitionHelper;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.library.IImportExportLibraryParticipant;
import com.adobe.thermo.utils.CodeModelUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.ui.PlatformUI;

public class InteractionsImportExportParticipant implements
		IImportExportLibraryParticipant {

	@Override
	public MultiTextEdit onExport(final IResource exported) throws IOException, CoreException 
	{
		MultiTextEdit edit = new MultiTextEdit();
		
		if(exported instanceof IFile)
		{
			final IFile file = (IFile)exported;
			// syncExec blocks until run finishes, so the edit is complete before it is returned.
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
				public void run()
				{ 
					if (!WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager().isCompatible(file))
					{
						return;
					}
					synchronized(CMFactory.getLockObject())
					{
						IClass cls = CodeModelUtils.getCodeModelClassForFile(file);
						
						// Only MXML files with a code-model class are rewritten.
						if(cls != null && file.getFileExtension().equalsIgnoreCase("mxml"))
						{	
							IInteractionDefinitionHelper helper = InteractionsManager.getInstance().getDefinitionHelper();
							List<Pair<Interaction, IMXMLProperty>> interactions = new InteractionLocator().getInteractions(file, helper);
							
							String docText;
							
							try {
								docText = getFileText(file);
							} 
							catch (Exception e) 
							{
								GlobalLog.logFatal("Error fixing interactions on export", e);
								return;
							}
							
							for(Pair<Interaction, IMXMLProperty> i : interactions)
							{
								IDefinition def = InteractionUtils.getFuncForProperty(i.getRight());
								// The definition's start and end offsets index into text read from
								// the file on disk.
								String funcText = docText.substring(def.getStart(), def.getEnd());
								int startingBraceIndex = funcText.indexOf("{");
								
								// Assumes the top-level interaction is a container.
								if(removeApplicationReferences((InteractionContainer)i.getLeft()))
								{
									String newText = FunctionInteractionParser.generateWithBindings(i.getLeft(), true);
									// Example: def starts at 100 and "{" sits at index 20 of
									// funcText, so start is 121 and the signature and opening
									// brace are kept.
									int start = def.getStart() + startingBraceIndex + 1;
									int length = def.getEnd() - start;
									edit.addChild(new ReplaceEdit(start, length, newText));
								}
							}
						}
					}
				}
			});
		}
		
		return edit;
	}

	@Override
	public MultiTextEdit onImport(IResource imported) 
	{
		// Do nothing on import.
		return new MultiTextEdit();
	}
	
	private boolean removeApplicationReferences(InteractionContainer con)
	{
		// Works on a copy because children are removed from the container during the loop.
		List<Interaction> tempList = new ArrayList<Interaction>();
		tempList.addAll(con.getContents());
		
		boolean madeChanges = false;
		
		for(Interaction i : tempList)
		{
			if(i instanceof PlayTransitionInteraction)
			{
				PlayTransitionInteraction pt = (PlayTransitionInteraction)i;
				InteractionTarget t = pt.getTarget();
				if(t.type == InteractionTarget.Type.APPLICATION || t.targetIDChain != null)
				{
					con.removeChild(pt);
					madeChanges = true;
				}
			}
			else if(i instanceof VideoInteraction)
			{
				VideoInteraction v = (VideoInteraction) i;
				if(v.getTarget().targetIDChain != null)
				{
					con.removeChild(i);
					madeChanges = true;
				}
			}
			
			// A child container is processed after the checks above; if the recursion leaves it
			// empty, the container itself is removed.
			if(i instanceof InteractionContainer)
			{
				madeChanges = removeApplicationReferences((InteractionContainer)i) || madeChanges;
				
				if(((InteractionContainer)i).getContents().isEmpty())
				{
					con.removeChild(i);
					madeChanges = true;
				}
			}
		}
		
		return madeChanges;
	}
	
	private String getFileText(IFile file) throws IOException, CoreException
	{
		// Read as UTF-8 via readInputStream; the stream is closed after reading.
		InputStream in = file.getContents();
		String contents = readInputStream(in);
		in.close();
		return contents;
	}
	
	private static String readInputStream(InputStream inputStream) throws IOException 
	{
		final char[] buf = new char[8192];
		final StringBuffer result = new StringBuffer();
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8")); // $NON-NLS-1$
		int len;
		// Appends chunks of up to 8192 characters until read returns no more.
		while ((len = reader.read(buf)) > 0) {
			result.append(buf, 0, len);
		}
		return result.toString();
	}

}
