// Stand-in for the host IDE's geometry commander: measures items and computes the geometry
// properties of moves, resizes and rotations from the document model (absolute layout: x/y or
// constraints against the parent's size; horizontal/vertical groups stack their children; sizes from
// width/height, percents, constraints, a small default table, the embedded image or SWF or the
// children's content bounds; rotation/scale about the transform point with java.awt.geom.AffineTransform).
package com.adobe.flexide.designitems.surface;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.flexide.fcproject.FCFilenames;

import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class GeometryCommander extends Commander
{
	/** Default sizes of items without an explicit size: class, width, height. */
	private static final Object[] DEFAULT_SIZES = { "spark.components.Button", 70, 21, "spark.components.ToggleButton", 70, 21,
		"spark.components.CheckBox", 70, 18, "spark.components.RadioButton", 70, 18, "spark.components.TextInput", 128, 22,
		"spark.components.TextArea", 188, 100, "spark.components.HSlider", 100, 11, "spark.components.VSlider", 11, 100,
		"spark.components.HScrollBar", 100, 17, "spark.components.VScrollBar", 17, 100, "spark.components.List", 112, 112,
		"spark.components.DataGrid", 200, 150, "spark.components.VideoPlayer", 320, 240, "spark.components.VideoDisplay", 320, 240,
		"spark.components.Panel", 250, 200, "mx.controls.Image", 0, 0 };

	private static final String FC_NS = "http://ns.adobe.com/flashcatalyst/2009";

	private int myOperationDepth;
	private final Map<IMXMLItem, Double> myTemporaryRotation = new HashMap<IMXMLItem, Double>();

	GeometryCommander(DesignSurface surface)
	{
		super(surface);
	}

	// ---- geometry operations

	public void beginGeometryOperation(IMXMLModel model) { beginGeometryOperation(model, true); }
	public void beginGeometryOperation(IMXMLModel model, boolean grouping) { myOperationDepth++; }
	public void endGeometryOperation(IMXMLModel model) { endGeometryOperation(model, true); }

	public void endGeometryOperation(IMXMLModel model, boolean grouping)
	{
		if (myOperationDepth > 0 && --myOperationDepth == 0)
			finishGeometryOperation(model);
	}

	/** Brings the surface up to date with the model after the operation's edits. */
	public void finishGeometryOperation(IMXMLModel model)
	{
		myTemporaryRotation.clear();
		mySurface.refreshRootItem(false);
	}

	public boolean isGeometryOperationInProgress() { return myOperationDepth > 0; }

	/** Layout is computed from the model on demand, so the item is valid once the surface knows it. */
	public void validateNow(IComponentInstance item)
	{
		if (item != null)
			mySurface.refreshItem(item, true);
	}

	// ---- reading the model

	static Double num(IMXMLItem item, String name)
	{
		if (!(item instanceof IComponentInstance))
			return null;
		String s = ((IComponentInstance)item).getPropertyStringValue(name);
		if (s == null || s.trim().isEmpty() || s.trim().endsWith("%") || s.startsWith("{"))
			return null;
		try
		{
			return Double.valueOf(s.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	static double num(IMXMLItem item, String name, double def)
	{
		Double d = num(item, name);
		return d == null ? def : d;
	}

	/** A percent size: "50%" in width/height or percentWidth/percentHeight; null when none. */
	static Double percent(IMXMLItem item, boolean height)
	{
		if (!(item instanceof IComponentInstance))
			return null;
		String s = ((IComponentInstance)item).getPropertyStringValue(height ? "height" : "width");
		if (s != null && s.trim().endsWith("%"))
			return Double.valueOf(s.trim().substring(0, s.trim().length() - 1));
		return num(item, height ? "percentHeight" : "percentWidth");
	}

	static List<IComponentInstance> visualChildren(IMXMLItem item)
	{
		List<IComponentInstance> r = new ArrayList<IComponentInstance>();
		if (item instanceof IComponentInstance)
			for (IComponentInstance c : ModelUtils.getChildInstances((IComponentInstance)item))
				if (c.isVisual())
					r.add(c);
		return r;
	}

	/** 0 for absolute layout, 1 horizontal, 2 vertical. */
	static int layoutKind(IMXMLItem parent)
	{
		if (!(parent instanceof IComponentInstance))
			return 0;
		IComponentInstance p = (IComponentInstance)parent;
		if (p.isInstanceOf("spark.components.HGroup"))
			return 1;
		if (p.isInstanceOf("spark.components.VGroup"))
			return 2;
		Object layout = p.getPropertyValue("layout");
		if (layout instanceof IComponentInstance)
		{
			if (((IComponentInstance)layout).isInstanceOf("spark.layouts.HorizontalLayout"))
				return 1;
			if (((IComponentInstance)layout).isInstanceOf("spark.layouts.VerticalLayout"))
				return 2;
		}
		return 0;
	}

	static double gap(IMXMLItem parent)
	{
		Object layout = parent instanceof IComponentInstance ? ((IComponentInstance)parent).getPropertyValue("layout") : null;
		return num(layout instanceof IComponentInstance ? (IComponentInstance)layout : parent, "gap", 6);
	}

	// ---- sizes

	/** The size an item takes without an explicit width or height. */
	public DoublePoint getItemMeasuredSize(IMXMLItem item)
	{
		if (item instanceof IComponentInstance)
		{
			IComponentInstance c = (IComponentInstance)item;
			DoublePoint embedded = c.isInstanceOf("spark.primitives.BitmapImage") || c.isInstanceOf("mx.controls.SWFLoader") ? sourceSize(c) : null;
			if (embedded != null)
				return embedded;
			for (int i = 0; i < DEFAULT_SIZES.length; i += 3)
				if (c.isInstanceOf((String)DEFAULT_SIZES[i]))
					return new DoublePoint((Integer)DEFAULT_SIZES[i + 1], (Integer)DEFAULT_SIZES[i + 2]);
			if (c.isInstanceOf("spark.primitives.Line"))
				return new DoublePoint(Math.abs(num(c, "xTo", 0) - num(c, "xFrom", 0)), Math.abs(num(c, "yTo", 0) - num(c, "yFrom", 0)));
			if (c.isInstanceOf("spark.primitives.Path"))
			{
				DoublePoint b = calcPathDataBounds(c);
				return b;
			}
			if (c.isInstanceOf("spark.components.supportClasses.TextBase") || c.isInstanceOf("spark.components.RichEditableText"))
			{
				String text = c.getPropertyStringValue("text");
				double size = num(c, "fontSize", 12);
				return new DoublePoint(Math.ceil((text == null ? 0 : text.length()) * size * 0.6), Math.ceil(size * 1.2));
			}
			IMXMLModel definition = c.getComponentDefinition();
			if (definition != null && definition.getRoot() != null) // a custom component: its definition's size
				return intrinsic(definition.getRoot());
			org.eclipse.core.resources.IFile fxg = ModelUtils.getDefinitionForFXGAsset(c);
			if (fxg != null) // an optimized graphic: the extent of its .fxg file's content
				return measureContent(com.adobe.flexbuilder.designmodel.DesignModelManager.getReadOnlyMXMLModel(fxg).getRoot());
		}
		return measureContent(item);
	}

	/** The size of the file an item embeds: an image's pixels, a SWF's stage (the RECT in twips its header starts with). */
	private static DoublePoint sourceSize(IComponentInstance c)
	{
		IFile mxml = c.getModel().getFile();
		IFile f = mxml == null ? null : FCFilenames.resolveSourcePathToFile(c.getPropertyStringValue("source"), mxml);
		File file = f == null || f.getLocation() == null ? null : f.getLocation().toFile();
		if (file == null || !file.isFile())
			return null;
		try (InputStream in = new FileInputStream(file))
		{
			byte[] head = in.readNBytes(8);
			if (head.length == 8 && (head[0] == 'F' || head[0] == 'C') && head[1] == 'W' && head[2] == 'S')
			{
				byte[] r = (head[0] == 'C' ? new InflaterInputStream(in) : in).readNBytes(17);
				int n = (r[0] & 0xff) >> 3;
				long[] v = new long[4];
				for (int i = 0; i < 4; i++)
				{
					for (int b = 5 + i * n; b < 5 + (i + 1) * n; b++)
						v[i] = v[i] << 1 | (r[b / 8] >> (7 - b % 8) & 1);
					v[i] = v[i] << (64 - n) >> (64 - n);
				}
				return new DoublePoint((v[1] - v[0]) / 20.0, (v[3] - v[2]) / 20.0);
			}
		}
		catch (IOException e)
		{
			return null;
		}
		try (ImageInputStream in = ImageIO.createImageInputStream(file))
		{
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext())
				return null;
			ImageReader reader = readers.next();
			reader.setInput(in);
			DoublePoint size = new DoublePoint(reader.getWidth(0), reader.getHeight(0));
			reader.dispose();
			return size;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * The size the children need (they do not depend on it, so no measure goes in circles): a
	 * stacking group adds their sizes and gaps; absolute layout takes the farthest extent (left or x
	 * plus the transformed size plus right; a centered child twice its offset more).
	 */
	private DoublePoint measureContent(IMXMLItem item)
	{
		int kind = layoutKind(item);
		double w = 0, h = 0, gap = gap(item);
		List<IComponentInstance> children = visualChildren(item);
		for (IComponentInstance c : children)
		{
			DoublePoint s = intrinsic(c);
			if (kind == 1)
			{
				w += s.x;
				h = Math.max(h, s.y);
			}
			else if (kind == 2)
			{
				h += s.y;
				w = Math.max(w, s.x);
			}
			else
			{
				Rectangle2D box = transformAt(c, 0, 0).createTransformedShape(new Rectangle2D.Double(0, 0, s.x, s.y)).getBounds2D();
				w = Math.max(w, extent(c, false, box.getMinX(), box.getMaxX()));
				h = Math.max(h, extent(c, true, box.getMinY(), box.getMaxY()));
			}
		}
		if (kind != 0 && !children.isEmpty())
			if (kind == 1)
				w += gap * (children.size() - 1);
			else
				h += gap * (children.size() - 1);
		return new DoublePoint(w, h);
	}

	private static double extent(IComponentInstance c, boolean v, double min, double max)
	{
		Double a = num(c, v ? "top" : "left"), b = num(c, v ? "bottom" : "right"), center = num(c, v ? "verticalCenter" : "horizontalCenter");
		double size = max - min;
		if (a != null || b != null)
			return (a != null ? a : 0) + size + (b != null ? b : 0);
		if (center != null)
			return size + 2 * Math.abs(center);
		return num(c, v ? "y" : "x", 0) + max;
	}

	/** The size an item has without its parent: explicit width/height, else measured. */
	private DoublePoint intrinsic(IMXMLItem item)
	{
		Double w = num(item, "width"), h = num(item, "height");
		if (w != null && h != null)
			return new DoublePoint(w, h);
		DoublePoint m = getItemMeasuredSize(item);
		return new DoublePoint(w != null ? w : m.x, h != null ? h : m.y);
	}

	/** The item's width and height before its transform (percents and two opposite constraints against the parent's size). */
	public DoublePoint getItemWidthHeight(IMXMLItem item)
	{
		IMXMLItem parent = ModelUtils.getLayoutParent(item);
		DoublePoint parentSize = null;
		DoublePoint measured = null;
		double[] wh = new double[2];
		for (int i = 0; i < 2; i++)
		{
			boolean h = i == 1;
			Double v = num(item, h ? "height" : "width");
			Double pct = v == null ? percent(item, h) : null;
			Double a = num(item, h ? "top" : "left"), b = num(item, h ? "bottom" : "right");
			if (v == null && parent == null && pct != null && item instanceof IComponentInstance)
				v = numOrNull(((IComponentInstance)item).getPrivateAttribute(FC_NS, h ? "previewHeight" : "previewWidth"));
			else if (v == null && parent != null && (pct != null || a != null && b != null && layoutKind(parent) == 0))
			{
				if (parentSize == null)
					parentSize = getItemWidthHeight(parent);
				double ps = h ? parentSize.y : parentSize.x;
				v = pct != null ? ps * pct / 100 : ps - a - b;
			}
			if (v == null)
			{
				if (measured == null)
					measured = getItemMeasuredSize(item);
				v = h ? measured.y : measured.x;
			}
			wh[i] = Math.max(0, v);
		}
		return new DoublePoint(wh[0], wh[1]);
	}

	private static Double numOrNull(String s)
	{
		try
		{
			return s == null ? null : Double.valueOf(s.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/** The item's position in its parent before its transform: x/y, constraints, or its place in a stacking group. */
	public DoublePoint getItemXY(IComponentInstance item)
	{
		IMXMLItem parent = ModelUtils.getLayoutParent(item);
		int kind = layoutKind(parent);
		if (kind != 0)
		{
			double pos = 0, gap = gap(parent);
			for (IComponentInstance sibling : visualChildren(parent))
			{
				if (sibling == item)
					break;
				DoublePoint s = getItemWidthHeight(sibling);
				pos += (kind == 1 ? s.x : s.y) + gap;
			}
			return kind == 1 ? new DoublePoint(pos, 0) : new DoublePoint(0, pos);
		}
		DoublePoint size = getItemWidthHeight(item);
		DoublePoint parentSize = parent == null ? new DoublePoint(0, 0) : getItemWidthHeight(parent);
		return new DoublePoint(position(item, false, size.x, parentSize.x), position(item, true, size.y, parentSize.y));
	}

	private double position(IComponentInstance item, boolean vertical, double size, double parentSize)
	{
		Double a = num(item, vertical ? "top" : "left"), b = num(item, vertical ? "bottom" : "right"), c = num(item, vertical ? "verticalCenter" : "horizontalCenter");
		Double baseline = vertical ? num(item, "baseline") : null;
		if (a != null)
			return a;
		if (b != null)
			return parentSize - b - size;
		if (c != null)
			return (parentSize - size) / 2 + c;
		if (baseline != null) // the item's baseline at that distance from the parent's top
			return baseline - getBaselinePosition(item);
		return num(item, vertical ? "y" : "x", 0);
	}

	public double getBaselinePosition(IComponentInstance item)
	{
		double size = num(item, "fontSize", 12);
		return Math.round(size * 0.9 + num(item, "paddingTop", 0));
	}

	// ---- transforms

	/** Item to parent: translate to x/y, then rotate and scale about the transform point. */
	public AffineTransform getLayoutTransform(IMXMLItem item)
	{
		if (!(item instanceof IComponentInstance))
			return new AffineTransform();
		DoublePoint xy = getItemXY((IComponentInstance)item);
		return transformAt((IComponentInstance)item, xy.x, xy.y);
	}

	/** The item's rotation and scale about its transform point, placed at x, y. */
	private AffineTransform transformAt(IComponentInstance c, double x, double y)
	{
		double tx = num(c, "transformX", 0), ty = num(c, "transformY", 0);
		Double temp = myTemporaryRotation.get(c);
		AffineTransform t = AffineTransform.getTranslateInstance(x + tx, y + ty);
		t.rotate(Math.toRadians(temp != null ? temp : num(c, "rotation", 0)));
		t.scale(num(c, "scaleX", 1), num(c, "scaleY", 1));
		t.translate(-tx, -ty);
		return t;
	}

	public AffineTransform getTransformRelativeToAncestor(IMXMLItem item, IMXMLItem ancestor)
	{
		AffineTransform t = new AffineTransform();
		for (IMXMLItem i = item; i != null && i != ancestor; i = ModelUtils.getLayoutParent(i))
			t.preConcatenate(getLayoutTransform(i));
		return t;
	}

	/** Item to the main document: to the surface root, then, on a surface editing in place, as the edited instance to main. */
	public AffineTransform getTransformRelativeToMain(IMXMLItem item)
	{
		AffineTransform t = getTransformRelativeToAncestor(item, mySurface.getRootItem());
		if (mySurface.getEditInPlaceItem() != null)
			t.preConcatenate(mySurface.myParentSurface.getGeometryCommander().getTransformRelativeToMain(mySurface.getEditInPlaceItem()));
		return t;
	}

	/** A vector on the board (zoomed screen units) in the item's own coordinates. */
	public DoublePoint transformVectorFromScreenToObject(IComponentInstance item, double x, double y)
	{
		AffineTransform t = getTransformRelativeToMain(item);
		t.preConcatenate(AffineTransform.getScaleInstance(mySurface.getZoom(), mySurface.getZoom()));
		try
		{
			Point2D p = t.createInverse().deltaTransform(new Point2D.Double(x, y), null);
			return new DoublePoint(p.getX(), p.getY());
		}
		catch (java.awt.geom.NoninvertibleTransformException e)
		{
			return new DoublePoint(x, y);
		}
	}

	/** Shows the item turned to newRotation (from x, y and rotation as set) until the geometry operation ends. */
	public void setTemporaryRotation(IComponentInstance item, double x, double y, double rotation, double newRotation)
	{
		myTemporaryRotation.put(item, newRotation);
	}

	/** x, y, scaleX, scaleY, rotation and skew (degrees) of a transform; skew is what x, y, scale and rotation can't keep. */
	public Map<String, Double> getDecomposedTransform(AffineTransform t)
	{
		double a = t.getScaleX(), b = t.getShearY(), c = t.getShearX(), d = t.getScaleY();
		double sx = Math.hypot(a, b);
		Map<String, Double> m = new LinkedHashMap<String, Double>();
		m.put("x", t.getTranslateX());
		m.put("y", t.getTranslateY());
		m.put("scaleX", sx);
		m.put("scaleY", sx == 0 ? 0 : (a * d - b * c) / sx);
		m.put("rotation", sx == 0 ? 0 : Math.toDegrees(Math.atan2(b, a)));
		// the angle between the second column and the first turned by 90 degrees
		m.put("skew", sx == 0 ? 0 : Math.toDegrees(Math.atan2(a * c + b * d, a * d - b * c)));
		return m;
	}

	/** The matrix of the item's "transform" (Transform, matrix) or of its own "matrix" value; null for none. */
	private static AffineTransform matrixOf(IMXMLItem item)
	{
		Object t = item instanceof IComponentInstance ? ((IComponentInstance)item).getPropertyValue("transform") : null;
		Object m = t instanceof IComponentInstance ? ((IComponentInstance)t).getPropertyValue("matrix")
			: item instanceof IComponentInstance ? ((IComponentInstance)item).getPropertyValue("matrix") : null;
		if (!(m instanceof IComponentInstance))
			return null;
		IComponentInstance mx = (IComponentInstance)m;
		return new AffineTransform(num(mx, "a", 1), num(mx, "b", 0), num(mx, "c", 0), num(mx, "d", 1), num(mx, "tx", 0), num(mx, "ty", 0));
	}

	/** The decomposed matrix of the item's "transform"/"matrix" value (a, b, c, d, tx, ty), else of its layout. */
	public Map<String, Double> getDecomposedMatrix(IMXMLItem item)
	{
		AffineTransform m = matrixOf(item);
		return getDecomposedTransform(m != null ? m : getLayoutTransform(item));
	}

	/** Whether the values give back the item's matrix (so they can replace it). */
	public boolean checkMatrix(IMXMLItem item, Double x, Double y, Double scaleX, Double scaleY, Double rotation)
	{
		AffineTransform a = matrixOf(item);
		if (a == null)
			a = getLayoutTransform(item);
		if (x == null || y == null || scaleX == null || scaleY == null || rotation == null)
			return false;
		AffineTransform b = AffineTransform.getTranslateInstance(x, y);
		b.rotate(Math.toRadians(rotation));
		b.scale(scaleX, scaleY);
		double[] fa = new double[6], fb = new double[6];
		a.getMatrix(fa);
		b.getMatrix(fb);
		for (int i = 0; i < 6; i++)
			if (Math.abs(fa[i] - fb[i]) > 1e-3)
				return false;
		return true;
	}

	// ---- bounds

	/** The item's visual bounds in its parent. */
	public FloatRectangle getItemParentBounds(IMXMLItem item)
	{
		DoublePoint wh = getItemWidthHeight(item);
		return new FloatRectangle(getLayoutTransform(item).createTransformedShape(new Rectangle2D.Double(0, 0, wh.x, wh.y)).getBounds2D());
	}

	public FloatRectangle getVisualBoundsRelativeToRoot(IMXMLItem item)
	{
		if (!(item instanceof IComponentInstance))
			return null;
		DoublePoint wh = getItemWidthHeight(item);
		return new FloatRectangle(getTransformRelativeToAncestor(item, mySurface.getRootItem()).createTransformedShape(new Rectangle2D.Double(0, 0, wh.x, wh.y)).getBounds2D());
	}

	/** The union of the items' bounds relative to the root; null for none. */
	public FloatRectangle getVisualBoundsRelativeToRoot(Collection<? extends IMXMLItem> items)
	{
		FloatRectangle r = null;
		for (IMXMLItem i : items)
			r = FloatRectangle.outerBounding(r, getVisualBoundsRelativeToRoot(i));
		return r;
	}

	/** The union of the items' bounds in their parent; null for none. */
	public FloatRectangle getContentBounds(Collection<? extends IMXMLItem> items)
	{
		FloatRectangle r = null;
		for (IMXMLItem i : items)
			if (i instanceof IComponentInstance && ((IComponentInstance)i).isVisual())
				r = FloatRectangle.outerBounding(r, getItemParentBounds(i));
		return r;
	}

	// ---- paths

	public DoublePoint calcPathDataBounds(IComponentInstance path)
	{
		Rectangle2D b = pathBounds(path);
		return new DoublePoint(b.getWidth(), b.getHeight());
	}

	/** The offset of the path data's top-left corner from the path's origin. */
	public DoublePoint calcPathOffset(IComponentInstance path)
	{
		Rectangle2D b = pathBounds(path);
		return new DoublePoint(b.getX(), b.getY());
	}

	/** The scale from the path data's size to the path's size. */
	public DoublePoint calcPathDataRatio(IComponentInstance path)
	{
		Rectangle2D b = pathBounds(path);
		Double w = num(path, "width"), h = num(path, "height");
		return new DoublePoint(w == null || b.getWidth() == 0 ? 1 : w / b.getWidth(), h == null || b.getHeight() == 0 ? 1 : h / b.getHeight());
	}

	/** Bounds of the path's "data". */
	static Rectangle2D pathBounds(IComponentInstance path)
	{
		Path2D.Double p = pathShape(path.getPropertyStringValue("data"));
		return p.getCurrentPoint() == null ? new Rectangle2D.Double() : p.getBounds2D();
	}

	/** The shape of path data: M/L/H/V/C/S/Q/T/Z commands, absolute (upper case) or relative. */
	static Path2D.Double pathShape(String d)
	{
		Path2D.Double p = new Path2D.Double();
		if (d == null)
			return p;
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[MmLlHhVvCcSsQqTtZz]|[-+]?(?:[0-9]*\\.[0-9]+|[0-9]+\\.?)(?:[eE][-+]?[0-9]+)?").matcher(d);
		List<String> tok = new ArrayList<String>();
		while (m.find())
			tok.add(m.group());
		double cx = 0, cy = 0, sx = 0, sy = 0, lx = 0, ly = 0;
		char cmd = 'M', last = 'M';
		for (int i = 0; i < tok.size();)
		{
			if (Character.isLetter(tok.get(i).charAt(0)))
				cmd = tok.get(i++).charAt(0);
			char u = Character.toUpperCase(cmd);
			if (u == 'Z')
			{
				if (p.getCurrentPoint() != null)
					p.closePath();
				cx = sx;
				cy = sy;
				last = u;
				continue;
			}
			int n = "HV".indexOf(u) >= 0 ? 1 : u == 'C' ? 6 : "SQ".indexOf(u) >= 0 ? 4 : 2;
			if (i + n > tok.size())
				break;
			double[] v = new double[n];
			boolean rel = Character.isLowerCase(cmd);
			for (int k = 0; k < n; k++)
				v[k] = Double.parseDouble(tok.get(i++)) + (rel && u != 'H' && u != 'V' ? (k % 2 == 0 ? cx : cy) : 0);
			if (u == 'H')
				v = new double[] { rel ? cx + v[0] : v[0], cy };
			else if (u == 'V')
				v = new double[] { cx, rel ? cy + v[0] : v[0] };
			if (p.getCurrentPoint() == null && u != 'M')
				p.moveTo(cx, cy);
			switch (u)
			{
				case 'M': p.moveTo(v[0], v[1]); sx = v[0]; sy = v[1]; cmd = rel ? 'l' : 'L'; break;
				case 'C': p.curveTo(v[0], v[1], v[2], v[3], v[4], v[5]); lx = v[2]; ly = v[3]; break;
				case 'S':
				{
					double x1 = last == 'C' || last == 'S' ? 2 * cx - lx : cx, y1 = last == 'C' || last == 'S' ? 2 * cy - ly : cy;
					p.curveTo(x1, y1, v[0], v[1], v[2], v[3]);
					lx = v[0];
					ly = v[1];
					break;
				}
				case 'Q': p.quadTo(v[0], v[1], v[2], v[3]); lx = v[0]; ly = v[1]; break;
				case 'T':
				{
					lx = last == 'Q' || last == 'T' ? 2 * cx - lx : cx;
					ly = last == 'Q' || last == 'T' ? 2 * cy - ly : cy;
					p.quadTo(lx, ly, v[0], v[1]);
					break;
				}
				default: p.lineTo(v[v.length - 2], v[v.length - 1]);
			}
			cx = v[v.length - 2];
			cy = v[v.length - 1];
			last = u;
		}
		return p;
	}

	// ---- FXG geometry

	/** x, y, width, height, rotation, scaleX, scaleY of the item as FXG states them. */
	public Map<String, Double> getFXGGeometry(IMXMLItem item)
	{
		Map<String, Double> m = new LinkedHashMap<String, Double>();
		if (!(item instanceof IComponentInstance))
			return m;
		DoublePoint xy = getItemXY((IComponentInstance)item), wh = getItemWidthHeight(item);
		m.put("x", xy.x);
		m.put("y", xy.y);
		m.put("width", wh.x);
		m.put("height", wh.y);
		m.put("rotation", num(item, "rotation", 0));
		m.put("scaleX", num(item, "scaleX", 1));
		m.put("scaleY", num(item, "scaleY", 1));
		return m;
	}

	public Map<String, Double> getNaturalSize(IMXMLItem item)
	{
		DoublePoint s = getItemMeasuredSize(item);
		Map<String, Double> m = new LinkedHashMap<String, Double>();
		m.put("width", s.x);
		m.put("height", s.y);
		return m;
	}

	// ---- computing new geometry properties

	private static Map<IMXMLItem, Map<String, Double>> single(IMXMLItem item, Map<String, Double> props)
	{
		Map<IMXMLItem, Map<String, Double>> m = new LinkedHashMap<IMXMLItem, Map<String, Double>>();
		m.put(item, props);
		return m;
	}

	/** The x/y that put the item's visual top-left at (x, y) in its parent (a null keeps that axis). */
	public Map<String, Double> setActualPosition(IComponentInstance item, Double x, Double y)
	{
		FloatRectangle b = getItemParentBounds(item);
		DoublePoint xy = getItemXY(item);
		Map<String, Double> m = new LinkedHashMap<String, Double>();
		if (x != null)
			m.put("x", xy.x + x - b.x);
		if (y != null)
			m.put("y", xy.y + y - b.y);
		return m;
	}

	public Map<IMXMLItem, Map<String, Double>> moveItem(IComponentInstance item, int dx, int dy)
	{
		Map<String, Double> m = new LinkedHashMap<String, Double>();
		moveAxis(item, m, false, dx);
		moveAxis(item, m, true, dy);
		return single(item, m);
	}

	private static void moveAxis(IComponentInstance item, Map<String, Double> m, boolean v, double d)
	{
		if (d == 0)
			return;
		String[] names = v ? new String[] { "top", "bottom", "verticalCenter", "y" } : new String[] { "left", "right", "horizontalCenter", "x" };
		boolean constrained = false;
		for (int i = 0; i < 3; i++)
		{
			Double val = num(item, names[i]);
			if (val != null)
			{
				m.put(names[i], i == 1 ? val - d : val + d);
				constrained = true;
			}
		}
		if (!constrained)
			m.put(names[3], num(item, names[3], 0) + d);
	}

	/** The untransformed size that gives the item this visual (parent) width or height. */
	public Map<IMXMLItem, Map<String, Double>> setItemDimension(IComponentInstance item, Double size, boolean height)
	{
		return setItemDimensions(item, height ? null : size, height ? size : null, false);
	}

	/**
	 * The untransformed width and height that give the item this visual (parent) size: through the
	 * scale, swapped for a quarter turn, both scaled alike for other turns. Without force, a size the
	 * item has already is left out.
	 */
	public Map<IMXMLItem, Map<String, Double>> setItemDimensions(IComponentInstance item, Double width, Double height, boolean force)
	{
		DoublePoint wh = getItemWidthHeight(item);
		FloatRectangle b = getItemParentBounds(item);
		double r = ((num(item, "rotation", 0) % 180) + 180) % 180, sx = Math.abs(num(item, "scaleX", 1)), sy = Math.abs(num(item, "scaleY", 1));
		Double w = null, h = null;
		if (r == 0 || r == 90)
		{
			boolean swap = r == 90;
			if (width != null)
			{
				double v = width / (swap ? sy : sx);
				if (swap) h = v; else w = v;
			}
			if (height != null)
			{
				double v = height / (swap ? sx : sy);
				if (swap) w = v; else h = v;
			}
		}
		else
		{
			double f = width != null && b.width > 0 ? width / b.width : height != null && b.height > 0 ? height / b.height : 1;
			double g = width != null && height != null && b.height > 0 ? height / b.height : f;
			w = wh.x * f;
			h = wh.y * g;
		}
		Map<String, Double> m = new LinkedHashMap<String, Double>();
		if (w != null && (force || Math.abs(w - wh.x) > 1e-9))
			m.put("width", w);
		if (h != null && (force || Math.abs(h - wh.y) > 1e-9))
			m.put("height", h);
		return single(item, m);
	}

	/** The untransformed width and height (a null one is left as it is). */
	public Map<IMXMLItem, Map<String, Double>> setWidthHeight(IComponentInstance item, Double width, Double height)
	{
		Map<String, Double> m = new LinkedHashMap<String, Double>();
		if (width != null)
			m.put("width", width);
		if (height != null)
			m.put("height", height);
		return single(item, m);
	}

	/** The untransformed size; the transform point scales with it so the item turns about the same relative point. */
	public Map<IMXMLItem, Map<String, Double>> preTransformResize(IComponentInstance item, double width, double height)
	{
		DoublePoint wh = getItemWidthHeight(item);
		Map<String, Double> m = new LinkedHashMap<String, Double>();
		m.put("width", width);
		m.put("height", height);
		Double tx = num(item, "transformX"), ty = num(item, "transformY");
		if (tx != null && wh.x != 0)
			m.put("transformX", tx * width / wh.x);
		if (ty != null && wh.y != 0)
			m.put("transformY", ty * height / wh.y);
		return single(item, m);
	}

	/**
	 * A resize by dragging a corner ("topLeft", "bottomRight", ...) by size deltas (in the item's own
	 * axes): the opposite corner of the transformed item stays where it is.
	 */
	public Map<IMXMLItem, Map<String, Double>> cornerResize(IComponentInstance item, double dx, double dy, String corner)
	{
		DoublePoint wh = getItemWidthHeight(item);
		String c = corner == null ? "" : corner.toLowerCase();
		double w = Math.max(0, wh.x + dx), h = Math.max(0, wh.y + dy);
		double ax = c.contains("left") ? 1 : 0, ay = c.contains("top") ? 1 : 0;
		return resizeKeeping(item, w, h, ax * wh.x, ay * wh.y, ax * w, ay * h);
	}

	/** A resize by dragging one side ("left", "right", "top", "bottom") by a size delta: the opposite side stays. */
	public Map<IMXMLItem, Map<String, Double>> sideResize(IComponentInstance item, double delta, String side)
	{
		DoublePoint wh = getItemWidthHeight(item);
		String c = side == null ? "" : side.toLowerCase();
		boolean vertical = c.contains("top") || c.contains("bottom");
		double w = vertical ? wh.x : Math.max(0, wh.x + delta), h = vertical ? Math.max(0, wh.y + delta) : wh.y;
		double ax = c.contains("left") ? 1 : 0, ay = c.contains("top") ? 1 : 0;
		Map<IMXMLItem, Map<String, Double>> m = resizeKeeping(item, w, h, ax * wh.x, ay * wh.y, ax * w, ay * h);
		m.get(item).remove(vertical ? "width" : "height");
		return m;
	}

	private Map<IMXMLItem, Map<String, Double>> resizeKeeping(IComponentInstance item, double w, double h, double oldX, double oldY, double newX, double newY)
	{
		AffineTransform t = getLayoutTransform(item);
		Point2D before = t.transform(new Point2D.Double(oldX, oldY), null);
		Point2D after = t.transform(new Point2D.Double(newX, newY), null);
		Map<String, Double> m = new LinkedHashMap<String, Double>();
		m.put("width", w);
		m.put("height", h);
		moveAxis(item, m, false, before.getX() - after.getX());
		moveAxis(item, m, true, before.getY() - after.getY());
		return single(item, m);
	}

	/** A rotation (relative or absolute, degrees) about the item's center: the new rotation and x/y. */
	public Map<IMXMLItem, Map<String, Double>> rotateObject(IComponentInstance item, double rotation, boolean relative)
	{
		DoublePoint wh = getItemWidthHeight(item);
		double old = num(item, "rotation", 0), r = relative ? old + rotation : rotation;
		Point2D center = getLayoutTransform(item).transform(new Point2D.Double(wh.x / 2, wh.y / 2), null);
		DoublePoint xy = getItemXY(item);
		AffineTransform t = AffineTransform.getTranslateInstance(xy.x, xy.y);
		t.rotate(Math.toRadians(r));
		t.scale(num(item, "scaleX", 1), num(item, "scaleY", 1));
		Point2D moved = t.transform(new Point2D.Double(wh.x / 2, wh.y / 2), null);
		Map<String, Double> m = new LinkedHashMap<String, Double>();
		m.put("rotation", r);
		m.put("x", xy.x + center.getX() - moved.getX());
		m.put("y", xy.y + center.getY() - moved.getY());
		if (item.getProperty("transformX") != null || item.getProperty("transformY") != null)
		{
			m.put("transformX", null);
			m.put("transformY", null);
		}
		return single(item, m);
	}

	/** x, y and rotation of an item whose transform was decomposed. */
	public Map<IMXMLItem, Map<String, Double>> setXYR(IComponentInstance item, Double x, Double y, double rotation)
	{
		Map<String, Double> m = new LinkedHashMap<String, Double>();
		m.put("x", x);
		m.put("y", y);
		m.put("rotation", rotation);
		return single(item, m);
	}

	/** A line keeps no rotation: its end points turn by the rotation about its x/y. */
	public Map<IMXMLItem, Map<String, Double>> setLineTransform(IComponentInstance line, Double x, Double y, double rotation)
	{
		AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(rotation));
		Point2D from = t.transform(new Point2D.Double(num(line, "xFrom", 0), num(line, "yFrom", 0)), null);
		Point2D to = t.transform(new Point2D.Double(num(line, "xTo", 0), num(line, "yTo", 0)), null);
		double minX = Math.min(from.getX(), to.getX()), minY = Math.min(from.getY(), to.getY());
		Map<String, Double> m = new LinkedHashMap<String, Double>();
		m.put("x", x + minX);
		m.put("y", y + minY);
		m.put("xFrom", from.getX() - minX);
		m.put("yFrom", from.getY() - minY);
		m.put("xTo", to.getX() - minX);
		m.put("yTo", to.getY() - minY);
		return single(line, m);
	}

	public void setStrokeWeight(IComponentInstance item, double weight) throws com.adobe.flexbuilder.designmodel.ModelEditException
	{
		Object stroke = item.getPropertyValue("stroke");
		if (stroke instanceof IComponentInstance)
			((IComponentInstance)stroke).setProperty("weight", weight);
	}

	// ---- alignment and normalization

	/** Whether each ancestor up to the root lays out absolutely with an identity-free (unrotated, unscaled) transform. */
	public boolean allAncestorsAlignable(IComponentInstance item)
	{
		for (IComponentInstance p = ModelUtils.getLayoutParent(item); p != null; p = ModelUtils.getLayoutParent(p))
			if (num(p, "rotation", 0) % 90 != 0 || layoutKind(p) != 0)
				return false;
		return true;
	}

	/** Rounded geometry values (whole pixels) for the given properties; null when all are already whole. */
	public Map<String, Double> alignGroupEdges(IComponentInstance item, Collection<String> properties)
	{
		Map<String, Double> m = new LinkedHashMap<String, Double>();
		for (String p : properties)
		{
			Double v = num(item, p);
			if (v != null && v != Math.rint(v))
				m.put(p, Math.rint(v));
		}
		return m.isEmpty() ? null : m;
	}

	/** The edges on whole pixels: position (and size when settable) so the visual bounds round outward or to nearest. */
	public Map<String, Double> alignEdges(IComponentInstance item, boolean round, boolean sizeSettable)
	{
		FloatRectangle b = getItemParentBounds(item);
		double l = round ? Math.rint(b.x) : Math.floor(b.x), t = round ? Math.rint(b.y) : Math.floor(b.y);
		double r = round ? Math.rint(b.getRight()) : Math.ceil(b.getRight()), bo = round ? Math.rint(b.getBottom()) : Math.ceil(b.getBottom());
		Map<String, Double> m = new LinkedHashMap<String, Double>();
		if (l != b.x)
			moveAxis(item, m, false, l - b.x);
		if (t != b.y)
			moveAxis(item, m, true, t - b.y);
		if (sizeSettable && num(item, "rotation", 0) == 0)
		{
			if (r - l != b.width)
				m.put("width", (r - l) / num(item, "scaleX", 1));
			if (bo - t != b.height)
				m.put("height", (bo - t) / num(item, "scaleY", 1));
		}
		return m.isEmpty() ? null : m;
	}

	/** For each group: its children moved so the content starts at 0,0 and the group moved the other way. */
	public Map<IMXMLItem, Map<String, Double>> normalizeGroups(Collection<? extends IComponentInstance> groups)
	{
		Map<IMXMLItem, Map<String, Double>> result = new LinkedHashMap<IMXMLItem, Map<String, Double>>();
		for (IComponentInstance g : groups)
		{
			if (layoutKind(g) != 0)
				continue;
			FloatRectangle c = getContentBounds(visualChildren(g));
			if (c == null || c.x == 0 && c.y == 0)
				continue;
			for (IComponentInstance child : visualChildren(g))
				result.put(child, moved(getItemParentBounds(child), -c.x, -c.y));
			Point2D d = getLayoutTransform(g).deltaTransform(new Point2D.Double(c.x, c.y), null);
			Rectangle2D b = getLayoutTransform(g).createTransformedShape(new Rectangle2D.Double(c.x, c.y, c.width, c.height)).getBounds2D();
			result.put(g, moved(new FloatRectangle(b), 0, 0));
			result.get(g).put("deltaX", d.getX());
			result.get(g).put("deltaY", d.getY());
		}
		return result;
	}

	/** The item's edges in its parent (left, top, right, bottom) once moved by the offset (deltaX, deltaY). */
	private static Map<String, Double> moved(FloatRectangle b, double dx, double dy)
	{
		Map<String, Double> m = new LinkedHashMap<String, Double>();
		m.put("left", b.x + dx);
		m.put("top", b.y + dy);
		m.put("right", b.x + dx + b.width);
		m.put("bottom", b.y + dy + b.height);
		m.put("deltaX", dx);
		m.put("deltaY", dy);
		return m;
	}

	/** The first item (the root too when asked) whose children's content does not start at 0,0; null when none. */
	public IMXMLItem isNormalized(IStatefulComponentInstance root, boolean checkRoot)
	{
		return firstNotNormalized(root, checkRoot);
	}

	private IMXMLItem firstNotNormalized(IComponentInstance item, boolean check)
	{
		List<IComponentInstance> children = visualChildren(item);
		if (check && layoutKind(item) == 0 && !children.isEmpty() && ModelUtils.getChildInstances(item).size() > 0
			&& (item.isInstanceOf("spark.components.Group") && !item.isInstanceOf("spark.components.supportClasses.Skin")))
		{
			FloatRectangle c = getContentBounds(children);
			if (c != null && (Math.abs(c.x) > 1e-3 || Math.abs(c.y) > 1e-3))
				return item;
		}
		for (IComponentInstance child : children)
		{
			IMXMLItem r = firstNotNormalized(child, true);
			if (r != null)
				return r;
		}
		return null;
	}

	/** The first item whose visual bounds do not lie on whole pixels; null when none. */
	public IMXMLItem isPixelAligned(IStatefulComponentInstance root)
	{
		return firstUnaligned(root);
	}

	private IMXMLItem firstUnaligned(IComponentInstance item)
	{
		for (IComponentInstance child : visualChildren(item))
		{
			if (num(child, "rotation", 0) % 90 == 0)
			{
				FloatRectangle b = getItemParentBounds(child);
				if (off(b.x) || off(b.y) || off(b.width) || off(b.height))
					return child;
			}
			IMXMLItem r = firstUnaligned(child);
			if (r != null)
				return r;
		}
		return null;
	}

	private static boolean off(double v)
	{
		return Math.abs(v - Math.rint(v)) > 1e-3;
	}

	// ---- player values

	/**
	 * Reads an ActionScript object in ExternalInterface XML (&lt;object&gt;&lt;property id="itemId"&gt;&lt;object&gt;
	 * &lt;property id="x"&gt;&lt;number&gt;...) into item to property values, items looked up by their surface id.
	 */
	public Map<IComponentInstance, Map<String, Double>> asObjectDictionary(String xml)
	{
		Map<IComponentInstance, Map<String, Double>> result = new LinkedHashMap<IComponentInstance, Map<String, Double>>();
		try
		{
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (!(n instanceof Element))
					continue;
				IMXMLItem item = mySurface.getItem(((Element)n).getAttribute("id"));
				Element obj = firstElement(n);
				if (!(item instanceof IComponentInstance) || obj == null)
					continue;
				Map<String, Double> props = new LinkedHashMap<String, Double>();
				for (Node p = obj.getFirstChild(); p != null; p = p.getNextSibling())
					if (p instanceof Element)
					{
						Element v = firstElement(p);
						props.put(((Element)p).getAttribute("id"), v == null || "null".equals(v.getTagName()) ? null : Double.valueOf(v.getTextContent().trim()));
					}
				result.put((IComponentInstance)item, props);
			}
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("not an object dictionary: " + xml, e);
		}
		return result;
	}

	private static Element firstElement(Node n)
	{
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element)
				return (Element)c;
		return null;
	}
}
