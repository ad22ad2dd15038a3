/*
 * Starts and stops the plug-in within the Eclipse and OSGi life cycle. On start it adds a
 * workspace resource listener, lets AbstractUIPlugin start the bundle, and registers remote-object
 * implementations with RemotingManager, each under a lookup name and an interface name. It then
 * initializes a fixed sequence of singletons and managers, with main-menu registration through
 * MenuItemManager in the middle of that sequence. The static instance field, set by the
 * constructor, is what getInstance and log depend on. On stop, the base class is stopped before
 * the socket relay server is shut down.
 */
package com.adobe.thermo;

import com.adobe.thermo.application.actions.ThermoMenuCreator;
import com.adobe.thermo.artboard.ArtBoardRichTextEditor;
import com.adobe.thermo.artboard.EyedropperManager;
import com.adobe.thermo.artboard.HideDecorationsMenuItem;
import com.adobe.thermo.artboard.RefreshArtBoardMenuItem;
import com.adobe.thermo.batching.BusyCursorManager;
import com.adobe.thermo.behaviors.NewInteractionMenuItem;
import com.adobe.thermo.componentlibrary.ComponentLibraryCommands;
import com.adobe.thermo.componentspanel.ComponentsCommands;
import com.adobe.thermo.contextmenu.ArtBoardContextMenu;
import com.adobe.thermo.contextmenu.DesignEditActions;
import com.adobe.thermo.core.flashviews.FlexAlert;
import com.adobe.thermo.core.flashviews.FlexDialogTracker;
import com.adobe.thermo.core.flashviews.FlexPopupTracker;
import com.adobe.thermo.core.flashviews.FlexToolTipTracker;
import com.adobe.thermo.core.fxp.FXPCommands;
import com.adobe.thermo.core.fxp.FXPResourceListener;
import com.adobe.thermo.core.keyboard.PanelEditActions;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.remoteobject.RemotingManager;
import com.adobe.thermo.createcomponent.BreakApartFXGMenuItem;
import com.adobe.thermo.createcomponent.BreakApartMenuItem;
import com.adobe.thermo.createcomponent.ComponentProgressAdvisor;
import com.adobe.thermo.createcomponent.ConvertToComponentMenu;
import com.adobe.thermo.createcomponent.ConvertToFXGMenuItem;
import com.adobe.thermo.createcomponent.ConvertToPartMenu;
import com.adobe.thermo.createcomponent.CreateComponentCommands;
import com.adobe.thermo.createcomponent.OptimizedGraphicCommands;
import com.adobe.thermo.createcomponent.UnassignPartMenuItem;
import com.adobe.thermo.datacollections.DataCollectionsCommands;
import com.adobe.thermo.datacollections.DataCollectionsManager;
import com.adobe.thermo.datacollections.FcDummyDataProvider;
import com.adobe.thermo.datacollections.menus.MakeDynamicMenuItem;
import com.adobe.thermo.datacollections.menus.MakeStaticMenuItem;
import com.adobe.thermo.designstack.DesignStackCommands;
import com.adobe.thermo.dialog.DialogCommands;
import com.adobe.thermo.document.MXMLDocumentCommands;
import com.adobe.thermo.editcomponent.AutoSizeComponentMenuItem;
import com.adobe.thermo.editcomponent.ClipComponentMenuItem;
import com.adobe.thermo.editcomponent.EditComponentMenuItem;
import com.adobe.thermo.editcomponent.EditInPlaceDialog;
import com.adobe.thermo.editcomponent.ExitEditingMenuItem;
import com.adobe.thermo.editcomponent.MakeFixedOrResizableMenuItem;
import com.adobe.thermo.editincs.EditInAICS4MenuItem;
import com.adobe.thermo.editincs.EditInAICS5MenuItem;
import com.adobe.thermo.editincs.EditInPSCS5MenuItem;
import com.adobe.thermo.editincs.ExportAsFXGMenuItem;
import com.adobe.thermo.fonts.FontCommands;
import com.adobe.thermo.fxp.CloseFXPProjectAction;
import com.adobe.thermo.fxp.RevertFXPProjectAction;
import com.adobe.thermo.fxp.SaveAsFXPProjectAction;
import com.adobe.thermo.fxp.SaveFXPAsCopyAction;
import com.adobe.thermo.fxp.SaveFXPProjectAction;
import com.adobe.thermo.geometry.GeometryCommands;
import com.adobe.thermo.graphics.AlignBottomMenuItem;
import com.adobe.thermo.graphics.AlignHCenterMenuItem;
import com.adobe.thermo.graphics.AlignLeftMenuItem;
import com.adobe.thermo.graphics.AlignRightMenuItem;
import com.adobe.thermo.graphics.AlignToArtboardMenuItem;
import com.adobe.thermo.graphics.AlignTopMenuItem;
import com.adobe.thermo.graphics.AlignVCenterMenuItem;
import com.adobe.thermo.graphics.AlignmentCommands;
import com.adobe.thermo.graphics.ArrangeBringForwardMenuItem;
import com.adobe.thermo.graphics.ArrangeBringToFrontMenuItem;
import com.adobe.thermo.graphics.ArrangeSendBackwardMenuItem;
import com.adobe.thermo.graphics.ArrangeSendToBackMenuItem;
import com.adobe.thermo.graphics.ConstraintMenuItems;
import com.adobe.thermo.graphics.DistributeBottomMenuItem;
import com.adobe.thermo.graphics.DistributeHCenterMenuItem;
import com.adobe.thermo.graphics.DistributeLeftMenuItem;
import com.adobe.thermo.graphics.DistributeRightMenuItem;
import com.adobe.thermo.graphics.DistributeTopMenuItem;
import com.adobe.thermo.graphics.DistributeVCenterMenuItem;
import com.adobe.thermo.graphics.GraphicsCommands;
import com.adobe.thermo.graphics.GroupGraphicsMenuItem;
import com.adobe.thermo.graphics.MatchHeightMenuItem;
import com.adobe.thermo.graphics.MatchWidthAndHeightMenuItem;
import com.adobe.thermo.graphics.MatchWidthMenuItem;
import com.adobe.thermo.graphics.RasterizeMenuItem;
import com.adobe.thermo.graphics.SpaceHorizontalMenuItem;
import com.adobe.thermo.graphics.SpaceVerticalMenuItem;
import com.adobe.thermo.graphics.UngroupGraphicsMenuItem;
import com.adobe.thermo.guides.ClearGuidesMenuItem;
import com.adobe.thermo.guides.GridGuideSettingsMenuItem;
import com.adobe.thermo.guides.LockGuidesMenuItem;
import com.adobe.thermo.guides.ShowGridMenuItem;
import com.adobe.thermo.guides.ShowGuidesMenuItem;
import com.adobe.thermo.guides.ShowRulersMenuItem;
import com.adobe.thermo.guides.SnapToGridMenuItem;
import com.adobe.thermo.guides.SnapToGuidesMenuItem;
import com.adobe.thermo.help.HelpCommands;
import com.adobe.thermo.help.ThermoAboutBox;
import com.adobe.thermo.hud.HUDCommands;
import com.adobe.thermo.hud.DockHUDMenuItem;
import com.adobe.thermo.hud.EditStateMenu;
import com.adobe.thermo.hud.ViewHUDMenuItem;
import com.adobe.thermo.importartwork.ImportSubmenu;
import com.adobe.thermo.interactions.InteractionsCommands;
import com.adobe.thermo.interactions.InteractionsManager;
import com.adobe.thermo.layers.HideShowMenuItem;
import com.adobe.thermo.layers.LayersCommands;
import com.adobe.thermo.library.ExportLibraryAction;
import com.adobe.thermo.library.ExportSubmenu;
import com.adobe.thermo.library.ImportLibraryAction;
import com.adobe.thermo.library.LibraryCommands;
import com.adobe.thermo.library.ReplaceWithAssetMenuItem;
import com.adobe.thermo.logger.LoggerCommands;
import com.adobe.thermo.memmon.MemoryMonitorTask;
import com.adobe.thermo.menus.MenuItemManager;
import com.adobe.thermo.modelmanipulation.AutoDeleteManager;
import com.adobe.thermo.modelmanipulation.ProjectFixer;
import com.adobe.thermo.modelmanipulation.SkinHelper;
import com.adobe.thermo.modelquery.CodeModelQueries;
import com.adobe.thermo.preferences.PreferencesCommands;
import com.adobe.thermo.project.ProjectModelSharingAdapter;
import com.adobe.thermo.project.RunProjectMenuItem;
import com.adobe.thermo.project.SkinnableComponentManager;
import com.adobe.thermo.projectproperties.CanvasSizeMenuItem;
import com.adobe.thermo.propertiespanel.PropertiesPanel;
import com.adobe.thermo.publish.PublishMenuItem;
import com.adobe.thermo.relayserver.SocketRelayServer;
import com.adobe.thermo.states.DuplicateStateMenuItem;
import com.adobe.thermo.states.MakeSameMenuItem;
import com.adobe.thermo.states.NewBlankStateMenuItem;
import com.adobe.thermo.states.RemoveFromStateMenu;
import com.adobe.thermo.states.ShareToStateMenu;
import com.adobe.thermo.states.StatesCommands;
import com.adobe.thermo.thumbnails.ThumbnailCommands;
import com.adobe.thermo.timeline.AddSelectionToTimelineMenuItem;
import com.adobe.thermo.timeline.PlayOrStopTimelineMenuItem;
import com.adobe.thermo.timeline.TimelineModel;
import com.adobe.thermo.timeline.TransitionManager;
import com.adobe.thermo.utils.DeleteSelectionFromBaseModelAction;
import com.adobe.thermo.utils.GeometryChecker;
import com.adobe.thermo.utils.TestUtilsCommands;
import com.adobe.thermo.utils.UnConstrainMenuItem;
import com.adobe.thermo.welcome.ProjectCommands;
import com.adobe.thermo.workspace.CodeWorkspaceAction;
import com.adobe.thermo.workspace.DesignWorkspaceAction;
import com.adobe.thermo.workspace.HideShowPanelsMenuItem;
import com.adobe.thermo.workspace.SwitchCodeDesignMenuItem;
import com.adobe.thermo.zoom.ZoomCommands;
import com.adobe.thermo.zoom.ZoomInMenuItem;
import com.adobe.thermo.zoom.ZoomMenu;
import com.adobe.thermo.zoom.ZoomOutMenuItem;
import com.adobe.thermo.zoom.ZoomToFitMenuItem;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.adobe.thermo";

	// The shared instance
	private static Activator instance;

	/**
	 * The constructor
	 */
	public Activator() {
		// The framework constructs the plug-in and this stores that object in the static field.
		// Until the constructor has run, the field holds its default null. A second construction
		// would overwrite it, so getInstance returns whichever object was built last.
		instance = this;
	}

	/**
	 * Returns the stored field and does no lazy creation. A call made before the framework
	 * constructs the plug-in returns null. log dereferences this result directly, so log has the
	 * same precondition.
	 */
	public static Activator getInstance() {
		return instance;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		// The listener is created and added before super.start, so it is already attached while
		// the rest of start runs. That includes the FXPCommands.initialize step further down.
		IResourceChangeListener resourceListener = new FXPResourceListener();

		// POST_CHANGE limits notifications to events the workspace reports after a batch of
		// resource changes has been applied. Pre-change, pre-close, pre-delete and build events
		// are not delivered to this listener.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(
				resourceListener, IResourceChangeEvent.POST_CHANGE);
		
		// The registrations and initializations below run only after the base class has started
		// the bundle. If super.start throws, none of them run and the exception leaves start. The
		// listener added above stays attached in that case, because nothing here removes it.
		super.start(context);

		// Register dialog, popup and tooltip trackers
		
		reg("dialogTracker", FlexDialogTracker.getInstance(), "FlexDialogTracker"); //$NON-NLS-1$ //$NON-NLS-2$
		// The three tracker singletons use their own class names as interface names. The command
		// entries below use strings that end in Interface instead. Either way, reg passes all
		// three arguments to RemotingManager unchanged.
		reg("popupTracker", FlexPopupTracker.getInstance(), "FlexPopupTracker"); //$NON-NLS-1$ //$NON-NLS-2$
		reg("tooltipTracker", FlexToolTipTracker.getInstance(), "FlexToolTipTracker"); //$NON-NLS-1$ //$NON-NLS-2$

		// Register remote object implementations
		reg("dialogcommands", DialogCommands.getInstance(), "DialogInterface");
		// Names and interface names are plain strings that nothing checks at compile time.
		// Renaming an implementation class leaves them untouched, so any code that looks an entry
		// up must be kept in step by hand.
		reg("codemodelqueries", CodeModelQueries.getInstance(), "CodeModelQueriesInterface");
		reg("componentprogressadvisorcommands", //
				ComponentProgressAdvisor.getInstance(), "ComponentProgressAdvisorInterface");
		reg("designstackcommands", DesignStackCommands.getInstance(), "DesignStackInterface");
		reg("mxmldocumentcommands", MXMLDocumentCommands.getInstance(), "MXMLDocumentInterface");
		// Interface names do not always follow the class name. ProjectCommands is registered as
		// ProjectModelInterface, and GraphicsCommands keeps the word Commands in
		// GraphicsCommandsInterface. Copy the exact string when matching an entry.
		reg("projectcommands", ProjectCommands.getInstance(), "ProjectModelInterface");
		reg("thumbnailcommands", ThumbnailCommands.getInstance(), "ThumbnailInterface");
		reg("testutilscommands", TestUtilsCommands.getInstance(), "TestUtilsInterface");
		reg("componentscommands", ComponentsCommands.getInstance(), "ComponentsInterface");
		reg("optimizedgraphiccommands", //
				OptimizedGraphicCommands.getInstance(), "OptimizedGraphicInterface");
		reg("createcomponentcommands", //
				CreateComponentCommands.getInstance(), "CreateComponentInterface");
		// The object comes from TimelineModel.getCommands rather than from a getInstance method.
		// The registered implementation is therefore whatever commands object the model class
		// hands out, not a TimelineModel instance.
		reg("timelinemodelcommands", TimelineModel.getCommands(), "TimelineModelInterface");
		reg("graphicscommands", GraphicsCommands.getInstance(), "GraphicsCommandsInterface");
		reg("hudcommands", HUDCommands.getInstance(), "HUDInterface");
		reg("layerscommands", LayersCommands.getInstance(), "LayersInterface");
		// Like the timeline entry, the properties and rich-text entries register objects returned
		// by static getCommands methods on the panel and editor classes.
		reg("propertiescommands", PropertiesPanel.getCommands(), "PropertiesInterface");
		reg("richtextpropertiescommands", //
				ArtBoardRichTextEditor.getCommands(), "RichTextPropertiesInterface");
		reg("statescommands", StatesCommands.getInstance(), "StatesInterface");
		reg("librarycommands", LibraryCommands.getInstance(), "LibraryInterface");
		reg("loggercommands", LoggerCommands.getInstance(), "LoggerInterface");
		// This is the only entry that builds a fresh object with new rather than fetching a shared
		// one. The registered about-box object is distinct from the static
		// ThermoAboutBox.initialize call made at the end of setupMainMenus.
		reg("thermoaboutboxcommands", new ThermoAboutBox(), "ThermoAboutBoxInterface");
		reg("interactionscommands", InteractionsCommands.getInstance(), "InteractionsInterface");
		reg("datacollectionscommands", //
				DataCollectionsCommands.getInstance(), "DataCollectionsInterface");
		reg("zoomcommands", ZoomCommands.getInstance(), "ZoomInterface");
		// A manager object, not a commands class, is registered here. Any object implementing
		// IRemoteObjectImplementation can be passed to reg.
		reg("eyedroppermanager", EyedropperManager.getInstance(), "EyedropperManagerInterface");
		reg("helpcommands", HelpCommands.getIntance(), "HelpInterface");
		reg("fontcommands", FontCommands.getInstance(), "FontInterface");
		reg("preferencescommands", //
				PreferencesCommands.getInstance(), "PreferencesInterface");
		reg("geometrycommands", GeometryCommands.getInstance(), "GeometryInterface");
		// ComponentLibraryCommands is registered here but initialized only later in start, after
		// the menus are set up. For a while it is known to RemotingManager before its initialize
		// call has run.
		reg("componentlibrarycommands", ComponentLibraryCommands.getInstance(), "ComponentLibraryInterface");
		reg("alignmentcommands", AlignmentCommands.getInstance(), "AlignInterface");
		
		
		// Initialization starts only after every reg call above has returned, so each listed name
		// has already been handed to RemotingManager. From here on, any exception from an
		// initialize or init call ends start at that point and skips all later steps.
		UI.initialize();
		ProjectModelSharingAdapter.initialize();
		SkinnableComponentManager.getInstance().initialize();

		// The design and panel edit actions are initialized before the art-board context menu, and
		// all three before the model-related managers that follow.
		DesignEditActions.getInstance().initialize();
		PanelEditActions.getInstance().initialize();
		ArtBoardContextMenu.initialize();

		// These model-related managers are initialized in this fixed order. DataCollectionsManager
		// comes before FcDummyDataProvider, and FXPCommands comes last of the group.
		ProjectFixer.initialize();
		InteractionsManager.initialize();
		DataCollectionsManager.getInstance().initialize();
		FcDummyDataProvider.getInstance().initialize();
		GeometryChecker.initialize();
		TransitionManager.initialize();
		SkinHelper.initialize();
		// FXPCommands is initialized well after the FXPResourceListener was attached at the top of
		// start. A POST_CHANGE event arriving during startup may reach that listener before this
		// step.
		FXPCommands.getInstance().initialize();

		// Menu registration runs after the managers above are initialized and before the busy
		// cursor, memory monitor and component-library steps.
		setupMainMenus();

		BusyCursorManager.initialize();
		// The returned object is not kept. The call is made only for whatever getInstance does on
		// its own.
		MemoryMonitorTask.getInstance();

		// This is the initialize step for the commands object registered earlier under
		// componentlibrarycommands. It runs only after setupMainMenus has returned.
		ComponentLibraryCommands.getInstance().initialize();
		
		// AutoDeleteManager, EditInPlaceDialog and FlexAlert use init rather than initialize.
		// These are the last three steps of start, so a failure in any earlier step leaves them
		// uninitialized.
		AutoDeleteManager.init();
		
		EditInPlaceDialog.getInstance().init();
		FlexAlert.init();
		
		
	}

	/**
	 * A thin wrapper that fetches the RemotingManager singleton on each call and forwards all
	 * three arguments unchanged. It adds no checking for null, empty or duplicate names.
	 */
	private void reg(String name, IRemoteObjectImplementation impl, String interfaceName) {
		RemotingManager.getInstance().registerImplementation(name, impl, interfaceName);
	}
	
	

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// The base class is stopped first, then the relay server is shut down. If super.stop
		// throws, SocketRelayServer.shutdown is never reached.
		super.stop(context);
		SocketRelayServer.shutdown();
	}

	/**
	 * Registers each menu item singleton in a fixed sequence. registerMenuItem takes only the
	 * item, so the group comments in this method are not passed to MenuItemManager. Any grouping
	 * must come from the items or the manager. MenuItemManager.getInstance is called again for
	 * every registration.
	 */
	private void setupMainMenus() {
		// FXP
		MenuItemManager.getInstance().registerMenuItem(CloseFXPProjectAction.getInstance());
		MenuItemManager.getInstance().registerMenuItem(SaveFXPProjectAction.getInstance());
		MenuItemManager.getInstance().registerMenuItem(SaveAsFXPProjectAction.getInstance());
		MenuItemManager.getInstance().registerMenuItem(SaveFXPAsCopyAction.getInstance());
		MenuItemManager.getInstance().registerMenuItem(RevertFXPProjectAction.getInstance());
		MenuItemManager.getInstance().registerMenuItem(RunProjectMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(PublishMenuItem.getInstance());

		// Import
		MenuItemManager.getInstance().registerMenuItem(ImportSubmenu.getInstance());
		MenuItemManager.getInstance().registerMenuItem(ImportLibraryAction.getInstance());
		
		// Export
		MenuItemManager.getInstance().registerMenuItem(ExportAsFXGMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(ExportLibraryAction.getInstance());
		MenuItemManager.getInstance().registerMenuItem(ExportSubmenu.getInstance());

		// View
		MenuItemManager.getInstance().registerMenuItem(ZoomInMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(ZoomOutMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(ZoomToFitMenuItem.getInstance());

		MenuItemManager.getInstance().registerMenuItem(HideShowMenuItem.getInstance());	
		MenuItemManager.getInstance().registerMenuItem(HideDecorationsMenuItem.getInstance());	
		MenuItemManager.getInstance().registerMenuItem(RefreshArtBoardMenuItem.getInstance());	
				

		MenuItemManager.getInstance().registerMenuItem(ShowRulersMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(ShowGridMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(SnapToGridMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(ShowGuidesMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(SnapToGuidesMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(LockGuidesMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(ClearGuidesMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(GridGuideSettingsMenuItem.getInstance());

		// Graphic
		MenuItemManager.getInstance().registerMenuItem(UnassignPartMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(ReplaceWithAssetMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(BreakApartMenuItem.getInstance());		
		MenuItemManager.getInstance().registerMenuItem(ConvertToFXGMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(BreakApartFXGMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(RasterizeMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(MakeDynamicMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(MakeStaticMenuItem.getInstance());
		
		MenuItemManager.getInstance().registerMenuItem(GroupGraphicsMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(UngroupGraphicsMenuItem.getInstance());

		// Constraints
		MenuItemManager.getInstance().registerMenuItem(ConstraintMenuItems.ConstrainLeftMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(ConstraintMenuItems.ConstrainRightMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(ConstraintMenuItems.ConstrainTopMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(ConstraintMenuItems.ConstrainBottomMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(ConstraintMenuItems.ConstrainHCenterMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(ConstraintMenuItems.ConstrainVCenterMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(UnConstrainMenuItem.getInstance());

		// Interactions
		MenuItemManager.getInstance().registerMenuItem(NewInteractionMenuItem.getInstance());

		// Component
		MenuItemManager.getInstance().registerMenuItem(CanvasSizeMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(EditComponentMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(ExitEditingMenuItem.getInstance());


		// EditInAICS4MenuItem is registered only when ThermoMenuCreator.allowEditInIllustratorCS4
		// returns true at this moment. setupMainMenus runs once from start, so a later change in
		// that answer neither adds nor removes the item. The two items after it are registered
		// unconditionally.
		if (ThermoMenuCreator.allowEditInIllustratorCS4()) {
			MenuItemManager.getInstance().registerMenuItem(EditInAICS4MenuItem.getInstance());
		}
		MenuItemManager.getInstance().registerMenuItem(EditInAICS5MenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(EditInPSCS5MenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(AutoSizeComponentMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(ClipComponentMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(MakeFixedOrResizableMenuItem.getInstance());

		// Align/Distribute
		MenuItemManager.getInstance().registerMenuItem(AlignLeftMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(AlignRightMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(AlignHCenterMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(AlignTopMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(AlignBottomMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(AlignVCenterMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(DistributeTopMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(DistributeVCenterMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(DistributeBottomMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(DistributeLeftMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(DistributeHCenterMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(DistributeRightMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(MatchWidthMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(MatchHeightMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(MatchWidthAndHeightMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(SpaceVerticalMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(SpaceHorizontalMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(AlignToArtboardMenuItem.getInstance());

		// Arrangement
		MenuItemManager.getInstance().registerMenuItem(ArrangeBringForwardMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(ArrangeBringToFrontMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(ArrangeSendBackwardMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(ArrangeSendToBackMenuItem.getInstance());
		// The delete-selection action is registered among the arrangement items. Registration
		// order is the only thing that places it here.
		MenuItemManager.getInstance().registerMenuItem(DeleteSelectionFromBaseModelAction.getInstance());

		// States
		MenuItemManager.getInstance().registerMenuItem(NewBlankStateMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(DuplicateStateMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(MakeSameMenuItem.getInstance());

		// Timeline
		MenuItemManager.getInstance().registerMenuItem(AddSelectionToTimelineMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(PlayOrStopTimelineMenuItem.getInstance());

		// Workspace
		MenuItemManager.getInstance().registerMenuItem(DesignWorkspaceAction.getInstance());
		MenuItemManager.getInstance().registerMenuItem(CodeWorkspaceAction.getInstance());
		MenuItemManager.getInstance().registerMenuItem(SwitchCodeDesignMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(ViewHUDMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(DockHUDMenuItem.getInstance());
		MenuItemManager.getInstance().registerMenuItem(HideShowPanelsMenuItem.getInstance());

		// These four menus are registered after the workspace items with no group comment. They
		// come just before the component and zoom menus are filled by their init calls.
		MenuItemManager.getInstance().registerMenuItem(ConvertToPartMenu.getInstance());
		MenuItemManager.getInstance().registerMenuItem(ShareToStateMenu.getInstance());
		MenuItemManager.getInstance().registerMenuItem(RemoveFromStateMenu.getInstance());
		MenuItemManager.getInstance().registerMenuItem(EditStateMenu.getInstance());
		
		// Add to component menu all possible skins
		ConvertToComponentMenu.init();
		
		// Add to zoom menu all possible zooms
		ZoomMenu.init();
		// A static call, separate from the ThermoAboutBox object created and registered in start.
		// It is the last step of menu setup, run after ZoomMenu.init.
		ThermoAboutBox.initialize();
	}

	/**
	 * Wraps the message and throwable in an ERROR-severity Status tagged with PLUGIN_ID and writes
	 * it to this plug-in's log. Status accepts a null throwable, so callers may pass null when
	 * there is no exception. getInstance must already return the constructed plug-in.
	 */
	public static void log(String message, Throwable exception) {

		getInstance().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message, exception));
	}
}
