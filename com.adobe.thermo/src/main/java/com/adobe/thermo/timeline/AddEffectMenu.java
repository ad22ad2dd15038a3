/*
 * Builds the context menu for adding a timeline effect and handles picks from it. createMenu reads
 * the current selection and works out which effect kinds apply to it. It then lays out submenus
 * and items whose command strings are Commands names. When an item is picked, the shared listener
 * turns the name back into a Commands value and passes the matching effect-bar factory to
 * TimelineModel, which adds the effect. createMenu returns null when no MXML model is open.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IDesignLayer;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.flexide.fcproject.FCConstraintChecker;
import com.adobe.flexide.fcproject.FCStates;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.desdev.PartialCompatibilityManager;
import com.adobe.thermo.core.menus.ContextMenu;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.models.UIModel;

import java.util.List;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class AddEffectMenu {
	/**
	 * The constant names double as the menu command strings, and the listener parses them back
	 * with valueOf, so a renamed constant must stay in step with both createMenu and the switch.
	 */
	private static enum Commands {
		setState,
		setProperty,
		fade,
		move,
		resize,
		rotate,
		rotate3D,
		playVideo,
		pauseVideo,
		stopVideo,
		playSound,
		playSWF,
		gotoAndPlaySWF,
		stopSWF,
		gotoAndStopSWF
	}
	
	public static ContextMenu createMenu()
	{
		IMXMLModel currentModel = UIModel.getInstance().getCurrentMXMLModel();
		if( currentModel == null )
		{
			return null;
		}
		
		// stateItemEnabled starts false and is set only for a single stateful component. The other
		// kind flags start true, and any selected component that fails a check clears them for the
		// whole menu. onlyLayers stays true only while every item is a design layer, so an empty
		// selection also leaves it true and disables most items.
		boolean stateItemEnabled = false;
		boolean swfEnabled = true;
		boolean videoEnabled = true;
		boolean moveEnabled = true;
		boolean resizeEnabled = true;
		boolean onlyLayers = true;

		IBaseMXMLModel baseModel = UIModel.getInstance().getCurrentBaseModel();
		ISelectionManager selectionManager = WorkspaceManager.getSelectionManager( baseModel );
		// The selection includes layers (with their children counted independently), invisible
		// items, masks and group children, but leaves out effects.
		ISelectionManager.SelectionFlags flags = new ISelectionManager.SelectionFlags();
		flags.layers = true;
		flags.layerChildren = ISelectionManager.SelectionFlags.LayerChilrenOptions.CHILDREN_INDEPENDENT;
		flags.invisible = true;
		flags.effects = false;
		flags.masks = true;
		flags.groupChildren = true;
		List<? extends IInstance> selection = selectionManager.getSelection( true, flags );
		// Set State needs exactly one selected item that is a component with at least one state; a
		// null or empty state list leaves it disabled.
		if( selection.size() == 1 ) {
			IInstance item = selection.get( 0 );
			if( item instanceof IComponentInstance ) {
				IComponentInstance selectedItem = (IComponentInstance) item;
				List<String> states = FCStates.getComponentStates( selectedItem );
				if( states != null && states.size() > 0 )
				{
					stateItemEnabled = true;
				}
			}
		}
		
		for( IInstance selItem : selection )
		{
			// Non-component items skip every component check and can only clear onlyLayers, which
			// happens when they are not design layers.
			if( !( selItem instanceof IComponentInstance )) {
				if(! (selItem instanceof IDesignLayer)) {
					onlyLayers = false;
				}
				continue;
			}

			IComponentInstance componentInstance = (IComponentInstance)selItem;
			IBaseMXMLItem baseItem = StatefulMXMLModelFactory.getBaseItem( selItem );
			PartialCompatibilityManager pcm = WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager();
			boolean incompatibleComponent = false;
			
			// A component that is also a design layer does not clear onlyLayers.
			if(! (selItem instanceof IDesignLayer)) {
				onlyLayers = false;
			}

			// With no compatibility manager, every component counts as compatible.
			if( pcm != null )
			{
				PartialCompatibilityManager.IsCompatibleResult pcmResult = pcm.isDefinitionCompatible( componentInstance );
				incompatibleComponent = (pcmResult == PartialCompatibilityManager.IsCompatibleResult.INCOMPATIBLE);
			}
			
			// Every selected component must be a VideoPlayer or a VideoDisplay. For example, a
			// VideoPlayer together with a Button disables all three video items.
			if( !componentInstance.isInstanceOf( "spark.components.VideoPlayer" ) &&
					!componentInstance.isInstanceOf( "spark.components.VideoDisplay" ) )
			{
				videoEnabled = false;
			}
			
			if( !componentInstance.isInstanceOf( "mx.controls.MovieClipSWFLoader" ) )
			{
				swfEnabled = false;
			}
			
			// Resize is narrowed here only for a compatible component that has a custom skin, a
			// component definition or is a Group. A Group needs a settable size, otherwise
			// ItemUtils.isResizable decides. Other components go straight to the manual-resize
			// check below.
			if( !incompatibleComponent && resizeEnabled &&
					( ItemUtils.itemUsesCustomSkin( componentInstance ) || 
					componentInstance.getComponentDefinition() != null || 
					componentInstance.isInstanceOf( "spark.components.Group" ) ) )
			{					
				resizeEnabled = (componentInstance.isInstanceOf( "spark.components.Group" ) && FCConstraintChecker.sizeSettable( componentInstance )) ||
								ItemUtils.isResizable( componentInstance );
			}
			
			// Once move or resize turns false it stays false, because these guards skip the later
			// checks for the rest of the selection.
			if( moveEnabled )
			{				
				moveEnabled = MoveEffectBar.canCreateManualMove( baseItem );
			}
			
			if( resizeEnabled )
			{
				resizeEnabled = ResizeEffectBar.canCreateManualResize( baseItem );
			}
		}
		
		// Every menu built here shares the single static _listener.
		ContextMenu menu = new ContextMenu( _listener );
		
		Menu videoControlMenu = menu.addSubMenu( ThermoMessages.getString( "TimelineEffects.videoControlMenu" ) );
		MenuItem videoMenuItem = menu.addItem( videoControlMenu, ThermoMessages.getString( "TimelineEffects.playVideo" ), Commands.playVideo.name() );
		// The video and SWF items need both their kind flag and a selection that is not only
		// layers.
		videoMenuItem.setEnabled( videoEnabled && !onlyLayers );
		videoMenuItem = menu.addItem( videoControlMenu, ThermoMessages.getString( "TimelineEffects.pauseVideo" ), Commands.pauseVideo.name() );
		videoMenuItem.setEnabled( videoEnabled && !onlyLayers );
		videoMenuItem = menu.addItem( videoControlMenu, ThermoMessages.getString( "TimelineEffects.stopVideo" ), Commands.stopVideo.name() );
		videoMenuItem.setEnabled( videoEnabled && !onlyLayers );
		
		menu.addSeparator();
		
		Menu swfControlMenu = menu.addSubMenu( ThermoMessages.getString( "TimelineEffects.swfControlMenu" ) );
		MenuItem swfMenuItem = menu.addItem( swfControlMenu, ThermoMessages.getString( "TimelineEffects.playSWF" ), Commands.playSWF.name() );
		swfMenuItem.setEnabled( swfEnabled && !onlyLayers );
		swfMenuItem = menu.addItem( swfControlMenu, ThermoMessages.getString( "TimelineEffects.stopSWF" ), Commands.stopSWF.name() );
		swfMenuItem.setEnabled( swfEnabled && !onlyLayers );
		swfMenuItem = menu.addItem( swfControlMenu, ThermoMessages.getString( "TimelineEffects.gotoAndPlaySWF" ), Commands.gotoAndPlaySWF.name() );
		swfMenuItem.setEnabled( swfEnabled && !onlyLayers );
		swfMenuItem = menu.addItem( swfControlMenu, ThermoMessages.getString( "TimelineEffects.gotoAndStopSWF" ), Commands.gotoAndStopSWF.name() );
		swfMenuItem.setEnabled( swfEnabled && !onlyLayers );
		
		menu.addSeparator();

		MenuItem stateItem = menu.addItem( ThermoMessages.getString( "TimelineEffects.setState" ), Commands.setState.name() );
		stateItem.setEnabled( stateItemEnabled );
		MenuItem propertyItem = menu.addItem( ThermoMessages.getString( "TimelineEffects.setProperty" ), Commands.setProperty.name() );
		propertyItem.setEnabled( !onlyLayers );
		
		menu.addSeparator();
		// Fade is the only effect item left enabled whatever the selection holds.
		menu.addItem( ThermoMessages.getString( "TimelineEffects.fade" ), Commands.fade.name() );
		MenuItem soundEffectItem = menu.addItem(ThermoMessages.getString( "TimelineEffects.soundEffect" ), Commands.playSound.name());
		soundEffectItem.setEnabled(!onlyLayers);

		menu.addSeparator();
		MenuItem moveItem = menu.addItem( ThermoMessages.getString( "TimelineEffects.move" ), Commands.move.name() );
		moveItem.setEnabled( moveEnabled && !onlyLayers );
		MenuItem resizeItem = menu.addItem( ThermoMessages.getString( "TimelineEffects.resize" ), Commands.resize.name() );
		resizeItem.setEnabled( resizeEnabled && !onlyLayers );
		MenuItem rotateItem = menu.addItem( ThermoMessages.getString( "TimelineEffects.rotate" ), Commands.rotate.name() );
		rotateItem.setEnabled(!onlyLayers);
		rotateItem = menu.addItem( ThermoMessages.getString( "TimelineEffects.rotate3D" ), Commands.rotate3D.name() );
		rotateItem.setEnabled(!onlyLayers);
		
		return menu;
	}
	
	/**
	 * Dispatches a picked item by parsing its command string with Commands.valueOf; a string that
	 * is not a constant name makes valueOf throw IllegalArgumentException out of itemSelected.
	 * Each case picks the EffectBar factory of the same kind.
	 */
	static private final ContextMenu.Listener _listener = new ContextMenu.Listener() {
		@Override
		public void itemSelected( String commandName, MenuItem item ) throws Exception
		{
			Commands command = Commands.valueOf( commandName );
			TimelineModel.IEffectBarFactory effectFactory = null;
			switch( command )
			{
				case setState:
					effectFactory = EffectBar.EffectFactoryType.SetState.factory;
					break;
				case setProperty:
					effectFactory = EffectBar.EffectFactoryType.SetProperty.factory;
					break;
				case fade:
					effectFactory = EffectBar.EffectFactoryType.Fade.factory;
					break;
				case move:
					effectFactory = EffectBar.EffectFactoryType.Move.factory;
					break;
				case resize:
					effectFactory = EffectBar.EffectFactoryType.Resize.factory;
					break;
				case rotate:
					effectFactory = EffectBar.EffectFactoryType.Rotate.factory;
					break;
				case rotate3D:
					effectFactory = EffectBar.EffectFactoryType.Rotate3D.factory;
					break;
				case playVideo:
					effectFactory = EffectBar.EffectFactoryType.PlayVideo.factory;
					break;
				case pauseVideo:
					effectFactory = EffectBar.EffectFactoryType.PauseVideo.factory;
					break;
				case stopVideo:
					effectFactory = EffectBar.EffectFactoryType.StopVideo.factory;
					break;
				case playSound:
					effectFactory = EffectBar.EffectFactoryType.PlaySound.factory;
					break;
				case playSWF:
					effectFactory = EffectBar.EffectFactoryType.PlaySWF.factory;
					break;
				case gotoAndPlaySWF:
					effectFactory = EffectBar.EffectFactoryType.GotoAndPlaySWF.factory;
					break;
				case stopSWF:
					effectFactory = EffectBar.EffectFactoryType.StopSWF.factory;
					break;
				case gotoAndStopSWF:
					effectFactory = EffectBar.EffectFactoryType.GotoAndStopSWF.factory;
					break;
				default:
					break;
			}
			
			// The default branch leaves the factory null, so no effect is added in that case.
			if( effectFactory != null )
			{
				TimelineModel.getInstance().addNewEffect( effectFactory );
			}
		}
	};
}
