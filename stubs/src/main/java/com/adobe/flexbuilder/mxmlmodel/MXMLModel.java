// Stand-in for the host IDE's MXML model: a base document model read from MXML text; edits change tree and text, are undoable and notify listeners.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.DesignModelEvent;
import com.adobe.flexbuilder.designmodel.DesignModelSelection;
import com.adobe.flexbuilder.designmodel.DesignModelManager;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IDesignModelContext;
import com.adobe.flexbuilder.designmodel.IDesignModelListener;
import com.adobe.flexbuilder.designmodel.ITextProvider;
import com.adobe.flexbuilder.designmodel.ModelEditException;

public class MXMLModel implements IBaseMXMLModel, IDesignModelContext, ITextProvider
{
	public static final String PRIVATE_NS = "http://ns.adobe.com/flashcatalyst/2009", DT_NS = "http://ns.adobe.com/fxg/2008/dt";
	private static final String RICH = " p span br a img tab div tcy linkNormalFormat linkHoverFormat linkActiveFormat ";

	final IFile file;
	final IProject project;
	/** Edits of shared models go through the operation history; private and temporary models edit directly. */
	final boolean undoable;
	String prolog = "";
	/** Put before every line of the text but the first. */
	private String indent = "";
	Item root;
	boolean dirty;
	final CopyOnWriteArrayList<IDesignModelListener> listeners = new CopyOnWriteArrayList<IDesignModelListener>();
	private int batch;
	private DesignModelEvent pending;
	private String text;
	private Map<Item, int[]> ranges;
	/** The text of each attribute (name="value") of each item. */
	private Map<Item, Map<String, int[]>> attrRanges;
	private org.eclipse.jface.text.IDocument document;
	/** The text the document was last given by the model. */
	private String documentText;
	final InsertionPositionProvider insertion = new InsertionPositionProvider(this);
	/** The property tags of arrays only read so far, with the item they belong to. */
	final Map<Item, Item> unwrittenArrays = new java.util.WeakHashMap<Item, Item>();
	/** The tag ranges handed out, kept live; and where each item of the last text read began and ended. */
	final Map<LiveRange, Boolean> liveRanges = new java.util.WeakHashMap<LiveRange, Boolean>();
	private Map<Item, int[]> spans = new IdentityHashMap<Item, int[]>();
	private boolean modelSetting;

	public MXMLModel(IFile file, IProject project, String content, boolean undoable)
	{
		this.file = file; this.project = project != null ? project : file != null ? file.getProject() : null; this.undoable = undoable;
		parse(content);
	}

	// ---- reading

	private void parse(String s)
	{
		spans = new IdentityHashMap<Item, int[]>();
		Item cur = null;
		int i = 0, n = s.length();
		while (i < n)
		{
			int lt = s.indexOf('<', i);
			if (lt < 0)
				lt = n;
			if (lt > i && cur != null)
				link(cur, new MixedContentString(this, unescape(s.substring(i, lt)), false));
			if (lt >= n)
				break;
			if (s.startsWith("<?", lt) || s.startsWith("<!--", lt) || s.startsWith("<!D", lt))
			{
				String end = s.startsWith("<?", lt) ? "?>" : s.startsWith("<!--", lt) ? "-->" : ">";
				i = s.indexOf(end, lt) + end.length();
				if (root == null)
					prolog += (prolog.isEmpty() ? "" : "\n") + s.substring(lt, i);
				else if (cur != null && end.equals("-->"))
					link(cur, new Comment(this, s.substring(lt, i)));
			}
			else if (s.startsWith("<![CDATA[", lt))
			{
				i = s.indexOf("]]>", lt) + 3;
				link(cur, new MixedContentString(this, s.substring(lt, i), true));
			}
			else if (s.charAt(lt + 1) == '/')
			{
				i = s.indexOf('>', lt) + 1;
				spans.get(cur)[1] = i;
				trim(cur);
				cur = cur.parent;
			}
			else
			{
				int j = lt + 1;
				while (j < n && !Character.isWhitespace(s.charAt(j)) && s.charAt(j) != '>' && s.charAt(j) != '/')
					j++;
				String q = s.substring(lt + 1, j);
				LinkedHashMap<String, String> a = new LinkedHashMap<String, String>();
				while (true)
				{
					while (Character.isWhitespace(s.charAt(j)))
						j++;
					char c = s.charAt(j);
					if (c == '>' || c == '/')
						break;
					int eq = s.indexOf('=', j);
					String an = s.substring(j, eq).trim();
					j = eq + 1;
					while (Character.isWhitespace(s.charAt(j)))
						j++;
					char quote = s.charAt(j);
					int e = s.indexOf(quote, j + 1);
					a.put(an, unescape(s.substring(j + 1, e)));
					j = e + 1;
				}
				boolean empty = s.charAt(j) == '/';
				i = s.indexOf('>', j) + 1;
				Item t = make(cur, q, a);
				spans.put(t, new int[] { lt, i });
				t.attrs.putAll(a);
				if (cur == null)
					root = t;
				else
					link(cur, t);
				if (!empty)
					cur = t;
			}
		}
	}

	private static void link(Item parent, Item child)
	{
		if (parent != null)
		{
			parent.kids.add(child);
			child.parent = parent;
		}
	}

	/** Drops the layout white space of a closed tag that holds no text of its own. */
	private static void trim(Item t)
	{
		for (Item k : t.kids)
			if (k instanceof MixedContentString && !((MixedContentString)k).text.isBlank())
				return;
		t.kids.removeIf(k -> k instanceof MixedContentString && !((MixedContentString)k).raw);
	}

	static String unescape(String s)
	{
		if (s.indexOf('&') < 0)
			return s;
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|quot|apos|amp);").matcher(s);
		StringBuilder r = new StringBuilder();
		while (m.find())
		{
			String e = m.group(1);
			int c = e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : e.startsWith("#") ? Integer.parseInt(e.substring(1))
				: e.equals("lt") ? '<' : e.equals("gt") ? '>' : e.equals("quot") ? '"' : e.equals("apos") ? '\'' : '&';
			m.appendReplacement(r, java.util.regex.Matcher.quoteReplacement(new String(Character.toChars(c))));
		}
		return m.appendTail(r).toString();
	}

	static String escape(String s, boolean attr)
	{
		s = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return attr ? s.replace("\"", "&quot;").replace("\n", "&#xA;") : s;
	}

	/** A new item of the kind its tag name makes under parent. */
	Item make(Item parent, String qname, Map<String, String> ownAttrs)
	{
		int c = qname.indexOf(':');
		String p = c < 0 ? "" : qname.substring(0, c), local = qname.substring(c + 1);
		String uri = ownAttrs.get(p.isEmpty() ? "xmlns" : "xmlns:" + p);
		if (uri == null)
			uri = parent == null ? "" : parent.uri(p);
		if (ClassTable.FX.equals(uri) && LanguageTag.NAMES.contains(" " + local + " "))
			return local.equals("Declarations") ? new Declarations(this, qname) : new LanguageTag(this, qname);
		if (PRIVATE_NS.equals(uri) || ClassTable.FX.equals(uri) && local.equals("Private"))
			return new MixedContentTag(this, qname);
		// a tag is a class when capitalized or of a package namespace ("assets.graphics.*" for fc_map.fxg)
		if (parent == null || Character.isUpperCase(local.charAt(0)) || uri.endsWith("*") && !(parent instanceof MixedContentTag))
		{
			String cls = ClassTable.qualify(uri, local);
			if (local.equals("State") && parent != null && parent.localName().equals("states"))
				return new State(this, qname);
			if (local.equals("Transition") && parent != null && parent.localName().equals("transitions"))
				return new TransitionInstance(this, qname);
			if (ClassTable.isInstanceOf(cls, "mx.effects.Effect"))
				return new Effect(this, qname);
			if (local.equals("DesignLayer"))
				return new DesignLayer(this, qname);
			if (ClassTable.isInstanceOf(cls, "spark.components.supportClasses.GroupBase") || ClassTable.isInstanceOf(cls, "spark.components.SkinnableContainer"))
				return new ContainerInstance(this, qname);
			if (ClassTable.FX.equals(uri) && local.equals("Object"))
				return new ObjectTag(this, qname);
			if (ClassTable.FX.equals(uri) && local.equals("String"))
				return new StringTag(this, qname);
			return new ComponentInstance(this, qname);
		}
		if (parent instanceof MixedContentTag || RICH.contains(" " + local + " "))
			return new MixedContentTag(this, qname);
		return new MXMLProperty(this, qname);
	}

	Item make(Item parent, String qname) { return make(parent, qname, new LinkedHashMap<String, String>()); }

	// ---- writing

	public String getText()
	{
		if (text == null)
		{
			StringBuilder sb = new StringBuilder(prolog.isEmpty() ? "" : prolog + "\n");
			ranges = new IdentityHashMap<Item, int[]>();
			attrRanges = new IdentityHashMap<Item, Map<String, int[]>>();
			write(root, sb, indent);
			text = sb.append('\n').toString();
		}
		return text;
	}

	/** A text document of the model (a shared model's is its file's buffer, which the code editor shows); edits of it reach the model at syncToSource. */
	public org.eclipse.jface.text.IDocument getDocument()
	{
		if (document == null)
		{
			document = undoable && file != null ? fileBuffer().getDocument() : new com.adobe.flexide.mxml.core.document.MXMLDocument(getText());
			((com.adobe.flexide.mxml.core.document.MXMLDocument)document).setModel(this);
			document.addDocumentListener(new org.eclipse.jface.text.IDocumentListener()
			{
				public void documentAboutToBeChanged(org.eclipse.jface.text.DocumentEvent e)
				{
					if (!modelSetting)
						for (LiveRange r : new ArrayList<LiveRange>(liveRanges.keySet()))
							r.sync();
				}

				public void documentChanged(org.eclipse.jface.text.DocumentEvent e)
				{
					if (!modelSetting)
						for (LiveRange r : new ArrayList<LiveRange>(liveRanges.keySet()))
							r.edited(e.getOffset(), e.getLength(), e.getText() == null ? 0 : e.getText().length());
				}
			});
			if (undoable)
				undoableDocuments.put(document, Boolean.TRUE);
		}
		if (documentText == null || documentText.equals(document.get()))
		{
			modelSetting = true;
			try
			{
				document.set(getText());
			}
			finally
			{
				modelSetting = false;
			}
			documentText = document.get();
		}
		return document;
	}

	/** The file's text buffer, connected for the model. */
	private org.eclipse.core.filebuffers.ITextFileBuffer fileBuffer()
	{
		org.eclipse.core.filebuffers.ITextFileBufferManager m = org.eclipse.core.filebuffers.FileBuffers.getTextFileBufferManager();
		try
		{
			m.connect(file.getFullPath(), org.eclipse.core.filebuffers.LocationKind.IFILE, null);
		}
		catch (org.eclipse.core.runtime.CoreException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
		return m.getTextFileBuffer(file.getFullPath(), org.eclipse.core.filebuffers.LocationKind.IFILE);
	}

	/** The model goes with its closed or deleted project: the file's buffer, which an editor may share, drops the unsaved edits and is let go. */
	public void discard()
	{
		if (!undoable || file == null || document == null)
			return;
		org.eclipse.core.filebuffers.ITextFileBufferManager m = org.eclipse.core.filebuffers.FileBuffers.getTextFileBufferManager();
		org.eclipse.core.filebuffers.ITextFileBuffer b = m.getTextFileBuffer(file.getFullPath(), org.eclipse.core.filebuffers.LocationKind.IFILE);
		try
		{
			if (b != null && b.getDocument() == document)
			{
				b.revert(null);
				m.disconnect(file.getFullPath(), org.eclipse.core.filebuffers.LocationKind.IFILE, null);
			}
		}
		catch (org.eclipse.core.runtime.CoreException e)
		{
			com.adobe.flexbuilder.util.logging.GlobalLog.log("Cannot let go of " + file, e);
		}
	}

	/** Reads the document's text into the model when it was edited (one undoable change of the whole tree). */
	public void syncToSource()
	{
		if (document == null || document.get().equals(getText()) || document.get().equals(documentText))
			return; // not edited since the model's text was put in it
		Item oldRoot = root;
		String oldProlog = prolog;
		root = null;
		prolog = "";
		parse(document.get());
		Item newRoot = root;
		for (LiveRange r : new ArrayList<LiveRange>(liveRanges.keySet()))
			r.reread(newRoot, spans);
		String newProlog = prolog;
		root = oldRoot;
		apply(() -> { root = newRoot; prolog = newProlog; }, () -> { root = oldRoot; prolog = oldProlog; }, newRoot, DesignModelEvent.Type.MODIFY, DesignModelEvent.Type.MODIFY);
		documentText = document.get();
	}

	public IDocumentLocation getDocumentLocation(int offset)
	{
		String t = getText();
		int line = 1, lineStart = 0;
		for (int i = 0; i < offset && i < t.length(); i++)
			if (t.charAt(i) == '\n')
			{
				line++;
				lineStart = i + 1;
			}
		int l = line, c = offset - lineStart + 1;
		return new IDocumentLocation() { public int getLineNumber() { return l; } public int getColumnNumber() { return c; } };
	}

	/** The items whose text lies in the selected range, outermost first. */
	public DesignModelSelection calcSelection(org.eclipse.jface.text.ITextSelection selection)
	{
		DesignModelSelection r = new DesignModelSelection();
		collect(root, selection.getOffset(), selection.getOffset() + selection.getLength(), r);
		return r;
	}

	private void collect(Item i, int s, int e, DesignModelSelection r)
	{
		int[] g = range(i);
		if (g[0] >= s && g[3] <= e && g[3] > g[0])
			r.add(i);
		else
			for (Item k : i.kids)
				collect(k, s, e, r);
	}

	/** Reads the file again into the model, unless the model holds unsaved edits (then its items stay as they are). */
	public void refresh()
	{
		if (file != null)
		{
			if (!dirty)
				try
				{
					getDocument().set(DesignModelManager.read(file));
					syncToSource();
					dirty = false;
				}
				catch (org.eclipse.core.runtime.CoreException e)
				{
					com.adobe.flexbuilder.util.logging.GlobalLog.log("Cannot read " + file, e);
				}
			if (com.adobe.flexbuilder.designmodel.DesignModelPlugin.lifeCycleListener != null)
				com.adobe.flexbuilder.designmodel.DesignModelPlugin.lifeCycleListener.refreshed(this);
		}
	}

	public <T extends IDesignItem> List<T> sortIntoDocumentOrder(List<T> items)
	{
		List<T> r = new ArrayList<T>(items);
		r.sort((a, b) -> Integer.compare(a.getOffset(), b.getOffset()));
		return r;
	}

	void setIndent(String indent) { this.indent = indent == null ? "" : indent; text = null; }

	private static final Map<org.eclipse.jface.text.IDocument, Boolean> undoableDocuments = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

	/** Whether the document is the text of a model whose edits are undoable. */
	public static boolean isUndoableDocument(org.eclipse.jface.text.IDocument doc) { return undoableDocuments.containsKey(doc); }

	public String getText(int offset, int length) { return getText().substring(offset, offset + length); }
	public int getLength() { return getText().length(); }

	/** Whether the document (if any) was not edited since the model last gave it its text. */
	boolean showsText()
	{
		return document == null || documentText == null || documentText.equals(document.get());
	}

	int[] range(Item i)
	{
		getText();
		int[] r = i.isAttribute() ? attrRanges.getOrDefault(i.parent, Map.of()).get(i.qname) : ranges.get(i);
		return r == null ? new int[4] : r;
	}

	/** Records {start, end of open tag, start of close tag, end} of each item. */
	private void write(Item i, StringBuilder sb, String indent)
	{
		int start = sb.length(), open = -1, close = -1;
		if (i instanceof Comment)
			sb.append(((Comment)i).text);
		else if (i instanceof MixedContentString)
		{
			MixedContentString t = (MixedContentString)i;
			sb.append(t.raw ? t.text : escape(t.text, false));
		}
		else
		{
			sb.append('<').append(i.qname);
			for (Map.Entry<String, String> e : i.attrs.entrySet())
			{
				int a = sb.append(' ').length();
				sb.append(e.getKey()).append("=\"").append(escape(e.getValue(), true)).append('"');
				attrRanges.computeIfAbsent(i, k -> new HashMap<String, int[]>()).put(e.getKey(), new int[] { a, sb.length(), sb.length(), sb.length() });
			}
			if (i.kids.isEmpty())
				sb.append("/>");
			else
			{
				open = sb.append('>').length();
				boolean mixed = false;
				for (Item k : i.kids)
					mixed |= k instanceof MixedContentString;
				for (Item k : i.kids)
				{
					if (!mixed)
						sb.append('\n').append(indent).append('\t');
					write(k, sb, indent + "\t");
				}
				if (!mixed)
					sb.append('\n').append(indent);
				close = sb.length();
				sb.append("</").append(i.qname).append('>');
			}
		}
		ranges.put(i, new int[] { start, open < 0 ? sb.length() : open, close < 0 ? sb.length() : close, sb.length() });
	}

	// ---- edits

	/** Runs a change: listeners hear of it before (with this change alone) and after (with the batch). */
	private void run(Runnable r, Item item, DesignModelEvent.Type type, int subtype)
	{
		DesignModelEvent e = new DesignModelEvent(this);
		e.add(item, type, subtype);
		for (IDesignModelListener l : listeners)
			l.modelAboutToBeChanged(e);
		r.run();
		changed(item, type, subtype);
	}

	private void apply(Runnable doIt, Runnable undoIt, Item item, DesignModelEvent.Type type, DesignModelEvent.Type undoType)
	{
		if (!undoable)
		{
			run(doIt, item, type, 0);
			return;
		}
		AbstractOperation op = new AbstractOperation("Edit")
		{
			public IStatus execute(IProgressMonitor m, IAdaptable a) { run(doIt, item, type, 0); return Status.OK_STATUS; }
			public IStatus redo(IProgressMonitor m, IAdaptable a) { run(doIt, item, type, 1); return Status.OK_STATUS; }
			public IStatus undo(IProgressMonitor m, IAdaptable a) { run(undoIt, item, undoType, 1); return Status.OK_STATUS; }
		};
		op.addContext(DesignModelManager.CONTEXT);
		try
		{
			DesignModelManager.getOperationHistory().execute(op, null, null);
		}
		catch (ExecutionException e)
		{
			throw new IllegalStateException(e);
		}
	}

	void setAttr(Item item, String name, String value)
	{
		String old = item.attrs.get(name);
		if (value == null ? old == null : value.equals(old))
			return;
		// a state override (name.state) is a property of its own; the item itself is only modified
		Item p = name.indexOf(':') < 0 ? item.attrProp(name) : item;
		List<String> order = new ArrayList<String>(item.attrs.keySet());
		apply(() -> put(item, name, value, null), () -> put(item, name, old, order), p, value == null && p != item ? DesignModelEvent.Type.DELETE : old == null && p != item ? DesignModelEvent.Type.ADD : DesignModelEvent.Type.MODIFY,
			value == null && p != item ? DesignModelEvent.Type.ADD : old == null && p != item ? DesignModelEvent.Type.DELETE : DesignModelEvent.Type.MODIFY);
	}

	private void put(Item item, String name, String value, List<String> order)
	{
		if (name.equals("id") && item.attrs.get("id") != null)
			ids(item, false, false);
		if (value == null)
			item.attrs.remove(name);
		else
			item.attrs.put(name, value);
		if (order != null && value != null)
		{
			LinkedHashMap<String, String> copy = new LinkedHashMap<String, String>(item.attrs);
			item.attrs.clear();
			for (String k : order)
				item.attrs.put(k, copy.get(k));
		}
		if (name.equals("id") && value != null)
			ids(item, true, false);
	}

	void insert(Item parent, int index, Item child)
	{
		Item owner = unwrittenArrays.remove(parent);
		if (owner != null)
			insert(owner, 0, parent); // an array only read so far gets its tag with its first item
		apply(() -> { parent.kids.add(index, child); child.parent = parent; ids(child, true, true); }, () -> { ids(child, false, true); parent.kids.remove(child); child.parent = null; }, child,
			DesignModelEvent.Type.ADD, DesignModelEvent.Type.DELETE);
	}

	void removeItem(Item item) throws ModelEditException
	{
		if (item.isAttribute())
		{
			setAttr(item.parent, item.qname, null);
			return;
		}
		Item parent = item.parent;
		if (parent == null)
			throw new ModelEditException("The root item cannot be removed");
		int index = parent.kids.indexOf(item);
		apply(() -> { ids(item, false, true); parent.kids.remove(item); item.parent = null; }, () -> { parent.kids.add(index, item); item.parent = parent; ids(item, true, true); }, item,
			DesignModelEvent.Type.DELETE, DesignModelEvent.Type.ADD);
	}

	void rename(Item item, String qname)
	{
		String old = item.qname;
		apply(() -> item.qname = qname, () -> item.qname = old, item, DesignModelEvent.Type.MODIFY, DesignModelEvent.Type.MODIFY);
	}

	void setText(MixedContentString item, String value)
	{
		String old = item.text;
		apply(() -> item.text = value, () -> item.text = old, item, DesignModelEvent.Type.MODIFY, DesignModelEvent.Type.MODIFY);
	}

	private final List<IIdListener> idListeners = new CopyOnWriteArrayList<IIdListener>();
	public void addIdListener(IIdListener l) { idListeners.add(l); }
	public void removeIdListener(IIdListener l) { idListeners.remove(l); }

	/** Tells the id listeners of the ids the item (and, when deep, the items below it) gains or is about to lose. */
	private void ids(Item item, boolean added, boolean deep)
	{
		if (idListeners.isEmpty())
			return;
		for (Item i : deep ? subtree(item) : List.of(item))
		{
			String id = i.attrs.get("id");
			if (id == null)
				continue;
			IIdListener.IIdEventInfo e = new AbstractMXMLPropertyIndex.PropertyEventInfo(i, "id", id, added ? IMXMLPropertyEventInfo.Type.ADD : IMXMLPropertyEventInfo.Type.DELETE);
			for (IIdListener l : idListeners)
				if (added)
					l.idAdded(e);
				else
					l.idAboutToBeRemoved(e);
		}
	}

	// ---- notification

	void changed(IDesignItem item, DesignModelEvent.Type type, int subtype)
	{
		text = null;
		dirty = true;
		if (pending == null)
			pending = new DesignModelEvent(this);
		if (item != null)
			pending.add(item, type, subtype);
		if (batch == 0)
			fire();
	}

	private void fire()
	{
		if (undoable && file != null)
			getDocument(); // the file's document shows the edit
		DesignModelEvent e = pending;
		pending = null;
		if (e != null)
			for (IDesignModelListener l : listeners)
				l.modelChanged(e);
	}

	public void beginEditBatch() { batch++; }
	public void endEditBatch() { if (--batch == 0) fire(); }
	public boolean inNotificationBatch() { return batch > 0; }
	public void addModelListener(IDesignModelListener l) { listeners.addIfAbsent(l); }
	public void removeModelListener(IDesignModelListener l) { listeners.remove(l); }

	// ---- namespaces

	/** The prefix declared for a namespace, or null. */
	String findPrefix(String ns)
	{
		for (Map.Entry<String, String> e : root.attrs.entrySet())
			if (e.getKey().startsWith("xmlns") && e.getValue().equals(ns))
				return e.getKey().length() > 5 ? e.getKey().substring(6) : "";
		return null;
	}

	/** The prefix of a namespace, declared on the root when missing. */
	String prefixFor(String ns)
	{
		String p = findPrefix(ns);
		if (p == null)
		{
			String s = NamespaceUtils.getSuggestedPrefixForNamespace(ns);
			p = s;
			for (int i = 1; root.attrs.containsKey("xmlns:" + p); i++)
				p = s + i;
			setAttr(root, "xmlns:" + p, ns);
		}
		return p;
	}

	String prefixed(XMLName name)
	{
		String p = name.getXmlNamespace().isEmpty() ? "" : prefixFor(name.getXmlNamespace());
		return p.isEmpty() ? name.getName() : p + ":" + name.getName();
	}

	// ---- IBaseMXMLModel

	public IBaseComponentInstance getRoot() { return (IBaseComponentInstance)root; }
	public IDesignItem getRootItem() { return root; }
	public IFile getFile() { return file; }

	public IFile getFile(String path)
	{
		// A path from "/" starts at the source folder, as embed paths do.
		if (path.startsWith("/"))
		{
			com.adobe.flexbuilder.project.actionscript.IActionScriptProject as = project == null ? null : com.adobe.flexbuilder.project.FlexProjectManager.getActionScriptOrFlexProject(project);
			return project == null ? null : as != null ? as.getSourceContainers()[0].getFile(new org.eclipse.core.runtime.Path(path.substring(1))) : project.getFile(path.substring(1));
		}
		return file == null ? project == null ? null : project.getFile(path) : file.getParent().getFile(new org.eclipse.core.runtime.Path(path));
	}
	private static String[] clipExtras;
	private final List<IPostPasteProcessor> pasteProcessors = new ArrayList<IPostPasteProcessor>();

	public void registerPostPasteProcessor(IPostPasteProcessor p) { pasteProcessors.add(p); }

	private static IExternalClipboardHelper clipHelper;

	/** The handler the paste asks for clipboard data that isn't the model's own. */
	public static void setExternalClipboardHelper(IExternalClipboardHelper h) { clipHelper = h; }
	static IExternalClipboardHelper getExternalClipboardHelper() { return clipHelper; }

	/** Puts the items (and extras for the paste) on the clipboard. */
	public void copy(List<? extends IMXMLItem> items, String[] extras)
	{
		org.eclipse.swt.dnd.Clipboard c = new org.eclipse.swt.dnd.Clipboard(org.eclipse.swt.widgets.Display.getCurrent());
		try
		{
			c.setContents(new Object[] { copyToBytes(items), MXMLModelInfoTransfer.getInstance().contextToBytes() },
				new org.eclipse.swt.dnd.Transfer[] { MXMLModelTransfer.getInstance(), MXMLModelInfoTransfer.getInstance() });
			clipExtras = extras;
		}
		finally
		{
			c.dispose();
		}
	}

	public void cut(List<? extends IMXMLItem> items, String[] extras) throws ModelEditException
	{
		copy(items, extras);
		for (IMXMLItem i : items)
			removeItem(((Item)i).b);
	}

	public boolean canPaste()
	{
		IExternalClipboardHelper h = clipHelper;
		return clipboardText() != null && (h == null || !h.forbidModelPaste()) || h != null && h.canPasteForeign();
	}

	private static String clipboardText()
	{
		org.eclipse.swt.dnd.Clipboard c = new org.eclipse.swt.dnd.Clipboard(org.eclipse.swt.widgets.Display.getCurrent());
		try
		{
			return (String)c.getContents(MXMLModelTransfer.getInstance());
		}
		finally
		{
			c.dispose();
		}
	}

	/** Pastes the clipboard's items at position and tells the post-paste processors. */
	public DesignModelSelection paste(IDesignModel.IModelPosition position)
	{
		IExternalClipboardHelper h = clipHelper;
		String t = h != null && h.forbidModelPaste() ? null : clipboardText();
		DesignModelSelection r = t != null ? pasteFromBytes(position, t) : h != null && h.canPasteForeign() ? h.tryPasteForeign(position, project) : null;
		if (r == null)
			r = new DesignModelSelection();
		for (IPostPasteProcessor p : pasteProcessors)
			p.pasteComplete(r, clipExtras);
		return r;
	}

	public IComponentInstance newComponentInstance(XMLName tag, int flags, IDesignModel.IModelPosition position) throws ModelEditException { return ((AbstractComponent)root).newComponentInstance(tag, flags, position); }
	/** The class this document defines, from the code model (its file's class; a model from text: its root's class). */
	public com.adobe.flexbuilder.codemodel.definitions.IClass getCodeModelClass(boolean unused)
	{
		com.adobe.flexbuilder.codemodel.project.IProject p = ModelUtils.codeModel(project);
		if (dirty && file != null && file.exists() && p instanceof com.adobe.flexbuilder.codemodel.internal.CMProject)
			((com.adobe.flexbuilder.codemodel.internal.CMProject)p).load(file, getText()); // the unsaved edits
		com.adobe.flexbuilder.codemodel.tree.IFileNode n = p == null || file == null || file.getLocation() == null ? null : p.findFileNodeInProject(file.getLocation());
		if (n == null)
			return ModelUtils.getCodeModelClass(project, root.getAsClass());
		for (com.adobe.flexbuilder.codemodel.definitions.IDefinition d : n.getAllTopLevelDefinitions(false, false))
			if (d instanceof com.adobe.flexbuilder.codemodel.definitions.IClass)
				return (com.adobe.flexbuilder.codemodel.definitions.IClass)d;
		return null;
	}

	public String getFileName() { return file == null ? "<text>" : file.getName(); }
	public IBaseMXMLItem getBaseItem(IMXMLItem item) { return item == null ? null : (IBaseMXMLItem)((Item)item).b; }
	public IBaseComponentInstance getBaseItem(IComponentInstance item) { return (IBaseComponentInstance)getBaseItem((IMXMLItem)item); }
	public IProject getProject() { return project; }
	public IDesignModelContext getContext() { return this; }
	public ITextProvider getTextProvider() { return this; }
	public boolean isValid() { return root != null; }
	public boolean isDirty() { return dirty; }
	public void saved() { dirty = false; }
	public IBaseMXMLModel getBaseModel() { return this; }
	public INamespaceHelper getNamespaceHelper() { return new NamespaceHelper(this); }
	public InsertionPositionProvider getInsertionPositionProvider() { return insertion; }
	public void visit(IDesignModel.IDesignModelVisitor v) { root.visit(v); }

	public boolean contains(IDesignItem item)
	{
		Item i = item instanceof Item ? ((Item)item).b : null;
		while (i != null && i != root)
			i = i.parent;
		return i != null && i.model == this;
	}

	/** The fx:Private tag of the root, or null. */
	public IMXMLItem getPrivateTag()
	{
		for (Item k : root.kids)
			if (k instanceof MixedContentTag && k.localName().equals("Private") && ClassTable.FX.equals(k.uri(k.prefix())))
				return k;
		return null;
	}

	public IMXMLItem getOrCreatePrivateTag() throws ModelEditException
	{
		IMXMLItem t = getPrivateTag();
		if (t == null)
			t = (IMXMLItem)root.newChildTag(new XMLName(ClassTable.FX, "Private"), null, 1);
		return t;
	}

	/** Moves the selected items to position; false when there was nothing to move. */
	public boolean moveSelection(DesignModelSelection selection, Object options, IDesignModel.IModelPosition position) throws ModelEditException
	{
		Item p = ((Item)position.parent()).b;
		int index = position.getIndex();
		boolean r = false;
		beginEditBatch();
		try
		{
			for (IDesignItem d : selection.sort().getItems())
			{
				Item i = ((Item)d).b;
				if (i.parent == p && p.kids.indexOf(i) < index)
					index--;
				removeItem(i);
				insert(p, index++, i);
				r = true;
			}
		}
		finally
		{
			endEditBatch();
		}
		return r;
	}

	public void newRoot(XMLName name)
	{
		String q = prefixed(name);
		Item oldRoot = root, n = make(null, q);
		for (Map.Entry<String, String> e : oldRoot.attrs.entrySet())
			if (e.getKey().startsWith("xmlns"))
				n.attrs.put(e.getKey(), e.getValue());
		apply(() -> root = n, () -> root = oldRoot, n, DesignModelEvent.Type.MODIFY, DesignModelEvent.Type.MODIFY);
	}

	public void setMetadata(List<IMetadataDescriptor> metadata) throws ModelEditException
	{
		for (Item k : new ArrayList<Item>(root.kids))
			if (k.localName().equals("Metadata") && ClassTable.FX.equals(k.uri(k.prefix())))
				removeItem(k);
		StringBuilder t = new StringBuilder();
		for (IMetadataDescriptor d : metadata)
			t.append(d.toMetadataString());
		Item m = (Item)newRootLanguageTag(new XMLName(ClassTable.FX, "Metadata"));
		insert(m, 0, new MixedContentString(this, "<![CDATA[" + t + "]]>", true));
	}

	// ---- queries

	private void all(Item i, List<Item> r)
	{
		r.add(i);
		for (Item k : i.kids)
			all(k, r);
	}

	List<Item> all() { return subtree(root); }
	List<Item> subtree(Item i) { List<Item> r = new ArrayList<Item>(); all(i, r); return r; }

	public IMXMLItem findItemByID(String id) { java.util.Set<IMXMLItem> r = findItemsByID(id); return r.isEmpty() ? null : r.iterator().next(); }

	public java.util.Set<IMXMLItem> findItemsByID(String id)
	{
		java.util.Set<IMXMLItem> r = new java.util.LinkedHashSet<IMXMLItem>();
		for (Item i : all())
			if (id.equals(i.attrs.get("id")))
				r.add(i);
		return r;
	}

	/** The components that are instances of the class (or implement the interface). */
	public List<IComponentInstance> findComponentInstanceByClassname(String className)
	{
		List<IComponentInstance> r = new ArrayList<IComponentInstance>();
		for (Item i : all())
			if (i instanceof IComponentInstance && i.isInstanceOf(className))
				r.add((IComponentInstance)i);
		return r;
	}

	public List<IMXMLItem> findElementsByName(XMLName name)
	{
		List<IMXMLItem> r = new ArrayList<IMXMLItem>();
		ModelUtils.findElementsByName(r, root, name);
		return r;
	}

	/** base followed by the first number (from 1) that makes a value of attribute no item has. */
	public String generateAutoNumberedValue(String attribute, String base)
	{
		java.util.Set<String> used = new java.util.HashSet<String>();
		for (Item i : all())
			used.add(i.attrs.get(attribute));
		int n = 1;
		while (used.contains(base + n))
			n++;
		return base + n;
	}

	/** The fx:Declarations tag of the root, or null. */
	public IInstanceHolder getDeclarationsTag()
	{
		for (Item k : root.kids)
			if (k instanceof IInstanceHolder && k.localName().equals("Declarations") && ClassTable.FX.equals(k.uri(k.prefix())))
				return (IInstanceHolder)k;
		return null;
	}

	/** A new instance of the class in fx:Declarations (made when missing). */
	public IComponentInstance newDeclarationItem(String className)
	{
		Item d = (Item)getDeclarationsTag();
		if (d == null)
			d = (Item)newRootLanguageTag(new XMLName(ClassTable.FX, "Declarations"));
		return d.newInstance(className, null);
	}

	/** A new language tag (fx:Script, fx:Declarations, ...) at the start of the root. */
	public IMXMLItem newRootLanguageTag(XMLName name)
	{
		Item t = make(root, prefixed(name));
		insert(root, 0, t);
		return t;
	}

	// ---- copy and paste

	/** The items as MXML text inside a wrapper tag declaring the namespaces of the document. */
	public Object copyToBytes(List<? extends IMXMLItem> items)
	{
		StringBuilder sb = new StringBuilder("<fx:Clipboard");
		for (Map.Entry<String, String> e : root.attrs.entrySet())
			if (e.getKey().startsWith("xmlns"))
				sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue(), true)).append('"');
		if (!root.attrs.containsValue(ClassTable.FX))
			sb.append(" xmlns:fx=\"").append(ClassTable.FX).append('"');
		sb.append('>');
		getText();
		Map<Item, int[]> saved = ranges;
		Map<Item, Map<String, int[]>> savedAttrs = attrRanges;
		ranges = new IdentityHashMap<Item, int[]>();
		attrRanges = new IdentityHashMap<Item, Map<String, int[]>>();
		for (IMXMLItem i : items)
			write(((Item)i).b, sb, "");
		ranges = saved;
		attrRanges = savedAttrs;
		return sb.append("</fx:Clipboard>").toString();
	}

	/** Puts copies of the copied items at position (a copy whose id is in use gets a fresh one); returns them. */
	public DesignModelSelection pasteFromBytes(IDesignModel.IModelPosition position, Object bytes)
	{
		MXMLModel from = new MXMLModel(null, project, bytes instanceof byte[] ? new String((byte[])bytes, java.nio.charset.StandardCharsets.UTF_8) : (String)bytes, false);
		Item p = ((Item)position.parent()).b;
		int index = position.getIndex();
		DesignModelSelection r = new DesignModelSelection();
		java.util.Set<String> taken = new java.util.HashSet<String>();
		beginEditBatch();
		try
		{
			for (Item k : from.root.kids)
			{
				Item c = copy(k, p);
				for (Item i : subtree(c))
				{
					String id = i.attrs.get("id"), fresh = id;
					for (int n = 1; id != null && (findItemByID(fresh) != null || taken.contains(fresh)); n++)
						i.attrs.put("id", fresh = id.replaceAll("\\d+$", "") + n);
					taken.add(fresh);
				}
				insert(p, index++, c);
				r.add(c);
			}
		}
		finally
		{
			endEditBatch();
		}
		return r;
	}

	/** A detached copy, for this model, of an item of another model (prefixes taken from this one). */
	Item copy(Item src, Item parent)
	{
		Item c = src instanceof MixedContentString ? new MixedContentString(this, ((MixedContentString)src).text, ((MixedContentString)src).raw)
			: make(parent, prefixed(src.getName()));
		for (Map.Entry<String, String> e : src.attrs.entrySet())
		{
			String k = e.getKey();
			int colon = k.indexOf(':');
			if (!k.startsWith("xmlns"))
				c.attrs.put(colon < 0 ? k : prefixFor(src.uri(k.substring(0, colon))) + k.substring(colon), e.getValue());
		}
		for (Item k : src.kids)
			link(c, copy(k, c));
		return c;
	}

	/** The position index places of a base item's child tags: index counts its non-attribute children, -1 is the end. */
	public IDesignModel.IModelPosition findInsertionPosition(IMXMLItem parent, int index)
	{
		Item p = (Item)parent;
		return new ModelPosition(p.b, p.kidsIndex(index < 0 ? Integer.MAX_VALUE : index));
	}

}
