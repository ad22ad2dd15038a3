// Stand-in for the host IDE's item bitmaps: draws an item and its visual children with Java2D as the
// board shows them (shapes with solid or gradient fills and strokes, bitmaps, text, other
// components as their bounds) and writes a PNG.
package com.adobe.flexide.designitems.surface;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.flexide.editorcore.dvswfbuilder.EmbedDirective;
import com.adobe.flexide.editorcore.ui.ColorUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;

import org.eclipse.core.resources.IFile;

class ItemRenderer
{
	private final GeometryCommander myGeometry;
	private final Collection<? extends IMXMLItem> myHidden;

	ItemRenderer(GeometryCommander geometry, Collection<? extends IMXMLItem> hidden)
	{
		myGeometry = geometry;
		myHidden = hidden;
	}

	/**
	 * Writes the PNG; the answer is "width,height,offsetX,offsetY": the offset of the bitmap's
	 * top-left corner in the item's parent (transformed) or own (untransformed) coordinates.
	 */
	String write(IComponentInstance item, boolean transformed, double zoom, String path) throws IOException
	{
		AffineTransform base = transformed ? myGeometry.getLayoutTransform(item) : new AffineTransform();
		Commander.DoublePoint wh = myGeometry.getItemWidthHeight(item);
		Rectangle2D bounds = base.createTransformedShape(new Rectangle2D.Double(0, 0, wh.x, wh.y)).getBounds2D();
		bounds = bounds.createUnion(new Rectangle2D.Double(bounds.getX(), bounds.getY(), 0, 0));
		FloatRectangle content = myGeometry.getContentBounds(GeometryCommander.visualChildren(item));
		if (content != null)
			bounds = bounds.createUnion(base.createTransformedShape(content).getBounds2D());
		int w = Math.max(1, (int)Math.ceil(bounds.getWidth() * zoom)), h = Math.max(1, (int)Math.ceil(bounds.getHeight() * zoom));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.scale(zoom, zoom);
		g.translate(-bounds.getX(), -bounds.getY());
		g.transform(base);
		draw(g, item, 1);
		g.dispose();
		new File(path).getAbsoluteFile().getParentFile().mkdirs();
		ImageIO.write(img, "png", new File(path));
		return w + "," + h + "," + bounds.getX() + "," + bounds.getY();
	}

	private void draw(Graphics2D g, IComponentInstance item, double parentAlpha)
	{
		if (myHidden != null && myHidden.contains(item) || "false".equals(item.getPropertyStringValue("visible")))
			return;
		double alpha = parentAlpha * GeometryCommander.num(item, "alpha", 1);
		Commander.DoublePoint wh = myGeometry.getItemWidthHeight(item);
		Shape shape = null;
		if (item.isInstanceOf("spark.primitives.Rect"))
		{
			double r = GeometryCommander.num(item, "radiusX", 0), ry = GeometryCommander.num(item, "radiusY", r);
			shape = r > 0 || ry > 0 ? new RoundRectangle2D.Double(0, 0, wh.x, wh.y, 2 * r, 2 * ry) : new Rectangle2D.Double(0, 0, wh.x, wh.y);
		}
		else if (item.isInstanceOf("spark.primitives.Ellipse"))
			shape = new Ellipse2D.Double(0, 0, wh.x, wh.y);
		else if (item.isInstanceOf("spark.primitives.Line"))
			shape = new Line2D.Double(GeometryCommander.num(item, "xFrom", 0), GeometryCommander.num(item, "yFrom", 0), GeometryCommander.num(item, "xTo", 0),
				GeometryCommander.num(item, "yTo", 0));
		else if (item.isInstanceOf("spark.primitives.Path"))
		{
			Commander.DoublePoint ratio = myGeometry.calcPathDataRatio(item);
			shape = AffineTransform.getScaleInstance(ratio.x, ratio.y).createTransformedShape(GeometryCommander.pathShape(item.getPropertyStringValue("data")));
		}
		if (shape != null)
		{
			Object fill = item.getPropertyValue("fill");
			if (fill instanceof IComponentInstance && !(shape instanceof Line2D))
			{
				g.setPaint(paint((IComponentInstance)fill, shape.getBounds2D(), alpha));
				g.fill(shape);
			}
			Object stroke = item.getPropertyValue("stroke");
			if (stroke instanceof IComponentInstance)
			{
				IComponentInstance s = (IComponentInstance)stroke;
				g.setPaint(paint(s, shape.getBounds2D(), alpha));
				g.setStroke(new BasicStroke((float)GeometryCommander.num(s, "weight", 1)));
				g.draw(shape);
			}
		}
		else if (item.isInstanceOf("spark.primitives.BitmapImage") || item.isInstanceOf("mx.controls.Image"))
			drawImage(g, item, wh);
		else if (item.isInstanceOf("spark.components.supportClasses.TextBase") || item.isInstanceOf("spark.components.RichEditableText"))
		{
			String text = item.getPropertyStringValue("text");
			if (text != null)
			{
				int size = (int)GeometryCommander.num(item, "fontSize", 12);
				String family = item.getPropertyStringValue("fontFamily");
				g.setFont(new Font(family == null ? "SansSerif" : family, "bold".equals(item.getPropertyStringValue("fontWeight")) ? Font.BOLD : Font.PLAIN, size));
				g.setPaint(color(item.getPropertyStringValue("color"), alpha, Color.BLACK));
				g.drawString(text, 0, (float)(size * 0.9));
			}
		}
		else if (item.isInstanceOf("spark.components.SkinnableContainer"))
		{
			// a container (an application too) shows its background color
			g.setPaint(color(item.getPropertyStringValue("backgroundColor"), alpha * GeometryCommander.num(item, "backgroundAlpha", 1), Color.WHITE));
			g.fill(new Rectangle2D.Double(0, 0, wh.x, wh.y));
		}
		else if (!item.isInstanceOf("spark.components.supportClasses.GroupBase"))
		{
			// a component with a skin the board would show: its bounds
			g.setPaint(new Color(0.85f, 0.85f, 0.85f, (float)alpha));
			g.fill(new Rectangle2D.Double(0, 0, wh.x, wh.y));
			g.setPaint(new Color(0.5f, 0.5f, 0.5f, (float)alpha));
			g.draw(new Rectangle2D.Double(0, 0, wh.x, wh.y));
		}
		for (IComponentInstance child : GeometryCommander.visualChildren(item))
		{
			AffineTransform saved = g.getTransform();
			g.transform(myGeometry.getLayoutTransform(child));
			draw(g, child, alpha);
			g.setTransform(saved);
		}
	}

	private void drawImage(Graphics2D g, IComponentInstance item, Commander.DoublePoint wh)
	{
		String source = item.getPropertyStringValue("source");
		EmbedDirective e = EmbedDirective.parse(source);
		IFile file = item.getModel().getFile();
		if (source == null || file == null)
			return;
		IFile img = com.adobe.flexide.fcproject.FCFilenames.resolveSourcePathToFile(e != null ? e.getFileName() : source, file);
		try
		{
			BufferedImage b = img == null || img.getLocation() == null ? null : ImageIO.read(img.getLocation().toFile());
			if (b != null)
				g.drawImage(b, 0, 0, (int)Math.round(wh.x > 0 ? wh.x : b.getWidth()), (int)Math.round(wh.y > 0 ? wh.y : b.getHeight()), null);
		}
		catch (IOException ex)
		{
			// an unreadable image draws nothing
		}
	}

	/** The paint of a fill or stroke: SolidColor(Stroke), linear or radial gradient (entries color/alpha/ratio, rotation). */
	private static Paint paint(IComponentInstance f, Rectangle2D box, double alpha)
	{
		List<IComponentInstance> entries = new ArrayList<IComponentInstance>();
		collectEntries(f, entries);
		if (entries.size() >= 2 && (f.isInstanceOf("mx.graphics.GradientBase") || f.isInstanceOf("mx.graphics.GradientStroke") || f.getAsClass().contains("Gradient")))
		{
			float[] fractions = new float[entries.size()];
			Color[] colors = new Color[entries.size()];
			for (int i = 0; i < entries.size(); i++)
			{
				IComponentInstance e = entries.get(i);
				double ratio = GeometryCommander.num(e, "ratio", (double)i / (entries.size() - 1));
				fractions[i] = (float)Math.max(i == 0 ? 0 : fractions[i - 1] + 1e-4f, Math.min(1, ratio));
				colors[i] = color(e.getPropertyStringValue("color"), alpha * GeometryCommander.num(e, "alpha", 1), Color.BLACK);
			}
			for (int i = 1; i < fractions.length; i++)
				fractions[i] = Math.min(1, Math.max(fractions[i], fractions[i - 1] + 1e-4f));
			Point2D c = new Point2D.Double(box.getCenterX(), box.getCenterY());
			if (f.getAsClass().contains("Radial"))
				return new RadialGradientPaint(c, (float)Math.max(1, Math.max(box.getWidth(), box.getHeight()) / 2), fractions, colors);
			double a = Math.toRadians(GeometryCommander.num(f, "rotation", 0)), r = Math.max(1, box.getWidth() / 2);
			return new LinearGradientPaint(new Point2D.Double(c.getX() - Math.cos(a) * r, c.getY() - Math.sin(a) * r),
				new Point2D.Double(c.getX() + Math.cos(a) * r, c.getY() + Math.sin(a) * r), fractions, colors, MultipleGradientPaint.CycleMethod.NO_CYCLE);
		}
		return color(f.getPropertyStringValue("color"), alpha * GeometryCommander.num(f, "alpha", 1), Color.BLACK);
	}

	private static void collectEntries(IMXMLItem item, List<IComponentInstance> entries)
	{
		for (IMXMLItem c : item.getChildren())
		{
			if (c instanceof IComponentInstance && c.isInstanceOf("mx.graphics.GradientEntry"))
				entries.add((IComponentInstance)c);
			else
				collectEntries(c, entries);
		}
	}

	private static Color color(String value, double alpha, Color def)
	{
		org.eclipse.swt.graphics.RGB rgb = ColorUtils.makeRGBFromString(value);
		int a = (int)Math.round(255 * Math.max(0, Math.min(1, alpha)));
		return rgb == null ? new Color(def.getRed(), def.getGreen(), def.getBlue(), a) : new Color(rgb.red, rgb.green, rgb.blue, a);
	}
}
