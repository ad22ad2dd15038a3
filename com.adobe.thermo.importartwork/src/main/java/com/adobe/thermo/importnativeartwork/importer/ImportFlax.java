/*
 * Converts a parsed XML artwork document (m_xmlRoot) into graphics markup streamed through the
 * inherited m_xmlWriter. insertElementsIntoXML first indexes the Library by id, then walks Scene
 * and timelines elements. importScene and importLayer handle layer groups, layers and masking, and
 * importChildren dispatches each Frame child to the shape, bitmap, text, group and instance
 * writers, which recurse back into importScene for library items. An ImportContext, copied at each
 * level, carries name, visibility, transform, alpha, blend mode, mask and effects state downward.
 * Two shared counters track written nodes and BitmapImage elements left open to receive a mask.
 */
package com.adobe.thermo.importnativeartwork.importer;

import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;
import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.INamespaceHelper;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.project.IFlexProject;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.flexide.fonts.IFontResolveHandler;
import com.adobe.flexide.mxml.core.utils.SimpleXMLWriter;
import com.adobe.thermo.importfxg.Defs;
import com.adobe.thermo.importfxg.FXGImporter;
import com.adobe.thermo.importfxg.FXGTags;
import com.adobe.thermo.importnativeartwork.ui.IImportProgressListener;
import com.adobe.thermo.utils.TextUtils;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ImportFlax extends ImportXMLBase
{	
    public static final String FXG_NAMESPACE = "http://ns.adobe.com/fxg/2008";
    
    /**
     * Maps an id attribute to its element, filled by parseLibraryItems from the Library and any
     * nested Folder or Library. Because HashMap.put replaces, a later element with a duplicate id
     * wins. Every later lookup by id (instances, bitmaps, getElementsByID) reads only this map.
     */
    protected Map<String,Element> m_LibraryItems;
    /**
     * Ids of indexed elements that have LayerGroup children. containsMultiplePages reads its size.
     */
    protected List<String>        m_PageIds;
    /**
     * Ids of indexed elements without LayerGroup children, collected alongside m_PageIds.
     */
    protected List<String>        m_SymbolIds;
    protected Boolean             m_ImportContentAsStates;
    /**
     * Incremented once per written shape, bitmap, text, item instance or symbol instance.
     * importContentAsArtwork writes a fallback image when it stays zero, and importScene compares
     * its value before and after a masked layer to see whether that layer produced anything.
     */
    protected int                 m_NumChildNodesImported = 0;
    /**
     * Number of BitmapImage elements started but not yet ended because the next layer will write a
     * mask into them. closeElementsLeftOpen ends them and brings this back to zero, and the mask
     * branch of importScene zeroes it and ends the element itself.
     */
    private int                   m_NumElementsLeftOpen = 0;
    
	/**
	 * Passed to each FlaxTextImport so Text elements can resolve their fonts.
	 */
	protected IFontResolveHandler m_fontHandler;
	
	/**
	 * One entry per Bitmap whose library entry gives no file path: the layer name from the
	 * context, or the empty string. A layer with several such bitmaps appears several times.
	 */
	protected List<String> m_emptyLayers; 
    
	/**
	 * The collections start empty and are filled only when insertElementsIntoXML indexes the
	 * library, so the page and symbol queries return nothing useful before that runs.
	 */
	public ImportFlax(String inputString, IFile destFile, String assetFolderName, IFlexProject inProject, 
                      IFontResolveHandler fontHandler, IImportProgressListener progressListener)
			                                                               throws ImportException
	{
		super(inputString, destFile, assetFolderName, inProject, progressListener);		
		m_LibraryItems = new HashMap<String, Element>();
		m_PageIds = new ArrayList<String>();
		m_SymbolIds = new ArrayList<String>();
		m_fontHandler = fontHandler;
		
		m_emptyLayers = new ArrayList<String>();
		
		m_ImportContentAsStates = true;
	}

	/**
	 * Overrides finalize with an empty body and no call to super.finalize, so no base-class
	 * finalization runs for instances of this class.
	 */
	@Override
	protected void finalize()
	{
	}

	// empty layers are skipped when creating graphics content
	// this returns the number of those empty layers
	public int getEmptyLayerCount() {
		// Counts entries, not distinct names, so duplicates are included.
		return m_emptyLayers.size();
	}
	
	// empty layers are skipped when creating graphics content
	// this returns an iterator for those empty layers
	public Iterator<String> getEmptyLayers() {
		return m_emptyLayers.iterator();
	}
	
	/* (non-Javadoc)
	 * @see com.adobe.thermo.importnativeartwork.importer.ImportXMLBase#defineNamespace(com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel, com.adobe.flexbuilder.mxmlmodel.INamespaceHelper)
	 */
	@Override
	protected void defineNamespace(IStatefulMXMLModel model,
			INamespaceHelper helper) 
	{
		// Nothing is declared when no document root was parsed.
		if (m_xmlRoot != null) 
		{
            // When the model root already binds a namespace, its existing prefix is adopted into
            // the matching m_*Prefix field, so later output written with these fields uses that
            // binding. Otherwise the namespace is declared with the prefix currently held in the
            // field. The same rule is applied to the four namespaces in turn.
            String nsPrefix = model.getRoot().getTag().findPrefix(m_appNamespace);
            if (nsPrefix == null)
            {
                XMLName appAttrName = new XMLName(m_appNamespace, IMXMLConstants.emptyString);
                model.getRoot().getTag().ensureNamespaceHasPrefix(appAttrName, model, m_appPrefix, false);
            }
            else
            {
                m_appPrefix = nsPrefix;
            }            

            nsPrefix = model.getRoot().getTag().findPrefix(m_graphicsNamespace);
            if (nsPrefix == null)
            {
                XMLName appAttrName = new XMLName(m_graphicsNamespace, IMXMLConstants.emptyString);
                model.getRoot().getTag().ensureNamespaceHasPrefix(appAttrName, model, m_graphicsPrefix, false);
            }            
            else
            {
                m_graphicsPrefix = nsPrefix;
            }
            
            // This design-time namespace carries the userLabel attributes and is bound to
            // m_commonPrefix.
            nsPrefix = model.getRoot().getTag().findPrefix("http://ns.adobe.com/fxg/2008/dt");
            if (nsPrefix == null)
            {
                XMLName appAttrName = new XMLName("http://ns.adobe.com/fxg/2008/dt", IMXMLConstants.emptyString);
                model.getRoot().getTag().ensureNamespaceHasPrefix(appAttrName, model, m_commonPrefix, false);
            }            
            else
            {
                m_commonPrefix = nsPrefix;
            }        
            
            nsPrefix = model.getRoot().getTag().findPrefix(m_languageNamespace);
            if (nsPrefix == null)
            {
                XMLName appAttrName = new XMLName(m_languageNamespace, IMXMLConstants.emptyString);
                model.getRoot().getTag().ensureNamespaceHasPrefix(appAttrName, model, m_languagePrefix, false);
            }            
            else
            {
                m_languagePrefix = nsPrefix;
            }
		}		
	} // end of defineNamespace()

    /* (non-Javadoc)
     * @see com.adobe.thermo.importnativeartwork.importer.ImportXMLBase#defineNamespace(com.adobe.flexide.mxml.core.utils.SimpleXMLWriter, com.adobe.flexbuilder.mxmlmodel.INamespaceHelper)
     */
    @Override
    protected void defineNamespace(SimpleXMLWriter xmlWriter,
            INamespaceHelper helper) 
    {       
        // Declares the same four namespaces on the writer, using whatever prefixes the fields hold
        // at this point, including any adopted by the model-based overload.
        if (m_xmlRoot != null) 
        {
            xmlWriter.defineNamespace(m_appPrefix, m_appNamespace);
            xmlWriter.defineNamespace(m_languagePrefix, m_languageNamespace);
            xmlWriter.defineNamespace(m_graphicsPrefix, m_graphicsNamespace);
            xmlWriter.defineNamespace(m_commonPrefix, "http://ns.adobe.com/fxg/2008/dt");
        }
    } // end of defineNamespace()

    /* (non-Javadoc)
	 * @see com.adobe.thermo.importnativeartwork.importer.ImportXMLBase#insertElementsIntoXML(org.w3c.dom.Element)
	 */
	@Override
	protected void insertElementsIntoXML(Element node) throws ModelEditException, IOException
	{
		// pre-process Library to index the library items by id
		parseLibraryItems(getLibraryFolder());
		
		// Only direct Scene and timelines children of node are imported. The library must already
		// be indexed, because instance and bitmap lookups read m_LibraryItems.
		importContentAsArtwork(node);
	}

	/**
	 * Imports the scenes and timelines of the document as artwork.
	 * 
	 * @param element
	 */
	private void importContentAsArtwork(Element element)
	                                              throws ModelEditException,
                                                         IOException
	{
        // Scenes are imported with a null context, so nothing is inherited at the top level. Other
        // element names are ignored.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) 
        {
            if (node.getNodeType() == Node.ELEMENT_NODE) 
            {
                Element el = (Element)node;
                if (el.getNodeName().equals("Scene"))
                    importScene(el, null);
                else if (el.getNodeName().equals("timelines"))
                    importTimelines(el);
            }
        }        
        
        // Fallback when no node was written at all: the library entry whose id is the literal
        // string "1" is looked up, and if it yields a path a single BitmapImage for it is written.
        if (m_NumChildNodesImported == 0)
        {
        	// create an empty BitmapImage tag for imported assets
        	String bitmapSource = getMediaBitsPath("1");
        	
        	// getMediaBitsPath returns the same IMXMLConstants.emptyString instance when the entry
        	// or its path is missing, so this identity test detects that case.
        	if (bitmapSource != IMXMLConstants.emptyString)
        	{
	            m_xmlWriter.startElement(m_graphicsNamespace, "BitmapImage");
	            m_xmlWriter.addAttribute(null, "source", ItemUtils.processSetSource(bitmapSource));            
	            m_xmlWriter.addAttribute(null, "smooth", IMXMLConstants.TRUE);
	            m_xmlWriter.endElement();
        	}
        }
	} // end of importContentAsArtwork()
	        
    /**
     * Walks one scene, timeline or layer group. LayerGroup children become wrapper elements with
     * recursive import, and Layer children go through the masking rules. The local mask state
     * below links consecutive Layer siblings only.
     */
    private void importScene(Element element, ImportFlax.ImportContext parentContext)
                                                          throws ModelEditException,
                                                                 IOException
    {
		// Becomes true only after a masked="true" layer wrote at least one node, and is cleared
		// once a following mask layer has used it. maskTransform holds the offset taken from that
		// masked layer's bitmap.
		Boolean inMaskedLayer = false; // note that we're in a layer that uses masking
		AffineTransform maskTransform = null;
		
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) 
        {
            if (node.getNodeType() == Node.ELEMENT_NODE) 
            {
                Element el = (Element)node;
                if (el.getNodeName().equals("LayerGroup"))
                {
                	// Any BitmapImage still pending from an earlier masked layer is ended first,
                	// so the new wrapper becomes its sibling and not its child.
                	closeElementsLeftOpen();
                	// The copy keeps the parent's state name, so stateNameIsSet holds only when
                	// the caller's context already carried one.
                	ImportContext childContext = new ImportContext(parentContext);
                	
                	// make sure states context is passed to child context
                	
                	String stateName = ImportXMLHelper.getAttribute(el, "name");
                	// Visibility defaults to true, and only the value false in any letter case
                	// hides the group. For example "FALSE" hides it, while "no" leaves it visible.
                	boolean visible = true;
                	String visibleStr = ImportXMLHelper.getAttribute(el, "visible");
                	if (visibleStr != null)
                		visible = !visibleStr.equalsIgnoreCase(IMXMLConstants.FALSE);
                	
                	// narrowing the context or just leave it as is
                	if (childContext.stateNameIsSet())
                	{
		                m_xmlWriter.startElement(m_graphicsNamespace, "Group");
	                	m_xmlWriter.addAttribute(null, "includeIn", childContext.getStateName());
	                	m_xmlWriter.addAttribute(null, "visible", Boolean.toString(visible));
	     
	                	if (stateName != null && !stateName.equals(IMXMLConstants.emptyString))
	                		m_xmlWriter.addAttribute(null, "name", stateName);
                	}
                	else 
                	{			
		                m_xmlWriter.startElement(m_languageNamespace, "DesignLayer");
		                
		        		if (! visible)
		        			m_xmlWriter.addAttribute(null, "visible", Boolean.toString(visible));
	
		                if (stateName != null && !stateName.equals(IMXMLConstants.emptyString))
		                {			
		                    // Declares the design-time prefix on this element so the userLabel
		                    // attribute that follows can be written with it.
		                    m_xmlWriter.defineInheritedNamespace(m_commonPrefix, "http://ns.adobe.com/fxg/2008/dt");
		                    m_xmlWriter.addAttribute("http://ns.adobe.com/fxg/2008/dt", "userLabel", stateName);
		                }
                	}
            		
        			// The recursion ends with closeElementsLeftOpen, so any element left open
        			// inside has already been ended when endElement below closes this wrapper.
        			importScene(el, childContext);
        			
        			m_xmlWriter.endElement();
                }
                else if (el.getNodeName().equals("Layer"))
                {
                	Element layer = el;
                	String attrMask = ImportXMLHelper.getAttribute(layer, "mask");
                	String attrMasked = ImportXMLHelper.getAttribute(layer, "masked");
                	
                	// The mask branch runs only directly after a masked layer that left an element
                	// open. A mask="true" layer with no such layer before it falls through to the
                	// plain import below.
                	if (attrMask != null && inMaskedLayer && m_NumElementsLeftOpen > 0 && attrMask.equals(IMXMLConstants.TRUE)) 
                	{
                		// this layer is "above" and supposed to mask the previous layer
                		ImportContext childContext = new ImportContext(parentContext);
                		// Shifts the mask content into the masked bitmap's coordinates. For
                		// example, if the bitmap's matrices amount to a translation of (100, 50),
                		// the mask content gets (-100, -50).
                		if (maskTransform != null)
                			childContext.setTransform(maskTransform);
                		
                		// Group>mask>Group>Graphic
                		m_NumElementsLeftOpen = 0; // the masked element is closed below
                		// The mask element is started while the masked layer's BitmapImage is
                		// still open, so it becomes a child of that image.
                		m_xmlWriter.startElement(m_graphicsNamespace, "mask");
                		
                		if (childContext.stateNameIsSet()) 
	                		m_xmlWriter.addAttribute(null, "includeIn", childContext.getStateName());
                		
                		// Clearing inherited visibility and instance visibility keeps them from
                		// hiding the mask. importLayer still sets visible from this layer's own
                		// attribute. inLayerMask makes importShape write a translation as x and y
                		// and skip the later matrix element.
                		childContext.setVisible(null);
                		childContext.setInstanceVisibility(null);
                		childContext.setInLayerMask(true);
                		
                		// wrap the mask content in a group
                		m_xmlWriter.startElement(m_graphicsNamespace, "Group");
                		importLayer(layer, childContext);

                		// close the group, the mask and the masked element left open
                		m_xmlWriter.endElement();
                		// The three ends close, in order, the wrapping Group, the mask, and the
                		// BitmapImage left open by the masked layer.
                		m_xmlWriter.endElement();
                		m_xmlWriter.endElement();
                		
                		// Cleared so a second mask layer in a row falls through to a plain import
                		// instead of closing elements it did not open.
                		inMaskedLayer = false;
                	}
                	else if (attrMasked != null && attrMasked.equals(IMXMLConstants.TRUE))
                	{
                		// this layer is underneath and supposed to be masked by the above layer
                		closeElementsLeftOpen();
                		// leaveElementOpen tells importBitmap to keep this layer's BitmapImage
                		// open and count it in m_NumElementsLeftOpen, ready for the next layer's
                		// mask.
                		ImportContext childContext = new ImportContext(parentContext);
                		childContext.setLeaveElementOpen(true);
                		
                		int numChildNodes = m_NumChildNodesImported;
                		
                		// just import the graphic and store the mask
                		importLayer(layer, childContext);

                		AffineTransform transform = new AffineTransform();
						// Only the first Bitmap in the first Frame supplies the offset. Its Matrix
						// children are gathered onto an identity transform.
						Node frameNode = ImportXMLHelper.getFirstChildOfType(layer, "Frame");
						if (frameNode != null)
						{
							Node matteNode = ImportXMLHelper.getFirstChildOfType(frameNode, "Bitmap");
							if (matteNode != null) {
								gatherAffineTransforms(transform, (Element) matteNode);
								
								// create this as the mask for the next Layer
								maskTransform = new AffineTransform();
								// Only the translation part is kept and negated. The scale or
								// rotation of the bitmap's matrices is dropped.
								maskTransform.setToTranslation(-transform.getTranslateX(), -transform.getTranslateY());
							}
						}
                		
                		int numChildNodes2 = m_NumChildNodesImported;
                		// inMaskedLayer is true only when this layer added at least one node (for
                		// example 4 before and 5 after). The mask branch above closes three
                		// elements, and only when this is true and an element is still left open,
                		// so it never closes an element this layer did not open.
                		if (numChildNodes2 > numChildNodes)
                			inMaskedLayer = true;
                		else
                			inMaskedLayer = false;
                	}
                	else 
                	{
                		// just import this layer
                		closeElementsLeftOpen();
                		// A plain layer receives the caller's context unchanged, and importLayer
                		// makes its own copy.
                		importLayer(el, parentContext);
                	}
                }
            }
        }
        // Ends any element still pending at the end of this scene, so nothing left open escapes
        // into the caller's siblings or past the caller's end tag.
        closeElementsLeftOpen();
    } // end of importScene()
    
    /**
     * Imports the layer's direct Frame children only (recursive is false), in document order. A
     * single context is shared by all frames of the layer.
     */
    private void importLayer(Element element, ImportFlax.ImportContext parentContext)
                                          throws ModelEditException,
                                                 IOException
    {
    	boolean recursive = false;
    	List<Node> frameList = ImportXMLHelper.getChildElementsArray(element, "Frame", recursive);
    	
    	String name = ImportXMLHelper.getAttribute(element, "name");
    	boolean visible = true;
    	String visibleStr = ImportXMLHelper.getAttribute(element, "visible");
    	if (visibleStr != null)
    		visible = !visibleStr.equalsIgnoreCase(IMXMLConstants.FALSE);
    	
    	// The layer name becomes the parent name, which the bitmap, group and text writers emit as
    	// userLabel. visible is always set here, overriding any inherited value.
    	ImportContext currentContext = new ImportContext(parentContext);
    	if (name != null && !name.equals(IMXMLConstants.emptyString))
    		currentContext.setParentName(name);
    	currentContext.setVisible(visible);
    	
    	for (Iterator<Node> frameIterator = frameList.iterator(); frameIterator.hasNext();) {
    		Element frame = (Element) frameIterator.next();
    		// importEffects replaces the context's effects only when the frame has an Effects
    		// child, so a frame without one keeps the previous frame's effects list.
    		importEffects(frame, currentContext);
    		importChildren(frame, currentContext);
    	}
    }
    
    private void importTimelines(Element element)
    									throws ModelEditException, 
    										   IOException
    {
    	// Each Timeline child is imported as its own scene with no inherited context.
    	for (Iterator<Node> timelineIterator = ImportXMLHelper.getChildElements(element, "Timeline"); timelineIterator.hasNext();) {
    		Element timeline = (Element) timelineIterator.next();
    		importScene(timeline, null);
    	}
    }
    
    /**
     * Writes a Group in this order: userLabel, alpha, blend mode, visibility, then position or
     * transform, then the children, and finally the end tag.
     */
    private void importGroup(Element element, ImportContext context)
                                                          throws ModelEditException,
                                                                 IOException
    {
    	m_xmlWriter.startElement(m_graphicsNamespace, "Group");

		ImportContext currentContext = new ImportContext(context);

    	if (currentContext != null) 
    	{
    		if (currentContext.parentNameIsSet())
    			m_xmlWriter.addAttribute("http://ns.adobe.com/fxg/2008/dt", "userLabel", currentContext.getParentName());
    		// importColorTransform multiplies the context alpha by the element's own
    		// multiplyAlpha. For example, 0.5 and 50 give alpha 0.25.
    		if (currentContext.alphaIsSet()) 
    			importColorTransform(element, currentContext);
    		if (currentContext.blendModeIsSet())
    			importBlendMode(element, currentContext);
    	}
    	writeVisibility(currentContext);
    	
    	// this comes after all the other graphic attributes
    	// if we have instance transforms within context, use those
    	if (currentContext.transformIsSet()) {
    		// combine the instance transform with the group's own matrix
		    gatherAffineTransforms(currentContext.getTransform(), (Element) element);
		    // A pure translation is written as x and y attributes and resets the transform to
		    // identity, so writeMatrix writes nothing. Any other transform is written as a
		    // transform child element before the children.
		    if (currentContext.getTransform().getType() == AffineTransform.TYPE_TRANSLATION)
		    	writeMatrixTopLeft(currentContext.getTransform());
		    else
		    	writeMatrix(currentContext.getTransform());
		    // Cleared so the children inside this group do not apply the instance transform a
		    // second time.
		    currentContext.setTransform(null);
    	} else {
    		// With no inherited transform, only the element's own translation and its
    		// ColorTransformation alpha are written.
    		importTransforms(element, true);
    	}

    	importChildren(element, currentContext);

    	m_xmlWriter.endElement();
    } // end of importGroup()
    
    /**
     * Elements with other names are skipped. Bitmap is not in the closing list because
     * importBitmap closes pending elements itself after resolving its path.
     */
    private void importChildren(Element element, ImportContext context) throws ModelEditException, IOException
    {  	
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) 
        {
            if (node.getNodeType() == Node.ELEMENT_NODE) 
            {
                Element el = (Element)node;
                // a bitmap left open for a mask is closed before other content starts, while it is still on top
                if (el.getNodeName().matches("Text|ItemInstance|SymbolInstance|Shape|Group"))
                    closeElementsLeftOpen();
                if (el.getNodeName().equals("Bitmap"))
                    importBitmap(el, context);
                else if (el.getNodeName().equals("Text"))
                    importText(el, context);
                else if (el.getNodeName().equals("ItemInstance"))
                    importItemInstance(el, context);
                else if (el.getNodeName().equals("SymbolInstance"))
                    importSymbolInstance(el, context);
                else if (el.getNodeName().equals("Shape"))
                    importShape(el, context);
                else if (el.getNodeName().equals("Group"))
                    importGroup(el, context);
                else
                	continue;
            }
        }        
    }
    
    /**
     * Ends each pending element and leaves the counter at zero, and does nothing when the counter
     * is already zero. It must run before content that should not become a child of a pending
     * BitmapImage.
     */
    private void closeElementsLeftOpen() throws IOException
    {
    	while (m_NumElementsLeftOpen > 0) {
    		m_xmlWriter.endElement();
    		m_NumElementsLeftOpen--;
    	}
    }
    
    /**
     * Looks at direct children in document order and returns true at the first ShapePath that
     * comes after a Stroke. For example, Stroke then ShapePath gives true, while ShapePath then
     * Stroke gives false.
     */
    private boolean isOpenPath(Element element)
    {    	
    	boolean foundStroke = false;
    	
    	for (Iterator<Node> pathIterator = ImportXMLHelper.getChildElements(element); pathIterator.hasNext();) {
    		Element path = (Element) pathIterator.next();
    		if (path.getNodeName().equals("Stroke"))
    			foundStroke = true;
    		else if (path.getNodeName().equals("ShapePath") && foundStroke)
    			return true;
    	}
    	
    	return false;
    }
    
    /**
     * Writes one Path element for a Shape. Its data is built from MoveTo, LineTo and Cubic
     * children of the ShapePath elements, followed by the transform, fill and stroke, and the
     * shape is counted.
     */
    private void importShape(Element element, ImportFlax.ImportContext parentContext) 
                                                          throws ModelEditException,
                                                                 IOException
    {
    	// A shape with any Path child produces no output and is not counted.
    	Iterator<Node> pathIterator = ImportXMLHelper.getChildElements(element, "Path");
    	
    	// skip shapes that contain Path children
    	if (pathIterator.hasNext())
    		return;
    	
		ImportContext context = new ImportContext(parentContext);

		// are we in an image mask?
		boolean inMask = false;
		if (context != null && context.inLayerMaskIsSet())
			inMask = context.getInLayerMask();
		
    	m_xmlWriter.startElement(m_graphicsNamespace, "Path");
    	
    	writeVisibility(context);
		
		// Inside a mask, a translation becomes x and y through writeMatrixXY. Outside a mask, a
		// translation becomes x and y through writeMatrixTopLeft, and any other transform stays in
		// the context for the writeMatrix call after the data attribute. That later call is
		// skipped for masks.
		if (context != null && context.transformIsSet()) {
	    	// combine the instance transform with the shape's own matrix
		    gatherAffineTransforms(context.getTransform(), (Element) element);
		    if (inMask) 
		    	writeMatrixXY(context.getTransform());
		    else if (context.getTransform().getType() == AffineTransform.TYPE_TRANSLATION)
		    	writeMatrixTopLeft(context.getTransform());
		} else {
			// No inherited transform: the shape's own translation and its ColorTransformation
			// alpha are written.
			importTransforms(element, true);
		}
    	
		// process fillRule
		String fillRule = ImportXMLHelper.getAttribute(element, "fillRule");
		// The fillRule value is copied as is into the winding attribute.
		if (fillRule != null)
			m_xmlWriter.addAttribute(null, "winding", fillRule);

    	StringBuffer data = new StringBuffer();
    	List<String> segments = new ArrayList<String>();
    	
    	// True for the first Cubic so that it starts with a move. It is set again whenever another
    	// ShapePath follows.
    	boolean startNewCurve = true;
    	// for open (stroked) paths the last ShapePath is skipped
    	boolean onlyParseFirst = isOpenPath(element);
    	
    	Iterator<Node> shapePathIterator = ImportXMLHelper.getChildElements(element, "ShapePath");
    	while (shapePathIterator.hasNext())
    	{
    		Element shapePath = (Element) shapePathIterator.next();
    		// With N ShapePaths on an open path, only the first N-1 are read. For example, three
    		// ShapePaths give two read. A single ShapePath on an open path yields no data.
    		if (onlyParseFirst && ! shapePathIterator.hasNext())
    			break;
    		
            for (Node node = shapePath.getFirstChild(); node != null; node = node.getNextSibling()) 
            {
                if (node.getNodeType() == Node.ELEMENT_NODE) 
                {
                    Element el = (Element)node;
                    // A MoveTo ends the subpath built so far and starts a fresh buffer with the
                    // move.
                    if (el.getNodeName().equals("MoveTo")) {
                    	appendSubPath(segments, data);
                    	data = new StringBuffer();
                    	importPathElement("MoveSegment", el, data);
                    }
                    else if (el.getNodeName().equals("LineTo"))                 	
                        importPathElement("LineSegment", el, data);
                    else if (el.getNodeName().equals("Cubic"))
                    	importCubic(el, data, startNewCurve);
                    else 
                    	continue;
                    
                    // Set after any recognised command, so later cubics in the same ShapePath
                    // continue the current curve instead of issuing a new move.
                    startNewCurve = false;
                }
            }
            
            startNewCurve = shapePathIterator.hasNext(); // if another path follows, start a new curve
            // Each ShapePath ends its subpath here, even when it held no MoveTo.
            appendSubPath(segments, data);
        	data = new StringBuffer();
    	}
    	
    	// The data attribute is added before writeMatrix, importFill and importStroke start their
    	// child elements.
    	writePathData(segments);
    	if (context != null && context.transformIsSet() && ! inMask)
    		writeMatrix(context.getTransform());
    	
    	importFill(element);
    	importStroke(element);
    	
    	m_xmlWriter.endElement();
    	
    	m_NumChildNodesImported++;
    } // end of importShape()
    
    /**
     * Adds the trimmed text of the buffer unless identical text is already present. For example,
     * two ShapePaths both producing "M 0 0 L 10 0" leave a single entry. Empty or null buffers are
     * ignored.
     */
    private void appendSubPath(List<String> segments, StringBuffer data)
    {
    	if (data != null && data.length() > 0) {
    		// don't append subpaths that have already been added
	    	String segment = data.toString().trim();
	    	if (! segments.contains(segment))
	    		segments.add(segment);
    	}
    }
    
    /**
     * Joins the subpaths with single spaces. For example, ["M 0 0 L 1 1", "M 5 5"] gives data="M 0
     * 0 L 1 1 M 5 5".
     */
    private void writePathData(List<String> segments) throws IOException
    {
    	// nothing to write when there are no subpaths
    	if (segments == null || segments.size() <= 0)
    		return;
    	
    	// merge the list of segments and write the data attribute
    	        	
    	StringBuffer data = new StringBuffer();
    	for (String segment : segments)
    	{
    		data.append(segment);
    		data.append(' ');
    	}
    	
    	m_xmlWriter.addAttribute(null, "data", data.toString().trim());
    } // end of writePathData()
    
    /**
     * Appends one cubic segment to data. Each coordinate is parsed as an integer and divided by
     * m_pixelConversionFactor; were the factor 20, x0=200 would become 10.
     */
    private void importCubic(Element element, StringBuffer data, boolean newCurve) throws ModelEditException
    {
    	// All eight values are parsed before data is touched, so a parse failure leaves the buffer
    	// unchanged. Any throwable is printed and swallowed, and path building continues with the
    	// next element.
    	try {
	    	float x0 = (float) ImportXMLHelper.parseInt(ImportXMLHelper.getAttribute(element,  "x0")) / m_pixelConversionFactor;
	    	float y0 = (float) ImportXMLHelper.parseInt(ImportXMLHelper.getAttribute(element,  "y0")) / m_pixelConversionFactor;
	    	float x1 = (float) ImportXMLHelper.parseInt(ImportXMLHelper.getAttribute(element,  "x1")) / m_pixelConversionFactor;
	    	float y1 = (float) ImportXMLHelper.parseInt(ImportXMLHelper.getAttribute(element,  "y1")) / m_pixelConversionFactor;
	    	float x2 = (float) ImportXMLHelper.parseInt(ImportXMLHelper.getAttribute(element,  "x2")) / m_pixelConversionFactor;
	    	float y2 = (float) ImportXMLHelper.parseInt(ImportXMLHelper.getAttribute(element,  "y2")) / m_pixelConversionFactor;
	    	float x3 = (float) ImportXMLHelper.parseInt(ImportXMLHelper.getAttribute(element,  "x3")) / m_pixelConversionFactor;
	    	float y3 = (float) ImportXMLHelper.parseInt(ImportXMLHelper.getAttribute(element,  "y3")) / m_pixelConversionFactor;
	
	    	if (data != null) {
	    		// starting a new curve, close old path (if one exists) and add a moveTo command
	    		if (data.length() == 0 || newCurve) {
	    			if (data.length() > 0)
	    				data.append(" z ");
	    			// moveTo
	    			data.append("M");
	    			data.append(' ');
	            	data.append(ModelUtils.doubleToString(x0));
	    			data.append(' ');
	            	data.append(ModelUtils.doubleToString(y0));
	    		}
	    		
	        	// write endpoint and control points according to the curve type
	        	if ((x0 == x1) && (y0 == y1) && (x2 == x3) && (y2 == y3)) {
	    			// lineTo - (P0 == P1) and (P2 == P3)
	    			data.append(" L"); // lineTo to P3
	    			data.append(' ');
	            	data.append(ModelUtils.doubleToString(x2));
	    			data.append(' ');
	            	data.append(ModelUtils.doubleToString(y2));
	    		} else {
	    			// cubicBezierTo
	    			data.append(" C");
	                data.append(' ');
	            	data.append(ModelUtils.doubleToString(x1));
	    			data.append(' ');
	            	data.append(ModelUtils.doubleToString(y1));
	            	data.append(' ');
	            	data.append(ModelUtils.doubleToString(x2));
	    			data.append(' ');
	            	data.append(ModelUtils.doubleToString(y2));
	    			data.append(' ');
	            	data.append(ModelUtils.doubleToString(x3));
	    			data.append(' ');
	            	data.append(ModelUtils.doubleToString(y3));
	    		}
	    	}
        } catch (Throwable t) {
        	t.printStackTrace();
        }
    } // end of importCubic()
    
    /**
     * Appends one M or L command with x and y scaled like the cubic coordinates. A space separates
     * it from earlier content, so "M 10 20" followed by a line becomes "M 10 20 L 30 40".
     */
    private void importPathElement(String command, Element element, StringBuffer data) throws ModelEditException, IOException
    {
    	float x = (float) ImportXMLHelper.parseInt(ImportXMLHelper.getAttribute(element,  "x")) / m_pixelConversionFactor;
    	float y = (float) ImportXMLHelper.parseInt(ImportXMLHelper.getAttribute(element,  "y")) / m_pixelConversionFactor;

    	if (data != null) {
    		if (data.length() > 0)
    			data.append(" ");
    		
    		// Callers in this class pass only the two supported commands. Any other string throws
    		// UnsupportedOperationException.
    		if (command.equals("MoveSegment"))
    			data.append("M");
    		else if (command.equals("LineSegment"))
    			data.append("L");
    		else
    			throw new UnsupportedOperationException("Invalid path operation: " + command);
    		
    		data.append(' ');
        	data.append(ModelUtils.doubleToString(x));

			data.append(' ');
        	data.append(ModelUtils.doubleToString(y));
    	}
    }
    
    @SuppressWarnings("unused")
    private void importItemInstance(Element element, ImportFlax.ImportContext parent) throws ModelEditException, IOException
    {
    	// The instance names its library entry by its id attribute. An unknown id writes nothing
    	// and is not counted, and an entry that is not a LibraryItem reaches the assert.
    	String sceneName = ImportXMLHelper.getAttribute(element, "id");
		Element ref = getLibraryItem(sceneName);
		

		if (ref != null)
		{
			if (ref.getNodeName().equals("LibraryItem")) {
				
				boolean wrapInGroup = false;
				
				// get visibility of the parent context
				boolean visible = true;
				if (parent != null && parent.visibleIsSet())
					visible = parent.getVisible();
				
				// get blendMode and alpha of this element
				FlaxEnums.BlendMode blendMode = getFlaxBlendMode(element);
				// The parent's alpha is multiplied by this instance's multiplyAlpha/100. For
				// example, parent 0.8 and multiplyAlpha 50 give 0.4.
				double alpha = getFlaxAlphaFromColorTransform(element, parent);
				
				// create child context and set it to these values
				ImportContext childContext = new ImportContext();
				childContext.setAlpha(alpha);
				childContext.setBlendMode(blendMode);
				childContext.setVisible(visible);
				// make sure visibility and instance visibility are passed through
        		if (parent != null) {
					// The outermost instance fixes instance visibility from its visible flag, and
					// nested instances keep that first value.
					if (parent.instanceVisibilityIsSet()) {
		        		childContext.setInstanceVisibility(parent.getInstanceVisibility());
					} else
						childContext.setInstanceVisibility(visible);
					
					// pass effects context
					childContext.setEffectsList(parent.getEffectsList());
        		}

				if (wrapInGroup)
				{
					m_xmlWriter.startElement(m_graphicsNamespace, "Group");
					
					if (parent != null && parent.parentNameIsSet() && parent.getParentName().length() > 0)
						m_xmlWriter.addAttribute("http://ns.adobe.com/fxg/2008/dt", "userLabel", parent.getParentName());
					
					if (! visible)
						m_xmlWriter.addAttribute(null, "visible", Boolean.toString(visible));

					m_xmlWriter.addAttribute(null, "blendMode", blendMode.toMXMLBlendMode());
					
					// this comes after all the other graphic attributes
		        	AffineTransform transform;
			    	if (parent != null && parent.transformIsSet())
			    		transform = (AffineTransform) parent.getTransform();
			    	else
			    		transform = new AffineTransform();

		    		gatherAffineTransforms(transform, (Element) element);
				    if (transform.getType() == AffineTransform.TYPE_TRANSLATION)
				    	writeMatrixTopLeft(transform);
				    else
				    	writeMatrix(transform);
				    
				} else {
					// export transform into childContext instead
			    	
			    	AffineTransform transform;
			    	// The parent's transform is cloned so that adding this instance's matrices
			    	// does not change the parent. The referenced scene's groups, shapes, bitmaps
			    	// and text then combine it with their own matrices.
			    	if (parent != null && parent.transformIsSet())
			    		transform = (AffineTransform) parent.getTransform().clone();
			    	else
			    		transform = new AffineTransform();
		    		gatherAffineTransforms(transform, (Element) element);
					
					childContext.setTransform(transform);
					if (parent != null && parent.parentNameIsSet())
						childContext.setParentName(parent.getParentName());
				}
				
				// The referenced LibraryItem is walked like a scene, so its LayerGroup and Layer
				// children are imported with childContext.
				importScene(ref, childContext);	
				
				if (wrapInGroup)
					m_xmlWriter.endElement();
				
				// Counted once for the instance, in addition to whatever its contents counted.
				m_NumChildNodesImported++;
			} else {
				assert(false);
			}
		} // if
    }
    
    private void importSymbolInstance(Element element, ImportFlax.ImportContext parent) throws ModelEditException, IOException
    {    	
    	// Unlike item instances, a symbol instance names its entry through a LibraryItem
    	// attribute, and the entry must be a SymbolItem.
    	String sceneName = ImportXMLHelper.getAttribute(element, "LibraryItem");
		Element ref = getLibraryItem(sceneName);

		if (ref != null)
		{
			if (ref.getNodeName().equals("SymbolItem")) {
				
				// The Group takes visibility from the parent's visible flag only, and takes
				// position and alpha from the instance's own Matrix and ColorTransformation
				// children.
				m_xmlWriter.startElement(m_graphicsNamespace, "Group");

				boolean visible = true;
				if (parent != null && parent.visibleIsSet())
					visible = parent.getVisible();
				if (! visible)
					m_xmlWriter.addAttribute(null, "visible", Boolean.toString(visible));
					
				importTransforms(element, true);
				
				for (Iterator<Node> timelineIterator = ImportXMLHelper.getChildElements(ref, "Timeline"); timelineIterator.hasNext();) {
					Element timeline = (Element) timelineIterator.next();
					// Timelines are imported with a null context, so the parent's transform,
					// alpha, blend mode and effects do not reach the symbol's content.
					importScene(timeline, null);
				}
				m_xmlWriter.endElement();
				
				m_NumChildNodesImported++;
			} else {
				assert(false);
			}
		} // if
    }
    
    private void importText(Element element,
                            ImportContext parentContext) throws ModelEditException, IOException
    {        
        // userLabel is always written, as the empty string when the context has no parent name.
        String parentName = IMXMLConstants.emptyString;
        if (parentContext != null && parentContext.parentNameIsSet())
        {
            parentName = (String)parentContext.getParentName();
        }
        
		FlaxTextImport textImport = new FlaxTextImport(element, m_fontHandler);
		
        m_xmlWriter.startElement(m_graphicsNamespace, "RichText");     
        
        m_xmlWriter.addAttribute("http://ns.adobe.com/fxg/2008/dt", "userLabel", parentName);
        
        writeVisibility(parentContext);
        
        // The blend mode is written only when it differs from the default text options' blend
        // mode.
        FlaxEnums.BlendMode blendMode = textImport.getTextOptions().getBlendMode();
        if (blendMode != FlaxTextOptions.getDefaultOptions().getBlendMode())
        	m_xmlWriter.addAttribute(null, "blendMode", blendMode.toMXMLBlendMode());
		
		FlaxCharacterOptions textGraphicCharOptions = new FlaxCharacterOptions();
		FlaxParagraphOptions textGraphicParagraphOptions = new FlaxParagraphOptions();
        
		// use the first paragraph to set char and paragraph graphic defaults
		List<FlaxTextImport.Paragraph> engineParagraphList = textImport.getParagraphs();
		if (engineParagraphList.size() > 0)
		{
		    FlaxTextImport.Paragraph engineParagraph = engineParagraphList.get(0);
		    
		    textGraphicParagraphOptions = engineParagraph.paragraphOptions;
		    
		    // set actual writes to change textGraphicParagraphOptions and textGraphicCharOptions when importing spans
    		writeParagraphAttributes(textGraphicParagraphOptions, FlaxParagraphOptions.getDefaultOptions());
    		
    		writeTextAttributes(textImport.getTextOptions(), FlaxTextOptions.getDefaultOptions(), textImport.getHasTab());
    		
    		textGraphicCharOptions = buildInheritableCharacterOptions(engineParagraph.characterOptions);
    		writeCharacterAttributes(textGraphicCharOptions, FlaxCharacterOptions.getDefaultOptions());
		}
		else
		{
		    // no paragraphs: keep default graphic text attributes
		    textGraphicParagraphOptions = new FlaxParagraphOptions();
		}
        
        // text position, adjusted by the baseline when requested
        AffineTransform spi_Matrix = importTextTransform(textImport, element);
        if (parentContext != null && parentContext.transformIsSet())
        	spi_Matrix.preConcatenate(parentContext.getTransform());
        writeMatrixTopLeft(spi_Matrix);
                
        // write entire content and don't allow line breaks in the serialization
        m_xmlWriter.startElement(m_graphicsNamespace, "content");
        // Whitespace generation is turned off so the serializer adds no line breaks or indentation
        // inside the text content, and it is restored once the content is ended.
        m_xmlWriter.setGenerateWhitespace(false);
        
    	for( FlaxTextImport.Paragraph engineParagraph : engineParagraphList )
    	{
    	    m_xmlWriter.startElement(m_graphicsNamespace, "p");

    		// paragraphs
    		writeParagraphAttributes(engineParagraph.paragraphOptions, textGraphicParagraphOptions);
    		
        	for(FlaxTextImport.Span span : engineParagraph.spans)
        	{
        		// maybe there are empty lines
        		if (span.characters.length() > 0)
        			writeTextSpan(span.characters, span.characterOptions, textGraphicCharOptions);
        	} // for(run)

    		// terminate paragraph
        	m_xmlWriter.endElement(); // p
    	} // for(paragraphs)
    	
		m_xmlWriter.endElement(true); // content
        
        m_xmlWriter.setGenerateWhitespace(true);
        
		writeMatrix(spi_Matrix);
        
        // write filters
		if (parentContext != null && parentContext.effectsListIsSet())
			parentContext.getEffectsList().writeEffects(m_xmlWriter);
        
		// end the RichText element
		m_xmlWriter.endElement();
		
		m_NumChildNodesImported++;
    } // importText()
    
    // copy a paragraph's characterOptions for use as the base of its spans
    // attributes that are not inherited are reset to their defaults
    private FlaxCharacterOptions buildInheritableCharacterOptions(FlaxCharacterOptions charOpts) {
    	// Starts from a copy so the paragraph's own options are not changed.
    	FlaxCharacterOptions result = new FlaxCharacterOptions(charOpts);
    	FlaxCharacterOptions defaults = FlaxCharacterOptions.getDefaultOptions();
    	
    	// baselineShift is not inherited
    	result.setBaselineShift(defaults.getBaselineShift());
    	
    	return result;
    }
    
    /**
     * Builds the text's placement. With baseline adjust on, it first moves up by the maximum
     * ascent divided by m_pixelConversionFactor, then applies the element's own Matrix children
     * after that move.
     */
    private AffineTransform importTextTransform(FlaxTextImport textImport, Element text_element) throws IOException {
    	AffineTransform m_transform = new AffineTransform();
        if (textImport.getTextOptions().isBaselineAdjust())
        {
    		// use baseline to position in Spark (Graphic text attributes)
    		float baseline = textImport.getMaxAscent() / m_pixelConversionFactor;
    		m_transform.translate(0, -baseline);
        }
    	
    	// now concatenate whatever else we have at the Graphic level
    	gatherAffineTransforms(m_transform, (Element) text_element);
    	
    	return m_transform;
    }
    
    private String validateAttributeValue(String key, String value) {                
        // fixupIllegalValue returns a replacement for a value it rejects, or null, in which case
        // the original value is kept.
        String fixup = FXGTags.fixupIllegalValue(Defs.NO_NAMESPACE, key, value);
        
        if (fixup != null) {
            return fixup;
        }
        
        return value;
    }
    
    private void validateAndWriteAttribute(String key, String value) throws IOException {    
    	value = validateAttributeValue(key, value);
    	
        m_xmlWriter.addAttribute(null, key, value);
    }
    
    /**
     * Writes only the character properties of ca that differ from default_ca. It is called with
     * the library defaults for the RichText element and with the first paragraph's inheritable
     * options for each span. Nothing is written when either argument is null.
     */
    public void writeCharacterAttributes(FlaxCharacterOptions ca, FlaxCharacterOptions default_ca) throws IOException
    {
         if (ca != null && default_ca != null)
         {
        	 // fontWeight/fontStyle
        	 boolean ca_isBold = ca.isBold();
             boolean character_isBold = default_ca.isBold();
        	 if (ca_isBold != character_isBold) // only write if different
        	 {
        		 if (ca_isBold)
        			 m_xmlWriter.addAttribute(null, "fontWeight", "bold");
        		 else
        			 m_xmlWriter.addAttribute(null, "fontWeight", "normal");
        	 }         
    
        	 // isItalic
        	 boolean ca_isItalic = ca.isItalic();
        	 boolean character_isItalic = default_ca.isItalic();
        	 if (ca_isItalic != character_isItalic) // only write if different
        	 {
        		 if (ca_isItalic)
        			 m_xmlWriter.addAttribute(null, "fontStyle", "italic");
        		 else
        			 m_xmlWriter.addAttribute(null, "fontStyle", "normal");
        	 }
         
        	 // fontName
        	 String ca_fontName = ca.getEmbeddedFontName();
        	 String character_fontName = default_ca.getEmbeddedFontName();
         
        	 if (!ca_fontName.equals(character_fontName)) // only write if different
        		 m_xmlWriter.addAttribute(null, "fontFamily", ca_fontName);
         
        	 // charColor
        	 String ca_color = ca.getColor();
        	 String character_color = default_ca.getColor();
         
        	 if (!ca_color.equals(character_color))
        		 m_xmlWriter.addAttribute(null, "color", ca_color);
         
        	 // charFontHeight
        	 int ca_fontHeight = ca.getFontHeight();
        	 int character_fontHeight = default_ca.getFontHeight();
         
        	 if (ca_fontHeight != character_fontHeight)
        	 {
                 // The font height is divided by m_pixelConversionFactor. Were the factor 20, a
                 // height of 240 would give fontSize 12.
                 float rate = (float)ca_fontHeight/(float)m_pixelConversionFactor;        		 
        		 validateAndWriteAttribute("fontSize", ModelUtils.doubleToString(rate));
        	 }
           
        	 // lineSpacing
        	 // in FXG, lineHeight should be a percentage
        	 int ca_lineSpacing = ca.getLineSpacing();
        	 int character_lineSpacing = default_ca.getLineSpacing();
        	 if (ca_lineSpacing != character_lineSpacing)
        	 {
                 float rate = (float)ca_lineSpacing/(float)m_pixelConversionFactor;        		 
        		 // The line spacing is scaled the same way and written with a percent sign
        		 // appended.
        		 validateAndWriteAttribute("lineHeight", ModelUtils.doubleToString(rate)+"%");
        	 }           
         
        	 // tracking
        	 int ca_tracking = ca.getTracking();
        	 int character_tracking = default_ca.getTracking();
              
        	 if (ca_tracking != character_tracking)
        	 {
        		 // Tracking is divided by ten. For example, 50 becomes a trackingRight of 5
        		 // percent.
        		 float rate = ca_tracking/10.0f; // convert to percent
        		 validateAndWriteAttribute("trackingRight", ModelUtils.doubleToString(rate)+"%");
        	 }
           
        	 // kerning: auto or off
        	 boolean ca_kerning = ca.getKerning();
        	 boolean character_kerning = default_ca.getKerning();
            
        	 if (ca_kerning != character_kerning)
        	 {
        		 if (ca_kerning)
        			 m_xmlWriter.addAttribute(null, "kerning", "auto");
        		 else
        			 m_xmlWriter.addAttribute(null, "kerning", "off");
        	 }
         
        	 // baselineShift/charPosition
        	 // baselineShift takes precedence over charPosition
        	 int ca_baseline = ca.getBaselineShift();
             FlaxEnums.CharacterPosition ca_position = ca.getCharPosition();
        	 int character_baseline = default_ca.getBaselineShift();

        	 // A baseline shift that differs from the default is written as a number, and
        	 // charPosition is then ignored. Superscript or subscript is written only when the
        	 // shift equals the default.
        	 if (ca_baseline != character_baseline) // check this first
        	 {
        		 validateAndWriteAttribute("baselineShift", Integer.toString(ca_baseline));
        	 }
        	 else if (ca_position != default_ca.getCharPosition()) // then check pos
        	 {
        		 // Only superscript and subscript have a markup equivalent here, so other
        		 // positions write nothing.
        		 switch(ca_position)
        		 {
        			 case SUPERSCRIPT:
                         m_xmlWriter.addAttribute(null, "baselineShift", "superscript");
        				 break;
        			 case SUBSCRIPT:
                         m_xmlWriter.addAttribute(null, "baselineShift", "subscript");
        				 break;
                     default:
        				 // other positions are not written
        				 break;
        		 }
        	 }
           
        	 // underline
        	 boolean ca_underline = ca.getUnderline();
        	 boolean character_underline = default_ca.getUnderline();
         
        	 if (ca_underline != character_underline)
        	 {
        		 if (ca_underline)
        			 m_xmlWriter.addAttribute(null, "textDecoration", "underline");
        		 else
        			 m_xmlWriter.addAttribute(null, "textDecoration", "none");
        	 }
                 
        	 // strike-through
        	 boolean ca_strikethrough = ca.getStrikethrough();
        	 boolean character_strikethrough = default_ca.getStrikethrough();
         
        	 if (ca_strikethrough != character_strikethrough)
        	 {
        		 if (ca_strikethrough)
        			 m_xmlWriter.addAttribute(null, "lineThrough", IMXMLConstants.TRUE);
        		 else
        			 m_xmlWriter.addAttribute(null, "lineThrough", IMXMLConstants.FALSE);
        	 }
         
            // case
            FlaxEnums.CharacterTypeCase ca_case_letter = ca.getCharacterTypeCase();
        	FlaxEnums.CharacterTypeCase character_case_letter = default_ca.getCharacterTypeCase();
         
        	if (ca_case_letter != character_case_letter)
        	{
        		// Only ALLCAPS maps to typographicCase, so other cases write nothing.
        		switch(ca_case_letter)
        		{
        			case ALLCAPS:
        				m_xmlWriter.addAttribute(null, "typographicCase", "uppercase");
        				break;
                    default:
        				// other cases are not written
        				break;
        		}
        	}
        } // end if (ca & default_ca)
    } // end writeCharacterAttributes()

    /**
     * Writes only the paragraph properties of pa that differ from default_pa, scaling lengths by
     * m_pixelConversionFactor. Nothing is written when either argument is null.
     */
    private void writeParagraphAttributes(FlaxParagraphOptions pa, FlaxParagraphOptions default_pa) throws IOException
    {
	    if (pa != null && default_pa != null)
		{
	        // justification
    	 	FlaxEnums.JustificationType pa_justification = pa.getJustification();
    	 	FlaxEnums.JustificationType default_pa_justification = default_pa.getJustification();
		  
    	 	if (pa_justification != default_pa_justification)
			{
				// Only left, right, full and center justification map to textAlign, so other
				// values write nothing.
				switch(pa_justification)
				{
					case LEFT:
						m_xmlWriter.addAttribute(null, "textAlign", "left");
						break;
					case RIGHT:
						m_xmlWriter.addAttribute(null, "textAlign", "right");
						break;
					case FULL:
						m_xmlWriter.addAttribute(null, "textAlign", "justify");
						break;
                    case CENTER:
						m_xmlWriter.addAttribute(null, "textAlign", "center");
						break;
                    default:
						// other justifications are not written
						break;
				}
			}

	        // indent
    	 	int pa_indent = pa.getIndentation();
    	 	int default_pa_indent = default_pa.getIndentation();
		 
    	 	// Indentation is compared and written as is, including negative values.
    	 	if (pa_indent != default_pa_indent)
			{
		        float rate = (float)pa_indent/(float)m_pixelConversionFactor;        		 
				validateAndWriteAttribute("textIndent", ModelUtils.doubleToString(rate));
			}
	  
	        // start indent
			int pa_start_indent;
    	 	// Margins and spacing are clamped to a minimum of zero before comparison. For example,
    	 	// a left margin of -40 becomes 0 and is written only if the default differs from 0.
    	 	if (pa.getLeftMargin() > 0)
				 pa_start_indent = pa.getLeftMargin();
			else
				 pa_start_indent = 0; // never negative
        
			int default_pa_start_indent = default_pa.getLeftMargin();
		  
			if (pa_start_indent != default_pa_start_indent)
			{
		        float rate = (float)pa_start_indent/(float)m_pixelConversionFactor;        		 
				validateAndWriteAttribute("paragraphStartIndent", ModelUtils.doubleToString(rate));
			}
	  
	        // end indent
   		 	int pa_end_indent;
		    if (pa.getRightMargin() > 0)
				pa_end_indent = pa.getRightMargin();
			else
				pa_end_indent = 0; // never negative
        
		    int default_pa_end_indent = default_pa.getRightMargin();
           
    	 	if (pa_end_indent != default_pa_end_indent)
			{
		        float rate = (float)pa_end_indent/(float)m_pixelConversionFactor;        		 
				validateAndWriteAttribute("paragraphEndIndent", ModelUtils.doubleToString(rate));
			}
	  
	        // line spacing
    	 	// in FXG, lineHeight should be a percentage
		    int pa_line_spacing = pa.getLineSpacing();
    	 	int default_pa_line_spacing = default_pa.getLineSpacing();
        
    	 	if (pa_line_spacing != default_pa_line_spacing)
			{
		        float rate = (float)pa_line_spacing/(float)m_pixelConversionFactor;        		 
				validateAndWriteAttribute("lineHeight", ModelUtils.doubleToString(rate)+"%");
			}
	  
	        // before spacing
			int pa_space_before;
    	 	if (pa.getSpaceBefore() > 0)
				pa_space_before = pa.getSpaceBefore();
			else
				pa_space_before = 0; // never negative
        
			int default_pa_space_before = default_pa.getSpaceBefore();
        
    		if (pa_space_before != default_pa_space_before)
			{
		        float rate = (float)pa_space_before/(float)m_pixelConversionFactor;        		 
				validateAndWriteAttribute("paragraphSpaceBefore", ModelUtils.doubleToString(rate));
			}
	  
	        // after spacing
	    	int pa_space_after;
    	 	if (pa.getSpaceAfter() > 0)
				pa_space_after = pa.getSpaceAfter();
			else
				pa_space_after = 0; // never negative
        
	    	int default_pa_space_after = default_pa.getSpaceAfter();
      		
			if (pa_space_after != default_pa_space_after)
			{
		        float rate = (float)pa_space_after/(float)m_pixelConversionFactor;        		 
				validateAndWriteAttribute("paragraphSpaceAfter", ModelUtils.doubleToString(rate));
			}
		}
    } // end writeParagraphAttributes()

    private void writeTextAttributes(FlaxTextOptions ta, FlaxTextOptions default_ta, boolean hasTab) throws IOException
    {
    	// The box width is computed even when it is not written, because the tab stops below are
    	// derived from it. It stays 0 when either options object is null.
    	float fSPIBoxWidth = 0;
    	
    	if (ta != null && default_ta != null)
		{
			// width
			int ta_boxWidth = ta.getWidth();
			fSPIBoxWidth = (float)ta_boxWidth/(float)m_pixelConversionFactor;			
			if (ta_boxWidth != default_ta.getWidth())
			{
	    		m_xmlWriter.addAttribute(null, "width", ModelUtils.doubleToString(fSPIBoxWidth));
			}
			
			// height
			int ta_boxHeight = ta.getHeight();
			if (ta_boxHeight != default_ta.getHeight())
			{
		        float rate = (float)ta_boxHeight/(float)m_pixelConversionFactor;
		        m_xmlWriter.addAttribute(null, "height", ModelUtils.doubleToString(rate));
			}
			
			// direction
			boolean ta_is_left_to_right = ta.isLeftToRight();
			if (ta_is_left_to_right != default_ta.isLeftToRight())
			{
				if (ta_is_left_to_right)
					m_xmlWriter.addAttribute(null, "direction", "ltr");
				else
					m_xmlWriter.addAttribute(null, "direction", "rtl");
			}
	  
			// vertical text
			boolean ta_is_vertical = ta.isVertical();
			if (ta_is_vertical != default_ta.isVertical())
			{
				// Vertical text is still written with blockProgression rl, and a warning key is
				// added to the import result.
				if (ta_is_vertical) {
					// issue warning for unsupported feature
					importResult.warningKeys.add(FXGImporter.IMPORT_WARNING_VERTICAL_TEXT_UNSUPPORTED);
					
					m_xmlWriter.addAttribute(null, "blockProgression", "rl");
				} else
					m_xmlWriter.addAttribute(null, "blockProgression", "tb");
			}
	        
			// opacity
			double ta_opacity = ta.getOpacity();
			if (ta_opacity != default_ta.getOpacity())
			{
				validateAndWriteAttribute("alpha", ModelUtils.doubleToString(ta_opacity));
			}
		}
    	
    	if (hasTab) {
    		// The tab stop width is the box width rounded up, or m_appWidth when the width is 0.
    		// For example, a box width of 100.5 gives tab stops for 101.
    		int tabStopWidth = (fSPIBoxWidth == 0) ? m_appWidth : (int) Math.ceil(fSPIBoxWidth); 
    		m_xmlWriter.addAttribute(null, "tabStops", TextUtils.createTabStopsForWidth(tabStopWidth));
    	}
    	
        // add whitespace attribute to preserve whitespace in text
        m_xmlWriter.addAttribute(null, "whiteSpaceCollapse", "preserve");
    } // end writeTextAttributes()

	private void writeTextSpan(String text, FlaxCharacterOptions ca, FlaxCharacterOptions default_ca) throws IOException
    {
		// <Graphic:span>
        m_xmlWriter.startElement(m_graphicsNamespace, "span");
		
		writeCharacterAttributes(ca, default_ca); // but not text
		
		// split the text at line separators and add a <Graphic:br/> between the lines
		String lineSeparatorString = Character.toString('\u2028');
        // Splits on the Unicode line separator U+2028. "ab" + U+2028 + "cd" gives "ab", a br, then
        // "cd", and a trailing separator still produces a final br followed by empty text.
        String str[] = text.split(lineSeparatorString,-1); // -1 keeps trailing empty lines
		m_xmlWriter.addCharacters(str[0]);
		        
		for (int i=1; i<str.length; i++)
		{
		    m_xmlWriter.startElement(m_graphicsNamespace, "br");
		    m_xmlWriter.endElement();
		    m_xmlWriter.addCharacters(str[i]);
		}
        
        m_xmlWriter.endElement();
    } // end writeTextSpan()
	
	/**
	 * Writes a BitmapImage for a Bitmap element whose library entry has a file path, or otherwise
	 * records the layer as empty. When the context asks for it, the image is left open so a
	 * following mask layer can write into it.
	 */
	private void importBitmap(Element element,
  			                  ImportContext parentContext) throws ModelEditException, IOException
	{
		ImportContext context = new ImportContext(parentContext);
		
		String id = ImportXMLHelper.getAttribute(element, "id");
		String path = getMediaBitsPath(id);
		// Pending elements are ended before this image starts, so the image is not nested inside
		// an earlier one, even when this bitmap turns out to be empty.
		closeElementsLeftOpen();
		
		if (path.length() > 0)
		{
			m_xmlWriter.startElement(m_graphicsNamespace, "BitmapImage");        
			m_xmlWriter.addAttribute(null, "source", ItemUtils.processSetSource(path));            
			m_xmlWriter.addAttribute(null, "smooth", IMXMLConstants.TRUE);
	
	        if (context.parentNameIsSet())
	        	m_xmlWriter.addAttribute("http://ns.adobe.com/fxg/2008/dt", "userLabel", context.getParentName());
	    	
	        writeVisibility(context);
	    	
			// this comes after all the other graphic attributes
	    	if (context.transformIsSet()) {
			    gatherAffineTransforms(context.getTransform(), (Element) element);
			    if (context.getTransform().getType() == AffineTransform.TYPE_TRANSLATION)
			    	writeMatrixTopLeft(context.getTransform());
	    	} else {
	    		// The color transform is skipped here because importColorTransform runs below with
	    		// the context's alpha.
	    		importTransforms(element, false);
	    	}
	    	
	    	importColorTransform(element, context);
	    	importBlendMode(element, context);
	    	if (context.transformIsSet())
	    		writeMatrix(context.getTransform());
	
			// don't write any children
			// write out filters
			if (parentContext.effectsListIsSet())
				parentContext.getEffectsList().writeEffects(m_xmlWriter);
			
	    	boolean closeElement = true;
	    	// When the element is left open, it is counted instead of ended, and the next mask
	    	// layer or the next closeElementsLeftOpen call ends it.
	    	if (parentContext.leaveElementOpenIsSet() && parentContext.getLeaveElementOpen())
	    		closeElement = false;
	    	if (closeElement)
	    		m_xmlWriter.endElement();
	    	else
	    		m_NumElementsLeftOpen++;
	    	
	    	m_NumChildNodesImported++;
		} else {
			String currentLayer = IMXMLConstants.emptyString;
			if (context.parentNameIsSet())
				currentLayer = context.getParentName();
			// An empty path produces no output and is not counted.
			m_emptyLayers.add(currentLayer);	
		}
	} // end of importBitmap()

	private String getMediaBitsPath(String filename) {
		String filepath = IMXMLConstants.emptyString;
		
		// get the path to the bitmap file
		Element mediaBits = getLibraryItem(filename);
		if (mediaBits != null)
		{
			String path = ImportXMLHelper.getAttribute(mediaBits, "path");
			if (path != null && path.length() > 0) {
				IPath p = new Path(path);
				
				// only the last segment is used inside the asset folder
				filepath = "@Embed('/"+m_assetsFolderName+"/"+p.lastSegment()+"')";
			}
		}
		
		return filepath;
	}
	
	private void writeVisibility(ImportContext context) throws ModelEditException, IOException
	{		
		if (context != null) {
			// only write if non-default value
			// default value is null for both the non-instance and the instance context variables
			
			// if there's no context instance variable, use the visible variable
			Boolean visibleObj = true;
			// Instance visibility takes precedence over visible. For example, instance visibility
			// true with visible false writes nothing, and only a resulting false is written.
			if (context.instanceVisibilityIsSet()) {
				visibleObj = context.getInstanceVisibility();
			} else if (context.visibleIsSet())
				visibleObj = context.getVisible();
			
			if (! visibleObj)
				m_xmlWriter.addAttribute(null, "visible", visibleObj.toString());
		}
	} // end of writeVisibility()

	private void importBlendMode(Element element, ImportFlax.ImportContext context) throws IOException
	{		
		FlaxEnums.BlendMode blendMode;
		// A blend mode carried by the context overrides the element's own attribute, and it is
		// written only when it differs from the default text options' blend mode.
		if (context.blendModeIsSet())
			blendMode = context.getBlendMode();
		else
			blendMode = getFlaxBlendMode(element);
		
		if (blendMode != FlaxTextOptions.getDefaultOptions().getBlendMode())
        	m_xmlWriter.addAttribute(null, "blendMode", blendMode.toMXMLBlendMode());
	} // end of importBlendMode()
	
	private void importEffects(Element element, ImportFlax.ImportContext context)
	{
		// Only the first Effects child is parsed. When there is none, the context's current
		// effects list is left as it was.
		Node effectsNode = ImportXMLHelper.getFirstChildOfType(element, "Effects");
		if (effectsNode != null) {
			FlaxEffectImport effectsList = new FlaxEffectImport();
			effectsList.importEffects((Element) effectsNode);
			context.setEffectsList(effectsList);
		}
	} // end of importEffects()
	
	private void importTransforms(Element element, boolean colorTransform) throws ModelEditException, IOException
	{		
        // check for Matrix tag attributes and write them
    	AffineTransform transform = new AffineTransform();

		// Only a pure translation produces output here, as x and y attributes. An identity or a
		// scaling or rotating matrix writes nothing from this method.
		gatherAffineTransforms(transform, element);
		
		if (! transform.isIdentity())
		    writeMatrixTopLeft(transform);					
		
		// write the alpha of the color transform, if any
		if (colorTransform) importColorTransform(element, null);
	}
	
	/**
	 * Gather all the Matrix children of the element into one AffineTransform.
	 */
	private void gatherAffineTransforms(AffineTransform transform, Element element) throws IOException
	{
		// The element's direct Matrix children are applied in document order, each one after those
		// before it and after whatever transform was passed in.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE) 
			{
			    Element el = (Element)node;
			    if (el.getNodeName().equals("Matrix"))
			    {
			    	concatMatrix(transform, el);
			    }
			}
		}
	}

	/**
	 * Apply the Matrix element on top of the transform already gathered.
	 */
	private void concatMatrix(AffineTransform transformXYZ, Element el) throws IOException
	{
		// a to d are used as read, while tx and ty are parsed as integers and divided by
		// m_pixelConversionFactor.
		float a = Float.parseFloat(ImportXMLHelper.getAttribute(el,  "a"));
		float b = Float.parseFloat(ImportXMLHelper.getAttribute(el,  "b"));
		float c = Float.parseFloat(ImportXMLHelper.getAttribute(el,  "c"));
		float d = Float.parseFloat(ImportXMLHelper.getAttribute(el,  "d"));
		float tx = (float)ImportXMLHelper.parseInt(ImportXMLHelper.getAttribute(el,  "tx")) / (float)m_pixelConversionFactor;
		float ty = (float)ImportXMLHelper.parseInt(ImportXMLHelper.getAttribute(el,  "ty")) / (float)m_pixelConversionFactor;

		AffineTransform matrix = new AffineTransform(a,b,c,d,tx,ty);

		// preConcatenate makes the result matrix times the old transform, so the old mapping runs
		// first. For example, an old translate(10,0) followed by a scale of 2 sends (1,0) to
		// (11,0) and then to (22,0).
		transformXYZ.preConcatenate(matrix);
    }
	
	private void writeMatrixXY(AffineTransform transform) throws IOException
	{
    	// getType equals TYPE_TRANSLATION only for a non-zero translation with nothing else, so
    	// the identity and any scaled or rotated transform leave the attributes and the transform
    	// unchanged.
    	if (transform.getType() == AffineTransform.TYPE_TRANSLATION) {
	    	// don't create a Transform container for matrix
	    	double tx = transform.getTranslateX();
			double ty = transform.getTranslateY();
	    	m_xmlWriter.addAttribute(null, "x", ModelUtils.doubleToString(tx));
	    	m_xmlWriter.addAttribute(null, "y", ModelUtils.doubleToString(ty));
	    	transform.setToIdentity(); // for subsequent writeMatrix()
    	}
	}
	
	private void writeMatrixTopLeft(AffineTransform transform) throws IOException
	{
    	// Same rule as writeMatrixXY: a non-zero pure translation becomes x and y, and the
    	// transform is reset so a following writeMatrix writes nothing.
    	if (transform.getType() == AffineTransform.TYPE_TRANSLATION) {
	    	// don't create a Transform container for matrix
	    	double tx = transform.getTranslateX();
			double ty = transform.getTranslateY();
	    	m_xmlWriter.addAttribute(null, "x", ModelUtils.doubleToString(tx));
	    	m_xmlWriter.addAttribute(null, "y", ModelUtils.doubleToString(ty));
	    	transform.setToIdentity(); // for subsequent writeMatrix()
    	}
	}
	
	private void writeMatrix(AffineTransform transform) throws IOException
	{
		// An identity transform writes nothing. Otherwise the six values from getMatrix, in the
		// order m00, m10, m01, m11, m02, m12, become a, b, c, d, tx and ty.
		if (! transform.isIdentity()) {
	  		// there is an affine transform:
			// <Graphic:transform>: <Graphic:Transform><Graphic:matrix><Graphic:Matrix>
			m_xmlWriter.startElement(m_graphicsNamespace, "transform");
	  		m_xmlWriter.startElement(m_graphicsNamespace, "Transform");
	  		m_xmlWriter.startElement(m_graphicsNamespace, "matrix");
	  		m_xmlWriter.startElement(m_graphicsNamespace, "Matrix");
	  		
		  	double[] matrix = new double[6];
		  	transform.getMatrix(matrix);
	
	  		m_xmlWriter.addAttribute(null, "a", ModelUtils.doubleToString(matrix[0]));
	        m_xmlWriter.addAttribute(null, "b", ModelUtils.doubleToString(matrix[1]));
	        m_xmlWriter.addAttribute(null, "c", ModelUtils.doubleToString(matrix[2]));
	        m_xmlWriter.addAttribute(null, "d", ModelUtils.doubleToString(matrix[3]));
	        m_xmlWriter.addAttribute(null, "tx", ModelUtils.doubleToString(matrix[4]));
	        m_xmlWriter.addAttribute(null, "ty", ModelUtils.doubleToString(matrix[5]));
		   	
            // end of <Graphic:Matrix>
	        m_xmlWriter.endElement();
  		  	// end of <Graphic:matrix>
	        m_xmlWriter.endElement();
		  	// end of <Graphic:Transform>
	        m_xmlWriter.endElement();
		  	// end of <Graphic:transform>
	        m_xmlWriter.endElement();
	  	}
	}
	
	/**
	 * Write the alpha attribute when the color transform changes the opacity.
	 */
	private void importColorTransform(Element element, ImportContext context) throws IOException
	{	
		double alpha = getFlaxAlphaFromColorTransform(element, context);
		
        // Alpha is written only when it is not exactly 1.0.
        if ((Double) alpha != 1.0)
		{
            validateAndWriteAttribute("alpha", ModelUtils.doubleToString(alpha));
		}
	} // end of importColorTransform()

	private double getFlaxAlphaFromColorTransform(Element element, ImportContext context)
	{
		double alpha = 1.0;
		
		// Starts from the context's alpha, if any, and multiplies by multiplyAlpha/100. For
		// example, 0.8 and "50" give 0.4.
		if (context != null && context.alphaIsSet()) 
			alpha *= context.getAlpha();
		
		// process node - ColorTransformation
		Node ctxNode = ImportXMLHelper.getFirstChildOfType(element, "ColorTransformation");
		if (ctxNode != null) {
			// get ColorTransformation attributes
			
			String alphaStr = ImportXMLHelper.getAttribute(ctxNode, "multiplyAlpha");
			if (alphaStr != null && ! alphaStr.equals(IMXMLConstants.emptyString)) {
				// multiplyAlpha is parsed with Integer.parseInt, so a non-integer value such as
				// "50.5" throws NumberFormatException.
				alpha *= Integer.parseInt(alphaStr) / 100.0;
			}
		}
		
		return alpha;
	}
	
	private FlaxEnums.BlendMode getFlaxBlendMode(Element element)
	{
		FlaxEnums.BlendMode blendMode = FlaxEnums.BlendMode.NORMAL;
		
		String blendModeString = ImportXMLHelper.getAttribute(element, "blendMode");
		// NORMAL is kept when the attribute is empty. Otherwise the name is mapped by
		// FlaxEnums.getBlendMode.
		if (! blendModeString.equals(IMXMLConstants.emptyString))
			blendMode = FlaxEnums.getBlendMode(blendModeString);
		
		return blendMode;
	}
	
	/**
	 * For each child tag "Stroke" of solid type, write a stroke tag.
	 */
	private void importStroke(Element element) throws ModelEditException, IOException
	{
		Iterator<Node> strokeIterator = ImportXMLHelper.getChildElements(element, "Stroke");

		while (strokeIterator.hasNext())
		{
			Element stroke = (Element) strokeIterator.next();
			
			String strokeType = ImportXMLHelper.getAttribute(stroke, "type");

			// Only solid strokes are written, so other types produce no stroke.
			if (strokeType.equals("solid"))
			{
		    	// <stroke>: <Graphic:SolidColorStroke>
		        m_xmlWriter.startElement(m_graphicsNamespace, "stroke");
		        m_xmlWriter.startElement(m_graphicsNamespace, "SolidColorStroke");
                
		    	String color = ImportXMLHelper.rgbaToHexColor(ImportXMLHelper.getAttribute(stroke, "color"));

				m_xmlWriter.addAttribute(null, "color", color);

				int weight = ImportXMLHelper.parseInt(ImportXMLHelper.getAttribute(stroke, "weight"));
		        // Weight is scaled like the other lengths, so with a factor of 20 a weight of 40
		        // would give 2.
		        float rate = (float)weight/(float)m_pixelConversionFactor;
                
				m_xmlWriter.addAttribute(null, "weight", ModelUtils.doubleToString(rate));

		        m_xmlWriter.endElement();
		    	// end of <Graphic:stroke>
		        m_xmlWriter.endElement(); 		 
			} // if(solid)
		}
	} // end of importStroke()

	/**
	 * For each child tag "Fill", write a fill tag of the matching type.
	 */
	private void importFill(Element element)	throws ModelEditException, 
                                                       IOException
	{
		Iterator<Node> fillIterator = ImportXMLHelper.getChildElements(element, "Fill");
		
		while (fillIterator.hasNext())
		{
			Element fillElement = (Element) fillIterator.next();
			
			String fillType = ImportXMLHelper.getAttribute(fillElement, "type");

			// Fill types other than solid, linear and radial are ignored, and radial writes
			// nothing.
			if (fillType.equals("solid")) {
				importSolidFill(fillElement);
			} else if (fillType.equals("linear")) {
				importLinearGradientFill(fillElement);
			} else if (fillType.equals("radial")) {
				importRadialGradientFill(fillElement);
			}
		}
	} // end of importFill()
	
	/**
	 * Write a linear gradient fill from the colors and ratios of the fill element.
	 */
	private void importLinearGradientFill(Element fillElement)	throws ModelEditException, 
													                   IOException
	{
		m_xmlWriter.startElement(m_graphicsNamespace, "fill");
	    m_xmlWriter.startElement(m_graphicsNamespace, "LinearGradient");

	    String rotation = ImportXMLHelper.getAttribute(fillElement, "rotation");
	    // Rotation is written only when non-empty, as the text found in the attribute.
	    if (rotation.length() > 0)
	    	m_xmlWriter.addAttribute(null, "rotation", rotation);

	    String colorStrings = ImportXMLHelper.getAttribute(fillElement, "colors");
	    String ratioStrings = ImportXMLHelper.getAttribute(fillElement, "ratios");

	    String[] colors = colorStrings.split(";");
	    String[] ratios = ratioStrings.split(";");
	    
	    // One GradientEntry is written per color. Ratios are copied as is while they last, so
	    // three colors with two ratios give a third entry without a ratio.
	    for (int i = 0; i < colors.length; i++) {
 		    m_xmlWriter.startElement(m_graphicsNamespace, "GradientEntry");	
	    	m_xmlWriter.addAttribute(null, "color", ImportXMLHelper.rgbaToHexColor(colors[i]));
	    	// there may be fewer ratios than colors
	    	if (i < ratios.length)
	    		m_xmlWriter.addAttribute(null, "ratio", ratios[i]);
		    m_xmlWriter.endElement(); // end <GradientEntry>
	    }
	    
	    m_xmlWriter.endElement(); // end <LinearGradient>
	    m_xmlWriter.endElement(); // end <fill>		
	} // end of importLinearGradientFill()
	
	/**
	 * Radial gradient fills are not imported.
	 */
	private void importRadialGradientFill(Element fillElement)	throws ModelEditException
	{
	} // end of importRadialGradientFill()

	/**
	 * Write a solid color fill from the color of the fill element.
	 */
	private void importSolidFill(Element fillElement) throws ModelEditException, IOException
	{
		//	<fill>: <Graphic:SolidColor>
        m_xmlWriter.startElement(m_graphicsNamespace, "fill");
        m_xmlWriter.startElement(m_graphicsNamespace, "SolidColor");		
   	 
		// The color attribute is converted by rgbaToHexColor before it is written.
		String color = ImportXMLHelper.rgbaToHexColor(ImportXMLHelper.getAttribute(fillElement, "color"));
	    m_xmlWriter.addAttribute(null, "color", color);

		// need the Graphic:SolidColor end tag
        m_xmlWriter.endElement();
		// and the fill end tag
        m_xmlWriter.endElement();
	} // end of importSolidFill()

	private boolean hasTransforms(Element element)
	{
		boolean hasTransforms = false;
		// Stops at the first direct Matrix or ColorTransformation child.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE) 
			{
			    Element el = (Element)node;
			    if (el.getNodeName().equals("Matrix"))
			    {
			    	hasTransforms = true;
			    	break;
			    }
			    else if (el.getNodeName().equals("ColorTransformation"))
			    {
			    	hasTransforms = true;
			    	break;
			    }
			}
		}
		return hasTransforms;
	}
	
	private boolean hasLayerGroups(Element element)
	{
		boolean hasLayers = false;
		
		// Searches direct children for a LayerGroup, descending only into Scene, Library and
		// LibraryItem elements.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE) 
			{
			    Element el = (Element)node;
			    if (el.getNodeName().equals("LayerGroup"))
			    {
			    	hasLayers = true;
			    	break;
			    }
			    else if (el.getNodeName().equals("Scene") ||
			             el.getNodeName().equals("Library") ||
			             el.getNodeName().equals("LibraryItem"))
			    {
			    	if (hasLayerGroups(el)) {
			    		hasLayers = true;
			    		break;
			    	}
			    }
			}
		}
		
		return hasLayers;
	}
	
	public ArrayList<Object> getSymbolNames()
	{
		Element element = getLibraryFolder();
		
		ArrayList<Object> symbolList = new ArrayList<Object>();
		
		// Only direct children of the first Library are examined, not nested Folders as in
		// parseLibraryItems. A LibraryItem with no LayerGroup child contributes its name.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE) 
			{
			    Element el = (Element)node;
			    if (el.getNodeName().equals("LibraryItem"))
			    {
		    	    List<Node> layers = ImportXMLHelper.getChildElementsArray(el, "LayerGroup");
		    	    // only create symbols for LibraryItems, not LibraryItems that function as pages 
		    	    if (layers.size() <= 0) {
		    	    	String name = ImportXMLHelper.getAttribute(el, "name");
		    	    	symbolList.add(name);
		    	    }		    	    		
			    } // if (LibraryItem)
			} // if (ELEMENT_NODE)
		} // for (Node)
		
		return symbolList;
	} // end of getSymbolNames();

	public ArrayList<Object> getPageNames()
	{
		Element element = getLibraryFolder();
		
		ArrayList<Object> pageList = new ArrayList<Object>();
		
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE) 
			{
			    Element el = (Element)node;
			    if (el.getNodeName().equals("LibraryItem"))
			    {
		    	    List<Node> layers = ImportXMLHelper.getChildElementsArray(el, "LayerGroup");
		    	    // Each LibraryItem that has LayerGroup children becomes a map with "label"
		    	    // from its name and "id" from its id.
		    	    if (layers.size() != 0) {
		    	    	HashMap<String, String> pageMap = new HashMap<String, String>();
		    	    	String attrName; 
		    	    	attrName = ImportXMLHelper.getAttribute(el, "name");
						pageMap.put("label", attrName);
						attrName = ImportXMLHelper.getAttribute(el, "id");
						pageMap.put("id", attrName);
						pageList.add(pageMap);
		    	    }
			    } // if (LibraryItem)
			} // if (ELEMENT_NODE)
		} // for (Node)
		
		return pageList;
	} // end of getPageNames();
	
	public Boolean containsMultiplePages() {
		// Reads the list filled by parseLibraryItems, so it returns false before
		// insertElementsIntoXML has run.
		if (m_PageIds.size() > 1) 
			return true;
		else
			return false;
	}
	
	public List<Element> getElementsByID(List<String> elementIds)
	{
		List<Element> elements = new ArrayList<Element>();
		
		// Ids that are not indexed are skipped, and the result keeps the order of elementIds.
		for (int i=0; i<elementIds.size(); i++) {
			Element e = getLibraryItem(elementIds.get(i));
			if (e != null)
				elements.add(e);
		}
		
		return elements;
	}
	
    private Element getLibraryFolder()
    {
        // Returns the first direct Library child of the root, or null when there is none.
        for (Node node = m_xmlRoot.getFirstChild(); node != null; node = node.getNextSibling()) 
        {
            if (node.getNodeType() == Node.ELEMENT_NODE) 
            {
                Element element = (Element)node;
                if (element.getNodeName().equals("Library")) {
                	return element;
                }
            }
        }
        return null;
    }

	private Element getLibraryItem(String id) {
		return m_LibraryItems.get(id);
	}
	
	/**
	 * Indexes every element that has a non-empty id, not only LibraryItems, and sorts each into
	 * pages or symbols by whether it has LayerGroup children. It recurses into Folder and Library
	 * elements. A duplicate id replaces the map entry but is appended to the list again.
	 */
	private void parseLibraryItems(Element element) {
		
		if (element == null)
			return;
		
	    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) 
	    {
	        if (node.getNodeType() == Node.ELEMENT_NODE) 
	        {
	            Element el = (Element) node;
	            
	            String id = ImportXMLHelper.getAttribute(el, "id");
	    	    if (id != null && id != IMXMLConstants.emptyString)
	    	    {
	    	    	m_LibraryItems.put(id, el);
	    	    	if (ImportXMLHelper.getChildElementsArray(el, "LayerGroup").size() == 0)
	    	    		m_SymbolIds.add(id);
	    	    	else
	    	    		m_PageIds.add(id);
	    	    }
	    	    
	    	    if (el.getNodeName().equals("Folder") || 
	    	        el.getNodeName().equals("Library")) 
	            {
	            	parseLibraryItems(el);
	            }
	        }
	    }
	}
	
	private Element getItemByID(String id, Element element) {
        // Depth-first search in document order, descending into Folder and Library. It returns the
        // first element whose id matches, or null.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) 
        {
            if (node.getNodeType() == Node.ELEMENT_NODE) 
            {
                Element el = (Element)node;
                
                String elId = ImportXMLHelper.getAttribute(el, "id");
                if (elId != null && elId.equals(id)) {
                	return el;
                } else if (el.getNodeName().equals("Folder") || el.getNodeName().equals("Library")) {
                	Element next = getItemByID(id, el);
                	if (next != null)
                		return next;
                }
            }
        }
        return null;
	}
	
	private Element getItemByName(String name, Element element) {
        // Same search as getItemByID, matching the name attribute instead.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) 
        {
            if (node.getNodeType() == Node.ELEMENT_NODE) 
            {
                Element el = (Element)node;
                
                String elName = ImportXMLHelper.getAttribute(el, "name");
                if (elName != null && elName.equals(name)) {
                	return el;
                } else if (el.getNodeName().equals("Folder") || el.getNodeName().equals("Library")) {
                	Element next = getItemByName(name, el);
                	if (next != null)
                		return next;
                }
            }
        }
        return null;
	}
	
	/* 
	 * Import state passed down the element hierarchy, with a copy constructor
	 */
	public class ImportContext
	{
		private String parentName;
		private String stateName;
        private Boolean visible;
        private Boolean instanceVisibility;
        private AffineTransform transform;
        private Double alpha;
        private FlaxEnums.BlendMode blendMode;
        private Boolean inLayerMask;
        private Boolean leaveElementOpen;
		private FlaxEffectImport effectsList;
		
		public ImportContext()
		{
		}
		
		public ImportContext(ImportContext copyObj)
		{
			// A null source yields a context with every value unset.
			if (copyObj != null) {
				if (copyObj.parentName != null)
					// String is immutable, but just in case
					parentName = new String(copyObj.parentName);
				if (copyObj.stateName != null)
				    stateName = new String(copyObj.stateName);
				if (copyObj.visible != null)
					visible = new Boolean(copyObj.visible.booleanValue());
				if (copyObj.instanceVisibility != null)
					instanceVisibility = new Boolean(copyObj.instanceVisibility.booleanValue());
				if (copyObj.transform != null)
					transform = new AffineTransform(copyObj.transform);
				if (copyObj.alpha != null)
					alpha = new Double(copyObj.alpha.doubleValue());
				if (copyObj.blendMode != null)
					blendMode = copyObj.blendMode;
				if (copyObj.inLayerMask != null)
					inLayerMask = new Boolean(copyObj.inLayerMask.booleanValue());
				if (copyObj.leaveElementOpen != null)
					leaveElementOpen = new Boolean(copyObj.leaveElementOpen.booleanValue());
				if (copyObj.effectsList != null)
					effectsList = copyObj.effectsList;
			}
		}
		
		public boolean parentNameIsSet()
		{
			if (parentName != null)
				return true;
			else
				return false;
		}
		
		public String getParentName()
		{
			return parentName;
		}
		
		public void setParentName(String name)
		{
			parentName = name;
		}

		public boolean stateNameIsSet()
		{
			if (stateName != null)
				return true;
			else
				return false;
		}
		
		public String getStateName()
		{
			return stateName;
		}
		
		public void setStateName(String stateName)
		{
			this.stateName = stateName;
		}

		public boolean visibleIsSet()
		{
			if (visible != null)
				return true;
			else
				return false;
		}
		
		public Boolean getVisible()
		{
			return visible;
		}
		
		public void setVisible(Boolean visible)
		{
			// Passing null, as importScene does, selects this overload and makes the value unset
			// again.
			this.visible = visible;
		}
		
		public void setVisible(boolean visible) {
			this.visible = new Boolean(visible);
		}
		
		public boolean instanceVisibilityIsSet()
		{
			if (instanceVisibility != null)
				return true;
			else
				return false;
		}
		
		public Boolean getInstanceVisibility()
		{
			return instanceVisibility;
		}
		
		public void setInstanceVisibility(Boolean visible)
		{
			// Passing null marks instance visibility unset, so writeVisibility falls back to
			// visible.
			this.instanceVisibility = visible;
		}
		
		public void setInstanceVisibility(boolean visible) {
			this.instanceVisibility = new Boolean(visible);
		}
		
		public boolean transformIsSet()
		{
			if (transform != null)
				return true;
			else
				return false;
		}
		
		public AffineTransform getTransform()
		{
			return transform;
		}
		
		public void setTransform(AffineTransform props)
		{
			// The transform is stored without copying, and importShape, importGroup and
			// importBitmap then modify it in place.
			this.transform = props;
		}
		
		public boolean alphaIsSet()
		{
			if (alpha != null)
				return true;
			else
				return false;
		}
		
		public Double getAlpha()
		{
			return alpha;
		}
		
		public void setAlpha(Double alpha)
		{
			this.alpha = alpha;
		}

		public void setAlpha(double alpha)
		{
			setAlpha(new Double(alpha));
		}
		
		public boolean blendModeIsSet()
		{
			if (blendMode != null)
				return true;
			else
				return false;
		}
		
		public FlaxEnums.BlendMode getBlendMode()
		{
			return blendMode;
		}
		
		public void setBlendMode(FlaxEnums.BlendMode blendMode)
		{
			this.blendMode = blendMode;
		}
		
		public boolean inLayerMaskIsSet()
		{
			if (inLayerMask != null)
				return true;
			else
				return false;
		}
		
		public Boolean getInLayerMask()
		{
			return inLayerMask;
		}
		
		public void setInLayerMask(Boolean inLayerMask)
		{
			this.inLayerMask = inLayerMask;
		}

		public void setInLayerMask(boolean inLayerMask)
		{
			this.inLayerMask = new Boolean(inLayerMask);
		}
		
		public boolean leaveElementOpenIsSet()
		{
			if (leaveElementOpen != null)
				return true;
			else
				return false;
		}
		
		public Boolean getLeaveElementOpen()
		{
			return leaveElementOpen;
		}
		
		public void setLeaveElementOpen(Boolean inLeaveElementOpen)
		{
			this.leaveElementOpen = inLeaveElementOpen;
		}

		public void setLeaveElementOpen(boolean inLeaveElementOpen)
		{
			this.leaveElementOpen = new Boolean(inLeaveElementOpen);
		}
		
		public boolean effectsListIsSet()
		{
			if (effectsList != null)
				return true;
			else
				return false;
		}
		
		public FlaxEffectImport getEffectsList()
		{
			return effectsList;
		}
		
		public void setEffectsList(FlaxEffectImport effects)
		{
			effectsList = effects;
		}

	} // end class ImportContext
	
} // end class ImportFlax
