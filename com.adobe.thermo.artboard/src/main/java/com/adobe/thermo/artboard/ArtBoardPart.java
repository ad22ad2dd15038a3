package com.adobe.thermo.artboard;

import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;
import com.adobe.flexbuilder.designmodel.IThermoOperationHistoryListener;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IArray;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.ITransition;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.project.FlexBuilderInstallation;
import com.adobe.flexbuilder.project.actionscript.ActionScriptCore;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.util.DebugUtil;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexbuilder.utils.osnative.IPlayerRunner;
import com.adobe.flexbuilder.utils.osnative.NativeControl;
import com.adobe.flexide.data.DummyDataProvider;
import com.adobe.flexide.designitems.debug.DesignViewDebug;
import com.adobe.flexide.designitems.factory.ComponentFactoryManager;
import com.adobe.flexide.designitems.modeltree.IItemFilter;
import com.adobe.flexide.designitems.states.StateUtils;
import com.adobe.flexide.designitems.styles.DesignStylist;
import com.adobe.flexide.designitems.surface.DesignCommander;
import com.adobe.flexide.designitems.surface.DesignSurface;
import com.adobe.flexide.designitems.surface.DesignTransition;
import com.adobe.flexide.designitems.surface.FXGComponentManager;
import com.adobe.flexide.designitems.surface.IFXGComponentManagerListener;
import com.adobe.flexide.designitems.surface.ISurfaceManager;
import com.adobe.flexide.designitems.types.DesignTypeRegistry;
import com.adobe.flexide.designitems.types.IDesignTypeFilter;
import com.adobe.flexide.designitems.utils.AssetWatcher;
import com.adobe.flexide.designitems.utils.DesignCallProfiler;
import com.adobe.flexide.designitems.utils.DesignCursors;
import com.adobe.flexide.designitems.utils.FloatPoint;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.flexide.embeddedplayer.ExternalPlayer;
import com.adobe.flexide.playerview.IPlayerListener;
import com.adobe.flexide.playerview.PlayerCaller;
import com.adobe.flexide.playerview.PlayerListenerHost;
import com.adobe.flexide.playerview.PlayerViewer;
import com.adobe.flexide.playerview.SimpleEventHandlers;
import com.adobe.flexide.playerview.YieldTimeToPlayer;
import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.batching.EditBatchingManager;
import com.adobe.thermo.core.desdev.PartialCompatibilityManager;
import com.adobe.thermo.core.flashviews.FlexDialogResultHandler;
import com.adobe.thermo.core.fxp.FXPSaveManager;
import com.adobe.thermo.core.fxp.IFXPProjectListener;
import com.adobe.thermo.core.fxp.OpenFXP;
import com.adobe.thermo.core.keyboard.ArtBoardShortcutScopeManager;
import com.adobe.thermo.core.keyboard.GlobalEditActions;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.IDesignStackListener;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.geometry.ComponentBoundsManager;
import com.adobe.thermo.geometry.GeometryCommands;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.geometry.IConstraintManager;
import com.adobe.thermo.geometry.IGeometryHelper;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.undo.GlobalUndoRedoActions;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.common.CommandException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.part.ViewPart;

/**
 * The ArtBoard part hosts the embedded player that displays and edits
 * the design surfaces of the documents on the design stack.
 */
public class ArtBoardPart extends ViewPart implements ISurfaceManager
{
	//
	// properties used by the part itself:
	//
	
	private Composite myPartView;							// The top-level art board view
	
	private ArtBoardLayout myLayout;						// Layout management of the menu bar, status bar, and art board canvas
	private ArrayList<DesignSurface> mySurfaces;			// The list of design surfaces.  There can be more than one if in edit-in-place mode.
	/**
	 * A queue of frames waiting for a surface. Index 0 is the frame currently being installed. It
	 * is null before createPartControl and after dispose, and while null, handleFramePushed and
	 * handleFramePopped ignore the design stack.
	 */
	private List<IDesignStackFrame> myPendingFrames;		// List of frames needing design surface creation
	
	private boolean myDesignSWFLoaded = false;				// is true once the artboard swf is loaded
	private boolean myIsReady = false;						// Flag is true when the ArtBoard is ready for use and there are no pending surfaces
	
	private PlayerListenerHost myPlayerListenerHost;		// The PlayerListenerHost allows other objects listen for/call PlayerViewer events
	private ExternalPlayer myExternalPlayer;				// The ExternalPlayer object provides the interface used to call items in the player (and vice-versa)
	private PlayerViewer myPlayerViewer;					// The SWT-based player viewer
	private Control myPlayerControl;						// The SWT control of the player canvas
	private DesignSurface myActiveSurface;					// The active design surface; the surface receiving events
	
	/**
	 * Set only while a layout-complete task for this surface is queued. handleFramePopped clears
	 * it when that surface goes away, so the task skips processNextSurface.
	 */
	private DesignSurface myLayoutSurface = null;			// The surface we are waiting for to become ready
	
	private boolean myInPreviewMode = false;				// is true when a transition or effect is playing
	private IMXMLItem myPlayingEffect;						// The current effect playing using playEffect(), or null if an effect is not playing
	private DesignTransition myDesignTransition;			// The transition currently happening, or null
	private boolean myRefreshAfterPreview;					// True if we should refresh the surface after an effect/transition is played
	private int myItemCountBeforePreview;					// The number of items in the surface's item map before an effect is played
	
	private String mySavedDocScrollPosition;				// The scroll position info of the selected document before a refresh
	/**
	 * -1 marks that no zoom is saved.
	 */
	private double mySavedZoom = -1;						// The zoom value used before a refresh, or -1
	
	private ArrayList<Runnable> myLayoutCompleteTasks;		// Tasks to run when the ArtBoard player says it has performed all its layout/etc. pending work
	private boolean myInLayoutErrorState = false;			// Flag is true if there un-recovered error during a layout pass
	/**
	 * Unlike myInLayoutErrorState, this survives disposePlayerWorld, so an error after a recovery
	 * refresh shows the Save As alert instead of another refresh prompt.
	 */
	private boolean myInErrorRecoveryState = false;			// Flag is true while the ArtBoard is recovering from a layout error
	
	private boolean myChangeBatchInProgress = false;		// Is true if a change batch is in process on the active document
	private boolean myNeedsToSyncSurfaces = false;			// is true when syncDesignSurfaces should be done at the end of a change batch

	private DrawingMonitor myDrawingMonitor;				// The helper for checking when the panel is done drawing
	private ArtBoardActions myActions;
	
	private boolean myHandledMouseDown = false;			// Is true if we handled the most recent mouseDown event; reset on mouseUp

    /**
     * True by default, so the first player created takes focus.
     */
    private boolean myRestoreFocusOnRecreate = true;
    
	//
	// object references that need to be shared
	//
	
    private DesignStylist myDesignStylist;
	private DesignTypeRegistry myDesignTypeRegistry;
	private ComponentFactoryManager myComponentFactoryManager;
	private AssetWatcher myAssetWatcher;
    private FXGComponentManager myFXGComponentManager;

	//
	// listener list
	//
	
	private ArrayList<IArtBoardListener> myListeners = new ArrayList<IArtBoardListener>();
	
    /**
     * Reference to the current ArtBoard. This will be <code>null</code> if
     * no artboard is created.
     */
	private static ArtBoardPart ourCurrentArtBoard;
    
    /**
     * Listeners registered while no ArtBoard exists. They are added to
     * the ArtBoard when it is created.
     */
    private static ArrayList<IArtBoardListener> ourPendingListeners;


	// =======================================================================
	// Well known folder names for imported graphics and precompiled SWFs
    private static final String GRAPHICS = "graphics";
    private static final String ASSETS = "assets";
    private static final String COMPILED_SWFS = "CompiledSwfs";
	
    //
    // initialize the part
    //
    
	public ArtBoardPart()
	{
		mySurfaces = new ArrayList<DesignSurface>();
		// The newest part becomes the current instance that the static helpers and asyncExec
		// check.
		ourCurrentArtBoard = this;
		DesignViewDebug.ourHostObject = this;
		
		// Listeners may have registered before the ArtBoard was created.
		// If these listeners exist, add them now
		if( ourPendingListeners != null )
		{
			// The pending list is copied, not emptied, so every later ArtBoard also receives these
			// listeners.
			myListeners.addAll( ourPendingListeners );
		}
		
		addUIModelListener();
		addDesignStackListener();
		addEditBatchingListener();
		addUndoListener();
	    addSaveAsListener();
	    addOpenFXPListener();
	    
	}
	
	/**
	 * ArtBoard listens for undo/redo events so that the active surface knows
	 * when an undo operation begins and ends.
	 */
    private void addUndoListener()
    {
    	ThermoUndoSystem.getInstance().getThermoHistory().addThermoOperationHistoryListener(
		    	new IThermoOperationHistoryListener()
		    	{
		    		public void undoRedoStateChanged( States state )
		    		{
		    			// The surface's undo operation ends at the edit state restore step. Other
		    			// history states are ignored.
		    			if( state == States.UNDOREDO_BEGINNING )
		    			{
		    				if( myActiveSurface != null )
		    				{
		    				    myActiveSurface.beginUndoOperation();
		    				}
		    			}
		    			else if( state == States.UNDOREDO_EDITSTATERESTORE )
		    			{
		    				if( myActiveSurface != null )
		    				{
		    				    myActiveSurface.endUndoOperation();
		    				}
		    			}
		    		}
		    	});
    }
    
    /**
     * Listen for UIModel events
     */
    private void addUIModelListener()
    {
    	UIModel.getInstance().addListener(new UIModel.IUIModelListener()
    	{
    		public void currentToolChanged()
    		{
    			DesignCommander commander = getCommanderForModel(UIModel.getInstance().getCurrentMXMLModel());

    			if( commander != null )
    			{
    				commander.setActiveTool(UIModel.getInstance().getCurrentTool());
    			}
		    }

    		public void autoSizeChanged()
    		{
    		}
    		public void currentProjectModelChanged()   {}
    		public void currentWorkspaceChanged()      {}
    		
    		public void currentZoomChanged()
    		{
    			double newZoom = UIModel.getInstance().getCurrentZoom();
    			
    			double oldZoom = myActiveSurface != null ? myActiveSurface.getZoom() : 0;
    			
    			// Round to two decimal places to guard against rounding errors carrying
    			// over between levels of propagation
    		    if( myActiveSurface != null && Math.round(newZoom*100) != Math.round(oldZoom*100) )
    		    {
    		    	// Zooms are compared in hundredths. For example, 1.004 and 1.0 both round to
    		    	// 100, so the surface is not zoomed again when the player's zoomChanged echoes
    		    	// back through UIModel.
    		    	myActiveSurface.setZoom( newZoom, true );
    		    }
    		}
    		
    		public void clipComponentChanged()
    		{
    		}

			public void resizabilityChanged()
			{
			}
    	});
    }
    
    /**
     * ArtBoard is notified of frame pushes/pops
     */
    private void addDesignStackListener()
    {
    	WorkspaceManager.getInstance().getDesignStack().addListener(new IDesignStackListener()
    	{
    		public void framePopped( IDesignStackFrame inFrame )
    		{
    			handleFramePopped( inFrame );
    		}

    		public void framePushed( IDesignStackFrame inFrame )
    		{
    			handleFramePushed( inFrame );
    		}
    	});
    }
    
    /**
     * ArtBoard listens for change batch events
     */
    private void addEditBatchingListener()
    {
    	EditBatchingManager.getInstance().addListener( new EditBatchingManager.IListener()
    	{
			public void beginBatch()
			{
				YieldTimeToPlayer.performScheduledWork();
				beginChangeBatch();
			}

			public void endBatch()
			{
				endChangeBatch();
			}
    	});
    }
    
    /**
     * Does nothing without an active surface; myChangeBatchInProgress then stays false and
     * syncDesignSurfaces runs immediately.
     */
    private void beginChangeBatch()
    {
		if( myActiveSurface != null )
		{
			myChangeBatchInProgress = true;
			myNeedsToSyncSurfaces = false;
			
			if( myDrawingMonitor != null )
			{
				myDrawingMonitor.beginBatch();
			}
			
			for( DesignSurface surface : mySurfaces )
			{
				surface.beginChangeBatch();
			}
			
			if( myAssetWatcher != null )
			{
				myAssetWatcher.beginChangeBatch();
			}
		}
    }
    
    /**
     * Flushes the pending changes of the asset watcher.
     */
    public void flushAssetBatch()
    {
    	if( myAssetWatcher != null )
		{
    	    myAssetWatcher.flushChangeBatch();
		}
    }
    
    /**
     * Winds down in the reverse order of beginChangeBatch: asset watcher, surfaces, then the
     * drawing monitor last.
     */
    private void endChangeBatch()
    {
		if( myActiveSurface != null )
		{
			if( myAssetWatcher != null )
			{
				myAssetWatcher.endChangeBatch();
			}
			
			for( DesignSurface surface : mySurfaces )
			{
				surface.endChangeBatch();
			}
			
			// A sync deferred during the batch runs after the surfaces have ended their batches
			// but before the drawing monitor does.
			if( myNeedsToSyncSurfaces )
			{
				doSyncDesignSurfaces();
			}
			
			if( myDrawingMonitor != null )
			{
				myDrawingMonitor.endBatch();
			}
			
			// Cleared only after the deferred sync, so a sync requested during
			// doSyncDesignSurfaces is still deferred rather than nested.
			myChangeBatchInProgress = false;
		}
    }

    /**
     * Listen for events within the SaveAs feature, so that the viewport
     * is saved before the project is renamed.
     */
    private void addSaveAsListener()
    {
        FXPSaveManager.getInstance().addProjectListener(new IFXPProjectListener()
        {
            public void dirtyFlagChanged(IActionScriptProject inProject)
            {   }

            public void willRename(IActionScriptProject inProject)
            {
                saveViewport();
            }
        });
    }

    private void addOpenFXPListener()
    {
    	OpenFXP.addListener(new OpenFXP.IOpenFXPListener()
    	{
    		public void openFXPComplete( File fxpFile )
    		{
    			// Give focus to the artboard once the FXP has been opened
    			setFocus();
    		}
    	});
    }
    
    /**
     * Capture the zoom and pan of the selected document as existed before
     * processing on the selected document was stopped (e.g. by a refresh).
     * The saved values will be restored when the first document surface
     * has been installed again.
     */
    private void saveViewport()
    {
        // reset values to defaults - values remain null if docs get closed
        mySavedDocScrollPosition = null;
        // -1 and null are the values that restoreViewport ignores.
        mySavedZoom = -1;
        
        if (myActiveSurface != null)
        {
        	// the scroll position is not read while in a layout error state
        	if (! myInLayoutErrorState )
        	{
             	mySavedDocScrollPosition = myActiveSurface.getCommander().getDocPasteBoardScrollPosition();
        	}
            mySavedZoom = myActiveSurface.getZoom();
        }
    }
    
    /**
     * Restore the zoom and pan of the selected document saved by saveViewport(),
     * then clear the saved values.
     */
    private void restoreViewport()
    {
        if (myActiveSurface != null)
        {
            // Any non-positive zoom, including the -1 default, leaves the surface zoom untouched.
            if (mySavedZoom > 0)
            {
                myActiveSurface.setZoom(mySavedZoom, false);
            }
            if (mySavedDocScrollPosition != null)
            {
            	myActiveSurface.getCommander().setDocPasteBoardScrollPosition(mySavedDocScrollPosition);
            }
        }
        // The saved values are consumed once, so later installs do not reapply them.
        mySavedZoom = -1;
        mySavedDocScrollPosition = null;
    }

    
	//
	// ArtBoard initialization
	//
	
	/**
	 * Entry point called when the ArtBoard part is created
	 */
	@Override
	public void createPartControl( Composite parent )
	{        
		myLayout = new ArtBoardLayout( getSite() );
		
		myPartView = myLayout.createLayout( parent );
        
        IWorkbenchWindow mainWindow = getSite().getPage().getWorkbenchWindow();

        Shell shell = mainWindow.getShell();
        
        myActions = new ArtBoardActions( getViewSite().getActionBars(), shell );
                
		//
		// Start the player world if the design stack already has documents;
		// otherwise it is created when the first frame is pushed.
		//
		displayWorkspaceModels();
	}

	//
	//	Access to UI references:
	//
	
	/**
	 * Return the layout object that manages the parts of the ArtBoard UI
	 */
	public ArtBoardLayout getLayout()
	{
		return myLayout;
	}
	
	public Point getPosition()
	{
		return myPartView.toDisplay( 0, 0 );
	}

	/**
	 * Releases the player world, the cursors and the saved constraints
	 */
	@Override
	public void dispose()
	{
		disposePlayerWorld();
		myPendingFrames = null;
		DesignCursors.disposeAllCursors();

		ourCurrentArtBoard = null;
		
		myEIPItemToRemovedConstraints.clear();
		myEIPItemToRemovedConstraints = null;
	}

	private void disposePlayerWorld()
	{
        // detect if focus is in the player when it is reloaded - if so,
        // set focus in the player when it has finished loading/refreshing
        myRestoreFocusOnRecreate = false;
        // Focus is read before the control is disposed. createPlayerWorld uses the result to
        // decide whether to take focus again.
        if ( myPlayerControl != null && ! myPlayerControl.isDisposed())
        {
            Display disp = myPlayerControl.getDisplay();
            myRestoreFocusOnRecreate = disp.getFocusControl() == myPlayerControl;
        }
        
		if( mySurfaces != null )
		{
			for( DesignSurface s : mySurfaces )
			{
				s.dispose();
			}
			mySurfaces.clear();
		}
		
		if( myFXGComponentManager != null )
		{
			myFXGComponentManager.dispose();
			myFXGComponentManager = null;
		}
		
		// Static surface state is reset only after every surface has been disposed.
		DesignSurface.resetStatics();
		
		if( myDrawingMonitor != null )
		{
			myDrawingMonitor.dispose();
			myDrawingMonitor = null;
		}
		
		if( myComponentFactoryManager != null )
		{
			myComponentFactoryManager.dispose();
			myComponentFactoryManager = null;
		}
		
		if( myDesignStylist != null )
		{
			myDesignStylist.dispose();
			myDesignStylist = null;
		}

		if( myAssetWatcher != null )
		{
			myAssetWatcher.dispose();
			myAssetWatcher = null;
		}

		// Tasks queued for the old player are dropped so they never run against a new one.
		if( myLayoutCompleteTasks != null )
		{
			myLayoutCompleteTasks.clear();
		}
		
		myActiveSurface = null;
		myPlayerListenerHost = null;

		myDesignTypeRegistry = null;
		myDesignTransition = null;
		
		myIsReady = false;
		
		myHandledMouseDown = false;
		// myInErrorRecoveryState is deliberately left alone here. See its field.
		myInLayoutErrorState = false;
		
		DesignViewDebug.ourActiveSurface = null;		// no longer referencing surface

		if( myPlayerViewer != null )
		{
			myPlayerViewer.dispose();
			
			myPlayerViewer = null;
			myPlayerControl = null;
			myExternalPlayer = null;
		}
		
		// Reset so that createOffscreenDesignSurface and refreshes load the SWF again.
		myDesignSWFLoaded = false;		//flag to reload
	}
	
	/**
	 * @return the external player used to communicate with the embedded SWF
	 */
	public ExternalPlayer getExternalPlayer()
	{
		return myExternalPlayer;
	}
	

	
	/**
	 * @return the player viewer object associated with the ArtBoard
	 * 			<i><b>DO NOT SAVE THIS REFERENCE</b></i>
	 */
	PlayerViewer getPlayerViewer()
	{
		return myPlayerViewer;
	}
	
	/**
	 * @return the SWT control of the player
	 */
	public Control getPlayerControl()
	{
		return myPlayerControl;
	}
	
	/**
	 * @return the player listener host that may be used to register additional player listeners
	 */
	public PlayerListenerHost getPlayerListenerHost()
	{
		return myPlayerListenerHost;
	}
	
	/**
	 * @return the design surface for inModel, or null
	 */
	public DesignSurface getSurfaceForModel( IMXMLModel inModel )
	{
		for( DesignSurface s : mySurfaces )
		{
			// Matches onscreen and offscreen surfaces alike and returns the first one in install
			// order.
			if( inModel == s.getMXMLModel() )
				return s;
		}
		
		return null;
	}
	
	/**
     * Scan through the design surfaces for the first onscreen surface whose
     * stateful model has inModel as its base model.
     * @param inModel the base model of the document
     * @return The design surface for the base of
     * the document model, or null if no such surface exists.
     */
    public DesignSurface getSurfaceForBaseModel(IBaseMXMLModel inModel)
    {
    	for (DesignSurface surface : mySurfaces)
        {
            IMXMLModel surfaceModel = surface.getMXMLModel();
            if (surfaceModel instanceof IStatefulMXMLModel)
            {
                if (inModel == ((IStatefulMXMLModel)surfaceModel).getBaseModel())
                {
                    if (! surface.isOffscreen() )
                    {
                        return surface;
                    }
                }
            }
        }
        return null;
    }
	
	/**
	 * @return the onscreen design surface for inModel, or null
	 */
	public DesignSurface getOnscreenSurfaceForModel(IMXMLModel inModel)
	{
		for( DesignSurface s : mySurfaces )
		{
			if( inModel == s.getMXMLModel() && ! s.isOffscreen() )
				return s;
		}

		return null;
	}
	
    /**
     * @return the offscreen design surface for inModel, or null
     */
    public DesignSurface getOffscreenSurfaceForModel(IMXMLModel inModel)
    {       
        for (DesignSurface s : mySurfaces)
        {
            if (inModel == s.getMXMLModel() && s.isOffscreen())
            {
                return s;
            }
        }

        return null;
    }

    /**
	 * @return the design commander for the surface associated with inModel, or null
	 */
	public DesignCommander getCommanderForModel( IMXMLModel inModel )
	{
		DesignSurface surface = getSurfaceForModel( inModel );

		return surface == null ? null : surface.getCommander();
	}
	
	// =======================================================================	
	// INITIALIZE THE PLAYER WORLD
	//
	
	/**
	 * Create the player canvas and load the ArtBoard SWF from this bundle.
	 */
	private void createPlayerWorld()
	{
		// The artboard swf is located in a folder of this bundle
		Path swfPath = new Path( "/ArtBoardSwf/ArtBoard.swf" );
		// The movie's folder is found, as the player loads the movie from its folder.
		URL swfURL = FileLocator.find( Activator.getDefault().getBundle(), swfPath.removeLastSegments( 1 ), null );

		// Handle the .jar scenario to access the proper swf path and name
		try
		{
			swfURL = FileLocator.toFileURL( swfURL );
		}
		catch( Exception e )
		{
			// we know Design View will not work, so log that we can't find it
			Activator.log( "Could not find Design View SWF: " + swfPath, e );
			// Without the SWF no canvas is created and myDesignSWFLoaded stays false.
			return;
		}
        
 		// create the player canvas and load the ArtBoard swf from its directory
		swfPath = new Path( new java.io.File( swfURL.getFile(), swfPath.lastSegment() ).getPath() );
		
		createPlayerCanvas();

		// loadMovie takes the directory of ArtBoard.swf, not the file path.
		IPath swfDirectory = swfPath.removeLastSegments( 1 );

		myDesignSWFLoaded = myPlayerViewer.loadMovie( swfDirectory.toOSString() );
		
		if( !myDesignSWFLoaded )
		{
			GlobalLog.log("Failed to load artboard SWF");
		}
		
		if( myRestoreFocusOnRecreate )
		{
		    setFocus();
		}
	}
	
	/**
	 * Pick up the frames of the design stack and start the player world if there are any
	 */
	private void displayWorkspaceModels()
	{
		// An empty design stack leaves the player uncreated. The first pushed frame creates it.
		myPendingFrames = WorkspaceManager.getInstance().getDesignStack().getFrames();
		
		if( myPendingFrames.isEmpty() )
		{
			// no models are available to run in the ArtBoard
			return;
		}
		
		createPlayerWorld();
	}
	
	private void installDesignSurface( IMXMLModel inModel )
	{
		final DesignSurface surface = createDesignSurface(inModel, "Document");
		
        myDesignStylist.setDocumentModel(inModel);
		
		// Every document install resets the shared zoom to 1.0. For the first surface,
		// restoreViewport then reapplies a zoom saved before a refresh.
		UIModel.getInstance().setCurrentZoom( 1.0 );
		
		// With an FXG component manager, the install is finished once all
		// component SWFs of the model have been loaded.
		if(myFXGComponentManager != null)
		{
		    // The listener removes itself after the first notification, so each install finishes
		    // only once.
		    myFXGComponentManager.addListener(new IFXGComponentManagerListener()
		    {
    			public void notifyAllSwfsLoaded(IMXMLModel inModel)
    			{
    				finishDesignSurfaceInstall(surface);
    				myFXGComponentManager.removeListener(this);
    			}
		    });

		    try
		    {
		        // If the default SWFs cannot be set, the model is still scanned.
		        myFXGComponentManager.setPrecompiledDefaultSwfs(getPrecompiledSwfDirectory(),
		                                                        getGraphicsPath());
		    }
		    catch (CoreException e)
		    {
		        e.printStackTrace();
		    }
		    // Scanning comes after the listener is registered, so a notification fired by the scan
		    // is not missed.
		    myFXGComponentManager.scanModel( inModel );
		}
		else
		{
			finishDesignSurfaceInstall( surface );        	
        }
	}

	/**
	 * Obtain the path to the Compiled SWFs
	 */
	private IPath getPrecompiledSwfDirectory() throws CoreException
	{
	    // The compiled swfs are located in a folder of this bundle
	    IPath compiledSWFsPath = new Path( COMPILED_SWFS );

	    URL compiledSWFsURL = FileLocator.find( Activator.getDefault().getBundle(), compiledSWFsPath, null );

	    // Handle the .jar scenario to access the proper path and name
	    try
	    {
	        compiledSWFsURL = FileLocator.toFileURL( compiledSWFsURL );
	    }
	    catch( Exception e )
	    {
	        Activator.log( "Could not find Compiled SWF directory: " + compiledSWFsPath, e );
	        // Null if the folder cannot be located in the bundle.
	        return null;
	    }

	    return new Path( compiledSWFsURL.getFile() );
	}

	/**
	 * Obtain the path to the default location of all imported images,
	 * below the first source container of the current project
	 */
	private IPath getGraphicsPath()
	{
	    IContainer[] srcContainers = UIModel.getInstance().getCurrentActionScriptProject().getSourceContainers();
	    
	    if( srcContainers.length != 1 )
	    {
	        GlobalLog.log( "ArtBoardPart.getGraphicsPath: Project does not have only one source container. " + UIModel.getInstance().getCurrentActionScriptProject().getProject().getName() );
	    }
	    
	    IContainer srcFolder = srcContainers[ 0 ];
	    
	    // For example, a source folder at /work/proj/src gives /work/proj/src/assets/graphics.
	    return srcFolder.getLocation().append(ASSETS)
	                                  .append(GRAPHICS);
	}
	
	/**
	 * Completes the install of a document surface, either directly or once the
	 * FXG component manager has loaded all component SWFs.
	 * @param inSurface
	 */
	private void finishDesignSurfaceInstall( DesignSurface inSurface )
	{
		inSurface.install();
		setActiveSurface( inSurface );
		
		// set the tool to be the user's preference
		DesignCommander commander = inSurface.getCommander();
		
		if( commander != null )
		{
    		commander.setActiveTool( UIModel.getInstance().getCurrentTool() );
		}
		inSurface.syncToModelSelection();
		// Balances the change batch begun in createDesignSurface.
		inSurface.endChangeBatch();
		inSurface.determineRootItemSize();
		// Only the first installed surface restores the viewport saved by saveViewport.
		if( mySurfaces.size() == 1 )
		{
		    // The first document has been installed, so the document scroll position
		    // and zoom saved before a refresh can now be restored.
		    restoreViewport();
		}
		// advance to the next document if no layout pass is awaited
		if (! waitForSurfaceLayoutComplete( inSurface.getMXMLModel()) )
        {
		    processNextSurface();
        }
	}

    /**
     * Create a surface for the model, but do not add it to the player.
     * This allows the surface to be used to perform offscreen manipulations.
     * If the ArtBoard is not ready yet, a frame for the model is queued instead.
     * @param inModel The model to create the surface for.
     * @return The new design surface, or null if no offscreen surface is possible
     */
    public DesignSurface createOffscreenDesignSurface(IStatefulMXMLModel inModel, String inUserKind, IItemFilter filter)
    {
        // Returns null whenever the ArtBoard is not ready. The surface is then created later from
        // the queued frame, and the caller does not receive it.
        DesignSurface surface = null;
        
        if (myIsReady)
        {
            // False here: this surface does not come from the pending queue.
            surface = installOffscreenDesignSurface( inModel, inUserKind, false, filter );
        }
        else
        {
            if (myPartView == null)
            {
                System.err.println("createOffscreenDesignSurface called before ArtBoard PartView has been created");
            }
            else
            {
                // Create a new design stack frame, and add it to the pending list.
                IDesignStackFrame frame = WorkspaceManager.getInstance().createModelDesignStackFrame(inModel,
                                                                                                     null,
                                                                                                     inUserKind,
                                                                                                     true);
                
                if (myPendingFrames == null)
                {
                    myPendingFrames = new ArrayList<IDesignStackFrame>();
                }
                
                myPendingFrames.add(frame);

                // Create the player world if it is not loaded yet, so that the
                // pending frames get installed.
                if( ! myDesignSWFLoaded )
                {
                    // If the SWF is already loaded but the ArtBoard is not ready, the frame simply
                    // waits behind the installs in progress.
                    createPlayerWorld();
                }                
            }
        }
        
        return surface;
    }
    
	/**
	 * Create an offscreen design surface for the given model.<br>
	 * 
	 * @param inModel
	 * @param inListenForUpdateComplete  true if offscreen design stack frame; false
	 *                          if from offscreen request during install.
	 * @param itemFilter The item filter to use when scanning the model
	 */
	private DesignSurface installOffscreenDesignSurface(IMXMLModel inModel, String inUserKind,
	                                                    boolean inListenForUpdateComplete, IItemFilter itemFilter)
	{
		DesignSurface surface = createDesignSurface( inModel, inUserKind );
		surface.setItemFilter( itemFilter );
		surface.installOffscreen();
		surface.endChangeBatch();
		// For design stack frames, advance to the next frame if no layout pass is awaited
		if( inListenForUpdateComplete )
		{
		    // Only frames taken from myPendingFrames advance the queue. Direct offscreen requests
		    // pass false, so they never remove someone else's frame.
		    if (! waitForSurfaceLayoutComplete(inModel) )
		    {
		        processNextSurface();
		    }
		}
		return surface;
	}

	private DesignSurface createDesignSurface( IMXMLModel inModel, String inUserKind )
	{
		DesignSurface surface = new DesignSurface(inModel, myExternalPlayer, myPlayerListenerHost,
		                                          myDesignTypeRegistry, myDesignStylist, myComponentFactoryManager,
		                                          null, this, inUserKind, myFXGComponentManager, new NudgeManager());
		// The change batch begun just below is balanced by the endChangeBatch in each install
		// path: finishDesignSurfaceInstall, installOffscreenDesignSurface and
		// installEditingSurface. A new install path must end it too.
		mySurfaces.add( surface );
		
		// !! Do this AFTER you add the surface to mySurfaces
		surface.beginChangeBatch();
		
		return surface;
	}
	

	
	// =======================================================================		
	// EDIT IN PLACE MODE
	//
	
	/**
	 * Remove the surface, and perform all necessary cleanup of it.
	 * <b>When exiting Design View, it is NOT necessary to call this
	 *    method as surface.dispose() will clean up everything.<br>
	 * This should only be called to remove a surface in EditInPlace mode</b>
	 * @param inSurface
	 */
	public void removeDesignSurface( DesignSurface inSurface )
	{
		// Edit-in-place cleanup runs even for a surface that is no longer in mySurfaces.
		if( inSurface.getEditInPlaceItem() != null )
		{
			inSurface.removeForEditInPlace();
		}
		
		int index = mySurfaces.indexOf( inSurface );
		
		if( index == -1 )
			return;
		
		mySurfaces.remove( index );
		
		inSurface.removeAndDispose();
	}
	
	
	// =======================================================================		
	// ARTBOARD BEHAVIOR
	//
	
	/**
	 * First disposes the player world (including all surfaces), and then
	 * recreates the player world.
	 */
	private void doReload()
	{
		disposePlayerWorld();
		createPlayerWorld();
	}
	
	/**
	 * Return true to indicate that design mode has been initialized, and that our surface
	 *    is ready for use.
	 */
	public boolean isReady()
	{
		return myIsReady;
	}
	
	/**
	 * Determine if the art board is ready for processing a thumbnail request
	 */
	public boolean isReadyForThumbnails()
	{
	    if( DesignViewDebug.option_EnableThumbnails &&
	        myIsReady )
	    {
	        return true;
	    }
	    else
	    {
	        return false;
	    }
	}
	
	public void refreshArtBoard()
	{
        DesignCallProfiler.get().artboardWillRefresh();
        
        notifyListeners(IArtBoardListener.NotificationType.Refreshing);
        
	    // The frames are reread before the reload, so every document on the stack is installed
	    // again.
	    myPendingFrames = WorkspaceManager.getInstance().getDesignStack().getFrames();
	    
	    // Must come before doReload, which disposes the active surface.
	    saveViewport();
	    doReload();	
	}
	
	/**
	 * Called when the artboard has finished installing (scanning) the currently active surface.
	 * The current frame will be removed, and then the next frame will be installed.<br>
	 * If no more frames remain, the player will be flagged as ready for use.
	 */
	private void processNextSurface()
	{
		// Clearing this first means a layout-complete task already queued for the same surface
		// finds null and does not advance the queue a second time.
		myLayoutSurface = null;
		// Index 0 is always the frame that was just installed, so this must run exactly once per
		// queued frame. A second call would drop a frame that was never installed, and an empty
		// list makes remove(0) throw IndexOutOfBoundsException.
		myPendingFrames.remove( 0 );
		
		// The empty case goes straight to installNextSurface, which marks the ArtBoard ready and
		// fires AllSurfacesInstalled synchronously.
		if( myPendingFrames.isEmpty() )
		{
			installNextSurface();
		}
		else
		{
			// With frames still queued, the next install is scheduled through the player instead
			// of run on this stack. Layout-complete tasks that call this method therefore never
			// add to myLayoutCompleteTasks while runLayoutCompleteTasks is iterating it.
			asyncExec( new Runnable() { public void run()
			{
				installNextSurface();
			}});
		}
	}
	
	/**
	 * Install the surface for the first pending frame.
	 * <p>
	 * If no frames are pending, the ArtBoard is marked as ready and the
	 * listeners are told that all surfaces have been installed.
	 */
	private void installNextSurface()
	{
		if ( myPendingFrames.isEmpty() )
		{
		    // ALL INSTALLATION WORK HAS BEEN COMPLETED.  IF THE
		    // ARTBOARD WAS NOT READY PREVIOUSLY, THEN MARK THE
		    // ARTBOARD AS READY
    		if ( ! myIsReady )
    		{
    			// Ready and the frame rate are set only once per player world, while
    			// AllSurfacesInstalled fires each time the queue empties.
    			myIsReady = true;
    			
    			// set a frame rate of 10 frames per second
    			callPlayerFunction("setFrameRate", 10);
    			
    			notifyListeners(IArtBoardListener.NotificationType.Ready);
    		}
    		
    		// if a sync of the surfaces was deferred, do it now
    		if( myNeedsToSyncSurfaces )
            {
            	syncDesignSurfaces();
            }
    		
    		// show the selection if required
    		showSelection( mShowSelection );
    		
    		// All surfaces have been installed
    		notifyListeners(IArtBoardListener.NotificationType.AllSurfacesInstalled);
			return;
		}

		// We have a frame waiting to be processed, so process it
		installDesignStackFrame(myPendingFrames.get(0));
	}

	private void installDesignStackFrame(IDesignStackFrame inFrame)
	{
		if( inFrame == null )
			return;
		 
		IStatefulMXMLModel model = inFrame.getModel();

		if (!model.isValid())
		{
		    System.out.println("[INFO] Attempt to install a design surface for an invalid model");
		    // skip this frame and advance to the next one
		    processNextSurface();
		}
		else
		{
	        IComponentInstance editInPlaceItem = inFrame.getInstance();
	        
	        if (inFrame.isOffscreen())
	        {
	            // Offscreen frames aren't installed in the player.
	            installOffscreenDesignSurface(model, inFrame.getName(), true, null);
	        }
	        else if (editInPlaceItem != null)
	        {
	        	installEditingSurface( model, editInPlaceItem );
	        }
	        else
	        {
	        	installDesignSurface( model );
	        }
		}
	}
	
    /**
     * Wait for the pending layout work on the surface of the model to complete.
     * When it does, add a delayed task to complete processing.
     * @param inModel The root model for the design surface
     * @return true if a layout complete task was queued, else false
     */
    private boolean waitForSurfaceLayoutComplete(IMXMLModel inModel)
    {
        DesignSurface surface = getSurfaceForModel(inModel);
        
        if( surface == null )
        {
        	return false;
        }
        
        // A false result means no layout pass is pending and the caller must advance the queue
        // itself. A true result hands that duty to the task queued below, which runs from the
        // player's layoutTasksCompleted callback.
        if (surface.getCommander().waitForUpdateComplete(10000))
        {
        	myLayoutSurface = surface;
        	
			addLayoutCompleteTask(
					new Runnable()
					{
						public void run()
						{
							// if myLayoutSurface is null, then the surface being
							// worked on was removed, so skip processing the next surface.
							if( myLayoutSurface != null )
							{
								processNextSurface();
							}
						}
					});
			
			return true;
        }
        else
        {
        	return false;
        }
    }
    
    /**
     * Wait for the player to indicate that all work has been drawn.
     */
    private void waitForDrawingComplete()
    {
        myDrawingMonitor.waitForDrawingComplete();
    }

	// =======================================================================
	// SURFACE EVENT HANDLING AND SYNCHRONIZATION
	//
	
	/**
	 * Creates the player viewer and initializes the control for use.<br>
	 * It only executes code if the player canvas is not already created.
	 */
	private void createPlayerCanvas()
	{
		// Creates the player only once per player world; doReload disposes it first.
		if( myPlayerViewer != null )
			return;
		
		myPlayerListenerHost = new PlayerListenerHost();
		
		// Add the callback methods that the player calls
		
		myPlayerListenerHost.addPlayerListener(new ArtBoardCallbacks());
		myPlayerListenerHost.addPlayerListener(documentEditCallbacks);
		
        int options = getPlayerOptions();

        // create the PlayerViewer that manages the canvas itself
		myPlayerViewer = new PlayerViewer( myPlayerListenerHost, options, myPartView,
										   262144 );
		
		// After creating the canvas, make the important references

		myExternalPlayer = myPlayerViewer.getExternalPlayer();
		myPlayerControl = myPlayerViewer.getPlayerControl();
		
		// Add basic keyboard, mouse and drag/drop handlers
		
		SimpleEventHandlers playerEventHandlers = new SimpleEventHandlers(myPlayerControl, myExternalPlayer);
		playerEventHandlers.addAllHandlers();
		
		// Add more advanced editing mode event handlers (mostly mouse and keyboard events)
		addEventHandlers();
		
		// Add Artboard monitoring of drawing operations. Waits for the Artboard
		// to indicate that it is not drawing.
		myDrawingMonitor = new DrawingMonitor(myPlayerControl, myExternalPlayer, myPlayerListenerHost);
		
		GlobalEditActions.getInstance().listenForArtboardFocus(myPlayerControl);
		ArtBoardShortcutScopeManager.listenForArtboardFocus(myPlayerControl);
		
		// make sure our top level gets sized.
		myPartView.layout();
		
		// create managers that are common to all design surfaces
		
		// The project is taken from the file of the first pending frame, if any
		
		IActionScriptProject asProject = null;
		IProject eclipseProject = null;
		
		// The project comes from the first pending frame. With no frame, the managers below get a
		// null project.
		if( myPendingFrames != null && !myPendingFrames.isEmpty() )
		{
			IMXMLModel model = myPendingFrames.get(0).getModel();
			
			asProject = ActionScriptCore.getProject( model.getTextProvider().getFile() );
			eclipseProject = asProject.getProject();
		}
		
		myDesignTypeRegistry = new DesignTypeRegistry( asProject );
		myDesignTypeRegistry.setTypeFilter( new ArtBoardItemTypeFilter() );

		myDesignStylist = new DesignStylist( myExternalPlayer, null, eclipseProject );
		
		myFXGComponentManager = new FXGComponentManager(asProject, myExternalPlayer, myPlayerListenerHost);
		
		myComponentFactoryManager = new ComponentFactoryManager(this, myExternalPlayer, myDesignTypeRegistry, myDesignStylist, null, myFXGComponentManager);
		
		myAssetWatcher = new AssetWatcher(myExternalPlayer, eclipseProject);
		
		getGuidesManager().artBoardPlayerCreated();
		
		ArtBoardRichTextEditor.getInstance().artBoardPlayerCreated();
	}
	
	/**
	 * Generate the player options for the PlayerViewer
	 * @return a bitmap combination of the configuration options
	 */
	private int getPlayerOptions()
	{
		int options;
		
        // Each enabled debug option adds its value to this base.
        options = 65537;
        
		if( DesignViewDebug.option_EnableActionScriptDebugging )
		{
			options += 256;
		}

		if( DesignViewDebug.option_EnablePlayerTrace )
		{
			options += 4096;
		}

		return options;
	}
	
	/**
	 * We add some listeners as follows:
     * 1) MouseDown and MouseUp - focus and double-click handling
     * 2) MouseExit - Call the player if the mouse leaves the swt control bounds
     * 3) Context Menu - show the context menu for the item under the cursor
     * 4) Key Down/Up - tool shortcuts, nudging, delete and escape
     * 5) Traverse - Tab toggles the panels
     * !!! Must be AFTER the SimpleEventHandlers
	 */
	private void addEventHandlers()
	{
		myPlayerControl.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseDown( MouseEvent inEvent )
			{
				// record the fact that we handled the mouse down so we
				// know if we should act on the mouse up
				myHandledMouseDown = true;

				// give focus to the artboard player window
			    setFocus();
			}

			@Override
			public void mouseUp( MouseEvent inEvent )
			{
				// A mouse up only counts when this control also saw the mouse down.
				if( !myHandledMouseDown )
					return;
				else
					myHandledMouseDown = false;

				if( myActiveSurface == null )
					return;
				else if( myInPreviewMode )
					return;

				// A double-click needs the left button, no modifiers, and a click count of 2.
				if( inEvent.button == 1 && (inEvent.stateMask & SWT.MODIFIER_MASK) == 0 && inEvent.count == 2 )
				{
					handleDoubleClick(inEvent.x, inEvent.y);
				}

				// Tell the player about a mouse exit after every mouse up
				int keyModifier = NativeControl.getCurrentEventKeyModifiers();
				// The player commander gets a mouse exit after every mouse up, double-click or
				// not.
				myActiveSurface.getCommander().mouseExit(inEvent.x, inEvent.y, keyModifier);
			}
		} );
		
		myPlayerControl.addMouseTrackListener( new MouseTrackAdapter()
		{
			@Override
			public void mouseExit( MouseEvent inEvent )
			{
				if( myInPreviewMode )
					return;
				// Not sent on Windows
				if( Platform.getOS().equals(Platform.OS_WIN32) )
					return;

				int keyModifier = NativeControl.getCurrentEventKeyModifiers();

				callPlayerFunction("mouseExit", inEvent.x, inEvent.y,
					(keyModifier & SWT.CTRL) !=0, (keyModifier & SWT.SHIFT) !=0,
					(keyModifier & SWT.ALT) !=0);
			}
		} );

		myPlayerControl.addListener(SWT.MenuDetect, new Listener()
		{
			public void handleEvent(Event inEvent)
			{
				if (ourContextMenuCallback != null)
				{
					// Uses the current cursor position in control coordinates, not the event's
					// position.
					Point location = myPlayerControl.toControl(myPlayerControl.getDisplay().getCursorLocation());
					
					String menuType = myActiveSurface.getCommander().getContextMenuType(location.x, location.y);
					
					ourContextMenuCallback.showContextMenu(location.x, location.y, menuType);
				}
			}
		});
		
		myPlayerControl.addKeyListener( new KeyAdapter()
		{
			@Override
			public void keyPressed( final KeyEvent inEvent )
			{
				// The event fields are copied because the handling below runs later on the SWT
				// queue.
				final char character = inEvent.character;
				final int keyCode = inEvent.keyCode;
				final int stateMask = inEvent.stateMask;
				
                // let the active surface handle the key first - if true, event
                // was handled.
			    if( myActiveSurface != null && myActiveSurface.handleKeyPressed( character, keyCode ) )
                {
                    return;
                }
                
				// Do the following actions asynchronously on the SWT thread
				SWTAsyncExec(new Runnable()
				{
					public void run()
					{
						// The player may have been disposed, for example by a refresh, between the
						// key press and this deferred run.
						if ( myPlayerViewer == null )
							return;

						// Enter with no modifiers is handled before the preview check, so it can
						// stop an effect that is playing.
						if( character == '\r' && stateMask == 0 )
						{
							if ( isPlayingEffect() )
                            {
                                stopCurrentEffect();
                            }
							else
                            {
                                notifyListeners( IArtBoardListener.NotificationType.StartPreview );
                            }
						}

						// remaining features of the key pressed handler
						// should not be processed if in preview mode
						if( myInPreviewMode )
                        {
                            return;
                        }

						// Only a bare Shift gives the 10-pixel step. Shift+Ctrl+Right, for
						// example, still nudges by 1.
						boolean shift_down = stateMask == SWT.SHIFT;

						switch( keyCode )
						{
						case SWT.ESC:
							WorkspaceManager.getInstance().exitEditInPlaceMode();
							break;

						case SWT.ARROW_RIGHT:
						    nudgeSelected( shift_down ? 10 : 1, 0 );
							break;

						case SWT.ARROW_LEFT:
						    nudgeSelected( shift_down ? -10 : -1, 0 );
							break;

						case SWT.ARROW_UP:
						    nudgeSelected( 0, shift_down ? -10 : -1 );
							break;

						case SWT.ARROW_DOWN:
						    nudgeSelected( 0, shift_down ? 10 : 1 );
							break;

						// Convert uppercase to lowercase so that the tool shortcuts
						// also work when Caps Lock is on.
						default:
							// SWT.DEL and SWT.BS are control characters, so lowercasing leaves
							// them unchanged.
							switch( Character.toLowerCase( character ) )
							{
							case SWT.DEL:
							case SWT.BS:
								GlobalEditActions.getInstance().getDeleteAction().run();
								break;

							case 'z':
								UIModel.getInstance().setCurrentTool( Integer.toString(UIModel.ZOOM_TOOL));
								break;
								
							case 'v':
								UIModel.getInstance().setCurrentTool( Integer.toString(UIModel.SELECT_TOOL));
								break;
								
							case 'a':
								UIModel.getInstance().setCurrentTool( Integer.toString(UIModel.DIRECT_SELECT_TOOL));
								break;
								
							case 'q':
								UIModel.getInstance().setCurrentTool( Integer.toString(UIModel.TRANSFORM_TOOL));
								break;
								
							case 'h':
								UIModel.getInstance().setCurrentTool( Integer.toString(UIModel.HAND_TOOL));
								break;
                            
                            case 'm':
                                UIModel.getInstance().setCurrentTool( Integer.toString(UIModel.SQUARE_TOOL));
                                break;
                                
                            case 'l':
                                UIModel.getInstance().setCurrentTool( Integer.toString(UIModel.ELLIPSE_TOOL));
                                break;
                                
                            case 'u':
                                UIModel.getInstance().setCurrentTool( Integer.toString(UIModel.ROUNDRECT_TOOL));
                                break;
                                
                            case 'n':
                            case '\\':
                                UIModel.getInstance().setCurrentTool( Integer.toString(UIModel.LINE_TOOL));
                                break;
                            
							case 't':
								UIModel.getInstance().setCurrentTool( Integer.toString(UIModel.TEXT_TOOL));
								break;
							}
							break;
						}

						// SWT reports the modifier state as it was before the event. On a press,
						// the key being pressed is therefore added via keyCode, and on a release
						// (see keyReleased) it is removed.
						if( keyCode == SWT.SHIFT || keyCode == SWT.ALT )
						{
							// Handle modifiers for
							// zoom tool constraints and draw-mode constraints.
							boolean shiftDown = (stateMask & SWT.SHIFT) == SWT.SHIFT || keyCode == SWT.SHIFT;
							boolean altDown = (stateMask & SWT.ALT) == SWT.ALT || keyCode == SWT.ALT;
							callPlayerFunction("updateToolModifiers", shiftDown, altDown);
						}
						else if( keyCode == SWT.COMMAND || keyCode == SWT.CTRL || character == ' ' )
						{
							// remember the space state and activate the shortcut tool
							boolean command = (stateMask & SWT.CTRL) == SWT.CTRL || keyCode == SWT.CTRL;
							// The space state is sticky: it stays on until space is released or
							// another key is pressed.
							spaceDown = spaceDown || character == ' ';
							
							if( Platform.getOS().equals(Platform.OS_MACOSX) )
							{
								// On macOS the Command key, not Ctrl, activates the shortcut tool.
								command = (stateMask & SWT.COMMAND) == SWT.COMMAND || keyCode == SWT.COMMAND;
							}
							
							callPlayerFunction("setActiveShortcutTool", spaceDown, command );
							callPlayerFunction("updateToolModifiers", (stateMask & SWT.SHIFT) == SWT.SHIFT, (stateMask & SWT.ALT) == SWT.ALT );
						}
						else
						{
							// Any other key cancels the space state and the shortcut tool.
							spaceDown = false;
							callPlayerFunction("setActiveShortcutTool", false, false );
						}
					}
				});
			}


			@Override
			public void keyReleased( KeyEvent inEvent )
			{
				final char character = inEvent.character;
				final int keyCode = inEvent.keyCode;
				final int stateMask = inEvent.stateMask;
				
				// Do the following actions asynchronously on the SWT thread
				SWTAsyncExec(new Runnable()
				{
					public void run()
					{
						if( myInPreviewMode )
							return;
						if ( myPlayerViewer == null )
							return;

						// Here stateMask still contains the key being released, so that key is
						// excluded through keyCode.
						if( keyCode == SWT.SHIFT || keyCode == SWT.ALT )
						{
							// Handle modifiers for
							// zoom tool constraints and draw-mode constraints.
							boolean shiftDown = (stateMask & SWT.SHIFT) == SWT.SHIFT && keyCode != SWT.SHIFT;
							boolean altDown = (stateMask & SWT.ALT) == SWT.ALT && keyCode != SWT.ALT;
							callPlayerFunction("updateToolModifiers", shiftDown, altDown);
						}
						else if( keyCode == SWT.COMMAND || keyCode == SWT.CTRL || character == ' ' ||
								(Platform.getOS().equals(Platform.OS_MACOSX) && character == '\u00A0') )
						{
							// release the space state and update the shortcut tool
							boolean command = (stateMask & SWT.CTRL) == SWT.CTRL && keyCode != SWT.CTRL;
							// On macOS the release of a no-break space also ends the space state.
							spaceDown = spaceDown && character != ' ' && character != '\u00A0';
							
							if( Platform.getOS().equals(Platform.OS_MACOSX) )
							{
								command = (stateMask & SWT.COMMAND) == SWT.COMMAND && keyCode != SWT.COMMAND;
							}
							
							callPlayerFunction("setActiveShortcutTool", spaceDown, command );
						}

						if( Platform.getOS().equals(Platform.OS_WIN32) )
						{
							// On windows the shortcut tool is reset
							// as soon as any key is released.
							spaceDown = false;
							callPlayerFunction("setActiveShortcutTool", false, false );
						}
					}
				});
			}

			// Shared by keyPressed and keyReleased of this one listener instance.
			private boolean spaceDown = false;	// for the zoom tool, note that the space button is currently being held down
		});
		
		myPlayerControl.addTraverseListener( new TraverseListener()
		{
			public void keyTraversed(TraverseEvent e)
			{
				// Tab and Shift+Tab do not traverse focus; they toggle the panels instead.
				if ( e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS)
				{
					// Cancelling the traversal keeps focus in the player.
					e.doit = false;
					e.detail = SWT.TRAVERSE_NONE;
					// don't hide/show panels while the rich text editor is editing
					if (! ArtBoardRichTextEditor.getInstance().isEditing())
					{
					    IWorkbench workbench = PlatformUI.getWorkbench();
					    ICommandService commandService = (ICommandService) workbench.getService(ICommandService.class);
					    Command commandToRun = commandService.getCommand("com.adobe.thermo.HideShowPanels");
					    // Runs only when the command is defined, enabled and handled.
					    if ( (commandToRun != null && commandToRun.isDefined() && commandToRun.isEnabled() && commandToRun.isHandled()) )
					    {
					        try
					        {
					            commandToRun.executeWithChecks(new ExecutionEvent());
					        }
					        catch (CommandException exception)
					        {
					            exception.printStackTrace();
					        }
					    }
					}
				}
			}
		});
	}
	
	
	public void clearShortcutTools()
	{
	    callPlayerFunction("setActiveShortcutTool", false, false );		// clear the spacebar press and the active shortcut tool
	}
	
    // ====================================================================
    // NUDGE SELECTED
    //
 
	private void nudgeSelected(int deltaX, int deltaY)
	{
		myActiveSurface.nudgeSelected(deltaX, deltaY);
	}
	
		
	/**
	 * Handle a double-click within the artboard.  With the Select or Direct Select
	 * tool, a double-click on an editable text item enters rich text editing,
	 * on another component it edits the component in place, and on empty space
	 * it exits edit-in-place mode.
	 * @param inX
	 * @param inY
	 */
	private void handleDoubleClick(int inX, int inY)
	{
		if(myActiveSurface == null)
		{
			return;
		}
		
		// Only the Select Tool or Direct Select Tool handle a double-click.
		// Store the current tool so that after the EIP action
		// we can restore it.
		final String currentTool = UIModel.getInstance().getCurrentTool();
		// Tools are compared as their numeric IDs in string form.
		if( !currentTool.equals( Integer.toString(UIModel.SELECT_TOOL)) &&
		    !currentTool.equals( Integer.toString(UIModel.DIRECT_SELECT_TOOL)))
		{
			return;
		}
		
		if( !myActiveSurface.getCommander().isContentHitBy(inX, inY) )
		{
			// Not going to do anything ... don't do double-click
			return;
		}
		
		// The commander handles the double-click first. The selection read below is the one that
		// results from it.
		myActiveSurface.getCommander().handleDoubleClick(myActiveSurface.getID(), inX, inY, false, false, false);
		
		List<? extends IInstance> selection = WorkspaceManager.getSelectionManager(myActiveSurface.getMXMLModel()).getSelectionForArtboard();
		
		if( selection.size() == 1 )
		{
			Object selectedItem = selection.get(0);
			
			// Anything other than exactly one selected item ends here, except an empty selection
			// on an edit-in-place surface, which exits that mode.
			final IComponentInstance instance = (selectedItem instanceof IComponentInstance) ? (IComponentInstance)selectedItem : null;
			
			// Proceed if the selected item is a component instance AND the selected
			// item is actually under the mouse cursor.
			if( instance != null &&
			    instance == myActiveSurface.getCommander().findItemToBeSelected(inX, inY) )
			{
				// Text components must be edited with this special editor
				if( ArtBoardRichTextEditor.getInstance().isEditableItem(instance) )
				{
					// Switch to the Text tool and enter text editing mode.
					UIModel.getInstance().setCurrentTool( Integer.toString(UIModel.TEXT_TOOL));
					myActiveSurface.getCommander().enterRichTextEditMode(instance);
				}
				else
				{
					// Edit in place is deferred through the player, and the tool captured before
					// the double-click is restored first.
					asyncExec(new Runnable() { public void run()
					{
						// Set the current tool to be the original tool before EIP.
						if ( myActiveSurface != null )
						{
							myActiveSurface.getCommander().setActiveTool( currentTool );
							WorkspaceManager.getInstance().editItemInPlace(instance);
						}
					}});
				}
			}
		}
		else if( selection.size() == 0 && myActiveSurface.usedForEditInPlace() )
		{
			// Double-clicking on empty space exits EIP
			WorkspaceManager.getInstance().exitEditInPlaceMode();
		}
	}

	/**
	 * Asks the player to open a communication channel.
	 */
	public void openCommunicationChannel(int port, int channel)
	{
		callPlayerFunction("openCommunicationChannel", port, channel);
	}
		
	
	// =======================================================================
	// DESIGN STACK HANDLING
	//
	
	/**
	 * Queue the pushed frame and install its surface if no other frame is pending
	 * @param inFrame
	 */
    private void handleFramePushed(IDesignStackFrame inFrame)
	{
    	// Null means the part control was not created yet or was disposed. createPartControl reads
    	// the stack itself.
    	if( myPendingFrames == null )
    		return;

		if ( WorkspaceManager.getInstance().getDesignStack().size() == 1)
		{
		    setFocus();
		}

    	// Put the frame in the pending list, and if we are the first
    	// surface, start adding the surfaces
    	
		myPendingFrames.add( inFrame );
		
		// If earlier frames are still installing, this one waits; processNextSurface reaches it.
		if( myPendingFrames.size() > 1 )
			return;
		
    	if( myPlayerViewer == null )
    	{
    		// This rereads all frames from the design stack, replacing the list that was just
    		// appended to.
    		displayWorkspaceModels();
    		// Creating the player and loading the swf will load the surface
    		return;
    	}
    	// The install runs inside a change batch on the current surfaces.
    	beginChangeBatch();
    	installDesignStackFrame( inFrame );
    	endChangeBatch();
	}
	
	private void installEditingSurface( IStatefulMXMLModel inModel, IComponentInstance inEditInPlaceItem )
	{
		// Right and bottom constraints without a left or top counterpart are
		// removed for the duration of the EIP session; they are restored
		// when the frame is popped.
		removeAndSaveRBConstraint( inEditInPlaceItem );
		
		DesignSurface surface = createDesignSurface( inModel, "EditInPlace" );

		// The viewed state is set before installForEditInPlace builds the surface content.
		adjustEditingModelState(inModel);
		
		surface.installForEditInPlace( getOnscreenSurfaceForModel( inEditInPlaceItem.getModel() ), inEditInPlaceItem );
		setActiveSurface( surface );
		
		
		surface.syncToModelSelection();
		surface.endChangeBatch();
        if (! waitForSurfaceLayoutComplete( inModel ))
        {
            // advance to the next frame if no layout pass is awaited
            processNextSurface();
            
        }
		
		// rootbounds manager handles resize start/end and keeping selection sync'ed
		surface.setAutoBoundsManager( new ComponentBoundsManager( inModel, this ) );
		
		// set the edit in place item's clip state into the UI model and the design surface
		boolean clipComponent = ((IComponentInstance)inModel.getRoot()).getProperty("clipAndEnableScrolling") != null;
		UIModel.getInstance().setClipComponent( clipComponent );
		surface.setClipComponent( clipComponent );

		// Without managed bounds, auto-size is turned off and layout bounds are shown.
		if( !ItemUtils.hasManagedBounds( inModel ) )
		{
			surface.getCommander().setManageBounds(false, false);
		    
		    surface.setAutoSizeComponent( false );
	    	surface.getCommander().showLayoutBounds( true );
	    	UIModel.getInstance().setAutoSizeComponent( false );
		}
		else
		{
			UIModel.getInstance().setAutoSizeComponent( true );
		}
	}

	// Constraints removed from each edit-in-place item, restored when its frame is popped
	private Map<IComponentInstance, EnumSet<IConstraintManager.ConstraintType>> myEIPItemToRemovedConstraints =
						new HashMap<IComponentInstance, EnumSet<IConstraintManager.ConstraintType>>();

	/**
	 * Record and remove right and bottom constraints where no left or top
	 * constraints are specified.  The removed constraints are recorded
	 * in myEIPItemToRemovedConstraints.
	 */
	private void removeAndSaveRBConstraint(IComponentInstance inEditInPlaceItem)
	{
		// Only a right or bottom constraint without its opposite is removed. For example, right=10
		// with no left loses right, while right=10 with left=5 is kept.
		if ((inEditInPlaceItem.getProperty("right") != null
			&& inEditInPlaceItem.getProperty("left") == null)
	    ||  (inEditInPlaceItem.getProperty("bottom") != null
	        && inEditInPlaceItem.getProperty("top") == null))
		{
			EnumSet<IConstraintManager.ConstraintType> removedConstraints =
				                        EnumSet.noneOf(IConstraintManager.ConstraintType.class);

			IGeometryHelper gh = GeometryManager.newOnscreenGeometryHelper(inEditInPlaceItem.getModel());
			// Undo transaction and edit batch are opened in this order and closed in reverse in
			// the finally block, even when unconstrain fails.
			ThermoUndoSystem.getInstance().beginSupplementalUndoTransaction("ArtboardPart.removeRBConstraint");
			inEditInPlaceItem.getModel().beginEditBatch();
			try
			{
			    boolean constraintRemoved = false;
				if (inEditInPlaceItem.getProperty("right") != null
				    && inEditInPlaceItem.getProperty("left") == null)
				{
				    removedConstraints.add(IConstraintManager.ConstraintType.right);
	                gh.unconstrain(inEditInPlaceItem, IConstraintManager.ConstraintType.right);
	                constraintRemoved = true;
				}
	            if (inEditInPlaceItem.getProperty("bottom") != null
	                && inEditInPlaceItem.getProperty("top") == null)
	            {
	                removedConstraints.add(IConstraintManager.ConstraintType.bottom);
	                gh.unconstrain(inEditInPlaceItem, IConstraintManager.ConstraintType.bottom);
	                constraintRemoved = true;
	            }
	            // Items that lost nothing get no map entry, so restoreConstraints receives null
	            // for them.
	            if (constraintRemoved)
	            {
	                myEIPItemToRemovedConstraints.put(inEditInPlaceItem, removedConstraints);
	            }
			}
			catch (ModelEditException ee)
			{
				GlobalLog.log("Error removing constraints", ee);
			}
			finally
			{
				inEditInPlaceItem.getModel().endEditBatch();
				ThermoUndoSystem.getInstance().endSupplementalUndoTransaction();
				gh.dispose();
			}
		}
	}

	/**
	 * @return the bounds manager for the root item of the active design surface
	 */
	public DesignSurface.IRootBoundsManager getAutoBoundsManager()
	{
		return getActiveSurface() != null ? getActiveSurface().getRootBoundsManager() : null;
	}

	/**
	 * Once the ArtBoard is ready, the viewed state of the EIP model is set to
	 * the same value as the baseModel's defaultState.
	 */
	private void adjustEditingModelState(IStatefulMXMLModel inEditingModel)
	{
		// During the initial install of all frames the ArtBoard is not ready yet, so the viewed
		// state is left unchanged.
		if (myIsReady)
		{
			IBaseComponentInstance baseRoot = (IBaseComponentInstance)inEditingModel.getBaseModel().getRoot();
			String defaultState = baseRoot.getDefaultState();

			// set the editing model viewed state
			((IStatefulComponentInstance)inEditingModel.getRoot()).setViewedState(defaultState);
		}
	}

    /**
     * Remove the surface represented by the frame and then restore the
     * edited item if we are popping out of edit-in-place mode.
     * @param inFrame
     */
    private void handleFramePopped(IDesignStackFrame inFrame)
    {
        if (myPendingFrames == null)
        {
            return;
        }

        // A frame popped before it was installed is dropped from the queue.
        if (myPendingFrames.contains(inFrame))
        {
            // frame to remove has yet to be installed into a surface,
            // so remove it from the list
            myPendingFrames.remove(inFrame);
        }
        
        IMXMLModel revealedModel = WorkspaceManager.getInstance().getCurrentModel();

        if (revealedModel == null)
        {
            // no models remain in stack; cancel error recovery flag, remove
        	// the player world, clear player refs for rich text editor
            myInErrorRecoveryState = false;
            // Closing the last document is the one place that ends error recovery without a
            // successful layout.
            disposePlayerWorld();
            ArtBoardRichTextEditor.getInstance().setActiveSurface( null );
            return;
        }
        
        // Try to find an installed surface for the popped model.
        IComponentInstance editInPlaceItem = null;
        DesignSurface surfaceToPop = getOnscreenSurfaceForModel(inFrame.getModel());
        
        if (surfaceToPop != null)
        {
            // Read before removeDesignSurface disposes the surface.
            editInPlaceItem = surfaceToPop.getEditInPlaceItem();
            
            removeDesignSurface(surfaceToPop);
            
            // Stops the layout-complete task for this surface from advancing the queue.
            if( surfaceToPop == myLayoutSurface )
            {
            	myLayoutSurface = null;
            }
        }
        
        DesignSurface revealedSurface = getOnscreenSurfaceForModel(revealedModel);
        
        setActiveSurface(revealedSurface);
        
        // restore selection, sizing state and constraints of the item that was edited in place
        if (editInPlaceItem != null)
        {
        	// The entry is removed even when the item was deleted, so no stale constraints stay in
        	// the map.
        	EnumSet<IConstraintManager.ConstraintType> removedConstraints =
        		                        myEIPItemToRemovedConstraints.remove(editInPlaceItem);
            if (revealedModel.contains(editInPlaceItem)) // may have been deleted!
            {
                WorkspaceManager.getInstance().setSelection(revealedModel, editInPlaceItem);
            	UIModel.getInstance().setAutoSizeComponent(revealedSurface.isAutoSizeComponent());
            	UIModel.getInstance().setClipComponent(revealedSurface.isClipComponent());

        	    restoreConstraints(revealedModel, editInPlaceItem, removedConstraints);
            }

        }

        if (revealedSurface != null)
        {
        	revealedSurface.syncToModelSelection();
        	
        	GeometryManager.fixupComponentBounds((IComponentInstance)revealedSurface.getRootItem());
        }
  
    }
    
    private void restoreConstraints(IMXMLModel revealedModel, IComponentInstance editInPlaceItem,
    		                            EnumSet<IConstraintManager.ConstraintType> removedConstraints)
    {
    	// Null means nothing was removed when the item entered edit-in-place mode.
    	if (removedConstraints != null)
    	{
			ThermoUndoSystem.getInstance().beginSupplementalUndoTransaction("ArtboardPart.restoreConstraints");
			IGeometryHelper gh = GeometryManager.newOnscreenGeometryHelper(revealedModel);
			try
			{
	    	    gh.constrain(editInPlaceItem, removedConstraints);
			}
			catch (ModelEditException ee)
			{
			    GlobalLog.log("Failed to restore constraints to edit in place item");
			}
			finally
			{
			    gh.dispose();
			    ThermoUndoSystem.getInstance().endSupplementalUndoTransaction();
			}
    	}
    }

    /**
     * Synchronize the alignment items of the edit-in-place surfaces with the
     * design stack. Deferred to the end of the change batch if one is in progress.
     */
	public void syncDesignSurfaces()
	{
		if( myChangeBatchInProgress )
		{
			myNeedsToSyncSurfaces = true;
		}
		else
		{	
			doSyncDesignSurfaces();
		}
	}
	
	private void doSyncDesignSurfaces()
	{
		// Cleared before the checks below so that the early return for pending frames can set it
		// again.
		myNeedsToSyncSurfaces = false;
		
		List<IDesignStackFrame> frames = WorkspaceManager.getInstance().getDesignStack().getFrames();
		
		if( frames.size() < 2 )
			return;		// zero or one surfaces are totally in-sync already
		
		// While frames are still installing, the flag is left set. installNextSurface runs the
		// sync once the queue is empty.
		if( myPendingFrames != null && !myPendingFrames.isEmpty() )
		{
			// Surfaces are still being installed, so sync again once they are done.
			myNeedsToSyncSurfaces = true;
			return;
		}
		
		// Frame 0 is the document itself. Each later frame is an edit-in-place frame whose
		// instance is aligned on its own surface.
		for( int i = 1; i < frames.size(); ++i )
		{
            IDesignStackFrame eipFrame = frames.get(i);
            DesignSurface surface = getOnscreenSurfaceForModel(eipFrame.getModel());			// may be null if being installed
            if (surface == null)
            {
                String frameName = "<null> model";
                if (eipFrame.getModel() != null)
                {
                    frameName = eipFrame.getName();
                }
                GlobalLog.log("No design surface found for design stack frame " + frameName);
                // Stops at the first frame without an onscreen surface. The frames after it stay
                // unsynced.
                return;
            }

        	surface.syncAlignmentItem(eipFrame.getInstance());
        }
	}
	
	//
	// ISurfaceCommands implementation
	//
	
	public void syncRootItemSize()
	{
		// nothing to do
	}
	
	public void playTransition( IMXMLItem inTransition )
	{
		playTransition( inTransition, null, null );
	}

	public void playTransition( IMXMLItem inTransition, String inFromState, String inToState)
	{		
		// Plays a Transition on the active design surface,
		// unless the player is already playing an effect.
		
		if( myActiveSurface == null )
		{
			failedToPlayTransition();
			return;
		}
		
		if( myInPreviewMode )
		{
			GlobalLog.log("ArtBoardPart.playTransition called when already playing an effect");
			return;
		}
		
		IMXMLModel model = myActiveSurface.getMXMLModel();
		
		if( !(model instanceof IStatefulMXMLModel) )
		{
			failedToPlayTransition();
			return;
		}
		
		if( (inFromState == null) || (inToState == null) )
		{
			if( inTransition == null)
			{
				GlobalLog.log("ArtBoardPart.playTransition called with null transition and 'from' and/or 'to' state also null");
				failedToPlayTransition();
				return;
			}

			// Find the fromState and toState strings by looking up the corresponding
			// values on the base transition item.
			
			IMXMLItem baseItem = ((IStatefulMXMLModel)model).getBaseItem(inTransition);
			
			if( !(baseItem instanceof ITransition) )
			{
				failedToPlayTransition();
				return;
			}
			
			if( inFromState == null )
				inFromState = ((ITransition)baseItem).getFromState();
			
			if( inToState == null )
				inToState = ((ITransition)baseItem).getToState();
		}
		
		// check that the root item is an IBaseComponentInstance and that the fromState and toState
		// values are among the set of states for the root 
		IBaseMXMLItem baseRoot = ((IStatefulMXMLModel)model).getBaseModel().getRoot();
		
		if( !(baseRoot instanceof IBaseComponentInstance) )
		{
		    failedToPlayTransition();
			return;
		}
		
		if( ((IBaseComponentInstance)baseRoot).getState(inFromState) == null || 
		    ((IBaseComponentInstance)baseRoot).getState(inToState) == null )
		{
			GlobalLog.log("ArtBoardPart.playTransition with 'from' and/or 'to' state not present in root item");
			failedToPlayTransition();
			return;
		}

		myDesignTransition = new DesignTransition( inTransition, inFromState, inToState, myActiveSurface );
		
		if( myDesignTransition.getEffect() == null )
		{
			myDesignTransition = null;
			failedToPlayTransition();
			return;
		}
		
		myActiveSurface.flushDeferredOperations();
		// Transitions always refresh the surface afterwards, while effects decide via
		// effectRequiresRefresh.
		myRefreshAfterPreview = true;
		
		enterPreviewMode( myDesignTransition.getEffect() );
		
		processComponentTransitions(inTransition, null, inFromState, inToState);
		
		// When the surface first has to switch to the from state, the reverse transition plays at
		// once if no layout pass is pending. Otherwise it plays after the layout completes plus a
		// 200 ms pause.
		if( myDesignTransition.switchToFromState() )
		{
			// wait for the item to draw properly
			if( !myActiveSurface.getCommander().waitForUpdateComplete(10000) )
			{
				// no layout pass to wait for, so play the reverse transition right away
				myDesignTransition.playReverseTransition();
			}
			else
			{
				// play the reverse transition once the layout is complete
				addLayoutCompleteTask(
						new Runnable()
						{
							public void run()
							{
								processReverseTransition();
							}
						});
			}
		}
		else
		{
			myDesignTransition.playTransition();
		}
	}
	
	private void failedToPlayTransition()
	{
		// Listeners that asked for a preview get an EndPreviewMode even when playback never
		// started. It is skipped while a real preview runs, since that preview will send its own.
		if( !myInPreviewMode )
		{
		    // Only send the end event if not in preview mode
			asyncExec(new Runnable()
			{
				public void run()
				{
					notifyListeners( IArtBoardListener.NotificationType.EndPreviewMode );
				}
			});
		}
	}
	
	/**
	 * Refresh the custom components affected by a transition or effect, so that
	 * they are "fresh" for the playback.
	 * 
	 * The components are either the multi-state custom components among inTargets,
	 * the targets of SetCurrentState actions in inTransition, or the components
	 * with cascading transitions between inFromState and inToState.
	 * 
	 * @param inTransition
	 */
	private void processComponentTransitions(IMXMLItem inTransition, Collection<IMXMLItem> inTargets,
		                                     String inFromState, String inToState)
	{
		Collection<IMXMLItem> componentsToRefresh = null;
		
		if( inTargets != null )
		{
			componentsToRefresh = new ArrayList<IMXMLItem>();
			
			for( IMXMLItem target : inTargets )
			{
				if( StateUtils.isMultiStateCustomComponent(target) )
				{
					componentsToRefresh.add(target);
				}
			}
		}
		else if( inTransition != null )
		{
			List<IComponentInstance> setActionItems = StateUtils.findSetCurrentStateActions(inTransition);
			
			// Without SetCurrentState actions, components with cascading transitions are collected
			// only when the state actually changes.
			if( ! setActionItems.isEmpty() )
			{
				HashSet<IMXMLItem> setStateTargets = new HashSet<IMXMLItem>();
				
				StateUtils.findSetCurrentStateTargets( setActionItems, setStateTargets );
				
				componentsToRefresh = setStateTargets;
			}
			else
			{
				// Without SetCurrentState actions, refresh the components with
				// cascading transitions if the state actually changes
				
				if( !inFromState.equals(inToState) )
				{
					componentsToRefresh = new ArrayList<IMXMLItem>();
					
					StateUtils.findComponentsWithCascadingTransitions( (IStatefulMXMLModel)myActiveSurface.getMXMLModel(),
							                                           inFromState, inToState, componentsToRefresh );
				}
			}
		}
		
		if( componentsToRefresh != null && !componentsToRefresh.isEmpty() )
		{
		    // The surface's model change is nested inside the change batch, and both are closed in
		    // reverse order below.
		    beginChangeBatch();
		    myActiveSurface.beginModelChange();
		    
		    PartialCompatibilityManager pcm = WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager();
		    
			for( IMXMLItem component : componentsToRefresh )
			{
				if (component instanceof IComponentInstance)
                {
                    // With no compatibility manager, every component is refreshed.
                    if ((pcm == null)
                        || (pcm.isDefinitionCompatible((IComponentInstance)component) != PartialCompatibilityManager.IsCompatibleResult.INCOMPATIBLE))
                        {
                            // skip incompatible definitions
                            myActiveSurface.refreshItem(component, false);
                        }
                }
			}
			
			myActiveSurface.endModelChange( null );
			myActiveSurface.getCommander().clearSelection();
			
			// must endChangeBatch() prior to waiting for draw complete
			endChangeBatch();
			waitForDrawingComplete();
		}
	}
	
	public void playEffect( IMXMLItem inEffect )
	{
		playEffect( inEffect, null, false );
	}
	
	public void playEffect( IMXMLItem inEffect, List<IMXMLItem> inTargets, boolean inPlayReversed )
	{
		if( myActiveSurface == null )
		{
			return;
		}

		if( myInPreviewMode )
		{
			GlobalLog.log("ArtBoardPart.playEffect called when already playing an effect");
			return;
		}

		myActiveSurface.flushDeferredOperations();
		
		// see if the effect requires the model to be refreshed
		myRefreshAfterPreview = effectRequiresRefresh(inEffect);

		enterPreviewMode( inEffect );
		
		// Passing two equal empty states means that, without SetCurrentState actions, no
		// cascading-transition components are collected.
		processComponentTransitions(inEffect, null, IMXMLConstants.emptyString, IMXMLConstants.emptyString);
		
		myActiveSurface.getCommander().playEffect( inEffect, inTargets, inPlayReversed );
		
		// We wait for the end() signal from the effect before leaving preview mode
	}

	public void stopCurrentEffect()
	{
		// Also a no-op when only a transition without a playing effect is active.
		if( myPlayingEffect == null || myActiveSurface == null )
			return;
		
		myActiveSurface.getCommander().stopEffect( myPlayingEffect );
		exitPreviewMode( 0 );
	}
	
	public boolean isPlayingEffect()
	{
	    if( myPlayingEffect != null )
	    	return true;
	    else 
	    	return false;
	}

	private boolean effectRequiresRefresh( IMXMLItem inEffect )
	{
		// Only Flex effects that are not sound effects need a refresh. A composite needs one if
		// any child does. For example, a Parallel holding only a SoundEffect returns false, and
		// adding a Fade to it makes it true.
		if ( inEffect == null || !inEffect.isInstanceOf("mx.effects.Effect"))
			return false;
		else if( inEffect.isInstanceOf("mx.effects.SoundEffect") )
			return false;
		else if( inEffect.isInstanceOf("mx.effects.CompositeEffect") )
		{
			// A composite without an array of children counts as needing no refresh.
			IMXMLProperty childrenProperty = inEffect.getChildProperty("children");
			
			if( childrenProperty == null )
				return false;

			Object childrenValue = childrenProperty.getValue();
			
			if( childrenValue instanceof IArray )
			{
				Iterator<IMXMLItem> iter = ((IArray)childrenValue).iterator();
				while( iter.hasNext() )
				{
					if( effectRequiresRefresh( iter.next() ) )
						return true;
				}

				return false;
			}
			else
				return false;
		}
		else
			return true;
	}
	
	private void processReverseTransition()
	{
		asyncExec( new Runnable() { public void run() {
			// Pause here to give the player some time before playing the reverse transition
			
			if( myDesignTransition != null )
			{
				pauseWhileYieldingToPlayer( 200 );
				myDesignTransition.playReverseTransition();
			}
		}});
	}

    //
    // Effects / Transitions Preview Mode
    //
    
	private void enterPreviewMode( IMXMLItem inEffect )
	{
		// myInPreviewMode stays true until finishPreviewMode, which may run well after the effect
		// ends. Mouse and keyboard editing stay blocked through the exit delay and the final
		// layout wait.
		myInPreviewMode = true;
		
		myPlayingEffect = inEffect;
		// The count lets exitPreviewMode tell whether the preview added items. For example, 40
		// items before and 43 after makes the refresh clear items.
		myItemCountBeforePreview = myActiveSurface.getItemMap().size();
		
		myComponentFactoryManager.setPreviewMode( true );
		myActiveSurface.getCommander().beginPreviewMode();

        // play effects at 24 frames per second
		myActiveSurface.getCommander().setFrameRate( 24 );
		myActiveSurface.getCommander().clearSelection();

		// Enter the context of the root item of the surface
		myActiveSurface.getCommander().beginComponentContext( myActiveSurface.getRootItem() );
		myActiveSurface.setPreviewMode( true );
	}
	
	private void exitPreviewMode( long inDelay )
	{
		// myPlayingEffect is nulled right below, so a second exit request returns here. That
		// happens when the effect reports its end after stopCurrentEffect has already exited.
		if ( myPlayingEffect == null )
			return;
		
		myDesignTransition = null;
		myPlayingEffect = null;
		
		asyncExec( new Runnable() { public void run() {
		    
		    if( myActiveSurface == null )
		    {
		    	// the surface may have been disposed in the meantime
		    	return;
		    }
		    
			if( inDelay > 0 )
			{
				pauseWhileYieldingToPlayer( inDelay );	//wait for the player
			}
			
			myComponentFactoryManager.setPreviewMode( false );
			myActiveSurface.getCommander().endComponentContext();
			myActiveSurface.setPreviewMode( false );
			// set the frame rate back to 10
			myActiveSurface.getCommander().setFrameRate( 10 );

			if( myRefreshAfterPreview )
			{
				// clear the items if the preview added items to the surface
				boolean needsItemsCleared = (myActiveSurface.getItemMap().size() > myItemCountBeforePreview);

				myActiveSurface.refreshRootItem( needsItemsCleared );
			}
			
			// Same rule as in waitForSurfaceLayoutComplete: false means there is no layout pass to
			// wait for.
			if( !myActiveSurface.getCommander().waitForUpdateComplete(10000) )
			{
				// nothing to wait for, so exit preview mode immediately
				finishPreviewMode();
			}
			else
			{
				// wait until the layout is complete before exiting
				addLayoutCompleteTask(
						new Runnable()
						{
							public void run()
							{
								finishPreviewMode();
							}
						});
			}
		}});
	}
	
	/**
	 * complete the exit of preview mode
	 */
	private void finishPreviewMode()
	{
		if( myActiveSurface != null )
		{
			myActiveSurface.getCommander().endPreviewMode();
		}
		
		// Cleared last so that no new preview can start before the commander has left preview
		// mode.
		myInPreviewMode = false;
		notifyListeners( IArtBoardListener.NotificationType.EndPreviewMode);
	}
	
	//
	// IArtBoardPart implementation (notifications)
	//

	public void addListener( IArtBoardListener inListener )
	{
		myListeners.add( inListener );
	}
	
	public void removeListener( IArtBoardListener inListener )
	{
		myListeners.remove( inListener );
	}
	
	public boolean hasListener( IArtBoardListener inListener )
	{
		return myListeners.contains( inListener );
	}
	
	public int getListenerCount()
	{
		return myListeners.size();
	}
	
	public void notifyListeners( IArtBoardListener.NotificationType inType )
	{
		// Iterates over a copy because listeners may remove themselves during the notification.
		ArrayList<IArtBoardListener> localListeners = new ArrayList<IArtBoardListener>( myListeners );
		
		// notifications can result in listeners being removed!
		
		for( IArtBoardListener listener : localListeners )
		{
			listener.artBoardNotification( inType );
		}
		
        // The profiler is told about Ready only after every listener has run.
        if (inType == IArtBoardListener.NotificationType.Ready)
        {
            DesignCallProfiler.get().onEndUpdate();
        }
	}
	
	//
	// access to surfaces
	//
	
	/**
	 * Return the current active surface object.<br>
	 * The active surface is the surface of the top frame of the design stack.
	 * @return the active surface, or null
	 */
	public DesignSurface getActiveSurface()
	{
		return myActiveSurface;
	}
	
	
	/**
	 * Return the surface owning the design item with the specified ID.
	 *
	 * @param inItemID
	 * @return the surface for the item specified, or null
	 */
	public DesignSurface findSurfaceForItemID( String inItemID )
	{
		for( DesignSurface surface : mySurfaces )
		{
			if( surface.getItem(inItemID) != null )
			{
				return surface;
			}
		}
		
		return null;
	}


	private void setActiveSurface( DesignSurface inSurface )
	{
		if( myActiveSurface != null )
		{
			// The old surface's rulers, grid and guides are hidden before it is deactivated.
			myActiveSurface.setRulersVisible( false );
			myActiveSurface.setGridVisible( false );
			myActiveSurface.setGuidesVisible( false );
			myActiveSurface.deactivate();
		}
		
		myActiveSurface = inSurface;
		DesignViewDebug.ourActiveSurface = inSurface;
		
		if( myActiveSurface != null )
		{
			myActiveSurface.activate();
			getGuidesManager().updateSurfaceGuideSettings( myActiveSurface );
		    
			myActiveSurface.getCommander().showLayoutBounds(!isAutoSizeComponent());
			
			// The new surface takes the shared UIModel zoom.
			myActiveSurface.setZoom( UIModel.getInstance().getCurrentZoom(), false );
			myActiveSurface.getCommander().showConstraints( true );
			
			ArtBoardRichTextEditor.getInstance().setActiveSurface( myActiveSurface );
		}
	}
	
	/**
	 * Give focus to the player stage, unless the ADOBE_DONT_STEAL_FOCUS
	 * system property is set.
	 */
	public void setFocus()
	{
	    if( myPlayerViewer != null && !DONT_STEAL_FOCUS )
	    {
	        myPlayerViewer.focusStage();
	    }
	}
	
    /**
     * Read once at class load. The property only has to be present; its value is not checked.
     */
    private static boolean DONT_STEAL_FOCUS = System.getProperty( "ADOBE_DONT_STEAL_FOCUS" ) != null;

	
	public ArtBoardGuidesManager getGuidesManager()
	{
		return ArtBoardGuidesManager.getInstance();
	}
	
	/**
	 * Last link of the start-up chain. createPlayerWorld loads the SWF, the player calls
	 * designViewInitialized, which requests the theme, and the player answers with
	 * runtimeStylesLoaded, which lands here and installs the first pending frame.
	 */
	private void loadLibrarySWCs()
	{
		if( myPendingFrames.isEmpty() )
		{
			// no frames to install
			return;
		}
		installNextSurface();
	}

	/**
	 * Ask the player to load the style declarations of wireframe.swf
	 */
	private void loadThemeSwf()
	{
		callPlayerFunction("loadStyleDeclarations", "app:///wireframe.swf");
	}

	/**
	 * Flex RSLs should be pre-loaded into the cache
	 */
	private void loadFlexRSLs()
	{
		// Remember in the dialog settings once this was done
		IDialogSettings settings = Activator.getDefault().getDialogSettings().getSection( ArtBoardPart.class.getName() );
		
		if( settings != null )
		{
			// The preload is skipped once this flag has been stored.
			Boolean rslsLoaded = settings.getBoolean( "FlexRSLsLoaded" );
			
			if( rslsLoaded )
				return;
		}
		
		Path swfPath = new Path( "/ArtBoardSwf/LoadFlexRSLs.swf" );
		URL swfURL = FileLocator.find( Activator.getDefault().getBundle(), swfPath, null );
		
		// Nothing is recorded when the SWF is not in the bundle, so later starts try again.
		if( swfURL == null )
			return;
		
		callPlayerFunction("loadSWFForCompatibility", "app:///LoadFlexRSLs.swf");
		
		if( settings == null )
		{
			settings = Activator.getDefault().getDialogSettings().addNewSection( ArtBoardPart.class.getName() );
		}
		
		// The flag is stored as soon as the load is requested, without waiting for the player's
		// result.
		settings.put( "FlexRSLsLoaded", true );
	}

	public ArtBoardActions getActions()
	{
		return myActions;
	}
	
	public void cancelPendingTasks()
	{
		callPlayerFunction("cancelPendingTasks");
	}
	
	public boolean areAllTasksCompleted()
	{
		return myActiveSurface != null ? myActiveSurface.getCommander().areAllTasksCompleted() : true;
	}
	
	public void blockUntilAllTasksCompleted(int inMaxWait)
	{
		if( myActiveSurface == null )
			return;
		
		if( myActiveSurface.getCommander().waitForUpdateComplete(inMaxWait) )
		{
			final IPlayerRunner playerRunner = YieldTimeToPlayer.createPlayerRunner();
			addLayoutCompleteTask(
					new Runnable()
					{
						public void run()
						{
							// stop running the player once the layout is complete
							playerRunner.stop();
						}
					});

			// The wait is given in milliseconds and the runner takes seconds. For example, 5000
			// becomes 5.0, and the layout-complete task stops the runner early.
			playerRunner.start( inMaxWait / 1000.0 );
		}
	}
	
	// ===============================================================
	// ArtBoard Callbacks from the Player
	//

	/**
	 * The methods of this class are called by the player.
	 */
	public class ArtBoardCallbacks implements IPlayerListener
	{
		
		public void _artBoardStarted( ArrayList<String> inParams )
		{
			if (DesignViewDebug.option_DisableTraceCallsDuringUnitTests && DebugUtil.isRunningArtBoardTests())
			{
				callPlayerFunction("_setDebugConfigOption", "traceCallbacks", false);
				callPlayerFunction("_setDebugConfigOption", "traceExternalCalls", false);
			}
		}

		/**
		 * This method is called when the Flex artboard is initially loaded.
		 */
		public void designViewInitialized( ArrayList<String> inParams )
		{
			callPlayerFunction("setRunningProduct", "Thermo");
			callPlayerFunction( "setRunningPlatform", Platform.getWS() );
			
			// set the localized strings map into the player
			callPlayerFunction("supplyLocalizedStrings", ArtBoardMessages.getPlayerStringMap() );
			
			DummyDataProvider.ourDynamicDataPlaceholder = ArtBoardMessages.getString("Catalyst.Dynamic");
			
			if (DesignViewDebug.option_EnableObjectTracker)
			{
				callPlayerFunction("_setEnableObjectTracker", true);
			}

			loadFlexRSLs();
			
			loadThemeSwf();
		}
		
		/**
		 * Callback indicating that the player has completed its pending layout tasks.
		 */
		public void layoutTasksCompleted(ArrayList<String> inParams)
		{
			// Error recovery counts as finished only when a layout pass completes without a new
			// Flex layout error since the last refresh.
			if ( ! myInLayoutErrorState )
            {
			    myInErrorRecoveryState = false;
            }

			runLayoutCompleteTasks();
		}
		
		/**
		 * Called when the ArtBoard is requesting a cursor to be set.
		 * @param inParams inParams[0] = name of the cursor
		 */
		public void changeCursor(ArrayList<String> inParams)
		{
			// inParams[0] is the cursor name.
			DesignCursors.setCursor( inParams.get( 0 ), myPlayerControl );
		}

		/**
		 * Called when the ArtBoard reports an internal error, which is logged.
		 * If the message is long, it may have commas, so we need to loop.
		 * @param inParams inParams[0] = error text
		 */
		public void reportInternalError( ArrayList<String> inParams )
		{
			// Parameters after the first are pieces of the message split at commas, and the last
			// one is extra text unless it equals IMXMLConstants.NULL. For example, "a","b","c","t"
			// logs "a,b,c" followed by "t" on its own line.
			StringBuilder message = new StringBuilder( inParams.get( 0 ) );
			int count = inParams.size();
			
			for( int i = 1; i<count-1; ++i )
			{
				message.append(("," + inParams.get(i)));
			}
			
			if( !inParams.get(count-1).equals(IMXMLConstants.NULL) )
				message.append(("\n" + inParams.get(count-1) + "\n"));
			
			// Always log Action Script errors
			GlobalLog.log( message.toString(), new Exception() );
		}
		
		public void effectPreviewEnd( ArrayList<String> inParams )
		{
			// Exit preview mode after a delay of one second
			exitPreviewMode( 1000 );
		}
		
		public void mouseShieldClicked( ArrayList<String> inParams )		// no parameters
		{
			stopCurrentEffect();
		}
		
		/**
		 * Called when the layout of an item failed in the player
		 * @param inParams inParams[0] = the ID of the item
		 */
		public void itemLayoutFailed( ArrayList<String> inParams )	// 1 parameter
		{
			final String itemID = inParams.get( 0 );
			
			asyncExec( new Runnable() { public void run()
			{
				// match the component by ID and refresh it
				DesignSurface surface = findSurfaceForItemID( itemID );
				
				if( surface != null )
				{
                    // The item's surface may have been removed by the time this runs, so a missing
                    // surface is skipped.
                    surface.refreshFailedLayoutItem( itemID, true );
				}
			}});
		}
		
		public void callLaterErrorOccurred( ArrayList<String> inParams )
		{
		    GlobalLog.log("An exception occurred during a Flex sdk callLater() call");
		    GlobalLog.log(inParams.get(0));
		}
		
		/**
		 * Sets the layout error state that layoutTasksCompleted checks. The state is cleared only
		 * by disposePlayerWorld, that is, by a refresh.
		 */
		public void flexLayoutErrorOccurred( ArrayList<String> inParams )
		{
			myInLayoutErrorState = true;
			
			// Save the error so it shows up in the events log.
			Activator.log( inParams.get(0), null );
            // When dialogs are suppressed, the error is thrown after logging instead of prompting.
            if (WorkspaceManager.getInstance().getSuppressDialogs())
            {
                throw new Error("Flex layout error occurred");
            }
			
			asyncExec( new Runnable() { public void run()
			{
				if ( myInErrorRecoveryState )
				{
					// We're already recovering from a Flex layout error,
					// and that failed to clear the error, so we prompt for Save As.
					showErrorRecoveryFailedAlert();
				}
				else if( GlobalUndoRedoActions.getInstance().getUndoAction().isEnabled() )
				{
					showLayoutErrorAlertWithUndo();
				}
				else
				{
					showLayoutErrorAlertWithRefresh();
				}
			}});
		}
		
		/**
		 * Causes the ArtBoard to be refreshed.
		 */
		public void refreshArtBoard( ArrayList<String> inParams )		// no parameters
		{
			asyncRefresh();
		}
		
		/**
		 * Calls syncDesignSurfaces
		 * @param inParams  no parameters
		 */
		public void syncToDesignStack( ArrayList<String> inParams )		// no parameters
		{
			syncDesignSurfaces();
		}

        /**
         * Update the manual bounds of the active surface
        */
        public void updateManualBounds(ArrayList<String> inParams) // 5 parameters
        {
            asyncExec(new Runnable()
            {
                public void run()
                {
                	// Parameters are the surface ID, origin x and y, then width and height, all as
                	// float strings. Calls for any surface other than the active one are ignored.
                	String surfaceID = (String) inParams.get(0);
                	
        			DesignSurface ds = getCurrentInstance().getActiveSurface();
        			
        			if( !surfaceID.equals(ds.getID()) )
        			{
        				// only the active surface is updated
        				return;
        			}
        			
                	FloatPoint originOffset = new FloatPoint( Float.parseFloat((String) inParams.get(1)),
                			                                  Float.parseFloat((String) inParams.get(2)) );
                	FloatPoint newSize = new FloatPoint( Float.parseFloat((String) inParams.get(3)),
                	                                     Float.parseFloat((String) inParams.get(4)) );
                	ds.updateManualBounds(originOffset, newSize);
                }
            });
        }
        
        public void constrainSelection( ArrayList<String> inParams )		// 2 parameters
        {
            asyncExec( new Runnable() { public void run()
            {
            	String surfaceID = (String) inParams.get(0);
            	
    			DesignSurface ds = getCurrentInstance().getActiveSurface();
    			
    			if( !surfaceID.equals(ds.getID()) )
    			{
    				// only the active surface is handled
    				return;
    			}

        		try
        		{
        			String type = inParams.get(1);
        			GeometryCommands.getInstance().constrainSelection(type);
        		}
        		catch (ModelEditException e)
        		{
        			e.printStackTrace();
        		}
            }});
        }

        public void unconstrainSelection( ArrayList<String> inParams )		// 2 parameters
        {
            asyncExec( new Runnable() { public void run()
            {
            	String surfaceID = (String) inParams.get(0);
            	
    			DesignSurface ds = getCurrentInstance().getActiveSurface();
    			
    			if( !surfaceID.equals(ds.getID()) )
    			{
    				// only the active surface is handled
    				return;
    			}
    			
            	String type = (String) inParams.get(1);

        		try
        		{
        			GeometryCommands.getInstance().unconstrainSelection(type);
        		}
        		catch (ModelEditException e)
        		{
        			e.printStackTrace();
        		}
            }});
        }
        
        public String getConstraintHandleTip( ArrayList<String> inParams )
        {
          return ArtBoardMessages.getString("ConstraintHandle.tooltip");
        }
        
        public void setEyedropperColor( ArrayList<String> inParams )		// 1 parameter
        {
            asyncExec( new Runnable() { public void run()
            {
            	EyedropperManager.getInstance().setEyedropperColor( (String)inParams.get(0) );
            }});
        }
        
        public void setEyedropperState( ArrayList<String> inParams )		// 1 parameter
        {
            asyncExec( new Runnable() { public void run()
            {
            	EyedropperManager.getInstance().setEyedropperState( (String)inParams.get(0) );
            }});
        }
        
        public void setColorPickInProgress( ArrayList<String> inParams )  	// 1 boolean string parameter
        {
            asyncExec( new Runnable() { public void run()
            {
                final boolean value = Boolean.parseBoolean( (String)inParams.get(0) );
                EyedropperManager.getInstance().setColorPickInProgress( value );
            }});
        }
        
		public void runtimeStylesLoaded(ArrayList<String> inParams)	// 1 string parameter - error text
		{
			// An empty error text means wireframe.swf loaded.
			if( inParams.get(0).length() > 0 )
			{
				Activator.log( "Failed to load wireframe.swf: " + inParams.get(0), null );
				
				if( FlexBuilderInstallation.isDevBuild() )
				{
					System.out.println("**** ATTENTION: You probably need to clean and rebuild the ArtBoard project");
				}
			}
			// Surface installation starts even when the theme failed to load, so a style error
			// never blocks the documents.
			loadLibrarySWCs();
		}

		public void zoomChanged (ArrayList<String> inParams)
		{
			if( myActiveSurface == null )
			{
				// Not initialized yet
				return;
			}
			
			// Only process the zoom event if it applies to our current document
			String surfaceID = inParams.get( 0 );
			
			if( myActiveSurface.getID().equals( surfaceID ) )
			{
				// The zoom arrives as a decimal string and goes to UIModel, which in turn notifies
				// currentZoomChanged.
				double newZoom = Double.parseDouble( inParams.get( 1 ) );
				UIModel.getInstance().setCurrentZoom( newZoom );
			}
		}
		
		public void toolActivated(ArrayList<String> inParams)
		{
			int newToolID = Integer.parseInt(inParams.get(0));
			String currentTool = UIModel.getInstance().getCurrentTool();
			
			// Tool IDs are numeric strings. A request for the current tool, or for an ID outside
			// MIN_TOOL..MAX_TOOL, changes nothing.
			if (newToolID == Integer.parseInt(currentTool))
			{
				return;
			}
			else if ((newToolID >= UIModel.MIN_TOOL) && (newToolID <= UIModel.MAX_TOOL))
			{
				UIModel.getInstance().setCurrentTool(Integer.toString(newToolID));
			}
		}

	}
	
	//
	// Edits in the code model
	//
	
	private final DocumentEditCallbacks documentEditCallbacks = new DocumentEditCallbacks(this);
	
	public DocumentEditCallbacks getDocumentEditCallbacks() { return documentEditCallbacks; }
    
	/**
	 * Synchronizes the dummy data of the active surface
	 */
	public void syncDummyData()
	{
		if( myActiveSurface != null )
		{
			myActiveSurface.syncDummyData();
		}
	}
	
	/**
	 * Marks the dummy data of the active surface as needing a sync
	 */
	public void needsSyncDummyData()
	{
		if( myActiveSurface != null )
		{
			myActiveSurface.needsSyncDummyData();
		}
	}
	
	//
	// Context menu handling
	//
	
	public interface IContextMenuCallback
	{
		public void showContextMenu( int inX, int inY, String inMenuType );
	}

	private static IContextMenuCallback ourContextMenuCallback;

	public static void setContextMenuCallback( IContextMenuCallback inCallback )
	{
	    ourContextMenuCallback = inCallback;
	}
	
	// ===============================================================
	// ArtBoard instance management
	//
	
	/**
	 * @return currently active artboard
	 */
	public static ArtBoardPart getCurrentInstance()
	{
		return ourCurrentArtBoard;
	}
	
	/** Register an ArtBoard listener
     * @param inListener An ArtBoard listener
     */
	public static void addArtBoardListener( IArtBoardListener inListener )
	{
        // add listener if an artboard exists
        if ( ourCurrentArtBoard != null )
        {
        	// Listeners added here belong to this instance only and are not carried over to an
        	// ArtBoard created after it is disposed.
        	ourCurrentArtBoard.addListener( inListener );
        }
        else
        {
            // If the artboard does not exist, store the listeners,
            // and they will be added when the artboard is created.
            if ( ourPendingListeners == null )
            {
                ourPendingListeners = new ArrayList<IArtBoardListener>();
            }
            ourPendingListeners.add( inListener );
        }
	}
	
	public static void removeArtBoardListener( IArtBoardListener inListener )
	{
        // remove the listener from either the registered
        // list or from the pending listener list.
        if ( ourCurrentArtBoard != null )
        {
        	ourCurrentArtBoard.removeListener( inListener );
        }
        else if ( ourPendingListeners != null )
        {
            ourPendingListeners.remove( inListener );
        }
	}
	

	// ===============================================================
	// FLEX CALL UTILITY METHODS
	//
	
	/**
	 * Call a function in the player, if the player exists
	 * @param inName
	 * @param inParameters
	 */
	
	public void callPlayerFunction( String inName, Object... inParameters )
	{
		// Calls are silently dropped while no player exists.
		if( myExternalPlayer == null )
			return;
		
        PlayerCaller.callFunction(myExternalPlayer, inName, inParameters);
	}
	 
	/**
	 * Queue a task to be run when the player reports that its layout tasks are completed.
	 * @param inTask
	 */
    private void addLayoutCompleteTask( Runnable inTask )
	{
		if( myLayoutCompleteTasks == null )
		{
			myLayoutCompleteTasks = new ArrayList<Runnable>();
		}
		
		myLayoutCompleteTasks.add(inTask);
	}
	
	/**
	 * Run all of the queued layout complete tasks and then clear the queue.
	 */
	private void runLayoutCompleteTasks()
	{
		if( myLayoutCompleteTasks == null )
			return;
		
		// A task must not add to this list directly, since that would break the for-each loop with
		// a ConcurrentModificationException. Follow-up work goes through asyncExec.
		for( Runnable task : myLayoutCompleteTasks )
		{
            task.run();
        }
		
		// Tasks run once. Clearing after the loop drops every task that was queued before it.
		myLayoutCompleteTasks.clear();
    }

    /**
     * Show a layout error alert which includes the option to undo
     * the last change, and then refresh the ArtBoard Player.
     * Undoing sets the error recovery state.
     */
    private void showLayoutErrorAlertWithUndo()
    {
        Map<String,Object> initialData = new HashMap<String,Object>();
        initialData.put( "title", ArtBoardMessages.getString( "LayoutErrorAlert.title" ) );
        initialData.put( "message", ArtBoardMessages.getString( "LayoutErrorAlert.undoMessage" ) );
        initialData.put( "dismissers", "OK_CANCEL_OTHER" );
        initialData.put( "okButtonName", ArtBoardMessages.getString( "LayoutErrorAlert.undoAndRefresh" ) );
        initialData.put( "otherButtonName", ArtBoardMessages.getString( "LayoutErrorAlert.refresh" ) );
        
        FlexDialogResultHandler resultHandler = FlexDialogManagerInterface.getInstance().doModal( "Alert", initialData );
        String dismissAction = resultHandler.getDismisser();

        // ID_OK undoes and refreshes, ID_OTHER only refreshes, and any other dismisser leaves the
        // ArtBoard as it is.
        if( dismissAction.equals("ID_OK") )
        {
        	// Remember the undo case so that a second failure
        	// shows the recovery failed alert.
        	
            myInErrorRecoveryState = true;

            GlobalUndoRedoActions.getInstance().getUndoAction().run();
            asyncRefresh();
        }
        else if( dismissAction.equals("ID_OTHER") )
        {
            asyncRefresh();
        }        	
    }
    
    /**
     * Show a layout error alert which only includes the option to
     * refresh the ArtBoard Player.
     * If the refresh fails, the recovery failed alert with a Save As
     * request is shown.
     */
    private void showLayoutErrorAlertWithRefresh()
    {
        Map<String,Object> initialData = new HashMap<String,Object>();
        initialData.put( "title", ArtBoardMessages.getString( "LayoutErrorAlert.title" ) );
        initialData.put( "message", ArtBoardMessages.getString( "LayoutErrorAlert.refreshMessage" ) );
        initialData.put( "dismissers", "OK_CANCEL" );
        initialData.put( "okButtonName", ArtBoardMessages.getString( "LayoutErrorAlert.refresh" ) );
        
        FlexDialogResultHandler resultHandler = FlexDialogManagerInterface.getInstance().doModal( "Alert", initialData );
        String dismissAction = resultHandler.getDismisser();

        if( dismissAction.equals("ID_OK") )
        {
        	// User opted to refresh the artboard. Remember this choice so that
        	// a second failure shows the recovery failed alert.
        	
            myInErrorRecoveryState = true;
            asyncRefresh();
        }
    }
    
    /**
     * We're already recovering from a Flex layout error,
     * and that failed to clear the error, so we prompt for Save As.
     */
    private void showErrorRecoveryFailedAlert()
    {
        String commandID = "com.adobe.thermo.fxp.SaveAs";
        IAction saveAsAction = ThermoActionManager.getAction( commandID );
        
        Map<String,Object> initialData = new HashMap<String,Object>();
        initialData.put( "title", ArtBoardMessages.getString( "RecoveryFailedAlert.title" ) );
        initialData.put( "message", ArtBoardMessages.getString( "RecoveryFailedAlert.message" ) );
        
        // SaveAs may not be available
        if( saveAsAction != null )
        {
            initialData.put( "dismissers", "OK_CANCEL" );
            initialData.put( "okButtonName", ArtBoardMessages.getString( "RecoveryFailedAlert.saveAs" ) );
        }
        else
        {
            initialData.put( "dismissers", "OK" );
        }
        
        FlexDialogResultHandler resultHandler = FlexDialogManagerInterface.getInstance().doModal( "Alert", initialData );
        String dismissAction = resultHandler.getDismisser();
        
        if( dismissAction.equals("ID_OK") && saveAsAction != null )
        {
            saveAsAction.run();
        }
    }
	
	// ====================================================================
	// STATIC UTILITY METHODS
	//
    
    /**
     * Schedule the runnable with the player. When it runs, it is only
     * executed if an ArtBoard still exists.
     * @param inRunnable
     */
    public static void asyncExec( final Runnable inRunnable )
    {
    	// The runnable is dropped if no ArtBoard exists when it runs. The check is for any
    	// ArtBoard, not necessarily the one that scheduled it.
    	YieldTimeToPlayer.schedule( 
    			new Runnable() { public void run()
    			{
    				// After the runnable has been scheduled, check if ArtBoard still exists
    				if( ourCurrentArtBoard != null )
    				{
    					inRunnable.run();
    				}
    			}});
    }
    
    /**
     * Same as asyncExec, but runnables should go to SWT thread.
     * @param inRunnable
     */
    public static void SWTAsyncExec( final Runnable inRunnable )
    {
    	// Runs on the workbench display's thread, with the same ArtBoard check as asyncExec.
    	Display display = PlatformUI.getWorkbench().getDisplay();

    	display.asyncExec(
    			new Runnable() { public void run()
    			{
    				// After the runnable has been scheduled, check if ArtBoard still exists
    				if( ourCurrentArtBoard != null )
    				{
    					inRunnable.run();
    				}
    			}});
    }
    
	/**
	 * Perform a refresh operation via AsyncExec.<br>
	 * This method does nothing if no ArtBoard instance exists.
	 */
    public static void asyncRefresh()
    {
        asyncExec( new Runnable() { public void run()
        {
            if( ourCurrentArtBoard != null )
            {
                ourCurrentArtBoard.refreshArtBoard();
            }
        }});
    }
    
    /**
     * Method to keep the player alive while waiting for specific asynch tasks to complete
     * @param inMillis
     */
    public static void pauseWhileYieldingToPlayer( long inMillis )
    {
        // Milliseconds to seconds. For example, 200 becomes 0.2.
        double maxTime = inMillis / 1000.0;
        YieldTimeToPlayer.yield( maxTime );
    }
	
    /**
     * Utility method to dump a model's contents to stdout.
     * @param inMessage
     * @param inModel
     */
    public static void dumpModel(String inMessage, IMXMLModel inModel)
	{
		System.out.println("\n" + inMessage);
		
		dumpItem( inModel.getRoot() );
	}
    
	public static void dumpItem(IMXMLItem inItem)
	{
		System.out.println( inItem.toDisplayString() );
		
		for( IMXMLItem child : inItem.getChildren() )
		{
			dumpItem(child);
		}
	}

	// === ARTBOARD dump support
	/**
	 * Dump dynamic information about the ArtBoard to stdout.
	 */
	public void dumpInfo()
	{
		System.out.println("=== ArtBoard State ===");
		System.out.println("  Ready = " + myIsReady + ", In Preview Mode = " + myInPreviewMode);
		
		if( myDrawingMonitor != null )
		{
			myDrawingMonitor.dumpInfo();
		}
		
		System.out.println("  Surface Count = " + mySurfaces.size());
		for( DesignSurface s : mySurfaces )
		{
			s.dumpInfo();
			System.out.println("");
		}
		
		if( myComponentFactoryManager != null )
		{
			myComponentFactoryManager.dumpInfo();
		}
	}
	
    public void toggleAutoSize()
    {
    	if( myActiveSurface == null )
    		return;

    	// b is the new auto-size state. The surface is toggled, and UIModel is then set to match.
    	boolean b = !UIModel.getInstance().getAutoSizeComponent();
    	
 		myActiveSurface.toggleAutoSizeComponent();

 		UIModel.getInstance().setAutoSizeComponent(b);
    		
		// Auto sized components are not clipped
		if( b )
		{
			// An auto-sized component is never clipped.
			myActiveSurface.setClipComponent(false);
			UIModel.getInstance().setClipComponent(false);
		}
    	    	                
	    myActiveSurface.getCommander().showLayoutBounds(!b);
    }
    
    public boolean isAutoSizeComponent()
    {
    	return myActiveSurface != null ? myActiveSurface.isAutoSizeComponent() : false;
    }
    
	// STYLE MANAGER
	//
	
	public void stylesRefreshed()
	{
		// nothing to do
	}
	
	//
	// Editors working on the artboard
	//
	
	private IArtBoardEditor myCurrentEditor = null;
	
	public void installEditor(IArtBoardEditor newEditor) { myCurrentEditor = newEditor; }
	
	/**
	 * @return true if an editor is installed and it is editing
	 */
	public boolean editsPending()
	{
		if( myCurrentEditor != null && myCurrentEditor.isEditing() )
			return true;
		else
			return false;
	}

	public void setEditorCloseOperation( Runnable operation )
	{
		if( myCurrentEditor != null )
		{
			myCurrentEditor.setPostCloseOperation(operation);
		}
	}

	public void closeEditor(boolean cancelEdits)
	{
		// end the editing of the current editor, if it is editing
	    if( editsPending() )
	    {
	    	myCurrentEditor.endEditing(cancelEdits);
	    }
	}
	
	public void removeEditor( IArtBoardEditor editor )
	{
		if( myCurrentEditor == editor )
		{
			myCurrentEditor = null;
		}
	}
	
	/**
	 * Determine if all FXG declared custom components have been loaded.
	 * 
	 * @return true if there is no FXG component manager OR its swfs have been loaded, else false
	 */
	public boolean fxgComponentsLoaded()
	{
		boolean componentsLoaded = true;
		if ( myFXGComponentManager != null )
		{
			componentsLoaded = myFXGComponentManager.compSWFsLoaded();
		}
		return componentsLoaded;
	}
	
	/**
	 * Register a listener with the FXG component manager.
	 * 
	 * @return true if the listener was registered, false if there is no FXG component manager
	 */
	public boolean addfxgComponentManagerListener(IFXGComponentManagerListener fxgComponentManagerListener)
	{
		if ( myFXGComponentManager != null )
		{
		    myFXGComponentManager.addListener(fxgComponentManagerListener);
			return true;
		}
		return false;
	}
	
    /**
     * Remove the listener from the FXG component manager.
     * 
     * @param inListener
     */
    public void removefxgComponentManagerListener(IFXGComponentManagerListener inListener)
    {
        if (myFXGComponentManager != null)
        {
            myFXGComponentManager.removeListener(inListener);
        }
    }
    
    /**
     * @return the FXG component manager, or null if the player canvas does not exist
     */
    public FXGComponentManager getFXGComponentManager()
    {
        return myFXGComponentManager;
    }
    
    // Boolean to determine if we should show selections
    private boolean mShowSelection = true;
    // API to toggle show selection
    public void showSelection( boolean show )
    {
    	mShowSelection = show;
        for( DesignSurface tempSurface : mySurfaces )
        {
        	tempSurface.getCommander().showSelection( show );
        }
    }
    
    public void showConstraints( boolean show )
    {
    	myActiveSurface.getCommander().showConstraints( show );
    }

    public void makeSameAcrossStates( List<? extends IInstance> inItems )
	{
        IDesignTypeFilter typeFilter = myDesignTypeRegistry.getTypeFilter();
		
		for( IInstance item : inItems )
		{
			// A null result means the item has no design data to clear.
			String designDataToClear = typeFilter.checkSelectionFilters(item);

			if( designDataToClear != null )
			{
				myActiveSurface.getCommander().clearDesignData( item, designDataToClear );
				myActiveSurface.needsRefreshSelectionAdornments();
			}
		}
	}
}
