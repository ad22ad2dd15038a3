/*
 * MXML source editor whose editability is governed by one static flag shared by every instance.
 * While the flag is off, the editor reports itself read-only and its viewer gets a bare content
 * assistant. enableCodeEditing flips the flag at runtime and pushes it into each open MXML editor
 * of the active window. Undo and redo go to shared global actions rather than a per-editor undo
 * manager. A go-to-definition action is installed in createActions and uninstalled in dispose.
 */
package com.adobe.thermo.mxml.editor;

import com.adobe.flexide.editorcore.color.GraphicsManager;
import com.adobe.flexide.editorcore.contentassist.FlexContentAssistant;
import com.adobe.flexide.editorcore.editor.FlexSourceViewerConfiguration;
import com.adobe.flexide.editorcore.ui.folding.IInitialFoldingDelegate;
import com.adobe.flexide.mxml.core.editor.MXMLCoreEditor;
import com.adobe.flexide.mxml.core.editor.MXMLCoreSourceViewerConfig;
import com.adobe.thermo.as.editor.ui.actions.GotoDefinitionAction;
import com.adobe.thermo.undo.GlobalUndoRedoActions;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;

@SuppressWarnings("restriction")
public class MXMLEditor extends MXMLCoreEditor {

	/**
	 * Starts true only when the system property is set at class load, whatever its value.
	 */
	private static boolean editorsEditable = System.getProperty("THERMO_EDIT_CODE")!=null;
	
	public static void enableCodeEditing(boolean editableOn) {
		// Returns early when the state is unchanged, so open editors are refreshed only on a real
		// change.
		if (editorsEditable==editableOn) {
			return;
		}
		editorsEditable = editableOn;
		
		IWorkbenchWindow workbenchWindow = MXMLEditorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
		for (IWorkbenchPage page: workbenchWindow.getPages()) {
			for (IEditorReference editorRef : page.getEditorReferences()) {
				// Passing false skips editors not yet restored; they yield null, which the
				// instanceof test rejects.
				IEditorPart editor = editorRef.getEditor(false);
				if (editor instanceof MXMLEditor) {
					MXMLEditor mxmlEditor = (MXMLEditor) editor;
					mxmlEditor.refreshSourceViewer();
			        mxmlEditor.getSourceViewer().setEditable(editorsEditable);		
				}
			}
		}
	}

	private GotoDefinitionAction fGotoDefAction;
	
	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		
		// A failure to reach the design model is only logged and does not stop the editor from
		// opening.
		try {
			getStatefulMXMLModel();			
		} catch (Exception e) {
			MXMLEditorPlugin.log("Error while connecting editor " + this + " to design model",e);
		}
		
		// Always enable line numbers
		IPreferenceStore prefStore = EditorsUI.getPreferenceStore();
		// Writes the shared editors preference store, so line numbers are turned on for every text
		// editor that reads it.
		prefStore.setValue("lineNumberRuler", true);
	}

	private class ThermoMXMLSourceViewerConfig extends MXMLCoreSourceViewerConfig {
		public ThermoMXMLSourceViewerConfig(GraphicsManager graphicsManager) {
			super(graphicsManager);
		}

		@Override
		public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
			// Checked each time the viewer asks, so the choice follows the current flag; when it
			// is off, a new FlexContentAssistant is returned instead of the inherited one.
			if (editorsEditable) {
				return super.getContentAssistant(sourceViewer);
			} else {
				return new FlexContentAssistant();
			}
		}
	}
	
	@Override
	public FlexSourceViewerConfiguration createSourceViewerConfig() {
		return new ThermoMXMLSourceViewerConfig(getGraphicsManager());
	}

	private GlobalUndoRedoActions undoRedoActions;
	
	@Override
	protected void createUndoRedoActions() {
		// Binds this editor's undo and redo slots to the actions of the single instance from
		// getInstance.
		undoRedoActions = GlobalUndoRedoActions.getInstance();
		setAction(ITextEditorActionConstants.UNDO,undoRedoActions.getUndoAction());  
		setAction(ITextEditorActionConstants.REDO,undoRedoActions.getRedoAction());
	}	

	public ITextEditor getTextEditor() {
		return this;
	}
	
	public boolean isTextEditorActive() {
		return true;
	}
	/**
	 * Leaves the context menu without any contributions.
	 */
	protected void editorContextMenuAboutToShow(IMenuManager mgr) {
	}
	
	@Override
	protected String getEditorContext() {
		return "com.adobe.flexide.as.core.flexEditorScope.actionscript";
	}
	
	/**
	 * Exposes the source viewer to callers outside this class.
	 * 
	 * @return the source viewer for this editor
	 */
	public ISourceViewer getISourceViewer() {
		return super.getSourceViewer();
	}

	@Override
	protected void createActions() {
		super.createActions();
        // Installed on this editor and registered under the id that the action contributor rebinds
        // as the global handler.
        fGotoDefAction = new GotoDefinitionAction();
        fGotoDefAction.install(this);
        fGotoDefAction.setActionDefinitionId("com.adobe.thermo.as.editor.gotodef.id");
		setAction("com.adobe.thermo.as.editor.gotodef", fGotoDefAction);
	}
	
	@Override
	protected IInitialFoldingDelegate getFoldingDelegate() {
		return new MXMLFoldingDelegate();
	}
	
	 @Override
	 public void dispose()
	    {
	        super.dispose();
	        // Always uninstall the action!
	        fGotoDefAction.uninstall();	        
	    }
	 
		/**
		 * No undo manager of its own; undo and redo go through the global undo/redo actions.
		 */
		public IUndoManager getUndoManager() {
			return null;
		}
		
		@Override
		public boolean isEditable() {
			// With the flag off this is false regardless of input, so the two methods below then
			// report not modifiable and read-only.
			return editorsEditable?super.isEditable():false;
		}
		
		@Override
		public boolean isEditorInputModifiable() {
			return editorsEditable?super.isEditorInputModifiable():isEditable();
		}
		
		@Override
	    public boolean isEditorInputReadOnly()
	  {
			return editorsEditable?super.isEditorInputReadOnly():!isEditable();
	  }

}
