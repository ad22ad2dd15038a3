package com.adobe.thermo.componentspanel;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;
import com.adobe.flexbuilder.codemodel.components.IComponentDescriptor;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.ExternalComponentCreator;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.util.IXMLConstants;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.fonts.FontMapCleaner;
import com.adobe.thermo.core.menus.ContextMenu;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.datacollections.DataCollectionsManager;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.modelquery.CodeModelQueries;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.undo.ThermoUndoFileAndDocManager;
import com.adobe.thermo.undo.ThermoUndoSystem;
import com.adobe.thermo.utils.CodeModelUtils;

import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Commands for the Components panel
 */
public class ComponentsCommands implements IRemoteObjectImplementation, ExternalComponentCreator.IExternalComponentCreator
{
	/**
	 * Commands to appear in the components panel context menu
	 *
	 */	
	private enum ComponentMenuCommands
	{
		/**
		 * The constant names double as menu command strings and are mapped back with valueOf, so
		 * renaming a constant changes the string the menu sends back.
		 */
		createNewComponent,
		newCustomComponent
	}
	
	/**
	 * These labels are read from the message bundle once, when the class loads, and become the
	 * default label text in setInitialComponentProperties.
	 */
	private static final String BUTTON 			= ThermoMessages.getString("Components.buttonLabel"); //$NON-NLS-1$
	private static final String RADIOBUTTON 	= ThermoMessages.getString("Components.radioButtonLabel"); //$NON-NLS-1$
	private static final String TOGGLEBUTTON 	= ThermoMessages.getString("Components.toggleButtonLabel"); //$NON-NLS-1$
	private static final String CHECKBOX 		= ThermoMessages.getString("Components.checkBoxLabel"); //$NON-NLS-1$


	/** The Commands singleton */
	public static ComponentsCommands getInstance() { 
		return instance; 
	}	
	/**
	 * Created eagerly when the class loads; the private constructor runs only here, so the creator
	 * is registered exactly once.
	 */
	private static ComponentsCommands instance = new ComponentsCommands();
	
	private ComponentsCommands()
	{
		// Registered under this class's fully qualified name.
		ExternalComponentCreator.addExternalCreator( ComponentsCommands.class.getName(), this );
	}

	/**
	 * Create an instance of the given component class. 
	 * @param classQName The class to create
	 * @throws ModelEditException 
	 */
	@Command @RemoteFunction("classQName")		 //$NON-NLS-1$
	public void createInstance( String classQName ) throws ModelEditException
	{
		// The -1.0 coordinates are ignored because createAtCenter is true; there is no skin, and
		// the component goes to the topmost visible insertion position.
		createInstance(classQName, null, true, -1.0, -1.0, true);
	}
	
	/**
	 * Create an instance of the given component class at the defined location in design-mode space
	 * @param inArguments an Array of arguments with [xloc, yloc, className]
	 */
	public void createComponentWithArguments(List<String>inArguments)
	{
		// Expects string arguments in the order [x, y, className]. A parse error, a missing
		// element or a failed creation is logged here and not passed on to the caller.
		try
		{
			double xLocation = Double.parseDouble((String)(inArguments.get(0)));
			double yLocation = Double.parseDouble((String)(inArguments.get(1)));
			String asClassName = (String)(inArguments.get(2));
			
			createInstance(asClassName, null, false, xLocation, yLocation, true);
		}
		catch (Exception e)
		{
			GlobalLog.logFatal("createComponentFailed", e); //$NON-NLS-1$
		}
	}
	
	/**
	 * 
	 * @param componentQualifiedName Component to instantiate
	 * @param skinQualifiedName skin with which to instantiate
	 * @param createAtCenter whether to create at center or at defined location
	 * @param xLocation x-location to create at
	 * @param yLocation y-location to create at
	 * @param insertAtTopmostPosition whether to insert at the topmost visible position or at the current insertion position
	 * @throws ModelEditException
	 */
	public void createInstance( String componentQualifiedName, String skinQualifiedName, boolean createAtCenter, double xLocation, double yLocation, boolean insertAtTopmostPosition ) throws ModelEditException
	{
		// The creation and the selection change share one transaction, so a single undo reverts
		// both; finally keeps begin and end paired even when creation throws.
		ThermoUndoSystem.getInstance().beginUndoTransaction( "cc.createInstance" ); //$NON-NLS-1$
		try 
		{
			IMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
			IInstance compInstance = ComponentsCommands.createInstance(model, componentQualifiedName, skinQualifiedName, createAtCenter, xLocation, yLocation, insertAtTopmostPosition);
			
			WorkspaceManager.getInstance().setSelection( model, compInstance );
		}
		finally
		{
			ThermoUndoSystem.getInstance().endUndoTransaction();
		}
	}
	
	// =================================================================================================================
	
	public static IComponentInstance createInstance(IMXMLModel model, String componentQualifiedName, String skinQualifiedName, boolean createAtCenter, double xLocation, double yLocation, boolean insertAtTopmostPosition) throws ModelEditException
	{
		// The insertion position is resolved before any edit is made.
		IDesignModel.IModelPosition insertionPosition =
			insertAtTopmostPosition ?
				model.getInsertionPositionProvider().getTopmostVisibleInsertionPosition()
				: model.getInsertionPositionProvider().getInsertionPosition();
		
		IDesignItem insertionParent = insertionPosition.parent();
		
		IComponentInstance compInstance = null;
		

		IDocument doc = model.getTextProvider().getDocument();
		// A nested transaction is opened only for documents hooked up for undo; the same flag
		// guards the matching end in finally.
		boolean isUndoable = ThermoUndoFileAndDocManager.getInstance().isDocumentHookedUpForUndo( doc );

		
		if ( isUndoable )
			ThermoUndoSystem.getInstance().beginUndoTransaction( "Component Instance Creation" );
		
		try
		{
			// Creation, initial properties and font embedding share one edit batch, so the
			// defaults arrive together with the new tag.
			model.beginEditBatch();
			try
			{
				// list-like components may get default data
				boolean shouldAddListData = false;
				// This class list must match the list branch in setInitialComponentProperties,
				// which adds data only when this flag is true.
				if ( componentQualifiedName.equals("spark.components.List") ||  //$NON-NLS-1$
					 componentQualifiedName.equals("spark.components.TabBar") || //$NON-NLS-1$
					 componentQualifiedName.equals("spark.components.ButtonBar") || //$NON-NLS-1$
					 componentQualifiedName.equals("spark.components.DropDownList") ||  //$NON-NLS-1$
					 componentQualifiedName.equals("spark.components.ComboBox") ) //$NON-NLS-1$
					 {
					shouldAddListData = DataCollectionsManager.getInstance().shouldAddDefaultDataToNewList( skinQualifiedName, model.getContext() );
				}

				// compInstance stays null when the parent is not an IInstanceHolder or newInstance
				// returns something other than an IComponentInstance.
				if (insertionParent instanceof IInstanceHolder)
				{
					IInstance instance = ((IInstanceHolder)insertionParent).newInstance( componentQualifiedName, insertionPosition );
					
					if (instance instanceof IComponentInstance)
					{
						compInstance = (IComponentInstance)instance;
						
						// Set the initial properties in the same edit batch
						setInitialComponentProperties(componentQualifiedName, skinQualifiedName, null, shouldAddListData, compInstance);
					}
					
					// Fonts are embedded for any non-null instance, including ones that are not
					// IComponentInstance.
					if ( instance != null )
						FontMapCleaner.embedFontsForItem(model, instance );
				}
			}
			finally
			{
				model.endEditBatch();
			}

			// Adjust geometry once the new component instance exists
			model.beginEditBatch();
			try
			{
				// xLocation and yLocation are used only when createAtCenter is false.
				if ( createAtCenter )
				{
					GeometryManager.placeAtCenter( compInstance );

				}
				else
				{
					// place the item at the given location
					GeometryManager.setXY( compInstance, xLocation, yLocation );
				}
			}
			finally
			{
				model.endEditBatch();
			}

			// Runs after the geometry batch has been closed, outside any edit batch.
			GeometryManager.fixupComponentBounds( compInstance );
		}
		finally
		{
			// Ends the transaction only if this method began it.
			if ( isUndoable )
				ThermoUndoSystem.getInstance().endUndoTransaction();
		}
		return compInstance;
	}

	// =================================================================================================================
	// Expected to be called within the same undo transaction as a creating the component instance in the model
	// (either after batching edits, or interactively)
	public static void setInitialComponentProperties(String componentQualifiedName, String skinQualifiedName, 
			String sourceProperty, boolean shouldAddListData, IComponentInstance compInstance) throws ModelEditException
	{
		// The skin is set before the per-class defaults; the scroll bar branch below also checks
		// whether a skin was given.
		if (skinQualifiedName != null)
		{
			// set Skin Class
			assert compInstance.hasProperty( "skinClass" ); //$NON-NLS-1$
			compInstance.setPropertyInAllStates( "skinClass", skinQualifiedName ); //$NON-NLS-1$
		}
		
		if (sourceProperty != null)
		{
			// first check source property
			assert compInstance.hasProperty( "source" ); //$NON-NLS-1$
			ItemUtils.setSourcePropertyAllStates( compInstance, sourceProperty );
		}
		
		// now all other properties

		// Set default property values for certain components
		if ( componentQualifiedName.equals("spark.components.Button"   ) ) {	 //$NON-NLS-1$
			// Only the first matching class name gets defaults; every class not listed here gets
			// none.
			compInstance.setPropertyInAllStates( "label", ComponentsCommands.BUTTON ); //$NON-NLS-1$
		} else if (	componentQualifiedName.equals("spark.components.ToggleButton" ) ) { //$NON-NLS-1$
			compInstance.setPropertyInAllStates( "label", ComponentsCommands.TOGGLEBUTTON ); //$NON-NLS-1$
		} else if (	componentQualifiedName.equals("spark.components.RadioButton" ) ) { //$NON-NLS-1$
			compInstance.setPropertyInAllStates( "label", ComponentsCommands.RADIOBUTTON ); //$NON-NLS-1$
		} else if (	componentQualifiedName.equals("spark.components.CheckBox" ) ) { //$NON-NLS-1$
			compInstance.setPropertyInAllStates( "label", ComponentsCommands.CHECKBOX ); //$NON-NLS-1$
		} else if (	componentQualifiedName.equals("spark.components.TextInput" ) ) { //$NON-NLS-1$
			// TextInput gets an explicit empty text value.
			compInstance.setPropertyInAllStates( "text", IXMLConstants.emptyString ); //$NON-NLS-1$
		} else if (	(componentQualifiedName.equals("spark.components.List" ) || //$NON-NLS-1$
				componentQualifiedName.equals("spark.components.TabBar" ) || //$NON-NLS-1$
				componentQualifiedName.equals("spark.components.ComboBox" ) || //$NON-NLS-1$
				componentQualifiedName.equals("spark.components.ButtonBar" ) ||  //$NON-NLS-1$
				componentQualifiedName.equals("spark.components.DropDownList" ) ) &&  shouldAddListData ) { //$NON-NLS-1$
			// special method to handle everything related to Lists
			DataCollectionsManager.getInstance().addDefaultDataToNewList(compInstance);
		} else if ( componentQualifiedName.equals("spark.components.HScrollBar") || componentQualifiedName.equals("spark.components.VScrollBar")) { //$NON-NLS-1$ //$NON-NLS-2$
			// only size the scroll bar when no skin is given
			if (skinQualifiedName == null)
			{
				// An unskinned horizontal bar becomes 200 x 15 and a vertical one 15 x 200.
				boolean horizontal = componentQualifiedName.equals("spark.components.HScrollBar"); //$NON-NLS-1$
				if ( horizontal )
					GeometryManager.setWidthHeight(compInstance, 200.0, 15.0, true);
				else
					GeometryManager.setWidthHeight(compInstance, 15.0, 200.0, true);
			}
			else
			{
				// With a skin, the size is left alone and only fixedThumbSize is set.
				compInstance.setPropertyInAllStates("fixedThumbSize", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else if ( componentQualifiedName.equals("spark.primitives.BitmapImage" ) ) { //$NON-NLS-1$
			compInstance.setPropertyInAllStates( "smooth", "true"  ); //$NON-NLS-1$ //$NON-NLS-2$
		} else if ( componentQualifiedName.equals("spark.components.VideoPlayer" ) || componentQualifiedName.equals("spark.components.VideoDisplay" ) ) { //$NON-NLS-1$ //$NON-NLS-2$
			compInstance.setPropertyInAllStates( "autoPlay", "false" ); //$NON-NLS-1$ //$NON-NLS-2$
			compInstance.setPropertyInAllStates( "scaleMode", "letterbox"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if ( componentQualifiedName.equals("mx.controls.MovieClipSWFLoader") ) { //$NON-NLS-1$
			compInstance.setPropertyInAllStates( "loadForCompatibility", IMXMLConstants.TRUE ); //$NON-NLS-1$
		}
	}
	
	/**
	 * Convert a component item descriptor as returned by codemodel querying
	 * to a qualified component name and skin pair
	 * @param compDescript
	 * @return String pair [ qname, skinName (may be null) ]
	 */
	public static String [] convertCompDescpritorToQnameAndSkin( 
			IComponentDescriptor compDescript)
	{
		// Both slots stay null when the class is not found in the code model.
		String[] ret = new String[2];
		String qname = compDescript.getFullyQualifiedClassName();
		boolean isCompSkin = false;

		// Code model queries run under the CMFactory lock.
		synchronized ( CMFactory.getLockObject() )
		{
			IClass skinClass = CodeModelQueries.getInstance().getCodeModelClassByName( qname );
			if ( skinClass == null )
				return ret;
			isCompSkin = skinClass.isInstanceOf( "spark.components.supportClasses.Skin" ); //$NON-NLS-1$
		}
		// A non-skin class maps to [qname, null]; a Skin subclass maps to [host component class,
		// skin qname].
		if ( ! isCompSkin )
		{
			ret [ 0 ] = qname;
			ret [ 1 ] = null;
		}
		else
		{
			
			String hostComponentClassName;
			// The lock was released after the first check, so the class is looked up again under a
			// fresh lock.
			synchronized ( CMFactory.getLockObject() )
			{
				IClass skinClass = CodeModelQueries.getInstance().getCodeModelClassByName( qname );
				assert ( skinClass.isInstanceOf( "spark.components.supportClasses.Skin" ) ); //$NON-NLS-1$
				
				hostComponentClassName = CodeModelUtils.getHostComponentClass(skinClass);
			}
			ret[ 0 ] = hostComponentClassName;
			ret[ 1 ] = qname;
		}
		return ret;
	}
	
	/**
	 * Called from flashland when a context menu is requested from the components panels
	 * 
	 * @param x  mouse x coordinate 
	 * @param y coordinate of mouse click
	 * @param componentName class name as reported by codemodel
	 * @param componentId
	 * @param isOverComponent whether the click was over a component or not
	 */
	@RemoteFunction 
	public void componentsContextMenu( double x, double y, String componentName, String componentId, Boolean isOverComponent)
	{
		ContextMenu.Listener listener = new ContextMenu.Listener()
		{
			public void itemSelected( String commandStr, MenuItem item ) throws Exception
			{
				// valueOf throws IllegalArgumentException for a string that does not match a
				// constant.
				ComponentMenuCommands command = ComponentMenuCommands.valueOf( commandStr );	
				switch ( command )
					{
						case createNewComponent:
						{
							// Creates the component with the default placement, then switches back
							// to the select tool.
							createInstance( componentName );
							UIModel.getInstance().setCurrentTool(Integer.toString(UIModel.SELECT_TOOL));
						}
						break;
					}
			}
		};		
		ContextMenu menu = new ContextMenu( listener );
		
		// isOverComponent is unboxed here, so it must be non-null whenever componentName is
		// non-null.
		if ( componentName != null && isOverComponent )
		{
			menu.addItem( ThermoMessages.getString("Components.mnuCreateNewComponent"), ComponentMenuCommands.createNewComponent.name() ); //$NON-NLS-1$
			menu.addSeparator();
		}
				
		// Coordinates are truncated to int; for example, 10.7 becomes 10.
		menu.show( (int) x, (int) y ); 
	} 
	
	@RemoteFunction @Command
	/**
	 * Toggles auto-sizing of the component root within an undo transaction
	 * 
	 * @param model
	 * @param autoSizeBounds
	 */
	public void setAutoSizeBounds( IBaseMXMLModel model, boolean autoSizeBounds )
	{
		IComponentInstance instance = null;
		// Returns without doing anything when the root is not an IComponentInstance or auto-size
		// is already in the requested state.
		if ( model.getRootItem() instanceof IComponentInstance )
			instance = (IComponentInstance) model.getRootItem();	
		if ( instance == null )
			return;
		
		if ( autoSizeBounds == ItemUtils.hasManagedBounds( instance ) )
			return;

		ThermoUndoSystem.getInstance().beginUndoTransaction("auto size component bounds"); //$NON-NLS-1$
		
		// toggleAutoSize flips the current state; the equality check above ensures the flip
		// reaches the requested value.
		ArtBoardPart.getCurrentInstance().toggleAutoSize();

		if ( autoSizeBounds ) {
			// setClipBounds opens its own transaction, which nests inside this one.
			setClipBounds( model, false ); // auto-size and clip are mutually exclusive
		}
		
		ThermoUndoSystem.getInstance().endUndoTransaction();
	}
	
	@RemoteFunction @Command
	/**
	 * Handles the undoable bits of setting clip bounds, including setting the property for the model
	 *
	 */
	public void setClipBounds( IBaseMXMLModel model, boolean clip )
	{
		// Turning clipping on is refused while auto-size is on; turning it off is always allowed.
		if ( clip && UIModel.getInstance().getAutoSizeComponent() )
		{
			GlobalLog.log( "Cannot have autosize component with clipping set." ); //$NON-NLS-1$
			return;
		}
		
		ThermoUndoSystem.getInstance().beginUndoTransaction("clip component bounds"); //$NON-NLS-1$
		
		UIModel.getInstance().setClipComponent( clip );
		
		// The UI model and the active surface are updated even when model is null.
		ArtBoardPart.getCurrentInstance().getActiveSurface().setClipComponent( clip );
		
		if ( model != null )
		{
			// Assumes the model root is an IComponentInstance.
			IComponentInstance componentRoot = (IComponentInstance) model.getRoot() ;	
			try 
			{
				if ( clip )
					componentRoot.setPropertyInAllStates( "clipAndEnableScrolling", IMXMLConstants.TRUE );  //$NON-NLS-1$
				else
				{
					// clearing the property restores its default
					componentRoot.setPropertyInAllStates( "clipAndEnableScrolling", (String) null  );  //$NON-NLS-1$
				}
			} catch (ModelEditException e) 
			{
				GlobalLog.log( "Error Toggling clipAndEnable", e); //$NON-NLS-1$
			}
		}
		
		ThermoUndoSystem.getInstance().endUndoTransaction();
	}
	
	
	/**
	 * Set the resizability attribute and update the root width/height if on
	 * 
	 * @param model model whose root is a Skin or Group
	 * @param resizable
	 * @throws ModelEditException
	 */
	public static void setResizability( IBaseMXMLModel model, boolean resizable ) throws ModelEditException
	{
		assert _dbg_isComponent( model );
		// Nothing changes if the flag already has the requested value.
		if ( resizable == ItemUtils.isResizable( model ) )
		{
			System.out.println( "resizability alredy set" ); //$NON-NLS-1$
			return;
		}
		
		FloatRectangle naturalSize = null;
		if ( resizable )
		{
			// Content bounds across all states give a fixed width and height that fit every state.
			naturalSize = ArtBoardPart.getCurrentInstance().getAutoBoundsManager().getContentBoundsAcrossAllStates();
		}	
		
		doSetResizability( model, resizable, naturalSize );
	}


	private static void doSetResizability(IBaseMXMLModel model,
			boolean resizable, FloatRectangle naturalSize )
			throws ModelEditException
	{
		IComponentInstance rootTag = (IComponentInstance) model.getRoot();
		assert ( rootTag.isInstanceOf( "spark.components.supportClasses.Skin" ) || rootTag.isInstanceOf( "spark.components.Group" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		
		// The flag lives as a private attribute in the flashcatalyst namespace; width and height
		// are then written in all states, or cleared so they return to their defaults.
		rootTag.setPrivateAttribute( "http://ns.adobe.com/flashcatalyst/2009", "resizable", Boolean.toString( resizable ) ); //$NON-NLS-1$ //$NON-NLS-2$
		if ( resizable )
		{
			// naturalSize must be non-null whenever resizable is true.
			rootTag.setPropertyInAllStates( "width", Float.valueOf( naturalSize.width ) ); //$NON-NLS-1$ 
			rootTag.setPropertyInAllStates( "height", Float.valueOf( naturalSize.height ) ); //$NON-NLS-1$
		}
		else
		{
			rootTag.setPropertyInAllStates( "width", (String) null ); //$NON-NLS-1$ 
			rootTag.setPropertyInAllStates( "height", (String) null ); //$NON-NLS-1$
		}
	}
	
	/**
	 * Used only inside an assert. It compares exact class names, so a subclass of Group or Skin
	 * fails here, although the isInstanceOf check in doSetResizability accepts it.
	 */
	private static boolean _dbg_isComponent( IBaseMXMLModel model )
	{
		IInstance rootInstance = ( IInstance ) model.getRoot();
		String asClass = rootInstance.getAsClass();
		if ( !asClass.equals( "spark.components.Group" ) && !asClass.equals( "spark.components.supportClasses.Skin" ) ) //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		return true;
	}
	
	/**
	 * This is only called during the initial setting (assumes all other bounds are undefined).
	 * 
	 * @param model
	 * @param resizable
	 * @param naturalSize 
	 * @throws ModelEditException 
	 */
	public static void setInitialResizability( IBaseMXMLModel model, boolean resizable, FloatRectangle naturalSize ) throws ModelEditException
	{
		// Writes width and height with setProperty rather than in all states, and changes nothing
		// when resizable is false.
		IComponentInstance rootTag = (IComponentInstance) model.getRoot();
		assert ( rootTag.isInstanceOf( "spark.components.supportClasses.Skin" ) || rootTag.isInstanceOf( "spark.components.Group" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		
		if ( resizable )
		{
			rootTag.setProperty( "width", Float.valueOf( naturalSize.width ) ); //$NON-NLS-1$ 
			rootTag.setProperty( "height", Float.valueOf( naturalSize.height ) ); //$NON-NLS-1$
		}		
	}
		
}
