/*
 * Works in two phases. The SAX callbacks only build a Node tree under the Graphic root.
 * endDocument then calls convert, which reserves component names, writes every library component,
 * then the main content and the private data. Each document is produced by two walks over the same
 * tree: the first, with writer null, only collects namespaces and prefixes through use(); the
 * second writes with those namespaces declared up front. The writer, prefixes, inTargetDocument
 * and pendingOrigFilename are shared output state that every writing method reads. The setters
 * must be called before parsing ends, and the getters are meaningful only after endDocument.
 */
package com.adobe.thermo.importfxg;

import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.mxmlmodel.INamespaceHelper;
import com.adobe.flexbuilder.mxmlmodel.NamespaceUtils;
import com.adobe.flexide.fonts.FontMapEntry;
import com.adobe.flexide.fonts.IFontResolveHandler;
import com.adobe.flexide.mxml.core.utils.SimpleXMLWriter;
import com.adobe.thermo.exportfxg.IFXGTagConstants;
import com.adobe.thermo.fxg.FXGUtils;
import com.adobe.thermo.undo.ThermoUndoFileAndDocManager;
import com.adobe.thermo.utils.CodeModelUtils;
import com.adobe.thermo.utils.FolderCreationResults;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns an FXG 1.0 or 2.0 document into MXML. The SAX events build a tree of the document, which
 * is written out when the document ends: the main content (into the destination file in file mode,
 * else kept for getImportedContent), one temporary MXML component per library Definition, the
 * Private block as private data, and the bitmaps it uses copied into the images assets folder.
 * Page groups become design layers marked d:layerType="page" when there are several pages.
 */
public class FXGContentHandler extends DefaultHandler implements LexicalHandler {

	/**
	 * Declares a namespace in the document the content goes into and returns the prefix it got
	 * there.
	 */
	public interface INamespaceDefiner {
		/**
		 * Receives the prefix this handler picked; the prefix returned is the one recorded and
		 * used for the namespace.
		 */
		String defineNamespace(String prefix, String namespace);
	}

	/** An element, a run of text (text != null) or a comment (comment != null). */
	private static class Node {
		/**
		 * uri, local and attributes are set only for elements; a text node's text keeps growing
		 * while character events arrive.
		 */
		String uri, local, text, comment;
		Attributes attributes;
		List<Node> children = new ArrayList<Node>();

		/**
		 * Null for text and comment nodes, which have no attributes, as well as for a missing
		 * attribute.
		 */
		String attr(String ns, String name) {
			return attributes == null ? null : attributes.getValue(ns, name);
		}

		/**
		 * Matches the local name in any namespace FXGUtils.isFXGNamespace accepts, so one test
		 * serves every FXG version.
		 */
		boolean isFXG(String name) {
			return local != null && FXGUtils.isFXGNamespace(uri) && local.equals(name);
		}

		/**
		 * Only the first match is returned; later children with the same name are ignored by every
		 * caller.
		 */
		Node child(String name) {
			for (Node child : children)
				if (child.isFXG(name))
					return child;
			return null;
		}
	}

	private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"; //$NON-NLS-1$
	private static final Pattern EMBED = Pattern.compile("\\@Embed\\(\\s*['\"]([^'\"]*)['\"]\\s*\\)"); //$NON-NLS-1$
	/**
	 * Keyed by simple class name: a class x.y.Ellipse is found under "Ellipse", which is also the
	 * FXG tag name.
	 */
	private static final Map<String, String> FXG_CLASSES = new HashMap<String, String>();
	private static final Set<String> TEXT_TAGS = new HashSet<String>();
	/**
	 * Local names of import bookkeeping attributes; in a non-empty namespace they are never copied
	 * to the output.
	 */
	private static final Set<String> HIDDEN_ATTRIBUTES = new HashSet<String>(Arrays.asList(Defs.instanceVisible,
			Defs.forceInvisible, Defs.tempProxyID, Defs.artboardActive, Defs.artboardIndex));
	static {
		for (String className : ITypeConstants.fxgClasses)
			FXG_CLASSES.put(className.substring(className.lastIndexOf('.') + 1), className);
		// These two FXG tags have no class of their own, so they map onto the Spark classes.
		FXG_CLASSES.put(IFXGTagConstants.FXG_1_0_RichText, "spark.components.RichText"); //$NON-NLS-1$
		FXG_CLASSES.put(IFXGTagConstants.FXG_1_0_BitmapImage, "spark.primitives.BitmapImage"); //$NON-NLS-1$
		TEXT_TAGS.addAll(Arrays.asList(IFXGTagConstants.fxgTextContentTags));
		TEXT_TAGS.addAll(Arrays.asList(IFXGTagConstants.fxg2TextContentTags));
		TEXT_TAGS.add(IFXGTagConstants.span);
	}

	/**
	 * Workspace path of the file written in file mode only.
	 */
	private final IPath destFile;
	private final IPath sourceFile;
	private final FXGImportFolders importFolders;
	private final String rootClass;
	private final boolean fileMode;
	private final String indent;
	private final IProgressMonitor monitor;
	private final INamespaceHelper namespaceHelper;
	private final INamespaceDefiner namespaceDefiner;
	private final FXGImporter.FileUndoOption fileUndoOption;
	private final boolean includeInvisibleLayers;
	private final boolean copyBitmaps;
	private final boolean isReimport;
	private final boolean singlePage;
	private IFontResolveHandler fontHandler;
	/**
	 * Files whose creation must not be registered with the undo manager.
	 */
	private List<IFile> undoExclusions = new ArrayList<IFile>();
	private Set<FontMapEntry> fontMap = new HashSet<FontMapEntry>();

	/**
	 * Open elements while parsing; empty before the root starts and after it ends.
	 */
	private final List<Node> stack = new ArrayList<Node>();
	/**
	 * The root Graphic node; convert needs it set, so at least the root must have been parsed.
	 */
	private Node graphic;
	/**
	 * The first prefix the source bound to each namespace URI, used when no suggested prefix
	 * exists.
	 */
	private final Map<String, String> documentPrefixes = new HashMap<String, String>();
	/**
	 * Set by convert and turns on the FXG 1 renames and default fonts while writing.
	 */
	private boolean fxg1;
	private String importedContent;
	private String privateDataContent;
	private final Set<String> warningKeys = new HashSet<String>();
	/**
	 * A linked set, so each missing path is reported once, in the order it was first met.
	 */
	private final Set<String> missingImages = new LinkedHashSet<String>();
	private final List<IFile> imagesCreated = new ArrayList<IFile>();
	/**
	 * Resolved bitmaps by absolute source location, so a bitmap used several times, or met again
	 * in the second pass, is copied only once.
	 */
	private final Map<String, IFile> imagesByPath = new HashMap<String, IFile>();
	private final List<IFile> componentsCreated = new ArrayList<IFile>();
	/**
	 * Definition name to unique component name; filled before any writing, so a reference to a
	 * Definition written later still resolves.
	 */
	private final Map<String, String> componentNames = new HashMap<String, String>();
	/**
	 * Each entry is family, weight, style and PostScript name (possibly null); the set drops
	 * repeats from both passes.
	 */
	private final Set<List<String>> fontsUsed = new LinkedHashSet<List<String>>();
	/**
	 * Set only when file mode created the destination, so backout never deletes a file that
	 * existed before.
	 */
	private IFile createdDestFile;
	private int overallWidth;

	// Output state: a null writer only collects the namespaces the output needs.
	private SimpleXMLWriter writer;
	/**
	 * Namespace URI to prefix for the document being written; a new map per document, in the order
	 * the namespaces were first used.
	 */
	private Map<String, String> prefixes;
	/**
	 * True only while writing main content that goes into an open document, the one case in which
	 * the namespace definer is asked.
	 */
	private boolean inTargetDocument;
	/**
	 * Original bitmap file name to put on the next element that starts; set by resolveBitmap on
	 * reimport.
	 */
	private String pendingOrigFilename;

	public FXGContentHandler(IPath destFile, IPath sourceFile, FXGImportFolders importFolders, String rootClass,
			boolean fileMode, String indent, IProgressMonitor monitor, INamespaceHelper namespaceHelper,
			INamespaceDefiner namespaceDefiner, FXGImporter.FileUndoOption fileUndoOption,
			boolean includeInvisibleLayers, boolean copyBitmaps, boolean isReimport, boolean singlePage) {
		this.destFile = destFile;
		this.sourceFile = sourceFile;
		this.importFolders = importFolders;
		this.rootClass = rootClass;
		this.fileMode = fileMode;
		// Only its length is used, as the writer's starting indent when not in file mode.
		this.indent = indent == null ? "" : indent; //$NON-NLS-1$
		this.monitor = monitor;
		this.namespaceHelper = namespaceHelper;
		this.namespaceDefiner = namespaceDefiner;
		this.fileUndoOption = fileUndoOption;
		this.includeInvisibleLayers = includeInvisibleLayers;
		this.copyBitmaps = copyBitmaps;
		this.isReimport = isReimport;
		this.singlePage = singlePage;
	}

	public void setFontHandler(IFontResolveHandler fontHandler) {
		this.fontHandler = fontHandler;
	}

	public void setUndoExclusions(List<IFile> undoExclusions) {
		// Null keeps the current list, empty unless set before.
		if (undoExclusions != null)
			this.undoExclusions = undoExclusions;
	}

	public void setFontMap(Set<FontMapEntry> fontMap) {
		this.fontMap = fontMap;
	}

	public String getImportedContent() {
		return importedContent;
	}

	public String getPrivateDataContent() {
		return privateDataContent;
	}

	public Set<String> getWarningKeys() {
		return warningKeys;
	}

	public List<String> getMissingImages() {
		// A copy, so callers can't change the set.
		return new ArrayList<String>(missingImages);
	}

	public List<IFile> getImagesCreated() {
		return imagesCreated;
	}

	public FolderCreationResults getNewImagesFolderInfo() {
		return new FolderCreationResults(importFolders.mainImagesFolder, importFolders.mainImagesFolderCreated);
	}

	public Iterable<IFile> getComponentsCreated() {
		return componentsCreated;
	}

	/** The package namespace of the graphics folder, e.g. "assets.graphics.*". */
	public String getLibraryNamespace() {
		// The graphics folder's path below the source root becomes the package, e.g.
		// assets/graphics becomes assets.graphics followed by DOTSTAR.
		IPath relative = importFolders.mainGraphicsFolder.getFullPath().makeRelativeTo(sourceRoot().getFullPath());
		return relative.toString().replace(Defs.pathSeparator, Defs.DOT) + Defs.DOTSTAR;
	}

	/** The viewWidth of the document, 0 when it has none. */
	public int getOverallWidth() {
		return overallWidth;
	}

	/** Deletes every file this import created. */
	public void backoutAllChanges(IProgressMonitor monitor) throws CoreException {
		// Only files this handler created are deleted; a destination that already existed and was
		// overwritten stays as it is.
		List<IFile> created = new ArrayList<IFile>(imagesCreated);
		created.addAll(componentsCreated);
		if (createdDestFile != null)
			created.add(createdDestFile);
		for (IFile file : created)
			if (file.exists())
				file.delete(true, monitor);
		imagesCreated.clear();
		componentsCreated.clear();
	}

	// ---- SAX: build the tree

	@Override
	public void startPrefixMapping(String prefix, String uri) {
		// Keeps the first prefix seen for a URI; a later binding of the same URI to another prefix
		// is ignored.
		if (!documentPrefixes.containsKey(uri))
			documentPrefixes.put(uri, prefix);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Checked on every element; cancellation leaves as a SAXException wrapping
		// OperationCanceledException.
		if (monitor != null && monitor.isCanceled())
			throw new SAXException(new OperationCanceledException());
		Node node = new Node();
		node.uri = uri;
		node.local = localName;
		// Copied because a SAX parser may reuse its Attributes object after the callback returns.
		node.attributes = new org.xml.sax.helpers.AttributesImpl(attributes);
		if (stack.isEmpty()) {
			// Only the first element meets an empty stack; any root other than an FXG Graphic ends
			// the parse.
			if (!node.isFXG(Defs.Graphic))
				throw new SAXException("Not an FXG document: the root is " + qName); //$NON-NLS-1$
			graphic = node;
		} else
			top().children.add(node);
		stack.add(node);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// SAX events are well nested, so the top of the stack is always the element now ending.
		stack.remove(stack.size() - 1);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text outside the root element is dropped.
		if (stack.isEmpty())
			return;
		List<Node> children = top().children;
		Node last = children.isEmpty() ? null : children.get(children.size() - 1);
		// A parser may split one run of text over several calls, and these calls extend the same
		// node; an element or comment in between starts a new text node.
		if (last == null || last.text == null) {
			last = new Node();
			last.text = ""; //$NON-NLS-1$
			children.add(last);
		}
		last.text += new String(ch, start, length);
	}

	public void comment(char[] ch, int start, int length) {
		// Comments arrive only through LexicalHandler, so the parser must have this handler set as
		// its lexical handler; comments outside the root are dropped.
		if (stack.isEmpty())
			return;
		Node node = new Node();
		node.comment = new String(ch, start, length);
		top().children.add(node);
	}

	/**
	 * The other lexical events need no handling: CDATA text still arrives through characters.
	 */
	public void startDTD(String name, String publicId, String systemId) {
	}

	public void endDTD() {
	}

	public void startEntity(String name) {
	}

	public void endEntity(String name) {
	}

	public void startCDATA() {
	}

	public void endCDATA() {
	}

	@Override
	public void endDocument() throws SAXException {
		try {
			// All output happens here, once the whole tree is built; checked exceptions are
			// wrapped to pass through the SAX interface.
			convert();
		} catch (CoreException e) {
			throw new SAXException(e);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	private Node top() {
		return stack.get(stack.size() - 1);
	}

	// ---- conversion

	private void convert() throws CoreException, IOException {
		String version = graphic.attr(Defs.NO_NAMESPACE, Defs.version);
		// A non-numeric viewWidth throws NumberFormatException; a numeric one is rounded, e.g.
		// "799.6" gives 800.
		fxg1 = version != null && version.trim().startsWith(Defs.CURRENT_FXG_VERSION);
		String viewWidth = graphic.attr(Defs.NO_NAMESPACE, "viewWidth"); //$NON-NLS-1$
		if (viewWidth != null)
			overallWidth = (int) Math.round(Double.parseDouble(viewWidth));

		// Two loops: every name is reserved before any component is written, so components can
		// refer to each other in either order.
		Node library = graphic.child(Defs.Library);
		if (library != null) {
			for (Node definition : library.children)
				if (definition.isFXG(Defs.Definition))
					componentNames.put(definition.attr(Defs.NO_NAMESPACE, Defs.name), uniqueComponentName(definition));
			for (Node definition : library.children)
				if (definition.isFXG(Defs.Definition))
					writeComponent(definition);
		}

		// The components are already on disk here, and this content refers to them through the
		// library namespace.
		importedContent = writeDocument(graphic, false);
		// When there is no Private element, writeRoot writes just the empty root.
		privateDataContent = writeDocument(graphic.child(Defs.Private), true);

		// Only a newly created destination is recorded for backout and, unless file undo is off or
		// the file is excluded, made undoable.
		if (fileMode) {
			IFile dest = ResourcesPlugin.getWorkspace().getRoot().getFile(destFile);
			InputStream contents = new ByteArrayInputStream(importedContent.getBytes("UTF-8")); //$NON-NLS-1$
			if (dest.exists())
				dest.setContents(contents, true, false, null);
			else {
				dest.create(contents, true, null);
				createdDestFile = dest;
				if (fileUndoOption != FXGImporter.FileUndoOption.NoFileUndo && !undoExclusions.contains(dest))
					ThermoUndoFileAndDocManager.getInstance().makeFileAdditionUndoable(dest);
			}
		}

		// Reported once both documents are written; the set has already dropped repeats.
		if (fontHandler != null)
			for (List<String> font : fontsUsed)
				fontHandler.addFontReference(font.get(0), font.get(1), font.get(2), font.get(3));
	}

	/**
	 * The whole MXML document with the root class as its root: the content of Graphic, or the
	 * children of Private inside the language's Private tag.
	 */
	private String writeDocument(Node content, boolean privateData) throws CoreException, IOException {
		// Both passes run every step, so warnings, fonts and bitmap lookups happen twice; the sets
		// and the imagesByPath cache keep them from doubling.
		XMLName rootTag = namespaceHelper.getTagForClass(rootClass);
		prefixes = new LinkedHashMap<String, String>();
		// Only main content for an open document declares its namespaces through the namespace
		// definer.
		inTargetDocument = !privateData && !fileMode;
		writer = null;
		writeRoot(rootTag, content, privateData);
		// In file mode the writer starts unindented; otherwise it starts at the indent length so
		// the content lines up where it goes.
		writer = new SimpleXMLWriter(SimpleXMLWriter.EscapingPolicy.FXG_TO_MXML, fileMode ? 0 : indent.length());
		for (Map.Entry<String, String> ns : prefixes.entrySet())
			writer.defineNamespace(ns.getValue(), ns.getKey());
		writeRoot(rootTag, content, privateData);
		writer.close();
		inTargetDocument = false;
		// Only the main document in file mode gets the XML declaration.
		return (fileMode && !privateData ? XML_DECLARATION : Defs.emptyString) + writer.getResultString();
	}

	private void writeRoot(XMLName rootTag, Node content, boolean privateData) throws CoreException, IOException {
		start(rootTag.getXmlNamespace(), rootTag.getName());
		if (privateData) {
			if (content != null) {
				start(namespaceHelper.getLanguageNamespace(), Defs.Private);
				for (Node child : content.children)
					writeVerbatim(child);
				end();
			}
		} else {
			// substring(4) drops "view" and toLowerCase gives the MXML name: viewHeight becomes
			// height.
			for (String name : new String[] { "viewWidth", "viewHeight" }) { //$NON-NLS-1$ //$NON-NLS-2$
				String value = content.attr(Defs.NO_NAMESPACE, name);
				if (value != null)
					attribute(null, name.substring(4).toLowerCase(), value);
			}
			// The root's namespace serves as the parent namespace for property tags directly under
			// the root.
			writeChildren(content, rootTag.getXmlNamespace(), true);
		}
		end();
	}

	/**
	 * A temporary MXML component in the graphics folder, its root a Group. A Group that only
	 * carries a scale grid becomes the root itself, the scale grid with it.
	 */
	private void writeComponent(Node definition) throws CoreException, IOException {
		XMLName groupTag = namespaceHelper.getTagForClass("spark.components.Group"); //$NON-NLS-1$
		prefixes = new LinkedHashMap<String, String>();
		// Same two passes as writeDocument: pass 0 collects prefixes, pass 1 writes with them
		// declared.
		for (int pass = 0; pass < 2; pass++) {
			if (pass == 1) {
				writer = new SimpleXMLWriter(SimpleXMLWriter.EscapingPolicy.FXG_TO_MXML);
				for (Map.Entry<String, String> ns : prefixes.entrySet())
					writer.defineNamespace(ns.getValue(), ns.getKey());
			} else
				writer = null;
			start(groupTag.getXmlNamespace(), groupTag.getName());
			for (Node child : definition.children) {
				if (child.local == null)
					continue;
				// A Group with no attributes apart from scale-grid ones and no property children
				// is merged into the root: its scale-grid attributes move onto the root and its
				// children go directly under it.
				if (child.isFXG(Defs.Group) && !hasAttributes(child, Defs.SCALE_GRID_ATTR_PREFIX) && propertyChildren(child).isEmpty()) {
					for (int i = 0; i < child.attributes.getLength(); i++)
						if (child.attributes.getLocalName(i).startsWith(Defs.SCALE_GRID_ATTR_PREFIX))
							attribute(null, child.attributes.getLocalName(i), child.attributes.getValue(i));
					writeChildren(child, groupTag.getXmlNamespace(), false);
				} else
					writeElement(child, groupTag.getXmlNamespace(), false);
			}
			end();
		}
		writer.close();
		// The name was reserved in convert and checked against existing .mxml and .fxg files
		// there.
		IFile file = importFolders.mainGraphicsFolder.getFile(
				componentNames.get(definition.attr(Defs.NO_NAMESPACE, Defs.name)) + Defs.DOTmxml);
		file.create(new ByteArrayInputStream((XML_DECLARATION + writer.getResultString()).getBytes("UTF-8")), true, null); //$NON-NLS-1$
		componentsCreated.add(file);
	}

	private String uniqueComponentName(Node definition) {
		String base = CodeModelUtils.mungeToASIdentifier(definition.attr(Defs.NO_NAMESPACE, Defs.name));
		String name = base;
		// Appends 1, 2, ... until no reserved component and no .mxml or .fxg file in the graphics
		// folder has the name; e.g. "Logo" taken gives "Logo1".
		for (int i = 1; componentNames.containsValue(name)
				|| importFolders.mainGraphicsFolder.getFile(name + Defs.DOTmxml).exists()
				|| importFolders.mainGraphicsFolder.getFile(name + Defs.DOT + Defs.fxg).exists(); i++)
			name = base + i;
		return name;
	}

	private void writeChildren(Node parent, String parentNamespace, boolean topLevel) throws CoreException, IOException {
		for (Node child : parent.children) {
			// Text nodes are skipped; comments are written as raw characters, and only in the
			// second pass.
			if (child.comment != null) {
				if (writer != null)
					writer.addCharacters("<!--" + child.comment + "-->", false); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (child.local != null && !child.isFXG(Defs.Library) && !child.isFXG(Defs.Private))
				writeElement(child, parentNamespace, topLevel);
		}
	}

	private void writeElement(Node node, String parentNamespace, boolean topLevel) throws CoreException, IOException {
		// Elements outside the FXG namespaces are dropped, along with everything inside them.
		if (!FXGUtils.isFXGNamespace(node.uri))
			return;
		String local = node.local;
		// A lowercase name is a property element, written in its parent's namespace; transform is
		// left out because writeAttributes folds it into attributes.
		if (Character.isLowerCase(local.charAt(0))) {
			if (!local.equals("transform")) { //$NON-NLS-1$
				start(parentNamespace, local);
				writeChildren(node, parentNamespace, false);
				end();
			}
		} else if (local.equals(Defs.Group) && (Defs.layer.equals(node.attr(Defs.COMMON_NAMESPACE, Defs.type))
				|| (topLevel && IFXGTagConstants.layerType_page.equals(node.attr(Defs.COMMON_NAMESPACE, "layerType"))))) { //$NON-NLS-1$
			writeLayer(node, topLevel);
		} else if (componentNames.containsKey(local)) {
			start(getLibraryNamespace(), componentNames.get(local));
			writeAttributes(node, false, null, false);
			writeChildren(node, getLibraryNamespace(), false);
			end();
		} else if (FXG_CLASSES.containsKey(local)) {
			String className = FXG_CLASSES.get(local);
			String source = node.attr(Defs.NO_NAMESPACE, Defs.source);
			String embed = source == null ? null : resolveBitmap(source);
			// A bitmap whose file can't be found is left out entirely; resolveBitmap has already
			// listed it as missing.
			if (source != null && embed == null)
				return;
			XMLName tag = namespaceHelper.getTagForClass(className);
			start(tag.getXmlNamespace(), tag.getName());
			boolean isText = FXGUtils.isFXGCompatibleTextClass(className);
			writeAttributes(node, isText, embed, false);
			if (isText) {
				writeText(node, tag.getXmlNamespace());
			} else
				writeChildren(node, tag.getXmlNamespace(), false);
			end();
		}
	}

	/**
	 * A layer Group becomes a DesignLayer; what a DesignLayer can't hold (geometry, filters, mask)
	 * stays on a Group inside it.
	 */
	private void writeLayer(Node node, boolean topLevel) throws CoreException, IOException {
		// Hidden layers are left out unless includeInvisibleLayers is set; when included they keep
		// visible=false.
		if (!includeInvisibleLayers && !isVisible(node))
			return;
		boolean page = topLevel && IFXGTagConstants.layerType_page.equals(node.attr(Defs.COMMON_NAMESPACE, "layerType")); //$NON-NLS-1$
		start(namespaceHelper.getLanguageNamespace(), "DesignLayer"); //$NON-NLS-1$
		if (!isVisible(node))
			attribute(null, "visible", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		String alpha = node.attr(Defs.NO_NAMESPACE, "alpha"); //$NON-NLS-1$
		if (alpha != null)
			attribute(null, "alpha", alpha); //$NON-NLS-1$
		// A Group is needed for property children or for any plain attribute other than alpha,
		// visible or a namespace declaration; other namespaced attributes, except hidden ones and
		// the type and layerType markers, go onto the layer itself.
		boolean needsGroup = !propertyChildren(node).isEmpty();
		for (int i = 0; i < node.attributes.getLength(); i++) {
			String uri = node.attributes.getURI(i);
			String name = node.attributes.getLocalName(i);
			if (uri.length() == 0)
				needsGroup |= !name.equals("alpha") && !name.equals("visible") && !isNamespaceDeclaration(node, i); //$NON-NLS-1$ //$NON-NLS-2$
			else if (!HIDDEN_ATTRIBUTES.contains(name) && !(Defs.COMMON_NAMESPACE.equals(uri)
					&& (name.equals(Defs.type) || name.equals("layerType")))) //$NON-NLS-1$
				attribute(uri, name, node.attributes.getValue(i));
		}
		// With singlePage the page marking is dropped, so the page imports as an ordinary layer;
		// defaultPage marks the page that was active.
		if (page && !singlePage) {
			attribute(Defs.COMMON_NAMESPACE, "layerType", IFXGTagConstants.layerType_page); //$NON-NLS-1$
			if (Defs.TRUE.equals(hiddenAttribute(node, Defs.artboardActive)))
				attribute(Defs.COMMON_NAMESPACE, "defaultPage", Defs.TRUE); //$NON-NLS-1$
		}
		XMLName groupTag = namespaceHelper.getTagForClass("spark.components.Group"); //$NON-NLS-1$
		if (needsGroup) {
			start(groupTag.getXmlNamespace(), groupTag.getName());
			writeAttributes(node, false, null, true);
		}
		// Children go into the inner Group when there is one, else straight into the DesignLayer.
		writeChildren(node, groupTag.getXmlNamespace(), false);
		if (needsGroup)
			end();
		end();
	}

	/**
	 * The attributes of an FXG element, made fit for MXML: FXG 1 text names renamed, illegal values
	 * clamped, the hidden import attributes dropped, and a transform matrix folded into x, y,
	 * rotation and scale. The Group inside a layer leaves alpha, visibility and the private
	 * attributes to the layer.
	 */
	private void writeAttributes(Node node, boolean isText, String embed, boolean layerGroup) throws IOException {
		// Keeps source order and lets later steps replace or remove a value before anything is
		// written.
		Map<String, String> values = new LinkedHashMap<String, String>();
		// The Group inside a layer counts as visible; the layer carries the visibility.
		boolean visible = layerGroup || isVisible(node);
		for (int i = 0; i < node.attributes.getLength(); i++) {
			String uri = node.attributes.getURI(i);
			String name = node.attributes.getLocalName(i);
			String value = node.attributes.getValue(i);
			if (isNamespaceDeclaration(node, i) || (layerGroup && (uri.length() > 0 || name.equals("alpha") || name.equals("visible")))) //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			if (uri.length() > 0) {
				// Namespaced attributes are written at once, ahead of the plain ones, except
				// hidden import attributes and those in an FXG namespace.
				if (!HIDDEN_ATTRIBUTES.contains(name) && !FXGUtils.isFXGNamespace(uri))
					attribute(uri, name, value);
				continue;
			}
			if (fxg1 && isText)
				name = FXGUtils.convertTextAttribute1To2(name);
			// Null means the value is legal as it is.
			String fixed = FXGTags.fixupIllegalValue(Defs.NO_NAMESPACE, name, value);
			if (fixed != null)
				value = fixed;
			if (name.equals(Defs.source) && embed != null)
				value = embed;
			else if (isText && name.equals("blockProgression") && !value.equals("tb")) { //$NON-NLS-1$ //$NON-NLS-2$
				warningKeys.add(FXGImporter.IMPORT_WARNING_VERTICAL_TEXT_UNSUPPORTED);
				continue;
			} else if (fxg1 && name.equals(Defs.repeat) && node.isFXG(IFXGTagConstants.FXG_1_0_BitmapImage)) {
				name = "fillMode"; //$NON-NLS-1$
				value = Defs.TRUE.equals(value) ? Defs.repeat : "clip"; //$NON-NLS-1$
			}
			values.put(name, value);
		}
		if (!visible)
			values.put("visible", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		// Without a family, FXG 1 rich text gets the same default that writeText assumes, written
		// out explicitly.
		if (fxg1 && node.isFXG(IFXGTagConstants.FXG_1_0_RichText) && !values.containsKey("fontFamily")) //$NON-NLS-1$
			values.put("fontFamily", Defs.FONT_TIMES_NEW_ROMAN); //$NON-NLS-1$
		// Folded last, so the transform's x, y, rotation, scale and alpha replace plain attributes
		// of the same name.
		foldTransform(node, values);
		for (Map.Entry<String, String> value : values.entrySet())
			attribute(null, value.getKey(), value.getValue());
	}

	/**
	 * A Matrix becomes x, y, rotation, scaleX and scaleY; skew can't be kept and is reported. A
	 * ColorTransform's alphaMultiplier multiplies alpha.
	 */
	private void foldTransform(Node node, Map<String, String> values) {
		Node transform = node.child("transform"); //$NON-NLS-1$
		Node inner = transform == null ? null : transform.child("Transform"); //$NON-NLS-1$
		if (inner == null)
			return;
		Node matrixProperty = inner.child("matrix"); //$NON-NLS-1$
		Node matrix = matrixProperty == null ? null : matrixProperty.child("Matrix"); //$NON-NLS-1$
		if (matrix != null) {
			// Missing matrix entries take their identity values.
			double a = number(matrix, "a", 1), b = number(matrix, "b", 0); //$NON-NLS-1$ //$NON-NLS-2$
			double c = number(matrix, "c", 0), d = number(matrix, "d", 1); //$NON-NLS-1$ //$NON-NLS-2$
			// scaleX is the length of (a, b), and scaleY is the determinant over scaleX, keeping
			// the sign of a flip. Example: a=0, b=2, c=-2, d=0 gives scaleX 2, scaleY (0+4)/2 = 2
			// and rotation atan2(2, 0) = 90.
			double scaleX = Math.sqrt(a * a + b * b);
			double scaleY = scaleX == 0 ? Math.sqrt(c * c + d * d) : (a * d - b * c) / scaleX;
			// Skew shows as a nonzero dot product of the two columns; the tolerance grows with the
			// scale but is never below 1e-6.
			if (Math.abs(a * c + b * d) > 1e-6 * Math.max(1, scaleX * Math.abs(scaleY)))
				warningKeys.add(FXGImporter.IMPORT_WARNING_SKEW_DISCARDED);
			// x and y are always written, even when 0.
			values.put("x", format(number(matrix, "tx", 0))); //$NON-NLS-1$ //$NON-NLS-2$
			values.put("y", format(number(matrix, "ty", 0))); //$NON-NLS-1$ //$NON-NLS-2$
			double rotation = Math.toDegrees(Math.atan2(b, a));
			putUnlessDefault(values, "rotation", rotation, 0); //$NON-NLS-1$
			putUnlessDefault(values, "scaleX", scaleX, 1); //$NON-NLS-1$
			putUnlessDefault(values, "scaleY", scaleY, 1); //$NON-NLS-1$
		}
		Node colorProperty = inner.child("colorTransform"); //$NON-NLS-1$
		Node color = colorProperty == null ? null : colorProperty.child("ColorTransform"); //$NON-NLS-1$
		if (color != null && color.attr(Defs.NO_NAMESPACE, "alphaMultiplier") != null) { //$NON-NLS-1$
			// Multiplies the alpha collected so far: alpha 0.5 with alphaMultiplier 0.5 gives
			// 0.25; a product of 1 removes alpha.
			double alpha = values.containsKey("alpha") ? Double.parseDouble(values.get("alpha")) : 1; //$NON-NLS-1$ //$NON-NLS-2$
			putUnlessDefault(values, "alpha", alpha * number(color, "alphaMultiplier", 1), 1); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static void putUnlessDefault(Map<String, String> values, String name, double value, double defaultValue) {
		// Within 1e-9 of the default the attribute is removed, even one copied from the source.
		if (Math.abs(value - defaultValue) > 1e-9)
			values.put(name, format(value));
		else
			values.remove(name);
	}

	private static double number(Node node, String name, double defaultValue) {
		String value = node.attr(Defs.NO_NAMESPACE, name);
		return value == null ? defaultValue : Double.parseDouble(value);
	}

	private static String format(double value) {
		// Whole numbers print without a fraction (90.0 gives "90"); others, and magnitudes from
		// 1e15 up, use Double.toString.
		return value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value) : Double.toString(value);
	}

	/**
	 * The text of a RichText (TextGraphic in FXG 1) goes into its content property, whether FXG
	 * gave it in a content element or as direct children.
	 */
	private void writeText(Node node, String namespace) throws CoreException, IOException {
		List<Node> content = new ArrayList<Node>();
		for (Node child : node.children) {
			// Text from a content element and loose text children end up in the same list; other
			// elements are written as ordinary children.
			if (child.isFXG("content")) //$NON-NLS-1$
				content.addAll(child.children);
			else if (child.text != null || (child.local != null && TEXT_TAGS.contains(child.local)))
				content.add(child);
			else if (child.local != null)
				writeElement(child, namespace, false);
		}
		// Whitespace between paragraphs only lays out the FXG source.
		boolean paragraphs = false;
		// Blank text runs are removed only when a p or div is present.
		for (Node child : content)
			paragraphs |= child.local != null && (child.local.equals(IFXGTagConstants.p) || child.local.equals(IFXGTagConstants.div));
		if (paragraphs)
			for (int i = content.size() - 1; i >= 0; i--)
				if (content.get(i).text != null && content.get(i).text.trim().length() == 0)
					content.remove(i);
		// The default family depends on the FXG version, matching the default added in
		// writeAttributes.
		String[] font = { fontAttribute(node, "fontFamily", fxg1 ? Defs.FONT_TIMES_NEW_ROMAN : Defs.FONT_ARIAL), //$NON-NLS-1$
				fontAttribute(node, "fontWeight", Defs.normal), fontAttribute(node, "fontStyle", Defs.normal) }; //$NON-NLS-1$ //$NON-NLS-2$
		String text = node.attr(Defs.NO_NAMESPACE, Defs.text);
		// A text attribute with visible characters counts as using the element's own font.
		if (text != null && text.trim().length() > 0)
			fontsUsed.add(Arrays.asList(font[0], font[1], font[2], postScriptName(font)));
		if (content.isEmpty())
			return;
		// Whitespace generation is turned off inside content so no indentation enters the text,
		// then restored.
		boolean whitespace = writer == null || writer.getGenerateWhitespace();
		start(namespace, "content"); //$NON-NLS-1$
		if (writer != null)
			writer.setGenerateWhitespace(false);
		for (Node child : content)
			writeTextContent(child, namespace, font);
		if (writer != null) {
			writer.endElement(true);
			writer.setGenerateWhitespace(whitespace);
		}
	}

	private void writeTextContent(Node node, String namespace, String[] font) throws CoreException, IOException {
		if (node.text != null) {
			if (writer != null)
				writer.addCharacters(node.text);
			if (node.text.trim().length() > 0)
				fontsUsed.add(Arrays.asList(font[0], font[1], font[2], postScriptName(font)));
		} else if (node.local != null && FXGUtils.isFXGNamespace(node.uri)) {
			String source = node.attr(Defs.NO_NAMESPACE, Defs.source);
			String embed = source == null ? null : resolveBitmap(source);
			if (source != null && embed == null)
				return;
			// Spans inherit family, weight and style from their parent unless they set their own,
			// so each non-blank run records the font that applies to it.
			String[] inner = { fontAttribute(node, "fontFamily", font[0]), //$NON-NLS-1$
					fontAttribute(node, "fontWeight", font[1]), fontAttribute(node, "fontStyle", font[2]) }; //$NON-NLS-1$ //$NON-NLS-2$
			start(namespace, node.local);
			writeAttributes(node, true, embed, false);
			for (Node child : node.children)
				writeTextContent(child, namespace, inner);
			end();
		}
	}

	private static String fontAttribute(Node node, String name, String inherited) {
		String value = node.attr(Defs.NO_NAMESPACE, name);
		return value == null ? inherited : value;
	}

	private String postScriptName(String[] font) {
		// The first entry matching family, weight and style wins; null when none matches.
		for (FontMapEntry entry : fontMap)
			if (font[0].equals(entry.getFontFamily()) && font[1].equals(entry.getFontWeight())
					&& font[2].equals(entry.getFontStyle()))
				return entry.getPostScriptName();
		return null;
	}

	/** A Private child copied as it is, in its own namespaces. */
	private void writeVerbatim(Node node) throws IOException {
		if (node.text != null) {
			// Blank text is dropped, and source namespaces are kept, so use() finds prefixes for
			// them from the suggestions or the document's own.
			if (writer != null && node.text.trim().length() > 0)
				writer.addCharacters(node.text);
		} else if (node.local != null) {
			start(node.uri, node.local);
			for (int i = 0; i < node.attributes.getLength(); i++)
				if (!isNamespaceDeclaration(node, i))
					attribute(node.attributes.getURI(i), node.attributes.getLocalName(i), node.attributes.getValue(i));
			for (Node child : node.children)
				writeVerbatim(child);
			end();
		}
	}

	/**
	 * The embed directive for a bitmap source, the file copied into the images folder when
	 * copyBitmaps is set. Null when the file can't be found; it is then listed as missing.
	 */
	private String resolveBitmap(String source) throws CoreException, IOException {
		Matcher m = EMBED.matcher(source);
		String path = m.find() ? m.group(1) : source;
		if (path.startsWith(Defs.fileColonSlashSlash))
			path = path.substring(Defs.fileColonSlashSlash.length());
		IPath location = new Path(path);
		// A relative path resolves against the source file's folder: img/a.png next to /x/doc.fxg
		// gives /x/img/a.png.
		if (!location.isAbsolute())
			location = sourceFile.removeLastSegments(1).append(location);
		IFile file = imagesByPath.get(location.toString());
		if (file == null && location.toFile().isFile()) {
			if (copyBitmaps) {
				file = uniqueImageFile(location.lastSegment());
				InputStream in = new FileInputStream(location.toFile());
				try {
					file.create(in, true, null);
				} finally {
					in.close();
				}
				imagesCreated.add(file);
				// Only AllFileUndo makes copied images undoable, and never for excluded files.
				if (fileUndoOption == FXGImporter.FileUndoOption.AllFileUndo && !undoExclusions.contains(file))
					ThermoUndoFileAndDocManager.getInstance().makeFileAdditionUndoable(file);
			} else
				file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(location);
			if (file != null)
				imagesByPath.put(location.toString(), file);
		}
		if (file == null) {
			missingImages.add(path);
			return null;
		}
		// Callers start the bitmap's own element right after this, so the original name lands on
		// that element.
		if (isReimport)
			pendingOrigFilename = location.lastSegment();
		// Made relative to the source root and then absolute, e.g. /assets/images/a.png.
		return String.format(Defs.embedTemplate,
				file.getFullPath().makeRelativeTo(sourceRoot().getFullPath()).makeAbsolute().toString());
	}

	private IFile uniqueImageFile(String fileName) {
		IPath name = new Path(fileName);
		String base = name.removeFileExtension().toString();
		String extension = name.getFileExtension();
		IFile file = importFolders.mainImagesFolder.getFile(fileName);
		// When a.png is taken, the name becomes a, then Defs.safeCharacter and 1, then .png,
		// counting up until the name is free.
		for (int i = 1; file.exists(); i++)
			file = importFolders.mainImagesFolder.getFile(base + Defs.safeCharacter + i
					+ (extension == null ? Defs.emptyString : Defs.DOT + extension));
		return file;
	}

	/** The source folder: the parent of the assets folder. */
	private IContainer sourceRoot() {
		// The import folders must place the assets folder directly in the source folder for the
		// library namespace and embed paths to be right.
		return importFolders.rootAssetsFolder.getParent();
	}

	private static List<Node> propertyChildren(Node node) {
		List<Node> result = new ArrayList<Node>();
		for (Node child : node.children)
			if (child.local != null && Character.isLowerCase(child.local.charAt(0)))
				result.add(child);
		return result;
	}

	private static boolean isVisible(Node node) {
		// Hidden when visible is false, or when the hidden attributes say forceInvisible is true
		// or instanceVisible is false.
		return !"false".equals(node.attr(Defs.NO_NAMESPACE, "visible")) //$NON-NLS-1$ //$NON-NLS-2$
				&& !Defs.TRUE.equals(hiddenAttribute(node, Defs.forceInvisible))
				&& !"false".equals(hiddenAttribute(node, Defs.instanceVisible)); //$NON-NLS-1$
	}

	/** A hidden import attribute, in whichever namespace the document put it. */
	private static String hiddenAttribute(Node node, String name) {
		// Any non-empty namespace matches, so the attribute is found whatever namespace the
		// document used.
		for (int i = 0; i < node.attributes.getLength(); i++)
			if (node.attributes.getURI(i).length() > 0 && node.attributes.getLocalName(i).equals(name))
				return node.attributes.getValue(i);
		return null;
	}

	/** Whether the node has attributes other than namespace declarations and those named with the prefix. */
	private static boolean hasAttributes(Node node, String ignoredPrefix) {
		for (int i = 0; i < node.attributes.getLength(); i++)
			if (!isNamespaceDeclaration(node, i) && !node.attributes.getLocalName(i).startsWith(ignoredPrefix))
				return true;
		return false;
	}

	private static boolean isNamespaceDeclaration(Node node, int i) {
		// Needed when the parser reports xmlns attributes; they are matched by qualified name,
		// since they carry no useful local name or URI.
		String qName = node.attributes.getQName(i);
		return qName.equals(Defs.xmlns) || qName.startsWith(Defs.xmlns + ":"); //$NON-NLS-1$
	}

	// ---- output: the first pass (no writer) collects the namespaces and their prefixes

	private void start(String namespace, String name) throws IOException {
		namespace = use(namespace);
		if (writer != null)
			writer.startElement(namespace, name);
		// The name goes onto whichever element starts next and is cleared, in both passes, so the
		// first pass also registers its namespace.
		if (pendingOrigFilename != null) {
			attribute(Defs.THERMO_NAMESPACE, Defs.origFilename, pendingOrigFilename);
			pendingOrigFilename = null;
		}
	}

	private void attribute(String namespace, String name, String value) throws IOException {
		namespace = use(namespace);
		if (writer != null)
			writer.addAttribute(namespace, name, value);
	}

	private void end() throws IOException {
		if (writer != null)
			writer.endElement();
	}

	/**
	 * Registers the namespace with its prefix: the usual one for the MXML namespaces, d, fc and lib
	 * for the FXG ones, else the document's own. In the content for an open document the prefix is
	 * the one the namespace definer gives.
	 */
	private String use(String namespace) {
		if (namespace == null || namespace.length() == 0)
			return namespace;
		// Once registered, the prefix chosen first stays for the rest of the document.
		if (prefixes.containsKey(namespace))
			return namespace;
		String prefix;
		if (namespace.equals(getLibraryNamespace()))
			prefix = Defs.library_prefix;
		else if (namespace.equals(Defs.COMMON_NAMESPACE))
			prefix = Defs.common_prefix;
		else if (namespace.equals(Defs.THERMO_NAMESPACE))
			prefix = Defs.thermo_prefix;
		else if (namespace.equals(namespaceHelper.getLanguageNamespace()))
			prefix = namespaceHelper.getLanguagePrefix();
		else {
			prefix = NamespaceUtils.getSuggestedPrefixForNamespace(namespace);
			if (prefix == null || prefix.length() == 0)
				prefix = documentPrefixes.get(namespace);
			if (prefix == null || prefix.length() == 0)
				prefix = Defs.zzz;
		}
		String unique = prefix;
		// A clash appends a number: a second namespace wanting s gets s1.
		for (int i = 1; prefixes.containsValue(unique); i++)
			unique = prefix + i;
		if (inTargetDocument && namespaceDefiner != null)
			unique = namespaceDefiner.defineNamespace(unique, namespace);
		prefixes.put(namespace, unique);
		// Returns the namespace, not the prefix; the writer learns prefixes only through
		// defineNamespace at the start of the second pass.
		return namespace;
	}
}
