/*
 * Coordinates rich-text editing on the art board. The player reports edit start, property,
 * selection, cancel and commit events through RichTextCallbacks, which feed one shared editor
 * instance that collects pending geometry, text, content and style values while the user types.
 * startEdit clones the active stateful model into a scratch model and watches the live model for
 * state changes. doCommit later writes the pending values into that clone under a
 * DocumentEditWrapper, parsing TextFlow markup with a SAX handler, and finishEdit clears the
 * session, fixes up selection and notifies listeners. Static helpers read and strip styling from
 * mixed-content markup so the properties panel can show values common to all spans, reporting
 * bound values as a token.
 */
package com.adobe.thermo.artboard;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.codemodel.indices.ITagAttribute;
import com.adobe.flexbuilder.codemodel.indices.ITagInformation;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IProperty;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.DataBindingUtils;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IMixedContentHost;
import com.adobe.flexbuilder.mxmlmodel.IMixedContentItem;
import com.adobe.flexbuilder.mxmlmodel.IMixedContentString;
import com.adobe.flexbuilder.mxmlmodel.IMixedContentTag;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.MXMLModelInfoTransfer;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.project.actionscript.ActionScriptCore;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.flexbuilder.util.XMLUtil;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.data.DummyDataProvider;
import com.adobe.flexide.designitems.surface.DesignSurface;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.flexide.fcproject.FCGeometryPropertyManager;
import com.adobe.flexide.fcproject.FCSkinningInfo;
import com.adobe.flexide.fonts.FontMapEntry;
import com.adobe.flexide.playerview.IPlayerListener;
import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.ListItemsAreSharedObjects;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.fonts.FontMapCleaner;
import com.adobe.thermo.core.fonts.FontOperations;
import com.adobe.thermo.core.fxp.FXPSaveManager;
import com.adobe.thermo.core.importrepair.ImportRepairToken;
import com.adobe.thermo.core.keyboard.ArtBoardShortcutScopeManager;
import com.adobe.thermo.core.keyboard.FocusCommands;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.sharedmodel.SharedModelManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.geometry.DocumentEditWrapper;
import com.adobe.thermo.geometry.GeometryBatch;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.geometry.IGeometryHelper;
import com.adobe.thermo.interfaces.NameUtilsInterface;
import com.adobe.thermo.interfaces.RichTextEditorInterface;
import com.adobe.thermo.models.MXMLModelSharingAdapter;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.undo.GlobalUndoRedoActions;
import com.adobe.thermo.undo.RichTextUndoInterceptor;
import com.adobe.thermo.utils.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Coordinator class for scratch-model-based RichText property editing in the
 * ArtBoard.
 */
public class ArtBoardRichTextEditor implements IArtBoardEditor
{
	/**
	 * Operation names handed to the design surface's canPerformRichTextEditOp and
	 * performRichTextEditOp calls; the surface decides what each name does.
	 */
	private static final String EDIT_COPY = "copy"; //$NON-NLS-1$
	private static final String EDIT_PASTE = "paste"; //$NON-NLS-1$
	private static final String EDIT_CUT = "cut"; //$NON-NLS-1$	
	private static final String EDIT_SELECT_ALL = "selectAll"; //$NON-NLS-1$
	private static final String EDIT_DESELECT_ALL = "deselectAll"; //$NON-NLS-1$
	private static final String EDIT_CLEAR = "clear"; //$NON-NLS-1$
	private static final String EDIT_SET_FOCUS = "setFocus"; //$NON-NLS-1$

	/**
	 * Operation labels given to DocumentEditWrapper.beginForStatefulItems: the first is used by
	 * setTopLevelRichTextProperties for component-wide property changes, the second by doCommit
	 * when a session is written back.
	 */
	private static final String PROPERTY_CHANGE_OP = "changeRichTextProperty"; //$NON-NLS-1$
	private static final String COMMIT_CHANGE_OP = "commitRichText"; //$NON-NLS-1$

    // internal string used to represent a value bound to data
	static final String DATA_BINDING_TOKEN = "{}"; //$NON-NLS-1$

	/**
	 * Kinds of event that notifyListeners delivers to every IListener; the cancel and commit kinds
	 * also forward to RichTextEditorInterface once per listener, and the start kind forwards once
	 * after all listeners.
	 */
	private enum NotifyType
	{
		kSelectionChanged, kPropertyChanged, kEditStarted, kEditCancelled, kEditCommitted
	}

	/**
	 * Eagerly created singleton; the static helpers and nested classes reach editor state through
	 * this instance, so its constructor runs during class initialization.
	 */
	private static ArtBoardRichTextEditor _instance = new ArtBoardRichTextEditor();

	public static ArtBoardRichTextEditor getInstance()
	{
		return _instance;
	}

	/**
	 * Wires two hooks at construction: an undo interceptor that reports undo and redo as available
	 * only while a session is active and turns undo into cancelling the session, and a listener
	 * that moves the keyboard shortcut scope into art-board text editing on start and back out on
	 * either cancel or commit.
	 */
	private ArtBoardRichTextEditor()
	{
		RichTextUndoInterceptor.getInstance().startIntercepting(
				new RichTextUndoInterceptor.UndoInterface()
				{

					@Override
					public boolean canRedo()
					{
						return ArtBoardRichTextEditor.this.isEditing();	
					}

					@Override
					public boolean canUndo()
					{
						return ArtBoardRichTextEditor.this.isEditing();
					}

					@Override
					public void redo()
					{
						// cannot/should not redo while editing		
					}

					@Override
					public void undo()
					{
						// cancel the editing session	

						ArtBoardRichTextEditor.this.endEditing(true);
					}

				});

		addListener(new IListener()
		{
			@Override
			public void editStarted()
			{
				ArtBoardShortcutScopeManager.beginArtboardTextEdit();
			}

			@Override
			public void editCancelled()
			{
				ArtBoardShortcutScopeManager.endArtboardTextEdit();
			}

			@Override
			public void editCommitted()
			{
				ArtBoardShortcutScopeManager.endArtboardTextEdit();
			}

			@Override
			public void propertyChanged()
			{
				// do nothing
			}

			@Override
			public void selectionChanged()
			{
				// do nothing
			}
		});
	}

	/**
	 * Surface that owns the current session; every edit operation and selection query goes through
	 * it, and isEditing requires it to be non-null.
	 */
	private DesignSurface activeSurface = null;
	/**
	 * Scratch clone of the live model made by startEdit; doCommit writes only into it, and
	 * finishEdit drops the reference.
	 */
	private IMXMLModel currentModel = null;

	/**
	 * Set from outside; doCommit asks this manager whether an existing item whose text was emptied
	 * may be deleted.
	 */
	public void setAutoDeleteManager(IArtBoardAutoDeleteManager mgr)
	{
		autoDeleteManager = mgr;
	}

	@Override
	public void artBoardPlayerCreated()
	{
		// Registers a new RichTextCallbacks object with the current art board's player listener
		// host so player edit events reach this editor; each call adds another callback object.
		ArtBoardPart.getCurrentInstance().getPlayerListenerHost().addPlayerListener(new RichTextCallbacks());		
	}

	/**
	 * Returns true if item editing is happening
	 */
	public boolean isEditing()
	{
		// Both conditions are needed: editsPending is set by startEdit and cleared by finishEdit,
		// while setActiveSurface can swap or clear the surface independently.
		if (editsPending && activeSurface != null)
			return true;

		return false;
	}

	/**
	 * Send keyboard focus into the artboard text editor
	 */
	public void focusEditor()
	{
		if (!isEditing())
			return;

		// Focus is only requested while no post-edit operation has been set; the request runs
		// later on the display thread, after the current event finishes.
		if (postEditOperation == null)
		{
			PlatformUI
			.getWorkbench()
			.getDisplay()
			.asyncExec(new Runnable()
			{
				public void run()
				{
					FocusCommands.getInstance().focusArtBoard();
					// activeSurface is read again at run time because setActiveSurface may have
					// replaced or cleared it after the runnable was queued.
					if (activeSurface != null)
						activeSurface
						.performRichTextEditOp(ArtBoardRichTextEditor.EDIT_SET_FOCUS);
				}
			});
		}
	}

	/*
	 * Run the given operation at the end of the current edit session.
	 */
	public void setPostCloseOperation(Runnable operation)
	{
		// Outside a session the operation is dropped rather than stored; inside one it replaces
		// any earlier operation, and finishEdit runs it once and clears it.
		if (editsPending)
		{
			postEditOperation = operation;
		}
	}

	/**
	 * Cause the rich text editor to shut down immediately.
	 * 
	 * @param cancelEdits
	 *            If true, all edits are cancelled. If false, edits are
	 *            committed.
	 */
	public void endEditing(boolean cancelEdits)
	{
		// Only asks the surface to leave edit mode; pending values stay in place until finishEdit
		// runs from cancelPendingEdit or commitPendingEdit.
		if (activeSurface != null && editsPending)
		{
			activeSurface.exitRichTextEditMode(cancelEdits);
		}
	}

	/**
	 * Restrict rich-text editing to the given DesignSurface. If there is a
	 * previous surface, any current edit session is cancelled. Specifying a
	 * null value for <tt>surface</tt> is supported.
	 */
	public void setActiveSurface(DesignSurface surface)
	{
		// Font collection follows the surface's model: the old model's listener is stopped before
		// the switch and the new model's listener started after it.
		if ((activeSurface != null) && (activeSurface.getMXMLModel() != null))
		{
			// stop collecting fonts for the old model
			FontMapCleaner.getInstance().stopListener(
					activeSurface.getMXMLModel());
		}

		// Cleared before cancelling because the queued finishEdit runs later on the display
		// thread, when activeSurface already points at the new surface, so it must not change
		// selection there; startEdit sets it back to true.
		selectOnFinish = false;

		if (activeSurface != null)
		{
			// Only queues the cancel; the actual teardown runs after the assignment below has
			// already replaced the surface.
			cancelPendingEdit();
		}

		activeSurface = surface;

		if ((activeSurface != null && activeSurface.getMXMLModel() != null))
		{
			// start collecting fonts for the new model
			FontMapCleaner.getInstance().startListener(
					activeSurface.getMXMLModel());
		}
	}

	/**
	 * Test if the specified item can be edited in offscreen mode
	 * 
	 * @param item
	 *            The IMXMLItem to test
	 * @return true if the item can be edited in the artboard
	 */
	public boolean isEditableItem(IMXMLItem item)
	{
		// Only component instances can qualify; any other item, including null, yields false.
		boolean result = false;
		if (item instanceof IComponentInstance)
		{
			result = canEditMixedContentComponent((IComponentInstance) item);
		}
		return result;
	}


	/**
	 * Start editing a new piece of rich text at the current insertion position.
	 * Only one rich-text editor can be open at a time, so if an edit is in
	 * progress, this method is a noop. Callers may wish to call isEditing()
	 * before calling this method to determine if a rich text edit started.
	 * 
	 * @return true when a new rich text edit began
	 */
	public boolean createNewRichText()
	{
		// The result is taken before startEdit so it says whether this call began the session;
		// textToEdit is left as is, so when it is null doCommit creates a new RichText from the
		// pending text.
		boolean result = !editsPending;

		if (!editsPending)
		{
			startEdit();
		}

		return result;
	}
	/**
	 * Edit an existing piece of rich text. Only one rich-text editor can be
	 * open at a time, so if an edit is in progress, this method is a noop.
	 * 
	 * @param item
	 *            The IMXMLItem to edit
	 * @return true when a new rich text edit began
	 */
	public boolean editRichText(IMXMLItem item)
	{
		// Three outcomes: an editable RichText starts a session on that item and returns true;
		// another editable mixed-content component such as RichEditableText starts a session with
		// textToEdit unchanged and returns false; a RichText that cannot be edited is only
		// selected in the model.
		boolean result = false;
		if (!editsPending)
		{
			if (isEditableItem(item))
			{
				if (item.isInstanceOf("spark.components.RichText") //$NON-NLS-1$
						&& item instanceof IComponentInstance)
				{
					result = true;
					textToEdit = (IComponentInstance) item;
				}
				startEdit();
			} 
			else if (item.isInstanceOf("spark.components.RichText") //$NON-NLS-1$
					&& item instanceof IComponentInstance)
			{
				// A RichText that is data bound or a protected skin part is selected instead of
				// opened for editing, and the method still returns false.
				WorkspaceManager
				.getSelectionManager(activeSurface.getMXMLModel()).set(
						(IComponentInstance) item);
			}
		}
		return result;
	}

	/**
	 * Return a string describing why text editing on the specified item is
	 * disabled.
	 * 
	 * @param item
	 *            The item to inspect
	 * @return null if editing is allowed, string if disallowed
	 */
	public String getDisabledTextEditTip(IMXMLItem item)
	{
		// Items that are not component instances get null, the same answer as for an editable
		// item.
		String result = null;

		if (item instanceof IComponentInstance)
		{
			result = getTextEditDisabledTip((IComponentInstance) item);
		}
		return result;
	}

	/**
	 * Post notifications that an editing session has begun
	 */
	public void editStarted()
	{
		// Clearing the selection is posted to the display thread; deselectAll saves it in
		// oldSelection first so a cancelled new-text session can restore it in finishEdit.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				deselectAll();
			}
		});

		notifyListeners(NotifyType.kEditStarted);
	}

	/**
	 * Indicate whether the editor contains unsaved edits
	 * 
	 * @param dirty
	 *            If true the editor is "dirty", if false it is not
	 */
	public void setEditorDirty(boolean dirty)
	{
		// Only a dirty report has an effect; reporting clean never clears the FXP project's dirty
		// state.
		if (dirty)
			setDirtyFlag();
	}

	/** Handle property changes from the editor */
	public void propertyChanged(String key, String value)
	{		
		// Geometry, content and text go into dedicated fields that doCommit handles separately,
		// and every other key is a style property; keys are compared with equals, so a null key
		// throws.
		if (key.equals("x")) //$NON-NLS-1$
		{
			pendingX = value;
		} else if (key.equals("y")) //$NON-NLS-1$
		{
			pendingY = value;
		} else if (key.equals("width")) //$NON-NLS-1$
		{
			pendingWidth = value;
		} else if (key.equals("height")) //$NON-NLS-1$
		{
			pendingHeight = value;
		} else if (key.equals("content")) //$NON-NLS-1$
		{
			pendingContents = value;
		} else if (key.equals("text")) //$NON-NLS-1$
		{
			pendingText = value;
		} else
		{
			// The style map and delete set are created lazily and reset to null by finishEdit, so
			// doCommit reads null as no style change.
			if (pendingProperties == null)
			{
				pendingProperties = new TreeMap<String, String>();
			}
			// A null or empty value means the style was removed: it leaves the pending map and is
			// recorded for deletion. A later non-empty value re-adds it to the map without taking
			// it out of the delete set, and since doCommit applies deletions after sets, such a
			// key ends up removed.
			if (value == null || value.length() == 0)
			{
				pendingProperties.remove(key);

				if (pendingPropertyDeletes == null)
				{
					pendingPropertyDeletes = new HashSet<String>();
				}
				pendingPropertyDeletes.add(key);
			} else
			{
				pendingProperties.put(key, value);
			}
		}

		notifyListeners(NotifyType.kPropertyChanged);

		// The forward to RichTextEditorInterface is queued after notifyListeners queued its own
		// runnable, so listeners hear of the change before the interface does.
		PlatformUI
		.getWorkbench()
		.getDisplay()
		.asyncExec(new Runnable()
		{
			public void run()
			{
				RichTextEditorInterface.getInstance().propertyChanged(
						key, value);
			}
		});
	}

	public List<String> getLockedProperties()
	{
		// A property counts as locked when its string value contains a binding; with nothing being
		// edited the result is an empty list, not null.
		ArrayList<String> result = new ArrayList<String>();

		if (textToEdit != null)
		{
			for (IMXMLProperty prop : textToEdit.getProperties())
			{
				if (DataBindingUtils.hasBinding(prop.getStringValue()))
				{
					result.add(prop.getName().getName());
				}
			}
		}
		return result;
	}

	/** Handle selection range changes from the editor */
	public void selectionChanged(final int selectionStart,
			final int selectionEnd)
	{
		// The indexes are not stored here; listeners get a bare notification and only
		// RichTextEditorInterface receives the range, which setActiveColor passes as -1, -1.
		notifyListeners(NotifyType.kSelectionChanged);

		PlatformUI
		.getWorkbench()
		.getDisplay()
		.asyncExec(new Runnable()
		{
			public void run()
			{
				RichTextEditorInterface.getInstance().selectionChanged(
						selectionStart, selectionEnd);
			}
		});
	}

	/**
	 * Abandon any active edit session.
	 */
	public void cancelPendingEdit()
	{
		// The asserts state what startEdit established; teardown is deferred to the display
		// thread, and finishEdit(true) discards the scratch model without writing anything.
		if (editsPending)
		{
			assert (currentModel != null);
			assert (activeSurface != null);
			assert (activeSurface.getMXMLModel() != null);

			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					finishEdit(true);
				}
			});
		}
	}

	/**
	 * Apply any changes from an active edit session.
	 */
	public void commitPendingEdit()
	{
		// doCommit runs later on the display thread and calls finishEdit(false) from its finally
		// block, so the session ends even when writing the commit fails.
		if (editsPending)
		{
			assert (currentModel != null);
			assert (activeSurface != null);
			assert (activeSurface.getMXMLModel() != null);

			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					doCommit();
				}
			});
		}
	}

    /**
     * Container class for rich text related edit operations.  These operations
     * are only available while rich text editing is active.
     */
    public static class EditOperations
    {
    	/**
    	 * Each can-method requires an active session plus the surface's approval for that
    	 * operation name; the matching action methods call the surface only after that check.
    	 */
    	public static boolean canClear()
    	{
    		if (_instance.isEditing()
    				&& _instance.activeSurface
    				.canPerformRichTextEditOp(EDIT_CLEAR))
    			return true;

    		return false;
    	}

    	public static void clear()
    	{
    		_instance.activeSurface
    		.performRichTextEditOp(EDIT_CLEAR);
    	}

    	public static boolean canCut()
    	{
    		if (_instance.isEditing()
    				&& _instance.activeSurface
    				.canPerformRichTextEditOp(EDIT_CUT))
    			return true;

    		return false;
    	}

    	public static void cut()
    	{
    		if (canCut())
    			_instance.activeSurface
    			.performRichTextEditOp(EDIT_CUT);
    	}

    	public static boolean canCopy()
    	{
    		if (_instance.isEditing()
    				&& _instance.activeSurface
    				.canPerformRichTextEditOp(EDIT_COPY))
    			return true;

    		return false;
    	}

    	public static void copy()
    	{
    		if (canCopy())
    			_instance.activeSurface
    			.performRichTextEditOp(EDIT_COPY);
    	}

    	public static boolean canPaste()
    	{
    		// MXML clipboard data always applies to components
    		// but simple text does not, so the text editor
    		// does not take the paste when model data is on the clipboard

    		boolean hasModelData = false;
    		// A temporary SWT clipboard for the current display lists the available formats and is
    		// disposed right after; any MXML model format on it makes canPaste answer false so the
    		// paste goes to component handling instead of the text editor.
    		Clipboard clipboard = new Clipboard(Display.getCurrent());
    		TransferData[] clipData = clipboard.getAvailableTypes();
    		for (TransferData td : clipData) 
    		{
    			if (MXMLModelInfoTransfer.getInstance().isSupportedType(td)) 
    			{
    				hasModelData = true;
    				break;
    			}
    		}
    		clipboard.dispose();

    		if (!hasModelData && _instance.isEditing()
    				&& _instance.activeSurface
    				.canPerformRichTextEditOp(EDIT_PASTE))
    			return true;

    		return false;
    	}

    	public static void paste()
    	{
    		if (canPaste())
    			_instance.activeSurface
    			.performRichTextEditOp(EDIT_PASTE);
    	}

    	public static boolean canSelectAll()
    	{
    		if (_instance.isEditing()
    				&& _instance.activeSurface
    				.canPerformRichTextEditOp(EDIT_SELECT_ALL))
    			return true;

    		return false;
    	}

    	public static void selectAll()
    	{
    		if (canSelectAll())
    			_instance.activeSurface
    			.performRichTextEditOp(EDIT_SELECT_ALL);
    	}

    	public static boolean canDeselectAll()
    	{
    		if (_instance.isEditing()
    				&& _instance.activeSurface
    				.canPerformRichTextEditOp(EDIT_DESELECT_ALL))
    			return true;

    		return false;
    	}

    	public static void deselectAll()
    	{
    		if (canDeselectAll())
    			_instance.activeSurface
    			.performRichTextEditOp(EDIT_DESELECT_ALL);
    	}
    }

    /**
     * Provide list of rich text related properties whose values can be queried
     * and modified while the editor is active. Returns null if the editor is
     * not active.
     */
    public List<String> getSupportedProperties()
    {
    	// Null rather than an empty list tells callers that no session is active.
    	List<String> result = null;

    	if (isEditing())
    	{
    		result = activeSurface.getSupportedRichTextProperties();
    	}
    	return result;
    }

    /** 
     * Get a string that represents the value of the specified property for
     * the active selection.
     */
    public String getSelectionPropertyDisplayString(String propertyName)
    {
    	String result = null;

    	// the call to this method should not be dependent on the type of property
    	// in the general case, but for fonts and font style, special case the query

    	if (isEditing())
    	{
    		if (propertyName.equals("fontFamily")) //$NON-NLS-1$
    		{
    			// Family and style are turned into display names by FontOperations; every other
    			// property returns the raw value of the selected range.
    			result = getSelectionFontFamilyName();
    		}
    		else if (propertyName.equals("fontStyle")) //$NON-NLS-1$
    		{
    			result = getSelectionFontStyleName();
    		}
    		else
    		{
    			// otherwise treat all results as strings

    			result = getSelectionPropertyValue(propertyName);
    		}
    	}
    	else if (textToEdit != null)
    	{
    		// With no session but a remembered textToEdit, the value is read from the component's
    		// stored markup instead of the live selection.
    		result = getCommonPropertyDisplayString(propertyName, textToEdit);
    	}
    	return result;
    }

    /**
     * Get the value of the specified property for the active selection, or
     * null if no edit session is active.
     */
    public String getSelectionPropertyValue(String propertyName)
    {
    	String result = null;

    	if (isEditing())
    	{
    		result = activeSurface.getSelectedRichTextProperty(propertyName);
    	}
    	return result;
    }

    /**
     * Set a property value on the current selection range
     */
    public void setSelectionPropertyValue(String propertyName, String value)
    {
    	if (isEditing())
    	{
    		activeSurface.setSelectedRichTextProperty(propertyName, value);
    	}
    }

    /** Special method for setting active color (TLF component) */
    public void setActiveColor(String colorValue)
    {
    	if (isEditing())
    	{
    		// Sets color on the selected range, reports a selection change so listeners and the
    		// panel are told, then sends keyboard focus back into the editor.
    		setSelectionPropertyValue("color", colorValue); //$NON-NLS-1$
    		selectionChanged(-1, -1);
    		focusEditor();
    	}
    }

    /**
     * Special method that takes into account that the content property can
     * contain TextFlow-specific text styling information
     */
    public static String getCommonPropertyValue(String propertyName, IComponentInstance textComponent)
    {
    	// Resolution order: the component's own attribute, else the surface's default for that
    	// property; when content holds mixed-content markup, span values are then merged against
    	// that root value. Example: fontSize 12 on the component, one span at 14 and other text
    	// without fontSize gives the set {12, 14}, so the result is null.
    	String result = null;

    	String rootValue = textComponent.getPropertyStringValue(propertyName);

    	// if there is no explicit root value,
    	// get the default from the active surface
    	IMXMLProperty property = textComponent.getProperty("content");
    	// Empty is treated like missing so a blank attribute still gets the surface default; with
    	// no surface the value stays null or empty.
    	if (rootValue == null || rootValue.length() == 0)
    	{					
    		if (_instance.activeSurface != null)
    		{
    			rootValue = _instance.activeSurface.getDefaultRichTextPropertyValue(propertyName);
    		}					
    	}

    	if (property != null && property.getValue() instanceof IMixedContentHost)
    	{
    		IMixedContentHost host = (IMixedContentHost) property.getValue();

    		result = getCommonPropertyValueForHost(propertyName, rootValue, host);
    	}
    	else 
    	{		    
    		// Without mixed content the single root value is the answer, replaced by the binding
    		// token when it holds a binding.
    		if (DataBindingUtils.hasBinding(rootValue))
    		{
    			result = DATA_BINDING_TOKEN;
    		}
    		else
    		{
    			result = rootValue;
    		}
    	}

    	return result;
    }
    
    /**
     * Get a display string for the given property of a text component,
     * treating font family and font style specially.
     * 
     * @param propertyName  the name of the property to retrieve
     * @param textComponent the component whose property value is to be retrieved
     * @return the common property value string or null if the values are 
     *         not in common
     */        
    public static String getCommonPropertyDisplayString(String propertyName, IComponentInstance textComponent)
    {
    	String result = null;

    	// Family and style are converted through the font helpers; every other property uses the
    	// plain common value.
    	if (propertyName.equals("fontFamily")) //$NON-NLS-1$
    	{
    		result = getCommonFontFamilyName(textComponent);
    	}
    	else if (propertyName.equals("fontStyle")) //$NON-NLS-1$
    	{
    		result = getCommonFontStyleName(textComponent);
    	}
    	else 
    	{
    		result = getCommonPropertyValue(propertyName, textComponent);
    	}

    	return result;
    }

	/**
	 * A component qualifies only when its ActionScript class is exactly RichText or
	 * RichEditableText and hasProperty reports content; subclasses and null return false.
	 */
	public static boolean isMixedContentComponent(IComponentInstance component)
	{
		boolean result = false;
		
		if (component != null)
		{
			String asClassName = component.getAsClass();
			if ("spark.components.RichText".equals(asClassName) || 
			    "spark.components.RichEditableText".equals(asClassName))
			{
				result = component.hasProperty("content");
			}
		}
		return result;
	}
     
    /**
     * Editing is refused for a skin part of a whitelisted skinnable host, a bound text attribute,
     * content markup containing a binding, or content that is a bound string; every other
     * mixed-content component is editable.
     */
    private static boolean canEditMixedContentComponent(IComponentInstance component)
    {
    	if (isMixedContentComponent(component))
    	{
    		if (isComponentSkinPart(component))
    		{
    			IMXMLModel model = component.getModel();
    			String hostQName = ModelUtils.getHostComponentClass(model);
    			
    			if (FCSkinningInfo.isWhitelistSkinnableComponent(hostQName)) 
    			{
    				return false;
    			}
    		}
    		
    		String textProperty = component.getPropertyStringValue("text");
    		if (textProperty != null && DataBindingUtils.hasBinding(textProperty))
    		{
    			// the "text" string is data bound
    			return false;
    		}
    		IMXMLProperty content = component.getProperty("content");
    		if (content != null && content.getValue() instanceof IMixedContentHost && DataBindingUtils.hasBinding((IMixedContentHost)(content.getValue())))
    		{
    			return false;
    		}
    		// this tests for a content that's only a databinding
    		if (content != null && content.getValue() instanceof String  && DataBindingUtils.hasBinding((String)content.getValue()))
    		{
    			return false;
    		}

    		// otherwise its ok
    		return true;
    	}
    	return false;
    }
    
    /**
     * Repeats the refusal checks to pick a message: a skin part first, then a simple list binding
     * on text, and the generic dynamic-text message for any other refusal; editable and non-mixed
     * components return null.
     */
    private static String getTextEditDisabledTip(IComponentInstance component)
    {
    	if (isMixedContentComponent(component) && !canEditMixedContentComponent(component))
    	{		
    		if (isComponentSkinPart(component))
    		{				
    			String typeName = NameUtilsInterface
						.getInstance().friendlySkinnableComponentName(
						ModelUtils.getHostComponentClass(UIModel.getInstance().getCurrentMXMLModel()));
    			return ArtBoardMessages.format("TextDisabled.skinPartTip",
    					typeName);
    		}    		
    			
    		String textProperty = component.getPropertyStringValue("text");
    		if (textProperty != null && DataBindingUtils.isSimpleListBinding(textProperty)) 
    		{
    			// if we have a binding on 'text' itself
    			// then use the simple binding message
    	    	return ArtBoardMessages.getString("TextDisabled.dataTextTip"); //$NON-NLS-1$
    		}
    		else
    		{		    	
    			return ArtBoardMessages.getString("TextDisabled.dynamicTextTip"); //$NON-NLS-1$
    		}
    	}

    	return null;
    }
    
    /**
     * Removes one attribute from the surface's displayed markup only, leaving the model as it is:
     * the content is rendered to a string with bindings replaced by a placeholder, every
     * name="value" pair for the property is cut out of each tag, and the result is poked into the
     * surface.
     */
    public static void stripPropertyFromDisplay(String propertyName, IComponentInstance textComponent)
    {    	
    	if (propertyName != null && textComponent != null)
    	{    	   		    		
    		String mixedContentString = null;
    		String strippedString = null;
    		
    		IMXMLProperty property = textComponent.getProperty("content"); //$NON-NLS-1$

    		if (property != null && property.getValue() instanceof IMixedContentHost)
    		{    		
    			IMXMLProperty thisMcProperty = property;
    			IMixedContentHost thisMcHost = (IMixedContentHost)thisMcProperty.getValue();
    			
    			// get all simple content, converting any databinding into dummy content
    			
    			mixedContentString = ItemUtils.getMixedContentString(thisMcHost, DummyDataProvider.ourDynamicDataPlaceholder);
    		}
    		if (mixedContentString != null)
    		{    			
    			StringBuilder strippedStringBuffer = new StringBuilder();
    			
    			// Each match is one tag, from a '<' up to the next '>'; text between tags is
    			// copied unchanged. Example for fontSize: <span fontSize="14"
    			// color="#ff0000">Hi</span> becomes <span  color="#ff0000">Hi</span>, keeping the
    			// extra space.
    			Pattern tagPattern = Pattern.compile("<[^<]+>");
    			Matcher tagMatcher = tagPattern.matcher(mixedContentString);
    			int lastOffset = 0;
    			
    			while (tagMatcher.find())
    			{    				
    				if (tagMatcher.start() > lastOffset)
    				{
    					strippedStringBuffer.append(mixedContentString.substring(lastOffset, tagMatcher.start()));
    				}
    				strippedStringBuffer.append(tagMatcher.group().replaceAll(propertyName + "\\s*=\\s*\"[^\"]*\"", "" ));    				    				
    				
    				lastOffset = tagMatcher.end();
    			}

    			// Text after the last tag is appended so nothing past it is lost.
    			if (lastOffset < mixedContentString.length())
    			{
    				strippedStringBuffer.append(mixedContentString.substring(lastOffset));
    			}
    			
    			strippedString = strippedStringBuffer.toString();
    		}
    		
    		if (strippedString != null)
    		{    	    		
    			// Needs an active surface; nothing is poked when the content held no mixed-content
    			// markup.
    			_instance.activeSurface.pokeMixedContentString(textComponent, strippedString);
    		}
    	   		
    	}
    }
    
    /**
     * Removes an attribute from every tag in the component's content markup, then simplifies it:
     * adjacent plain spans are merged, and if what remains is one unstyled string, content is
     * replaced by a text attribute. All model edits run in one edit batch that is closed in
     * finally.
     */
    public static void stripPropertyFromContent(String propertyName, IComponentInstance textComponent)
    {    	
    	if (propertyName == null || textComponent == null)
    	{
    		return;
    	}
    	
    	IMXMLModel model = textComponent.getModel();
    	
    	Object contentValue = textComponent.getPropertyValue("content"); //$NON-NLS-1$    			
    			
		IMixedContentHost contentProperty =	(contentValue instanceof IMixedContentHost) ? 
    											(IMixedContentHost)contentValue : 
    											null;
    	if (contentProperty != null)
    	{    		
    		// An explicit stack walks the host tree depth first; each host is switched to its base
    		// item before its attribute is removed and its child hosts are queued.
    		Stack<IMixedContentHost> hostsToProcess = new Stack<IMixedContentHost>();
    		
    		hostsToProcess.push(contentProperty);
    		
    		model.beginEditBatch();
    		
    		try
    		{
	    		while (!hostsToProcess.empty())
	    		{
	    			IMixedContentHost host = hostsToProcess.pop();   
	    			    	    			
	    			IMixedContentHost baseHost = (IMixedContentHost)StatefulMXMLModelFactory.getBaseItem(host);
	    	    	
					List<? extends IMixedContentItem> contentChildren = baseHost.getMixedContentChildren();
					
	    			if (baseHost instanceof IMixedContentTag)
	    			{
		    			// A failed removal is printed and the walk still continues into the
		    			// children.
		    			try
						{
		    				((IMixedContentTag)baseHost).removeAttribute(propertyName);
						}
						catch (ModelEditException e) {
		    				e.printStackTrace();
	    				}
	    			}
	    			
	    			for (IMixedContentItem item : contentChildren) 
	    			{
	    				if (item instanceof IMixedContentHost)
    					{
	    					hostsToProcess.push((IMixedContentHost)item);
    					}
		    		}
	    		}
	    		
	    		// Merging runs after every attribute is gone, since spans that lost their only
	    		// attribute become candidates for merging.
	    		consolidateDeadSpans(contentProperty);
	    		
	    		// Example: <TextFlow><p><span>Hello</span></p></TextFlow> with no attributes left
	    		// counts as plain text, so content is removed and text="Hello" set; an attribute
	    		// on any level keeps the markup.
	    		if (isPlainText(contentProperty))
	    		{
	    			IMXMLProperty property = textComponent.getProperty("content");	    			
	    			// The string is read before the content property is removed below.
	    			String plainText = getPlainText(contentProperty);
	    			if (property != null)
		    		{
		    			property.remove();
		    		}
	    			
		    		textComponent.setProperty("text", plainText); //$NON-NLS-1$
		    		
		    		// if 'text', get rid of open tag
		    		textComponent.getTag().maybeOptimizeCloseTag();		    		
	    		}
    		}
    		catch (ModelEditException exception)
    		{
    			exception.printStackTrace();
    		}
    		finally
    		{
    			model.endEditBatch();
    		}    		    	
    	}
    }
    
    /**
     * Measures the component with a temporary offscreen geometry helper and writes a tabStops
     * property covering its width, rounded up to a whole pixel; a width of 200.4 gives stops for
     * 201.
     */
    public static void fixTabsAfterPropertyChange(IComponentInstance textComponent)
    {
    	// set tab stops that span the component width
    	if (textComponent != null)
    	{    
    		// Get the width from an offscreen geometry helper for this component.
    		IGeometryHelper offscreenHelper = GeometryManager.newOffscreenGeometryHelper(textComponent.getModel());
    		if (offscreenHelper != null)
    		{
	    		try
	    		{
	    			Map<String, Double> geometry = offscreenHelper.getFXGGeometry(textComponent); 		    	
			    	
			    	// Without a width in the measured geometry nothing is written.
			    	if (geometry.containsKey("width")) //$NON-NLS-1$
			    	{
				    	Double widthValue = geometry.get("width"); //$NON-NLS-1$
				    	int width = (int)Math.ceil(widthValue.doubleValue());
				    	String tabStops = TextUtils.createTabStopsForWidth(width);
				    	
				    	textComponent.setProperty("tabStops", tabStops); //$NON-NLS-1$
				    }
	    		}
	    		catch (ModelEditException exception)
	    		{
	    			exception.printStackTrace();
	    		}
	    		catch (Exception exception)
	    		{
	    			exception.printStackTrace();
	    		}
	    		finally
	    		{
	    			// The offscreen helper is disposed in finally whether measuring succeeded or
	    			// failed.
	    			offscreenHelper.dispose();
	    		}
    		}
    	}    	
    }
    
    public static void fixTabsInDisplay(IComponentInstance textComponent)
    {
    	// show tab stops spanning the viewport width
    	if (textComponent != null)
    	{
    		// Display-only variant: stops are sized to the surface's viewport width and poked as a
    		// style into the rendered item, not written to the model; the cast truncates, so 640.9
    		// gives 640.
    		int width = (int)_instance.activeSurface.getViewPortBounds().width;

    		String tabStops = TextUtils.createTabStopsForWidth(width);
	    	_instance.activeSurface.getCommander().pokeItemStyle(textComponent, "tabStops", tabStops, ITypeConstants.String);                             //$NON-NLS-1$    	    
    	}
    }
    
    public static void unfixTabsInDisplay(IComponentInstance textComponent)
    {
    	// reset the displayed tab stops
    	if (textComponent != null)
    	{
    		// Asks the surface commander to reset the displayed tabStops from the component's own
    		// tabStops property; a component without one is left alone.
    		IMXMLProperty mxmlProp = textComponent.getChildProperty("tabStops"); //$NON-NLS-1$
    		if (mxmlProp != null)
    		{
    			_instance.activeSurface.getCommander().resetItemAttribute(mxmlProp);    		
    		}
    	}
    }
        
    /**
     * Merges runs of sibling spans that carry no attributes into the first span of each run, then
     * recurses into other tags and hosts. Example: <span>a</span><span>b</span><span
     * color=...>c</span><span>d</span> becomes <span>ab</span>, the colored span and
     * <span>d</span>, because the attributed span ends the first run.
     */
    private static void consolidateDeadSpans(IMixedContentHost host)
    {
        assert (host != null);
        
        IMixedContentHost baseHost = (IMixedContentHost)StatefulMXMLModelFactory.getBaseItem(host);
        IMixedContentTag targetSpan = null;
    	
        List<? extends IMixedContentItem> children = baseHost.getMixedContentChildren();
                    	
    	List<IMixedContentHost> hostsToProcess = new ArrayList<IMixedContentHost>();
    	try
    	{
            List<IMixedContentTag> tagsToRemove = new ArrayList<IMixedContentTag>();
            
    		for (IMixedContentItem child : children)
			{				
    			if (child instanceof IMixedContentTag) 
    			{    				
    				IMixedContentTag childTag = (IMixedContentTag)child;
    				
    				if (childTag.getName().getName().equals("span"))
    				{
    					if (hasAttributes(childTag))
    					{
							targetSpan = null;
    					}
    					else if (targetSpan == null)
    					{
    						targetSpan = childTag;
    					}
    					else
    					{    						
    						String sourceSpanString = getStringFromSpan(childTag);
    						String destSpanString = getStringFromSpan(targetSpan);	
    						String concatenatedString = null;
    						
    						if (sourceSpanString != null)
    						{
	    						if (destSpanString == null)
	    						{
	    							concatenatedString = sourceSpanString;
	    						}
		    					else
	    						{
		    						concatenatedString = destSpanString.concat(sourceSpanString);
	    						}
    						}
    						else if (destSpanString != null)
    						{
    							concatenatedString = destSpanString;
    						}
    						
    						// Merged text containing a brace is not stored, keeping braces out of
    						// a single merged string; instead the current span becomes the new
    						// merge target.
    						if (concatenatedString != null && concatenatedString.indexOf('{') < 0 && concatenatedString.indexOf('}') < 0)
    						{
    							IMixedContentString targetString = getMixedContentStringFromSpan(targetSpan);
    							if (targetString == null)
    							{
    								// A target span without a string child gets a new one holding
    								// the merged text.
    								targetString = targetSpan.newChildString(concatenatedString, targetSpan.getPosition(3));    								
    							}
    							else
								{
    								targetString.setStringData(concatenatedString);
								}
    							
    							// Merged spans are collected and removed after the loop so the
    							// child list being iterated does not change during the walk.
    							tagsToRemove.add(childTag);
    						}
    						else
    						{
    							targetSpan = childTag;
    						}
    					}
    				}
    				else
    				{
    					targetSpan = null;
    					hostsToProcess.add(childTag);
    				}
    			}   
    			else if (child instanceof IMixedContentHost)
    			{
    				hostsToProcess.add((IMixedContentHost)child);
    			}
    		}
    		
    		for (IMixedContentTag deadTag : tagsToRemove)
    		{
    			deadTag.remove();
    		}
    	}
    	catch (ModelEditException exception)
    	{    		
			exception.printStackTrace();
		}
    	
		// Recursion covers the non-span tags and nested hosts gathered above and still runs when a
		// ModelEditException stopped merging at this level.
		if (hostsToProcess.size() > 0)
		{
			for (IMixedContentHost childHost : hostsToProcess)
			{	
				consolidateDeadSpans(childHost);
			}
		}
    }
    
	/*
    * Walk the host hierarchy returning the string data found in it.
    */
    private static String getPlainText(IMixedContentHost host)
    {
        // Returns the data of the last string or nested host found in document order; a nested
        // host holding no string yields null and overwrites any earlier value.
        assert (host != null);
                
        String result = null;

    	IMixedContentHost baseHost = (IMixedContentHost)StatefulMXMLModelFactory.getBaseItem(host);
    	
        List<? extends IMixedContentItem> children = baseHost.getMixedContentChildren();
               
        for (IMixedContentItem item : children) 
        {
            if (item instanceof IMixedContentString) 
            {               
            	assert (result == null);
            	result = ((IMixedContentString)item).getStringData();
            }
            else if (item instanceof IMixedContentHost)            	
            {
            	result = getPlainText((IMixedContentHost)item);
            }
        }
        
        return result;
    }
    
    /*
     * Walk the host hierarchy returning true if the contents are just a single string with no attributes
     */
     private static boolean isPlainText(IMixedContentHost host)
     {
         assert (host != null);
         
         // Plain means no tag on the path has an attribute and every level has at most one child,
         // descending through a single child host; a single string child or no children at all
         // counts as plain.
         boolean result = true;
                             
         if (host instanceof IMixedContentTag && hasAttributes((IMixedContentTag)host))
         {
        	 result = false;
         }
         else
         {
	         @SuppressWarnings("unchecked")
			List<? extends IMXMLItem> children = host.getChildren();
	         if (children != null)
	         {
		         if (children.size() > 1)
		         {
		        	 result = false;
		         }
		         else if (children.size() == 1 && children.get(0) instanceof IMixedContentHost)
		         {
		        	 result = isPlainText((IMixedContentHost)children.get(0));
		         }
	         }
         }         
         return result;
     }
        
     /**
      * Attributes appear among a tag's children, so any child that reports isAttribute makes the
      * tag attributed.
      */
     private static boolean hasAttributes(IMixedContentTag tag)
     {
    	 assert (tag != null);
    	 
    	 boolean result = false;
    	
    	 for (IMXMLItem item : tag.getChildren())
    	 {
    		 if (item.isAttribute())
    		 {
    			 result = true;
    			 break;
    		 }
    	 }
    	 
    	 return result;
     }
    
     /**
      * Uses only the first string child; a span without one gives null.
      */
     private static String getStringFromSpan(IMixedContentTag span)
     {
    	 assert (span != null);
    	 
    	 String result = null;
    	 
    	 IMixedContentString mcString = getMixedContentStringFromSpan(span);
    	 if (mcString != null)
    	 {
    		 result = mcString.getStringData(); 
    	 }
    	 
    	 return result;
     }
     
     private static IMixedContentString getMixedContentStringFromSpan(IMixedContentTag span)
     {
    	 assert (span != null);
    	 
    	 IMixedContentString result = null;
    	 
    	 for (IMixedContentItem child : span.getMixedContentChildren())
    	 {
    		 if (child instanceof IMixedContentString)
    		 {
    			 result = (IMixedContentString)child;
    			 break;
    		 }
    	 }    	 
    	 return result;
     }
     
     /*
      * Walk the host hierarchy returning the set of valid values for the given property
      */
      private static Set<String> getPropertyValuesForHost(String propertyName, String rootValue, IMixedContentHost host, boolean whiteSpaceSignificant)
      {
          // Collects the effective value for every text run under the host: a tag's non-empty
          // attribute overrides the inherited value for that tag's subtree, and strings otherwise
          // take the inherited value. Whitespace-only strings are skipped at the top level but
          // counted below it. Example: inherited 12 with <span fontSize="14">a</span> and bare
          // text b gives {14, 12}.
          assert (host != null);
                          
          String currentValue = null;             
          Set<String> values = new HashSet<String>();
          
          IMixedContentHost baseHost = (IMixedContentHost)StatefulMXMLModelFactory.getBaseItem(host);
          
          List<? extends IMixedContentItem> children = baseHost.getMixedContentChildren();
                   
          for (IMixedContentItem item : children) 
          { 
        	  if (item instanceof IMixedContentTag)
        	  {
        		  IMixedContentTag tag = (IMixedContentTag)item;
        		  
        		  String tagValue = tag.getAttributeValue(propertyName);
        		  
        		  if (tagValue != null && tagValue.length() > 0)
        		  {
        			  currentValue = tagValue;
        		  }
        	  }
        	  
            if (item instanceof IMixedContentString) 
            {   
            	String stringData = ((IMixedContentString)item).getStringData();
            	
            	if (stringData != null)
            	{
                	if (whiteSpaceSignificant || stringData.trim().length() > 0)
                	{
                		if (currentValue == null)            		
                		{
                			values.add(rootValue);
                		}
                		else
                		{
                			values.add(currentValue);
                		}
                	}
            	}
            }
            
            if (item instanceof IMixedContentHost)            	
            {            	
            	values.addAll(getPropertyValuesForHost(propertyName, (currentValue != null) ? currentValue : rootValue, (IMixedContentHost)item, true)); 
            }
            
            // Reset for each child so one tag's value never leaks to the following sibling.
            currentValue = null;
          }
          
          return values;
      }
      
      /**
       * A bound inherited value short-circuits to the token; otherwise the values of all text runs
       * are compared, giving the shared value or null when they differ or there are no text runs.
       */
      private static String getCommonPropertyValueForHost(String propertyName, String rootValue, IMixedContentHost host)
      {
          assert (host != null);           
          
          // always treat databound span styles as databound text
          if (DataBindingUtils.hasBinding(rootValue))
          {
            	return DATA_BINDING_TOKEN;
          }
          
          String result = null;
          boolean hasValueInCommon = true;

          Set<String> values = getPropertyValuesForHost(propertyName, rootValue, host, false);
          
          // Scanning continues after a mismatch so a bound value anywhere in the set still returns
          // the token.
          for (String str : values) 
          {        		
        		// if any of the values are databound then that dominates what is shown in the Property UI		
        		
        		if (DataBindingUtils.hasBinding(str))
        		{
        			return DATA_BINDING_TOKEN;
        		}
        	
        		if (hasValueInCommon)
        		{
        			if (result == null)
        			{
        				result = str;
        			}
        			else if (!result.equals(str))
        			{
        				result = null;
        				hasValueInCommon = false;
        			}
        		}
          }
          
          return result;
      }
      
      // font specific API
      
      private String getSelectionFontFamilyName()
      {
    	  // Family names of the selected ranges are reduced to one common display name by
    	  // FontOperations; without a surface the result is null.
    	  String result = null;
    	  
    	  if (activeSurface != null)
    	  {
    		  List<String> families = activeSurface.getSelectedRichTextFontFamilies();
        	  result = FontOperations.getCommonFontFamilyName(families);
    	  }
    	  
    	  return result;
      }
      
      /*
       * Walk a host and return the set of family names set on spans
       * @param defaultFamily The currently applicable font family
       */
      private static Set<String> gatherCommonFontFamilyNamesFromHost(String defaultFamily, 
    		  													                  IMixedContentHost host, 
    		  													                  boolean whiteSpaceSignificant)
      {        	    	
          // Same walk as getPropertyValuesForHost specialised to fontFamily, except that a bound
          // inherited family makes that level return only the token, so a bound family on a span
          // shows up as the token in the merged set.
          assert (host != null);
                          
          Set<String> result = new HashSet<String>();
          
          if (DataBindingUtils.hasBinding(defaultFamily))
          {
        	  result.add(DATA_BINDING_TOKEN);
        	  return result;
          }

          String currentValue = null;
          
          IMixedContentHost baseHost = (IMixedContentHost)StatefulMXMLModelFactory.getBaseItem(host);
          
          List<? extends IMixedContentItem> children = baseHost.getMixedContentChildren();
          
          for (IMixedContentItem item : children) 
          { 
        	  if (item instanceof IMixedContentTag)
        	  {
        		  IMixedContentTag tag = (IMixedContentTag)item;
        		  
        		  String tagValue = tag.getAttributeValue("fontFamily"); //$NON-NLS-1$
        		  
        		  if (tagValue != null && tagValue.length() > 0)
        		  {
        			  currentValue = tagValue;
        		  }
        	  }
        	  
        	  if (item instanceof IMixedContentString) 
        	  {         
        		  String stringData = ((IMixedContentString)item).getStringData();
            	
        		  if (stringData != null && 
        				   (whiteSpaceSignificant || stringData.trim().length() > 0))
        		  {
        			  if (currentValue == null)
        				  
        			  {
        				  result.add(defaultFamily);
        			  }
        			  else
        			  {
        				  result.add(currentValue);
        			  }
        		  }
        	  }

        	  // pass on the current value even if it is data bound so
        	  // that it can be reported as a set item
        	  
        	  if (item instanceof IMixedContentHost)            	
        	  {          

        		  Set<String> hostFamilies = 
        			  gatherCommonFontFamilyNamesFromHost( 
        					  (currentValue != null) ? currentValue : defaultFamily, 
    						  (IMixedContentHost)item,
    								true); 

        		  result.addAll(hostFamilies);          		  
          	 }
        	  
        	  currentValue = null;
          }
                    
          return result;
      }
      
      /**
       * Special method for getting the common fontFamily that takes into account
       * that the content property can contain TextFlow-specific text styling
       * information
       */
      private static String getCommonFontFamilyName(IComponentInstance textComponent)
      {
    	  String result = null;
        
    	  // The component's own fontFamily is preferred; when it is null the surface's displayed
    	  // attribute is used, and span-level families from the content markup are then merged
    	  // with it.
    	  String swfFamily = textComponent.getPropertyStringValue("fontFamily"); //$NON-NLS-1$
    	  IMixedContentHost contentHost = null;
    	  Object contentProperty = textComponent.getPropertyValue("content");
    	  if (contentProperty instanceof IMixedContentHost)
    	  {
    		  contentHost = (IMixedContentHost)contentProperty;
    	  }
    	  
    	  if (swfFamily == null && _instance.activeSurface != null)			
			{
    		  // no root value is set, use the value from the surface
    		  swfFamily = _instance.activeSurface.getCommander().getItemAttribute(textComponent, "fontFamily"); //$NON-NLS-1$
			}
        
    	  if (contentHost != null)
    	  {    	  
    		  // check if there are common sub properties on the content
    		  
    		  Set<String> swfFamilies = gatherCommonFontFamilyNamesFromHost(swfFamily, contentHost, false);
    		  result = FontOperations.getCommonFontFamilyName(swfFamilies);
    	  }
    	  else
    	  {
    		  // otherwise return the family name for the SWF family
    		  
    		  result = FontOperations.getFontFamilyName(swfFamily);
    	  }
        
    	  return result;
      }
      
      private String getSelectionFontStyleName()
      {
    	  String result = null;
    	  
    	  // A style name needs the family; without a selected family the result is null, otherwise
    	  // weight and style are combined with it by FontOperations.
    	  if (activeSurface != null)
    	  {
    		  String family = activeSurface.getSelectedRichTextProperty("fontFamily"); //$NON-NLS-1$
    		  if (family != null)
    		  {
    			  String weight = activeSurface.getSelectedRichTextProperty("fontWeight"); //$NON-NLS-1$
    			  String style = activeSurface.getSelectedRichTextProperty("fontStyle"); //$NON-NLS-1$
    			  
    			  result = FontOperations.getStyleName(family, weight, style);
    		  }
    	  }
    	  
    	  return result;
      }
      
      private static String getCommonFontStyleName(IComponentInstance textComponent)
      {
    	  String result = null;
          
    	  // Uses values common to the component and its spans: a bound family, weight or style
    	  // yields the token, and a missing, empty or mixed family yields null.
    	  String family = getCommonPropertyValue("fontFamily", textComponent); //$NON-NLS-1$
    	  
    	  if (DATA_BINDING_TOKEN.equals(family))
    	  {
    		  return DATA_BINDING_TOKEN;
    	  }
    	  else if (family != null && family.length() > 0)
    	  {
    		  String weight = getCommonPropertyValue("fontWeight", textComponent); //$NON-NLS-1$
    		  String style = getCommonPropertyValue("fontStyle", textComponent); //$NON-NLS-1$
    		  
    		  if (DATA_BINDING_TOKEN.equals(weight) || DATA_BINDING_TOKEN.equals(style))
    		  {
    			  return DATA_BINDING_TOKEN;
    		  }
    		  result = FontOperations.getStyleName(family, weight, style);
    	  }
    	  
    	  return result;
      }
      
      /**
       * Determine if a component is used as a skin part of the host component
       * 
       * @param component the component to test
       * @return true if the component's id names a skin part
       */
      private static boolean isComponentSkinPart(IComponentInstance component)
      {
      	// Looks up the skin part names declared for the current document's host component class in
      	// the current project and tests the component's id against them; the current UIModel
      	// document is used, not the component's own model, and with no project, host class or
      	// parts the answer is false.
      	boolean result = false;
    		IActionScriptProject project = UIModel.getInstance().getCurrentActionScriptProject();
    		String hostComponentClass = ModelUtils.getHostComponentClass(UIModel.getInstance().getCurrentMXMLModel());
    		
    		Set<String> partIDs = new HashSet<String>();
    		
    		if (project != null && hostComponentClass != null)
    		{
    			ModelUtils.SkinPartsInfo partsInfo = ModelUtils.getSkinPartsForType(project.getProject(), hostComponentClass);
    			
    			if (partsInfo != null && partsInfo.parts.size() > 0)
    			{
    				for (ModelUtils.SkinPartInfo info : partsInfo.parts)
    				{
    					partIDs.add(info.name);
    				}
    			}
    		}
    		
    		if (partIDs.size() > 0 && partIDs.contains(component.getPropertyStringValue("id")))
    		{
    			result = true;
    		}
    		
      	return result;
      }

	/**
	 * Commands for properties editor
	 */
	public static class PropertiesCommands implements IRemoteObjectImplementation
	{
		@RemoteFunction
		@Synchronous
		public boolean isRichTextEditorActive()
		{
			return _instance.isEditing();
		}

		/**
		 * The remote flag means commit while endEditing takes a cancel flag, hence the negation.
		 */
		@RemoteFunction
		public void endEditing(boolean commit)
		{
			_instance.endEditing(!commit);
		}

		@RemoteFunction
		public void focusEditor()
		{
			_instance.focusEditor();			
		}

		// Returns a list of all supported properties that the user can query and
		// edit.
		// If the editor is active, provide access to all supported properties
		@RemoteFunction
		@Synchronous
		public List<String> getSupportedRichTextProperties() 
		{
			return _instance.getSupportedProperties();
		}

		// Get a displayed string that is specifically selected for this property
		// name
		@RemoteFunction
		@Synchronous
		public String getRichTextSelectionPropertyDisplayString(
				String propertyName) 
		{
			return _instance.getSelectionPropertyDisplayString(propertyName);
		}

		// Get the specific selection property value for this category
		@RemoteFunction
		@Synchronous
		public String getRichTextSelectionPropertyValue(String propertyName) 
		{
			return _instance.getSelectionPropertyValue(propertyName);
		}

		// Set the property value of this category on the selection
		@Command
		@RemoteFunction("propertyName,value")
		public void setRichTextSelectionPropertyValue(String propertyName,
				String value) 
		{
			// Choosing a family from the panel also records it in the most-recently-used font list
			// before it is applied to the selection.
			if(propertyName.equals("fontFamily")) //$NON-NLS-1$
			{
				String fontFamily = FontOperations.getFontFamilyName(value);
				if (fontFamily != null)
				{
					FontOperations.addMRUFontFamily(fontFamily);
				}
			}
			_instance.setSelectionPropertyValue(propertyName, value);
		}
		
		@Command
		@RemoteFunction("properties,items")
		@ListItemsAreSharedObjects
		public void setTopLevelRichTextProperties(Map<String, String> properties, List<IComponentInstance> items) throws ModelEditException
		{						
			// Applies panel properties to whole components outside any session: each allowed
			// property is first stripped from the item's content markup so spans no longer carry
			// their own value, then set on the component; fonts are cleaned and embedded per item
			// afterwards. The work runs inside a DocumentEditWrapper and an edit batch.
			IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
			if (model != null)
			{				
				DocumentEditWrapper documentEditWrapper 
					= DocumentEditWrapper.beginForStatefulItems(
						model,
						items,
						GeometryBatch.States.currentOnly,
						PROPERTY_CHANGE_OP,
						DocumentEditWrapper.UIUpdates.normal,
						GeometryBatch.RemoveItemConstraints.yes,
						DocumentEditWrapper.EditBatch.yes);
				
				model.beginEditBatch();
				try
				{
					for (IComponentInstance item :  items)
					{
						if (item != null)
						{
							Set<String> allowedAttributes = getAllowedAttributesForItem(item);
							
							for (Map.Entry<String, String> property : properties.entrySet())
							{							
								// The family is recorded for every item and before the
								// allowed-attribute check, so it is recorded even when no item
								// accepts it.
								if ("fontFamily".equals(property.getKey())) //$NON-NLS-1$
								{
									String fontFamily = FontOperations.getFontFamilyName(property.getValue());
									if (fontFamily != null)
									{
										FontOperations.addMRUFontFamily(fontFamily);
									}
								}
								
								// A null allowed set, meaning no tag information, lets every
								// property through.
								if (allowedAttributes != null && !allowedAttributes.contains(property.getKey()))
								{
									continue;
								}
								
								// remove the property from the internal content
								
								ArtBoardRichTextEditor.stripPropertyFromContent(property.getKey(), item);
								
								// for baselineShift of 0, remove the property rather than
								// setting it to zero

								if ("baselineShift".equals(property.getKey()) && //$NON-NLS-1$
										property.getValue().equals("0")) //$NON-NLS-1$
	                	{
								// baselineShift "0" is written as null, removing the attribute
								// instead of storing a zero.
								item.setProperty(property.getKey(), (String)null);
	                }
	                else
	                {
    					item.setProperty(property.getKey(), property.getValue());
	                }
							}

							// Font cleanup and embedding run after all of the item's properties
							// are set.
							FontOperations.cleanStaleFonts(item);
							
							FontOperations.embedFontsForComponent(item);
						}
					}
				}
				finally
				{				
					// The batch ends before the wrapper, the reverse of the order in which they
					// were opened.
					model.endEditBatch();
					documentEditWrapper.end(GeometryBatch.NormalizeGroups.yes);
				}
			}
		}
				
		@RemoteFunction
		@Synchronous
		public String getRichTextCommonPropertyDisplayString(String propertyName, List<String> itemIDs)
		{						
			// Reduces each listed item's display string to one shared value: ids that are not
			// mixed-content components are skipped, a bound value returns the token at once, and
			// an empty value or any mismatch leaves null. Example: "12", "12", "14" gives null,
			// while "12" followed by "{}" gives the token.
			String result = null;
			boolean hasValueInCommon = true;
			IMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();

			for (Iterator<String> it = itemIDs.iterator(); it.hasNext(); ) 
			{
				IComponentInstance item = getRichTextComponent(model, it.next());
				
				if (item == null)
				{
					continue;
				}
									
				String itemResult = ArtBoardRichTextEditor.getCommonPropertyDisplayString(propertyName, item);
				
				if (DATA_BINDING_TOKEN.equals(itemResult))
				{
					// we're done, if any values are data bound then that's the property
					// value that's displayed, even if subsequent values are not bound, we
					// don't try to show a common unbounded value
					
					result = itemResult;
					break;
				}
				else if (hasValueInCommon)
				{
					if (itemResult == null || itemResult.length() == 0)
					{
						result = null;
						hasValueInCommon = false;
					}
					else 
					{
						if (result == null) 
						{
							result = itemResult;
						}
						else
						{
							if (!itemResult.equals(result)) 
							{
								result = null;
								hasValueInCommon = false;
							}
						}
					}
				}											
			}																
			
			return result;
		}	
		
		@RemoteFunction
		@Synchronous
		public String getRichTextCommonPropertyValue(String propertyName, List<String> itemIDs)
		{						
			// Same reduction as getRichTextCommonPropertyDisplayString, applied to the raw common
			// values instead of display strings.
			String result = null;
			boolean hasValueInCommon = true;
			IMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();

			for (Iterator<String> it = itemIDs.iterator(); it.hasNext(); ) 
			{
				IComponentInstance item = getRichTextComponent(model, it.next());
				
				if (item == null)
				{
					continue;
				}

				String itemResult = ArtBoardRichTextEditor.getCommonPropertyValue(propertyName, item);
				
				if (DATA_BINDING_TOKEN.equals(itemResult))
				{
					// we're done, if any values are data bound then that's the property
					// value that's displayed, even if subsequent values are not bound, we
					// don't try to show a common unbounded value
					
					result = itemResult;
					break;
				}
				else if (hasValueInCommon)
				{
					if (itemResult == null || itemResult.length() == 0)
					{
						result = null;
						hasValueInCommon = false;
					}
					else 
					{
						if (result == null) 
						{
							result = itemResult;
						}
						else
						{
							if (!itemResult.equals(result)) 
							{
								result = null;
								hasValueInCommon = false;
							}
						}
					}
				}											
			}																
			
			return result;
		}
		
		// font specific commands
		
		/*
		 * Return the list of supported font families to populate the ComboBox dropdown menu
		 */
		@RemoteFunction
		@Synchronous
		public List<String> getSupportedFontsFamilies()
		{
			// A LinkedHashSet keeps the order MRU fonts, separator, remaining fonts while dropping
			// duplicates, so a font already in the MRU part is not repeated below the separator.
			LinkedHashSet<String> fontSet = new LinkedHashSet<String>();			

			// add the MRU fonts
			fontSet.addAll(FontOperations.getMRUFontFamilies());

			// add separator 
			fontSet.add("----");

			// add the rest of the supported fonts	
			fontSet.addAll(FontOperations.getSupportedFontFamilies());

			return new ArrayList<String>(fontSet);
		}
		
		@RemoteFunction
		@Synchronous
		public List<String> getSupportedFontStyles(String familyName)
		{
			return FontOperations.getSupportedFontStyles(familyName);
		}
					
		@RemoteFunction
		@Synchronous
		public String getPostScriptName(String familyName, String styleName)
		{
			return  FontOperations.getPostScriptName(familyName, styleName);
		}
		
		@RemoteFunction
		@Synchronous
		public Map<String, String> getFontDescriptor(String familyName, String styleName)
		{
			// Null when FontOperations has no entry for the pair; otherwise family, weight, style
			// and PostScript name keyed by property name.
			Map<String, String> result = null;
			
			FontMapEntry mapEntry = FontOperations.getFontMapEntry(familyName, styleName);
			
			if (mapEntry != null)
			{
				result = new HashMap<String, String>();

				result.put("fontFamily", mapEntry.getFontFamily()); //$NON-NLS-1$
				result.put("fontWeight", mapEntry.getFontWeight()); //$NON-NLS-1$
				result.put("fontStyle", mapEntry.getFontStyle()); //$NON-NLS-1$
				result.put("postScriptName", mapEntry.getPostScriptName()); //$NON-NLS-1$
			}
			
			return result;
		}
		
		@RemoteFunction
		@Synchronous
		public String getFontFamilyFromDescriptor(String swfFontFamily, String fontWeight, String fontStyle)
		{
			// The entry is built without a PostScript name only to look up the display family for
			// a weight and style.
			FontMapEntry mapEntry = new FontMapEntry(swfFontFamily, fontWeight, fontStyle, null);
			return FontOperations.getFontFamilyFromMapEntry(mapEntry);
		}
		
		private IComponentInstance getRichTextComponent(IMXMLModel model, String id)
		{
			// Ids are resolved through the shared-model adapter of the given model; anything that
			// is not a mixed-content component, or a model without an adapter, yields null so
			// callers skip it.
			IComponentInstance result = null;
			SharedModelManager manager = SharedModelManager.getInstance();
			MXMLModelSharingAdapter adapter = (MXMLModelSharingAdapter) (Object) manager.getAdapter(manager.findModelId(model));
			if (adapter != null)
			{
				IMXMLItem item = (IMXMLItem)adapter.getNode(id);
				if (item != null && item instanceof IComponentInstance && isMixedContentComponent((IComponentInstance)item))
				{
					result = (IComponentInstance)item;
				}
			}			
			return result;
		}
	}
	
	private static PropertiesCommands _propertiesCommands = null;

	/**
	 * Created on first request; synchronized so concurrent callers get the same instance.
	 */
	public static synchronized PropertiesCommands getCommands()
	{
		if (_propertiesCommands == null)
		{
			_propertiesCommands = new PropertiesCommands();
		}
		return _propertiesCommands;
	}
	
	/*
	 * Interface for receiving rich text editor notifications.
	 */
	public interface IListener
	{
		void editStarted();

		void editCommitted();

		void editCancelled();

		void propertyChanged();

		void selectionChanged();
	}

	public void addListener(IListener newListener)
	{
		// Listeners are called on the display thread by notifyListeners and directly by
		// finishEdit.
		listeners.add(newListener);
	}

	public void removeListener(IListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * True from startEdit until finishEdit; gates the public entry points and is half of
	 * isEditing.
	 */
	private boolean editsPending = false;
	private IArtBoardAutoDeleteManager autoDeleteManager = null;
	/**
	 * Component being edited, re-pointed at its copy in the scratch model by startEdit; null means
	 * new text, which doCommit may create.
	 */
	private IComponentInstance textToEdit = null;
	/**
	 * When true, finishEdit adjusts the surface's selection after closing; setActiveSurface clears
	 * it.
	 */
	private boolean selectOnFinish = true;
	/**
	 * Values reported by the player during the session; null means unchanged, and finishEdit
	 * resets all of them.
	 */
	private String pendingX = null;
	private String pendingY = null;
	private String pendingWidth = null;
	private String pendingHeight = null;
	private Map<String, String> pendingProperties = null;
	private Set<String> pendingPropertyDeletes = null;
	private String pendingContents = null;
	private String pendingText = null;
	/**
	 * Run once by finishEdit after the session fields are reset, then cleared.
	 */
	private Runnable postEditOperation = null;
	/**
	 * Selection saved by deselectAll at session start and restored only when a new-text session is
	 * cancelled.
	 */
	private List<? extends IInstance> oldSelection = null;
	private ListenerList listeners = new ListenerList();

	private void notifyListeners(final NotifyType type)
	{
		// Delivery is queued on the display thread, so listeners run after the current call
		// returns, in the order the notifications were queued.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				Object[] listenerObjs = listeners.getListeners();
				for (Object obj : listenerObjs)
				{
					IListener listener = (IListener) obj;
					switch (type)
					{
					case kSelectionChanged:
						listener.selectionChanged();
						break;
					case kPropertyChanged:
						listener.propertyChanged();
						break;
					case kEditCancelled:
						listener.editCancelled();
						RichTextEditorInterface.getInstance().cancelPendingEdit();
						break;
					case kEditCommitted:
						listener.editCommitted();
						RichTextEditorInterface.getInstance().commitPendingEdit();
						break;
					case kEditStarted:
						listener.editStarted();
						break;
					}
				}
				if (type == NotifyType.kEditStarted)
					RichTextEditorInterface.getInstance().editStarted();
			}
		});
	}

	/*
	 * Listen for state changes that cause the rich text editing session to end
	 * early.
	 */
	private IStatefulMXMLModel watchedModel = null;
	/**
	 * Registered on the live model by startEdit so that any state change commits the session
	 * through endEditing(false); finishEdit unregisters it.
	 */
	private IStatefulMXMLModel.IStateChangeListener stateListener = null;
	/**
	 * Position in the scratch model where new text goes, mapped from the live model's insertion
	 * point; when null, doCommit asks the scratch model instead.
	 */
	private IDesignModel.IModelPosition insertionPosition = null;

	private void startEdit()
	{
		assert (activeSurface != null);

		// Clones the live stateful model, maps the live insertion point and the edited component
		// onto their counterparts in the clone, marks the session pending, installs this editor on
		// the art board and watches the live model for state changes.
		IMXMLModel activeModel = activeSurface.getMXMLModel();
		
		// always make changes on a copy of the current document

		IStatefulMXMLModel offscreenModel = null;
		
		if (activeModel instanceof IStatefulMXMLModel)
		{
			offscreenModel = ModelUtils.cloneStatefulModel(
							(IStatefulMXMLModel)activeModel);
			
			// doCommit writes only into this clone; finishEdit drops the reference.
			currentModel = offscreenModel;
		}
		else
		{
			assert(false);
		}
		
		insertionPosition = null;
		
		if (offscreenModel != null && activeModel != null)
		{
			IDesignModel.IModelPosition activeModelPosition = 
				activeModel.getInsertionPositionProvider().getInsertionPosition();
			
            IInstanceHolder insertionParent = null;
            // Only an instance holder that is also an MXML item can be mapped; its base item is
            // looked up in the clone and the insertion position is taken inside that counterpart.
            if (activeModelPosition.parent() instanceof IInstanceHolder)
            {
            	insertionParent = (IInstanceHolder)activeModelPosition.parent();
            }

            if (insertionParent != null && insertionParent instanceof IMXMLItem)
            {
            	IBaseMXMLItem baseInsertionParent = StatefulMXMLModelFactory.getBaseItem((IMXMLItem)insertionParent);
            	IMXMLItem offscreenInsertionParent = 
            		offscreenModel.getStatefulItem(baseInsertionParent);
            	
            	if (offscreenInsertionParent != null)
            	{
            		insertionPosition = offscreenInsertionParent.getPosition(3);
            	}
            }				
		}
		
		editsPending = true;
		selectOnFinish = true;
		ArtBoardPart.getCurrentInstance().installEditor(this);
		
		if (offscreenModel != null)
		{								
			if (textToEdit != null)
			{
				// textToEdit still refers to the live model's item, so it is re-pointed at the
				// clone's copy through its base item; if no copy is found it keeps the live
				// reference.
				IMXMLItem baseItem = StatefulMXMLModelFactory.getBaseItem(textToEdit);							
				
				IMXMLItem statefulItem = offscreenModel.getStatefulItem(baseItem);
				if (statefulItem != null && statefulItem instanceof IComponentInstance)
				{
					textToEdit = (IComponentInstance)statefulItem;
				}
			}

			watchedModel = (IStatefulMXMLModel)activeModel;
			stateListener = new IStatefulMXMLModel.IStateChangeListener()
			{
				public void stateChanged(IStatefulComponentInstance origInstance, String oldState)
				{
					endEditing(false);
				}
			};
			watchedModel.addStateChangeListener(stateListener);
		}
	}

	private void finishEdit(boolean didCancel)
	{
		// Ends a session in a fixed order: clear pending values, close the surface's editor,
		// adjust selection, unregister the state listener, drop model and item references, run the
		// post-edit operation, remove the editor from the art board, notify listeners and
		// RichTextEditorInterface, then refresh undo and redo enablement.
		pendingX = null;
		pendingY = null;
		pendingWidth = null;
		pendingHeight = null;
		
		pendingProperties = null;
		pendingPropertyDeletes = null;
		pendingContents = null;
		pendingText = null;
		editsPending = false;

		if (activeSurface != null)
		{
			activeSurface.closeRichTextEditor();
			
			// A commit selects the edited item; a cancel selects it when one was being edited and
			// otherwise restores the selection saved at start. This must run before textToEdit is
			// cleared below.
			if (selectOnFinish)
			{
				if (didCancel)
				{
					if (textToEdit != null)
					{
						selectTextItem();
					} else
					{
						restoreSelection();
					}
				} else
				{
					selectTextItem();
				}
			}			
		}

		if (watchedModel != null)
		{
			watchedModel.removeStateChangeListener(stateListener);
		}
		watchedModel = null;
		currentModel = null;
		stateListener = null;
		textToEdit = null;

		// The operation runs after the session fields are reset, so it already sees isEditing as
		// false.
		if (postEditOperation != null)
		{
			postEditOperation.run();
			postEditOperation = null;
		}

		if (ArtBoardPart.getCurrentInstance() != null)
		{
			ArtBoardPart.getCurrentInstance().removeEditor(this);

			// Listeners are called directly here rather than through notifyListeners, so they run
			// within finishEdit; this only happens while an art board exists.
			Object[] listenerObjs = listeners.getListeners();
			for (Object obj : listenerObjs)
			{
				IListener listener = (IListener) obj;
				if (didCancel)
				{
					listener.editCancelled();
				} else
				{
					listener.editCommitted();
				}
			}

			if (didCancel)
			{
				RichTextEditorInterface.getInstance().cancelPendingEdit();
			} else
			{
				RichTextEditorInterface.getInstance().commitPendingEdit();
			}
		}

		GlobalUndoRedoActions.getInstance().updateEnabledState();
	}

	private static Set<String> getAllowedAttributesForItem(IComponentInstance item)
	{
		// Returns the attribute names the code model knows for the item's tag, or null when tag
		// information is unavailable, which callers read as allowing everything; the code model
		// lock is held while reading.
		Set<String> result = null;
		
		if (item != null)
		{
			// read the tag information while holding the code model lock
	
	    	synchronized (CMFactory.getLockObject()) 
	
	    	{
	    		ITagInformation tagInfo = item.getTagInformation();
				ITagAttribute tagAttributes[] = (tagInfo != null) ? tagInfo.getTagAttributes() : null;
				if (tagAttributes != null) 
				{
					result = new HashSet<String>();
					
					for (ITagAttribute attribute : tagAttributes) 
					{
						result.add(attribute.getName());
					}									
				}
	    	}
		}

		return result;
	}

	private Set<String> getAllowedAttributes()
	{

		return getAllowedAttributesForItem(textToEdit);
	}

	private void doCommit()
	{
		if (currentModel != null)
		{
			// Writes the pending session into the scratch model: creates a RichText for new text,
			// or deletes an emptied existing item if allowed, then applies geometry, style
			// properties, deletions and text or content, and finally font cleanup and embedding.
			// Everything runs in one edit batch within a DocumentEditWrapper, and finishEdit
			// always runs from finally.
			boolean isNewComponent = false;
			
			DocumentEditWrapper documentEditWrapper 
			= DocumentEditWrapper.beginForStatefulItems((IStatefulMXMLModel)currentModel,
					(textToEdit == null) ? null : CollectionsUtil.singletonList(textToEdit),
					GeometryBatch.States.currentFast,
					COMMIT_CHANGE_OP,
					DocumentEditWrapper.UIUpdates.normal);
			ImportRepairToken importRepairToken = null;
			
			currentModel.beginEditBatch();
			
			try
			{
				if (textToEdit == null && (pendingText != null || pendingContents != null))
				{
					// changes are pended until commit, so a new item
					// must be instantiated in the scratch model.
					if (insertionPosition == null)
					{					
						// Falls back to the scratch model's own insertion point when startEdit
						// could not map one.
						insertionPosition = currentModel.getInsertionPositionProvider().getInsertionPosition();
					}
					
					assert(insertionPosition != null);
					assert(insertionPosition.parent() instanceof IMXMLItem);
					
                    IInstanceHolder insertionParent = null;
                    if (insertionPosition.parent() instanceof IInstanceHolder)
                    {
                    	insertionParent = (IInstanceHolder)insertionPosition.parent();
                    }
 				
					if (insertionParent != null)
					{
						// Add the requested component at the insertion position
						
						IInstance newInstance = 
							insertionParent.newInstance("spark.components.RichText", insertionPosition); //$NON-NLS-1$
						
						// If the holder returns something other than a component, textToEdit stays
						// null and the remaining writes are skipped.
						if (newInstance instanceof IComponentInstance)
						{
							textToEdit = (IComponentInstance)newInstance;
							isNewComponent = true;
						}
					}
				}
				else if (textToEdit != null &&
						 pendingText == null && pendingContents == null)
				{
					// empty edit case - text attribute has been completely cleared
					
					assert (autoDeleteManager != null);
					// An existing item with neither text nor content was emptied; it is removed
					// only when auto-delete allows it, and the repair token runs after the wrapper
					// ends.
					if (autoDeleteManager != null && autoDeleteManager.canAutoDeleteFromCurrentState(textToEdit))
					{
						// delete the emptied component
						
						importRepairToken = new ImportRepairToken();
						textToEdit.remove();
						textToEdit = null;
					}
				}
				
				if (textToEdit != null)
				{
					// if it is a new component, make sure it gets position and dimensions, too
					
					if (isNewComponent)
					{						
						// New components default to 0,0, and any stale width or height is removed
						// when none was reported.
						if (pendingX == null)
						{
							pendingX = "0"; //$NON-NLS-1$
						}
						if (pendingY == null)
						{
							pendingY = "0"; //$NON-NLS-1$
						}
							
						FCGeometryPropertyManager.setProperty(textToEdit, "x", pendingX); //$NON-NLS-1$
						FCGeometryPropertyManager.setProperty(textToEdit, "y", pendingY); //$NON-NLS-1$
														
						if (pendingHeight != null)
						{							
							FCGeometryPropertyManager.setProperty(textToEdit, "height", pendingHeight); //$NON-NLS-1$
						}
						else
						{
							// ensure that any stale "height" is removed
							IMXMLProperty heightProperty = textToEdit.getProperty("height"); //$NON-NLS-1$
							if (heightProperty != null)
							{
								heightProperty.remove();
							}							
						}
						
						if (pendingWidth != null)
						{
							FCGeometryPropertyManager.setProperty(textToEdit, "width", pendingWidth); //$NON-NLS-1$
						}
						else
						{
							// ensure that any stale "width" is removed
							IMXMLProperty widthProperty = textToEdit.getProperty("width"); //$NON-NLS-1$
							if (widthProperty != null)
							{
								widthProperty.remove();
							}
						}							
					}
					else
					{
						// for existing components, x and y are decoupled from
						// width and height by applying the position as a delta
						// rather than a direct change.

						if (pendingX != null || pendingY != null)
						{
							// determine the current item position and position change
							
							int deltaX = 0;
							// Existing items are moved by the difference between reported and
							// current position, rounded to whole pixels; pendingX "110.6" against
							// a current x of 100 moves right by 11.
							if (pendingX != null)
							{
								
								deltaX = (int) Math.round(Double.valueOf(pendingX) - FCGeometryPropertyManager.getProperty(textToEdit, "x"));
							}
							
							int deltaY = 0;
							if (pendingY != null)
							{
								deltaY = (int) Math.round(Double.valueOf(pendingY) - FCGeometryPropertyManager.getProperty(textToEdit, "y"));
							}
							
							// move the item by the delta
							documentEditWrapper.geometryHelper().moveItem(textToEdit, deltaX, deltaY, false);
						}
						
						// The literal string "null" for height drops the height attribute, and
						// bottom is dropped too when top is also present.
						if (pendingHeight != null && pendingHeight.equals("null")) //$NON-NLS-1$
						{	
							IMXMLProperty heightProperty = textToEdit.getProperty("height"); //$NON-NLS-1$
							if (heightProperty != null)
							{
								heightProperty.remove();
							}
							
							IMXMLProperty topProperty = textToEdit.getProperty("top"); //$NON-NLS-1$
							IMXMLProperty bottomProperty = textToEdit.getProperty("bottom"); //$NON-NLS-1$
							
							if (topProperty != null && bottomProperty != null)
							{
								bottomProperty.remove();
							}
						}
						else if (pendingWidth != null || pendingHeight != null)
						{
							// otherwise apply the requested size
							
							Double width = (pendingWidth != null) ? Double.valueOf(pendingWidth) : null;
							// A dimension that was not reported is passed as null to
							// setWidthHeight.
							Double height = (pendingHeight != null) ? Double.valueOf(pendingHeight) : null;
								
							documentEditWrapper.geometryHelper().setWidthHeight(textToEdit, width, height);
						}
					}

					if (pendingProperties != null)
					{
						Set<String> allowedAttributes = getAllowedAttributes();
						Iterator<Map.Entry<String, String>> iter = pendingProperties.entrySet().iterator();
						while (iter.hasNext()) 
						{							
							Map.Entry<String, String> entry = iter.next();
							
							// baselineShift "0" is moved to the delete set instead of being
							// written, so the attribute is removed; other keys are written only if
							// the tag allows them.
							if (entry.getKey().equals("baselineShift") && //$NON-NLS-1$
									entry.getValue() != null &&
									entry.getValue().equals("0")) //$NON-NLS-1$
		                	{
								// set this property to null to ensure that it gets removed
		          			// if it is already in the MXML

								if (pendingPropertyDeletes == null)
								{
									pendingPropertyDeletes = new HashSet<String>();
								}
								pendingPropertyDeletes.add(entry.getKey());	          			
		                }
							else
							{
								if (allowedAttributes != null && !allowedAttributes.contains(entry.getKey()))
								{
		                   continue;
								}

	            	   FCGeometryPropertyManager.setProperty(textToEdit, entry.getKey(), entry.getValue());
							}
						}
					}
					
					// Deletions run after sets, so a key that was both set and deleted ends up
					// removed.
					if (pendingPropertyDeletes != null) 
					{
						for (String property : pendingPropertyDeletes) 
						{
							textToEdit.setProperty(property, (String) null);
						}
					}
					
					// Text or content is the last model write, before font cleanup and embedding.
					setPendingContents(textToEdit);
					
					// stale fonts are cleaned only after all the properties have been set
					if (!isNewComponent)
	    		{
						FontOperations.cleanStaleFonts(textToEdit);
	    		}
	    		
					FontOperations.embedFontsForComponent(textToEdit);
				}
			} 
			catch (ModelEditException e)
			{
				// A model edit failure is logged as fatal; the finally block still closes the
				// batch and finishes the session as a commit.
				GlobalLog.logFatal("Unexpected exception", e);
			} finally
			{
				// Order in finally: end the batch, tear down the session, end the wrapper, then
				// repair imports if an item was deleted.
				currentModel.endEditBatch();
				finishEdit(false);
				documentEditWrapper.end(GeometryBatch.NormalizeGroups.yes);				

				if (importRepairToken != null)
				{
					importRepairToken.repair();
				}
			}
		}
	}

	private void setPendingContents(IComponentInstance parent)
			throws ModelEditException
	{
		// Exactly one case applies: TextFlow markup replaces text with parsed content, plain text
		// replaces content, and with neither both are removed.
		if (pendingContents != null)
		{
			// must remove value of 'text' attribute so that <content> will take effect.
			IMXMLProperty textProperty = textToEdit.getProperty("text"); //$NON-NLS-1$
			if (textProperty != null)
			{
				textProperty.remove();
			}

			try
			{
				// A fresh SAX reader with namespace processing and prefix reporting turned on;
				// parsed elements become model items through RichTextContentHandler.
				XMLReader xmlReader = XMLReaderFactory.createXMLReader();

				// never resolve external entities from the edited content
				xmlReader.setEntityResolver(new EntityResolver()
				{
					// Every external entity is answered with empty input, so the parser reads
					// nothing beyond the content string.
					public InputSource resolveEntity(String publicId, String systemId)
					{
						return new InputSource(new StringReader("")); //$NON-NLS-1$
					}
				});
				xmlReader.setFeature("http://xml.org/sax/features/namespaces", //$NON-NLS-1$
						true);
				xmlReader.setFeature(
						"http://xml.org/sax/features/namespace-prefixes", //$NON-NLS-1$
						true);
				xmlReader.setContentHandler(new RichTextContentHandler(
						textToEdit));

				xmlReader.parse(new InputSource(new StringReader(pendingContents)));
			} 
			catch (SAXException e)
			{
				// A parse error is printed, and whatever content the handler built before the
				// error stays in the model.
				e.printStackTrace();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		} 
		else if (pendingText != null)
		{
			// must remove <content> property so that 'text' attribute will take effect.
			IMXMLProperty contentProperty = textToEdit.getProperty("content"); //$NON-NLS-1$
			if (contentProperty != null)
			{
				contentProperty.remove();
			}

			// Set the value of 'text' even if zero length
			FCGeometryPropertyManager.setProperty(textToEdit, "text", pendingText); //$NON-NLS-1$
			
			// if 'text', get rid of open tag
			textToEdit.getTag().maybeOptimizeCloseTag();
		} 
		else
		{
			// otherwise remove both 'text' and 'content' for an empty string

			IMXMLProperty textProperty = textToEdit.getProperty("text"); //$NON-NLS-1$
			IMXMLProperty contentProperty = textToEdit.getProperty("content"); //$NON-NLS-1$
			if (contentProperty != null) 
			{
			    contentProperty.remove();
			}
			if (textProperty != null) 
			{
		         textProperty.remove();
	      }
			textToEdit.getTag().maybeOptimizeCloseTag();
		}
	}

	private class RichTextContentHandler implements ContentHandler
	{
		/**
		 * Rebuilds TextFlow markup as model items: the TextFlow root becomes the component's
		 * content property, each nested element a child tag of the current host, attributes are
		 * copied with filtering, and character data becomes string children split around braces;
		 * hostStack holds the enclosing hosts so endElement can return to them.
		 */
		private IComponentInstance textToEdit = null;

		private IMXMLItem currentParent = null;
		private IMixedContentHost currentHost = null;
		private Stack<IMixedContentHost> hostStack = null;

		public RichTextContentHandler(IComponentInstance textItem)
		{
			textToEdit = textItem;
		}

		@Override
		public void startDocument() throws SAXException
		{
			currentParent = textToEdit;
			hostStack = new Stack<IMixedContentHost>();
		}

		@Override
		public void startPrefixMapping(String prefix, String uri)
				throws SAXException
		{
			// do nothing with prefixes
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes atts) throws SAXException
		{
			// These two attribute names are never copied into tags.
			String[] badAttributes = new String[] { "imeClause", "imeStatus" }; //$NON-NLS-1$ //$NON-NLS-2$

			try
			{
				// Only a TextFlow at the top, before any content host exists, creates the content
				// property; later elements nest under the current host, and a non-TextFlow element
				// with no host creates nothing, so its attributes go to the component.
				if (localName.equals("TextFlow") && currentParent == textToEdit && currentHost == null) 
				{
					// the TextFlow tag becomes the content property
					
					currentHost = ((IComponentInstance) currentParent).newMixedContentPropertyValue("content"); //$NON-NLS-1$ 
					currentHost = (IMixedContentHost)StatefulMXMLModelFactory.getBaseItem(currentHost);
				} 
				else if (currentHost != null)
				{
					IDesignModel.IModelPosition position = currentHost.getPosition(3);

					IMixedContentHost baseHost = (IMixedContentHost)StatefulMXMLModelFactory.getBaseItem(currentHost);
					
					IMixedContentHost newHost = baseHost.newChildTag(localName, position);

					// The parent host is pushed so endElement can restore it.
					hostStack.push(currentHost);
					currentHost = newHost;
				}

				if (atts != null && atts.getLength() > 0) 
				{
					if (currentHost instanceof IMixedContentTag) 
					{
						IMixedContentTag tag = (IMixedContentTag) currentHost;

						for (int i = 0; i < atts.getLength(); i++) 
						{
							String attributeName = atts.getLocalName(i);
							String attributeValue = atts.getValue(i);

							if (attributeName == null || attributeName.length() <= 0) 
							{
								continue;
							}

							boolean insertAttribute = true;
							for (String badAttribute : badAttributes) 
							{
								if (badAttribute.equals(attributeName))
								{
									insertAttribute = false;
									break;
								}
							}		                    							
							
							if (insertAttribute) 
							{
								// Colors are normalised to a # plus six hex digits form by the
								// color helper below.
								if (attributeName.equals("color")) //$NON-NLS-1$ 
								{
									attributeValue = fixColorString(attributeValue);
								}
								
								tag.setAttribute(attributeName, attributeValue);
							}
						}
					} 
					else if (hostStack.size() == 0 && textToEdit != null) 
					{
						// setting attributes on something other than the flow content sets
						// properties on the component itself
						
						// if the property has databinding, don't write out the attribute

						Set<String> allowedAttributes = getAllowedAttributes();							

						// Component-level attributes skip names whose current component value is
						// bound, empty names and names the tag does not allow; baselineShift "0"
						// removes the property instead.
						for (int i = 0; i < atts.getLength(); i++) 
						{
							String attributeName = atts.getLocalName(i);
							String attributeValue = atts.getValue(i);

							if (DataBindingUtils.hasBinding(textToEdit
									.getPropertyStringValue(attributeName))) 
							{
								continue;
							}

							if (attributeName == null || attributeName.length() <= 0) 
							{
								continue;
							}

							if (allowedAttributes != null && !allowedAttributes.contains(attributeName))
							{
								continue;
							}
							
							if (attributeName.equals("baselineShift") && //$NON-NLS-1$
									attributeValue != null && 
									attributeValue.equals("0")) //$NON-NLS-1$
							{
								// remove baselineShift if it is being set to zero

								textToEdit.setProperty(attributeName, (String)null);
							}
							else
							{
	              		textToEdit.setProperty(attributeName, attributeValue);
							}
						}
					}
				}
			} 
			catch (ModelEditException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException
		{
			// Character data is split by breakBindings and each piece added as a string child of
			// the current host's base item. Inside a span, after each piece followed by more
			// pieces, a sibling span with copied attributes is opened and becomes the current
			// host, so each brace lands in its own span with the same styling. Example: a{b inside
			// a span gives spans holding a, { and b.
			String characterString = new String(ch, start, length);
			
			Queue<String> safeStrings = breakBindings(characterString);
			
			if (safeStrings != null && safeStrings.size() > 0)
			{
				
				try
				{
					IMixedContentHost baseHost = (IMixedContentHost)StatefulMXMLModelFactory.getBaseItem(currentHost);
					
					while (safeStrings.size() > 0)
					{
						String safeString = safeStrings.poll();
						
						if (safeString != null)
						{
							baseHost.newChildString(safeString, baseHost.getPosition(3));
							
							if (baseHost.getName().getName().equals("span") && safeStrings.size() > 0) //$NON-NLS-1$
							{
								// the text was split around braces; copy the attributes
								// to a new span to keep the same attributes for the rest
								// of the characters
																
								IMXMLItem parent = baseHost.getParent();
								if (parent != null && parent instanceof IMixedContentHost)
								{
									IMixedContentTag newSpan = ((IMixedContentHost)parent).newChildTag("span", parent.getPosition(3));
									
									for (IMXMLItem child : baseHost.getChildren())
									{
										if (child instanceof IProperty && child.isAttribute())
										{
											newSpan.setAttribute(child.getName().getName(), ((IProperty)child).getStringValue());
										}
									}
									
									currentHost = newSpan;
									baseHost = (IMixedContentHost)StatefulMXMLModelFactory.getBaseItem(currentHost);
								}
								
							}
						}
					}
				} 
				catch (ModelEditException e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException
		{
			try
			{
				// A span left with no children is removed; after a split in characters the current
				// host is the last extra span, which is not on the stack, so popping still returns
				// to the real parent.
				if (currentHost != null && 
						currentHost instanceof IMixedContentTag &&
						(currentHost.getChildren() == null || currentHost.getChildren().size() == 0) &&
						currentHost.getName().getName().equals("span")) {

					currentHost.remove();
					currentHost = null;
				}
			} 
			catch (ModelEditException e)
			{
				e.printStackTrace();
			}						

			if (hostStack.empty())
			{
				currentHost = null;
			} 
			else
			{
				currentHost = hostStack.pop();
			}
		}

		@Override
		public void endDocument() throws SAXException
		{
			// Clears host state so a reused handler starts from startDocument.
			currentHost = null;
			hostStack = null;
		}

		@Override
		public void endPrefixMapping(String prefix) throws SAXException
		{
			// do nothing
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length)
				throws SAXException
		{
			// do nothing
		}

		@Override
		public void processingInstruction(String target, String data)
				throws SAXException
		{
			// do nothing
		}

		@Override
		public void setDocumentLocator(Locator locator)
		{
			// do nothing
		}

		@Override
		public void skippedEntity(String name) throws SAXException
		{

			// do nothing
		}

		private String fixColorString(String colorValue)
		{
			// Accepts 0x-prefixed, #-prefixed or bare hex and returns # plus six lowercase hex
			// digits: adding 0x10000000 pads the number to eight hex digits and the first two are
			// cut. Example: "0xFF" gives 0x100000FF, "100000ff", then "#0000ff". Non-hex input
			// throws NumberFormatException.
			String result = null;

			int colorNumber = 0;
			if (colorValue.startsWith("0x")) { //$NON-NLS-1$
				colorValue = colorValue.substring(2);

			} else if (colorValue.startsWith("#")) { //$NON-NLS-1$
				colorValue = colorValue.substring(1);
			}

			colorNumber = Integer.parseInt(colorValue, 16);
			colorNumber += 0x10000000;
			result = "#" + Integer.toHexString(colorNumber).substring(2); //$NON-NLS-1$

			return result;
		}

		/*
		 * Split the source so that every '{' and '}' becomes a separate string,
		 * keeping the text from being treated as a data binding.
		 */
		private Queue<String> breakBindings(String source)
		{
			// Repeatedly takes the earliest brace, emits the text before it and the brace itself
			// as separate escaped pieces, and continues after it; the remainder is appended
			// unescaped. Example: "x{y}z" gives x, {, y, }, z; a string with no braces yields one
			// piece and an empty string none.
			Queue<String> result = new LinkedList<String>();

			int openIndex = source.indexOf('{');
			int closeIndex = source.indexOf('}');

			while (openIndex >= 0 || closeIndex >= 0)
			{
				int index;

				if (openIndex < 0)
				{
					index = closeIndex;

				} else if (closeIndex < 0)
				{
					index = openIndex;
				} else
				{
					index = Math.min(openIndex, closeIndex);
				}
				// An index of 0 means the brace starts the string, so no empty piece is added
				// before it.
				if (index > 0)
				{
					result.add(XMLUtil.escapeCharacterData(source.substring(0, index)));
				}
				result.add(XMLUtil.escapeCharacterData(source.substring(index, index + 1)));

				source = source.substring(index + 1);

				openIndex = source.indexOf('{');
				closeIndex = source.indexOf('}');
			}
			if (source.length() > 0)
			{
				result.add(source);
			}

			return result;
		}
	}

	private void setDirtyFlag()
	{
		// Marks the FXP project of the workspace's current file dirty when it is not already; a
		// current file must exist.
		IFile currentFile = WorkspaceManager.getInstance().getCurrentFile();
		IProject project = currentFile.getProject();

		IActionScriptProject asProj = ActionScriptCore
				.getProject(project);

		// side effect -- make FXP project dirty
		if (!FXPSaveManager.getInstance().getFXPProjectDirtyState(asProj))
		{
			FXPSaveManager.getInstance().setFXPProjectDirty(asProj, true);
		}
	}

	private void deselectAll()
	{
		// Saves the current selection before clearing it so restoreSelection can put it back.
		if (activeSurface != null)
		{
			ISelectionManager selectionManager = WorkspaceManager
					.getSelectionManager(activeSurface.getMXMLModel());
			if (selectionManager != null)
			{
				oldSelection = selectionManager.getSelection();
				selectionManager.clear();
			}
		}
	}

	private void restoreSelection()
	{
		// Restores the saved selection once and forgets it; does nothing without a saved selection
		// or a surface.
		if (oldSelection != null && activeSurface != null)
		{
			ISelectionManager selectionManager = WorkspaceManager
					.getSelectionManager(activeSurface.getMXMLModel());
			if (selectionManager != null)
			{
				selectionManager.set(oldSelection);
			}
			oldSelection = null;
		}
	}

	private void selectTextItem()
	{
		// Selects the edited item and drops any saved selection, which is then not restored.
		if (textToEdit != null && activeSurface != null)
		{
			ISelectionManager selectionManager = WorkspaceManager
					.getSelectionManager(activeSurface.getMXMLModel());
			if (selectionManager != null)
			{
				selectionManager.set(textToEdit);
			}
			oldSelection = null;
		}
	}
	
	/*
	 * Receive edit-related callbacks from the player
	 */
	public class RichTextCallbacks implements IPlayerListener
	{
		public String richTextEditCanStart(ArrayList<String> inParams)
		{
			// Player callbacks read their arguments from index 1 onward; an id that resolves to an
			// item edits it, otherwise a new text session is attempted, and the answer is returned
			// as "true" or "false".
			String result = null;
			
			IMXMLItem item = null;
			if (inParams.size() > 1)
			{
				item = getArtBoardItem(inParams.get(1));
			}
			
			if (item == null)
			{
				result = Boolean.toString(createNewRichText());
			}
			else
			{
				result = Boolean.toString(editRichText(item));
			}
			
			return result;
		}
	
		public void richTextEditStarted(ArrayList<String> inParams)
		{
			editStarted();
		}
	
		public void setRichTextEditorDirty(ArrayList<String> inParams)
		{
			// Anything other than "true", ignoring case, counts as clean.
			boolean dirty = Boolean.parseBoolean(inParams.get(1));
			setEditorDirty(dirty);
		}
	
		public void richTextEditPropertyChanged(ArrayList<String> inParams)
		{
			String key = inParams.get(1);
			// A value spread over several arguments is joined with commas, so 1, 2, 3 arriving as
			// three arguments becomes "1,2,3"; a key with no value passes null, which
			// propertyChanged treats as a removal for style keys.
			String value = null;
			if (inParams.size() == 3)
			{
				value = inParams.get(2);
			}
			else if (inParams.size() > 3)
			{
				List<String> valueList = inParams.subList(2, inParams.size());								
				value = serializeList(valueList);
			}
			
			propertyChanged(key, value);
		}
	
		public String getLockedRichTextProperties(ArrayList<String> inParams)
		{
			List<String> lockedProperties = getLockedProperties();
			return serializeList(lockedProperties);
		}		
		
		public void richTextEditSelectionChanged(ArrayList<String> inParams)
		{
			// Both indexes are parsed as integers; a non-numeric argument throws
			// NumberFormatException.
			int startIndex = Integer.parseInt(inParams.get(1));
			int endIndex = Integer.parseInt(inParams.get(2));
			
			selectionChanged(startIndex, endIndex);
		}
	
		public void richTextEditCancelled(ArrayList<String> inParams)
		{
			cancelPendingEdit();
		}
	
		public void richTextEditCommitted(ArrayList<String> inParams)
		{
			commitPendingEdit();
		}
		
		public String isEditableRichTextComponent(ArrayList<String> inParams)
		{
			// Null when no item id was passed; an id that resolves to nothing gives "false".
			String result = null;
			
			if (inParams.size() > 1)
			{
				IMXMLItem item = getArtBoardItem(inParams.get(1));
				result = Boolean.toString(isEditableItem(item));
			}
						
			return result;
		}
			
		public String getDisabledRichTextEditTip(ArrayList<String> inParams)
		{
			String result = null;
			
			IMXMLItem item = null;
			if (inParams.size() > 1)
			{
				item = getArtBoardItem(inParams.get(1));
			}
			
			if (item != null)
			{
				result = ArtBoardRichTextEditor.this.getDisabledTextEditTip(item);
			}
			
			return result;
		}

		/*
		 * Convert an item ID supplied by the artboard into an IMXMLItem.
		 */
		private IMXMLItem getArtBoardItem(String inItemID)
		{
			// Resolves against the art board's own active surface through a local variable, not
			// this editor's activeSurface field.
			IMXMLItem item = null;
			
			ArtBoardPart artBoard = ArtBoardPart.getCurrentInstance();
			if (artBoard != null)
			{
				// look the item up on the active surface
				DesignSurface activeSurface = artBoard.getActiveSurface();
				if (activeSurface != null)
				{			
					item = activeSurface.getItem(inItemID);				
				}
			}
			return item;
		}
		
		private String serializeList(List<? extends Object> list)
		{			
			// Joins elements by their toString forms with commas and no escaping; an empty list
			// gives an empty string.
			StringBuilder sb = new StringBuilder();
		
			boolean first = true;
			
			for (Object o : list)
			{
				if (first)
				{
					first = false;
				}
				else
				{
					sb.append(',');
				}					
				
				sb.append(o);
			}
			
			return sb.toString();
		}
	}
}
