/*
 * Connects a Flash-based heads-up display (HUD) panel to the design editor. Its remote-callable
 * methods answer queries about component states and the artboard selection, and pass edit,
 * selection, rasterize, compress and state-matching requests on to the editor's managers. It also
 * owns the floating HUD window, which is visible only when two flags hold: the HUD-open
 * preference, and whether the active perspective belongs to the design workspace. Workbench window
 * and perspective listeners keep the second flag current and recompute visibility. The floating
 * window's position is stored as an anchor-and-offset string relative to the main workbench
 * window, and is read back when the window is created. The HUD can instead be docked into the art
 * board layout, and registered IHUDListeners are told when the open state changes.
 */
package com.adobe.thermo.hud;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.IStatefulMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.surface.DesignSelection;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.flexide.fcproject.FCStates;
import com.adobe.flexide.fcproject.FCStates.StateInfo;
import com.adobe.flexide.fcproject.FCStates.StateInfo.NameType;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.ListItemsAreSharedObjects;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Singleton;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.flashviews.FlashViewIds;
import com.adobe.thermo.core.flashviews.FlashWindow;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.workspace.IDesignStack;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.core.workspace.WorkspaceManager.UIWorkspaceType;
import com.adobe.thermo.derived.ResetPerspectiveAction;
import com.adobe.thermo.derived.ResetPerspectiveAction.IResetPerspectiveListener;
import com.adobe.thermo.graphics.GraphicsCommands;
import com.adobe.thermo.interfaces.HUDFlexInterface;
import com.adobe.thermo.interfaces.ViewManagerInterface;
import com.adobe.thermo.library.CompressAssetAction;
import com.adobe.thermo.library.ExternalizedAssetManager;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.preferences.ThermoPrefs;
import com.adobe.thermo.states.MakeSameUtils;
import com.adobe.thermo.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

@Singleton
public class HUDCommands implements IRemoteObjectImplementation
{
    /**
     * Synchronized so that concurrent first calls create only one instance, because construction
     * registers listeners with the workbench.
     */
    public static synchronized HUDCommands getInstance()
    {
        if (instance == null)
            instance = new HUDCommands();
        return instance;
    }
    private static HUDCommands instance = null;
    
    private FlashWindow floatingHUD;
    
    /**
     * The perspectiveListener and resetPerspectiveListener fields used here are already set,
     * because instance field initializers run before the constructor body. PlatformUI.getWorkbench
     * throws if the workbench is not running.
     */
    private HUDCommands ()
    {
        PlatformUI.getWorkbench().addWindowListener(new IWindowListener() {
            public void windowOpened(IWorkbenchWindow window)
            {
                // Each newly opened window gets the shared perspective listener, so a perspective
                // switch in any window updates isHUDPerspective.
                window.addPerspectiveListener(perspectiveListener);
                // in case the window is opened on a design perspective
                IWorkbenchPage page = window.getActivePage();
                if (page != null)
                    perspectiveListener.perspectiveActivated(page, page.getPerspective());
            }
            public void windowActivated(IWorkbenchWindow window) {}
            public void windowDeactivated(IWorkbenchWindow window) {}
            public void windowClosed(IWorkbenchWindow window) {}
        });
                
        PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener() {
            public void postShutdown(IWorkbench workbench) {}
            public boolean preShutdown(IWorkbench workbench, boolean forced)
            {
                // Saves the floating window's position before the workbench closes. A failure is
                // logged rather than thrown, and true is still returned, because returning false
                // from preShutdown vetoes the shutdown.
                try
                {
                    if (floatingHUD != null)
                        storePositionPref();
                }
                catch (Exception ex)
                {
                    GlobalLog.log("Error saving HUD position", ex);
                }
                // Must return true
                return true;
            }
        });
        
        // A reset of the design perspective reopens the HUD and moves it back to its default
        // place.
        ResetPerspectiveAction.addListener(resetPerspectiveListener);
    }

    @RemoteFunction
    public void setHUDCollapsed(boolean value)
    {
        // Forwards to the layout of whichever art board is current at call time.
        ArtBoardPart.getCurrentInstance().getLayout().setHUDCollapsed(value);
    }
    
    @Synchronous
    @RemoteFunction
    public List<String> getComponentStates(IMXMLModel model, IMXMLItem item)
    {
        // Items that are not component instances have no component states, so they yield an empty
        // list. The assert checks model ownership only when assertions are enabled.
        if (item instanceof IComponentInstance)
        {
            assert(item.getModel() == model);
            return FCStates.getComponentStates((IComponentInstance)item);
        }
        else
            return Collections.emptyList();
    }
    
    @SuppressWarnings("unchecked")
    @Synchronous
    @RemoteFunction
    public List<Map<String, Object>> getChildComponentStates()
    {
        // Returns an empty list when the current MXML model has no base model.
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        IBaseMXMLModel model = UIModel.getInstance().getCurrentMXMLModel().getBaseModel();
        if (model == null)
            return result;
        
        final List<IComponentInstance> components = new ArrayList<IComponentInstance>();
        // Collects every component instance that the visitor reports through postVisit before
        // building any info, so the result holds one map per component in that order.
        model.visit(new IDesignModel.IDesignModelVisitor()
        {
            public void preVisit(IDesignItem item) {}
            public void postVisit(IDesignItem item)
            {
                if (item instanceof IComponentInstance)
                    components.add((IComponentInstance) item);
            }
        });
        
        for (IComponentInstance comp : components)
        {
            result.add(getComponentStateInfo(comp, model));
        }
        return result;
    }
    
    @Synchronous
    @RemoteFunction
    public Map<String, Object> getApplicationStates()
    {
        IDesignStack ds = WorkspaceManager.getInstance().getDesignStack();
        if (ds.isEmpty())
            return Collections.emptyMap();
        // Frame 0 of the design stack is taken as the application, and its base model supplies the
        // sharing id and the states. An empty stack gives an empty map.
        IDesignStackFrame topFrame = ds.getFrames().get(0);
        IBaseMXMLModel baseAppModel = topFrame.getModel().getBaseModel(); 
        return getComponentStateInfoForDefinition(baseAppModel);
    }

    @Synchronous
    @RemoteFunction
    public Map<String, Object> getSelectedComponentStates()
    {
        IBaseMXMLModel baseModel = UIModel.getInstance().getCurrentBaseModel();
        ISelectionManager sm = WorkspaceManager.getSelectionManager(baseModel);
        List<? extends IInstance> selection = sm.getBaseSelectionForArtboard();
        // Uses the last item of the base artboard selection. The selection must be non-empty and
        // that item must be a component instance, or the index or the cast throws.
        IComponentInstance lastItem = (IComponentInstance) selection.get(selection.size()-1);
        return getComponentStateInfo(lastItem, UIModel.getInstance().getCurrentBaseModel());
    }

    private Map<String, Object> getComponentStateInfo(IComponentInstance comp, IBaseMXMLModel model)
    {
        // The result holds "componentSharingId" and a "states" list, for example
        // {componentSharingId: id, states: [{name: "up"}, {name: "over", color: c}]}.
        Map<String, Object> componentInfo = new HashMap<String, Object>();
        String id = UIModel.getInstance().mxmlItemToSharingId(comp, model);
        componentInfo.put("componentSharingId", id);
        List<StateInfo> states = FCStates.getComponentStateInfo(comp);
        
        addStateInfo(componentInfo, states);
        
        return componentInfo;
    }
    
    private Map<String, Object> getComponentStateInfoForDefinition(IBaseMXMLModel definition)
    {
        Map<String, Object> componentInfo = new HashMap<String, Object>();
        // Same map shape as getComponentStateInfo, but the id comes from the definition's root
        // item and the states are read from the definition rather than from an instance.
        String id = UIModel.getInstance().mxmlItemToSharingId(definition.getRoot(), definition);
        componentInfo.put("componentSharingId", id);
        List<StateInfo> states = FCStates.getStateInfoFromDefinition(definition);
        
        addStateInfo(componentInfo, states);
        
        return componentInfo;
    }
    
    /**
     * Each state becomes a string map. "name" is always present, "color" only when set, and
     * "useFriendlyName" is a key whose presence alone marks friendly-name display. The "states"
     * list is stored even when it is empty.
     */
    private void addStateInfo(Map<String, Object> dest, List<StateInfo> states)
    {
        List<Map<String, String>> statesInfo = new ArrayList<Map<String, String>>();
        for (StateInfo state: states)
        {
            Map<String, String> stateInfo = new HashMap<String, String>();
            stateInfo.put("name", state.stateName);
            if (state.color != null)
                stateInfo.put("color", state.color);
            if (state.nameToDisplay == NameType.FRIENDLY_NAME)
                stateInfo.put("useFriendlyName", "");
            statesInfo.add(stateInfo);
        }
        dest.put("states", statesInfo);
    }

    @RemoteFunction("item")
    @Command
    public void editInPlace(final IStatefulMXMLItem item)
    {
        if (item instanceof IComponentInstance)
        {
            assert(item.getModel() == UIModel.getInstance().getCurrentMXMLModel());

            // The in-place edit is posted to run later on the UI thread, so this call returns
            // before the edit happens. Items that are not component instances are ignored.
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    WorkspaceManager.getInstance().editItemInPlace((IComponentInstance)item);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    @RemoteFunction("item,skinState")
    @Command
    public void editSkinState(IStatefulMXMLItem item, String skinState)
    {
        if (item instanceof IComponentInstance)
        {
            // Unlike editInPlace, the edit runs immediately so its result can gate the state
            // switch. The viewed state is set on the stateful root current after the edit, only on
            // success and only for a non-empty skinState.
            boolean success = WorkspaceManager.getInstance().editItemInPlace((IComponentInstance)item);
            if (success && skinState != null && skinState.length() > 0)
            {
                UIModel.getInstance().getCurrentStatefulRoot().setViewedState(skinState);
            }
        }
    }

    @RemoteFunction("model,items")
    @ListItemsAreSharedObjects
    @Command
    public void HUDSetSelection(IMXMLModel model, List<IMXMLItem> items)
    {
        // Replaces the selection in the given model with exactly the given items.
        DesignSelection.setSelection(model, items);
    }
    
    @RemoteFunction
    @Synchronous
    public boolean canRasterizeSelection()
    {
        // A null selection, meaning no current model or no selection manager, means nothing can be
        // rasterized.
        List<? extends IInstance> selection = getCurrentHUDSelection();
        if (selection == null)
            return false;
        return GraphicsCommands.getInstance().canRasterize(selection);
    }

    @RemoteFunction
    @Command
    public void rasterizeSelection()
    {
        List<? extends IInstance> selection = getCurrentHUDSelection();
        // Checks rasterizability again before acting, so the command does nothing when the current
        // selection cannot be rasterized.
        if (selection != null &&
                GraphicsCommands.getInstance().canRasterize(selection))
        {
            GraphicsCommands.getInstance().rasterize();
        }
    }

    @RemoteFunction
    @Synchronous
    public boolean canCompressSelection()
    {
        List<? extends IInstance> selection = getCurrentHUDSelection();
        // Compression applies only to exactly one selected item; a null, empty or multi-item
        // selection answers false.
        if (selection != null && selection.size() == 1)
        {
            return CompressAssetAction.getInstance().
                canCompressSource(selection.get(0));
        }
        return false;
    }

    @RemoteFunction
    @Command
    public void compressSelection()
    {
        List<? extends IInstance> selection = getCurrentHUDSelection();
        // Same single-item rule as canCompressSelection. Other cases reach the assert, which fails
        // only when assertions are enabled and otherwise does nothing.
        if (selection != null && selection.size() == 1)
        {
            CompressAssetAction.getInstance().
                compressSource(selection.get(0));
        } else {
            assert(false);
        }
    }

    @RemoteFunction
    @Synchronous
    public boolean canConvertSelectionToLinkedImage()
    {
        List<? extends IInstance> selection = getCurrentHUDSelection();
        if (selection != null && selection.size() == 1)
        {
            // Only a single selected item qualifies, and the check is handed to the
            // externalized-asset manager.
            return ExternalizedAssetManager.getInstance().
                canExternalizeSource(selection.get(0));
        }
        return false;
    }

    @RemoteFunction
    @Command
    public void convertSelectionToLinkedImage()
    {
        List<? extends IInstance> selection = getCurrentHUDSelection();
        // Uses the same single-item check as canConvertSelectionToLinkedImage.
        if (selection != null && selection.size() == 1)
        {
            ExternalizedAssetManager.getInstance().
                externalizeSource(selection.get(0));
        } else {
            assert(false);
        }
    }

    @RemoteFunction
    @Synchronous
    public boolean selectionHasStateDiffs()
    {
        List<? extends IInstance> selection = getCurrentHUDSelection();
        if (selection == null)
            return false;

        assert(selection != null);
        // Returns true as soon as any selected item differs across states; an empty selection
        // gives false.
        for (IInstance item : selection)
        {
            if (MakeSameUtils.hasStateDiffs(item))
            {
                return true;
            }
        }
        return false;
    }

    @RemoteFunction
    @Synchronous
    public boolean selectionHasGroupWithChildStateDiffs()
    {
        List<? extends IInstance> selection = getCurrentHUDSelection();
        if (selection == null)
            return false;

        for (IInstance item : selection)
        {
            // Matches only instance holders of type spark.components.Group whose children differ
            // across states. The cheap type checks run first and short-circuit the child scan.
            if ((item instanceof IInstanceHolder) &&
                item.isInstanceOf("spark.components.Group") &&
                MakeSameUtils.hasChildrenWithStateDiffs(item))
            {
                return true;
            }
        }
        return false;
    }

    @RemoteFunction
    @Command
    public void makeSameAcrossStates()
    {
        List<? extends IInstance> selection = getCurrentHUDSelection();
        // With no selection there is nothing to act on. The assert fails only when assertions are
        // enabled; otherwise the method just returns.
        if (selection == null)
        {
            assert(false);
            return;
        }
        // Acts on the current MXML model, the same model that getCurrentHUDSelection read the
        // selection from.
        MakeSameUtils.makeSameAcrossStates(UIModel.getInstance().getCurrentMXMLModel(), selection);
    }
    
    @RemoteFunction
    @Synchronous
    public boolean usesResizability(String className)
    {
        IBaseMXMLModel context = UIModel.getInstance().getCurrentBaseModel();
        // Resolves the class name to a custom component model in the context of the current base
        // model. An unresolved name, or a model without resizability, gives false.
        IBaseMXMLModel model = ModelUtils.getModelForCustomComponent(className, context.getContext(), true);
        
        if (model != null && ItemUtils.usesResizability(model))
            return true;
        
        return false;
    }

    /** alpha is set as a double between 0 and 1.  Must be called from the UI thread. */
    @RemoteFunction
    public void setHUDAlpha(double alpha)
    {
        // Scales to the 0-255 range used by SWT Shell alpha, truncating: 0.5 gives 127 and 1.0
        // gives 255. The value is kept even when docked, so a later floating window starts with
        // it.
        floatingHUDAlpha = (int)(alpha * 255);
        if (floatingHUD != null && !floatingHUD.getShell().isDisposed())
            floatingHUD.getShell().setAlpha(floatingHUDAlpha);
    }

    @RemoteFunction
    public void beginHUDDrag(double x, double y)
    {
        // Only a floating window is dragged. The coordinates are truncated to ints.
        if (floatingHUD != null)
            floatingHUD.startDrag((int)x,(int)y);
    }
    
    @RemoteFunction
    public void endHUDDrag()
    {
        // Does nothing when docked, since there is then no floating window.
        if (floatingHUD != null)
            floatingHUD.terminateDrag();
    }
    
    /**
     * Starts true with no window, so the first updateHUDVisibility call in a design perspective
     * creates the floating window through floatHUD(true).
     */
    private boolean isHUDFloating = true;
    private int floatingHUDAlpha = 255;
    public void setHUDFloating(boolean value)
    {
        // Does nothing when the mode is unchanged. Otherwise floating or docking moves the HUD
        // between a separate window and the art board layout.
        if (isHUDFloating == value)
            return;
        
        if (value)
            floatHUD(false);
        else
            dockHUD();
    }

    public boolean isHUDFloating()
    {
        return isHUDFloating;
    }

    private boolean isHUDPerspective = false; // true if the current perspective has a floating HUD
    /**
     * The initial open state comes from the stored preference, which setHUDOpen writes back only
     * for user changes.
     */
    private boolean isHUDOpen = ThermoPrefs.getPreferences().getBoolean("thermo.pref.hud_open");
    
    public void setHUDOpen(boolean value, boolean userChange)
    {
        assert(isHUDFloating);
        // Only a real change updates visibility, notifies listeners and, when userChange is true,
        // saves the preference. Repeated calls with the same value do nothing.
        if (isHUDOpen != value)
        {
            isHUDOpen = value;
            updateHUDVisibility();
            notifyHUDListeners(userChange);
            if (userChange)
                ThermoPrefs.getPreferences().setValue("thermo.pref.hud_open", isHUDOpen);
        }
    }
    
    public boolean isHUDOpen()
    {
        return isHUDOpen;
    }
    
    /**
     * Listeners are kept in registration order and are never removed.
     */
    private ArrayList<IHUDListener> hudListeners = new ArrayList<IHUDListener>();
    
    public void addHUDListener(IHUDListener listener)
    {
        hudListeners.add(listener);
    }
    
    private void notifyHUDListeners(boolean userChange)
    {
        // A listener that throws is logged and skipped, so later listeners still hear of the
        // change.
        for (IHUDListener listener: hudListeners)
        {
            try
            {
                listener.hudOpenChanged(userChange);
            }
            catch (Exception ex)
            {
                GlobalLog.log("Error in an IHUDListener", ex);
            }
        }
    }

    @SuppressWarnings("restriction")
    private void updateHUDVisibility()
    {
        assert(isHUDFloating);
        // If either flag is false the window is hidden, not disposed.
        boolean shouldBeVisible = isHUDPerspective && isHUDOpen;
        if (shouldBeVisible)
        {
            if (floatingHUD == null)
            {
                floatHUD(true); // creating the HUD also makes it visible
            }
            else if (!floatingHUD.getShell().isVisible())
            {
                // The hidden window is pulled back onto the screen before it is shown again.
                DisplayUtils.ensureOnScreen(floatingHUD.getShell());
                floatingHUD.getShell().setVisible(true);
            }
        }
        else
        {
            if (floatingHUD != null && floatingHUD.getShell().isVisible())
                floatingHUD.getShell().setVisible(false);
        }
    }
    
    @SuppressWarnings("restriction")
    private void floatHUD(boolean force)
    {
        // With force false this acts only when coming from docked mode. updateHUDVisibility passes
        // true to create a window while already in floating mode.
        if (isHUDFloating && !force)
            return;
        
        assert(floatingHUD == null);
        
        // Coming from docked mode, the HUD view is detached from its current host and the art
        // board stops showing it before the floating window takes it over.
        if (!isHUDFloating)
        {
            ViewManagerInterface.getInstance().detachViewFromWindow(FlashViewIds.HUD.ordinal());
            ArtBoardPart.getCurrentInstance().getLayout().setHUDDisplayed(false);
        }

        ViewManagerInterface.getInstance().setHUDFloatingLayout(true);
        floatingHUD = new FlashWindow(FlashViewIds.HUD.ordinal(), true);

        Shell hudWindow = floatingHUD.getShell();
        // The size is set before the position because getDefaultHUDPosition reads this shell's
        // width.
        hudWindow.setSize(450, 26);
        hudWindow.setAlpha(floatingHUDAlpha);
        // Uses the stored position if there is one, otherwise the default near the art board's
        // upper right; either is then kept on screen.
        Point hudPosition = getPositionPref();
        if (hudPosition == null)
            hudPosition = getDefaultHUDPosition();
        hudWindow.setLocation(hudPosition);
        DisplayUtils.ensureOnScreen(hudWindow);
        floatingHUD.show();

        isHUDFloating = true;
    }
    
    private Point getDefaultHUDPosition()
    {
        // With the art board's upper right at (1000, 50) and the shell 450 wide, the HUD lands at
        // (535, 61).
        Point ur = ArtBoardPart.getCurrentInstance().getLayout().getUpperRight();
        Point hudSize = floatingHUD.getShell().getSize();
        return new Point(ur.x - 15 - hudSize.x, ur.y + 11); // 11 and 15 are hacks
    }
    
    @SuppressWarnings("restriction")
    private void dockHUD()
    {
        if (!isHUDFloating)
            return;
        
        assert(floatingHUD != null);
        
        // The position is saved before dispose because storePositionPref reads the live shell
        // bounds.
        storePositionPref();
        ViewManagerInterface.getInstance().detachViewFromWindow(FlashViewIds.HUD.ordinal());
        floatingHUD.dispose();
        floatingHUD = null;
        ViewManagerInterface.getInstance().setHUDFloatingLayout(false);
        ArtBoardPart.getCurrentInstance().getLayout().setHUDDisplayed(true);

        isHUDFloating = false;
    }
    
    private IPerspectiveListener perspectiveListener = new IPerspectiveListener()
    {
        public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective)
        {
            // Any perspective of the design workspace counts as a HUD perspective. The flag is set
            // here, synchronously, so the posted visibility update sees it.
            isHUDPerspective = (WorkspaceManager.getWorkspace(perspective) == UIWorkspaceType.DESIGN);
            if (isHUDFloating)
            {
                // update the HUD visibility asynchronously
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() { updateHUDVisibility(); }});
            }
            // The artboard mouse listener is added only once, on the first design-perspective
            // activation that finds the art board's player made.
            if (isHUDPerspective && needAddArtboardMouseListener && ArtBoardPart.getCurrentInstance().getPlayerControl() != null)
            {
                ArtBoardPart.getCurrentInstance().getPlayerControl().addMouseListener(artboardMouseListener);
                needAddArtboardMouseListener = false;
            }
        }

        public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId)
        {
            // nothing to do
        }
    };
    
    private IResetPerspectiveListener resetPerspectiveListener = new IResetPerspectiveListener()
    {
        public void perspectiveReset(IPerspectiveDescriptor perspective)
        {
            // Only resets of a design perspective affect the HUD.
            if (WorkspaceManager.getWorkspace(perspective) == UIWorkspaceType.DESIGN)
            {
                // When floating, counted as a user change, so the open state is persisted. The
                // window then returns to its default position, when it floats.
                if (isHUDFloating)
                    setHUDOpen(true, true);
                if (floatingHUD != null)
                {
                    // Moves the window to its default place and saves that as the new preference,
                    // replacing any stored position.
                    floatingHUD.getShell().setLocation(getDefaultHUDPosition());
                    storePositionPref();
                }
            }
        }        
    };

    private MouseAdapter artboardMouseListener = new MouseAdapter() {
        public void mouseUp(MouseEvent e)
        {
            // Deferred with asyncExec so the inspector update runs after the current mouse event
            // is handled. Display.getCurrent works here because SWT delivers mouse events on the
            // UI thread.
            Display.getCurrent().asyncExec(new Runnable() {
                public void run()
                {
                    HUDFlexInterface.getInstance().ensurePIShowingSelection();
                }
            });
        }        
    };
    private boolean needAddArtboardMouseListener = true;
    
    private void storePositionPref()
    {
        // Records which half of the main window holds the HUD's centre, and the distance from the
        // nearer edges. Example: main window at (0, 0), 1200 by 800, and HUD at (900, 40), 450 by
        // 26. The centre (1125, 53) gives anchorLeft false with offsetX 1200-900 = 300, and
        // anchorTop true with offsetY 40, stored as "false;300;true;40". Needs a live floating
        // window and an active workbench window.
        Rectangle hudBounds = floatingHUD.getShell().getBounds();
        Rectangle mainWindowBounds = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getBounds();
        boolean anchorLeft = hudBounds.x + hudBounds.width/2 < mainWindowBounds.x + mainWindowBounds.width/2;
        boolean anchorTop = hudBounds.y + hudBounds.height/2 < mainWindowBounds.y + mainWindowBounds.height/2;
        int offsetX;
        if (anchorLeft)
            offsetX = hudBounds.x - mainWindowBounds.x;
        else
            offsetX = mainWindowBounds.x + mainWindowBounds.width - hudBounds.x;
        int offsetY;
        if (anchorTop)
            offsetY = hudBounds.y - mainWindowBounds.y;
        else
            offsetY = mainWindowBounds.y + mainWindowBounds.height - hudBounds.y;

        String preference = anchorLeft + ";" + offsetX + ";" + anchorTop + ";" + offsetY;
        ThermoPrefs.getPreferences().setValue("thermo.pref.hud_position", preference);
    }
    
    private Point getPositionPref()
    {
        String preference = ThermoPrefs.getPreferences().getString("thermo.pref.hud_position");
        // An empty preference means no position was saved, so the caller falls back to the default
        // position.
        if (preference.length() == 0)
            return null;
        
        try
        {
            // Fields follow storePositionPref's order. A right anchor measures back from the right
            // edge, so "false;300;true;40" on a main window at x 100, width 1400, gives x 1200.
            // Too few fields or bad numbers are caught, logged and give null.
            String[] parts = preference.split(";");
            boolean anchorLeft = Boolean.parseBoolean(parts[0]);
            boolean anchorTop = Boolean.parseBoolean(parts[2]);
            int offsetX = Integer.parseInt(parts[1]);
            int offsetY = Integer.parseInt(parts[3]);
            Rectangle mainWindowBounds = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getBounds();
            return new Point(
                    anchorLeft ? mainWindowBounds.x + offsetX : mainWindowBounds.x + mainWindowBounds.width - offsetX,
                    anchorTop ? mainWindowBounds.y + offsetY : mainWindowBounds.y + mainWindowBounds.height - offsetY);
        }
        catch (Exception ex)
        {
            GlobalLog.log("Cannot parse HUD position preference", ex);
            return null;
        }
    }

    private List<? extends IInstance> getCurrentHUDSelection()
    {
        // Returns null when there is no current MXML model or it has no selection manager; every
        // caller treats null as nothing to act on. Unlike getSelectedComponentStates, this reads
        // getSelectionForArtboard rather than the base selection.
        IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
        if (model == null)
            return null;

        ISelectionManager sm = WorkspaceManager.getSelectionManager(model);
        if (sm == null)
            return null;

        List<? extends IInstance> selection = sm.getSelectionForArtboard();
        return selection;
    }
    
    /**
     * Called after the open flag and window visibility are updated; userChange says whether the
     * change came from the user.
     */
    public interface IHUDListener
    {
        void hudOpenChanged(boolean userChange);        
    }
}
