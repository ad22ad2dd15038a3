/*
 * Stand-in for the host IDE's native artwork importers (AIFXGImporter). The real importers are a
 * native library this project does not rebuild; this plain Java stand-in lets the code run on real
 * input:
 * - PSD: the layers are read through TwelveMonkeys ImageIO and written as the Flax XML that
 *   ImportFlax reads, one PNG per pixel layer (named through the caller's file name helper), layer
 *   groups as LayerGroups;
 * - PNG (and any image ImageIO reads): one flattened bitmap in the same Flax XML;
 * - AI (PDF compatible): the first page is rendered through Apache PDFBox into one PNG and an FXG
 *   file with one BitmapImage.
 * Vector shapes, text and layer comps are not read. Layers the library can't map (more channels
 * than the document's mode) are read from their raw or RLE channel data.
 */
package com.adobe.flexide.nativelibs;

import com.twelvemonkeys.imageio.plugins.psd.PSDImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.IIORegistry;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NativeImporter
{
	/** Flax coordinates are integers in twentieths of a pixel. */
	private static final int TWIPS = 20;
	private static final String PSD_FORMAT = "com_twelvemonkeys_imageio_psd_image_1.0";
	/** PSD blend mode keys and the Flax blend mode names. */
	private static final String[] BLEND_MODES = { "norm", "Normal", "dark", "Darken", "mul ", "Multiply",
			"idiv", "ColorBurn", "lite", "Lighten", "scrn", "Screen", "div ", "ColorDodge", "lddg", "Add",
			"over", "Overlay", "sLit", "SoftLight", "hLit", "HardLight", "diff", "Difference", "smud", "Exclusion",
			"fsub", "Subtract", "hue ", "Hue", "sat ", "Saturation", "colr", "Color", "lum ", "Luminosity" };

	private static String s_importersFolder;
	private static String s_locale;
	private static boolean s_initialized;

	public static void SetImportersFolderPath(String path)
	{
		s_importersFolder = path;
	}

	public static void SetImporterLocale(String locale)
	{
		s_locale = locale;
	}

	/**
	 * Registers the PSD reader with ImageIO, so that PSD files read like any other image.
	 */
	public static void Initialize()
	{
		IIORegistry.getDefaultInstance().registerServiceProvider(new PSDImageReaderSpi());
		s_initialized = true;
	}

	/**
	 * Handle the font engine is initialized with: non-zero once the importers are initialized.
	 */
	public static int GetBIBAddressProc()
	{
		return s_initialized ? 1 : 0;
	}

	public static int CopyFileTo(String source, String dest, boolean overwrite)
	{
		try
		{
			if (overwrite)
				Files.copy(new File(source).toPath(), new File(dest).toPath(), StandardCopyOption.REPLACE_EXISTING);
			else
				Files.copy(new File(source).toPath(), new File(dest).toPath());
			return 0;
		}
		catch (IOException e)
		{
			return 1;
		}
	}

	/**
	 * Fills info with [0] the number of layers or pages, [1] width, [2] height, [3] the number of
	 * states the import makes. Returns 0, or 1 when the file can't be read.
	 */
	public static int GetDocumentInfo(String path, String ext, int[] info)
	{
		try
		{
			if ("ai".equalsIgnoreCase(ext) || "pdf".equalsIgnoreCase(ext))
			{
				try (PDDocument doc = PDDocument.load(new File(path)))
				{
					PDRectangle box = doc.getPage(0).getCropBox();
					info[0] = doc.getNumberOfPages();
					info[1] = Math.round(box.getWidth());
					info[2] = Math.round(box.getHeight());
					info[3] = 1;
				}
				return 0;
			}
			try (ImageInputStream in = ImageIO.createImageInputStream(new File(path)))
			{
				ImageReader reader = createReader(in, ext);
				info[0] = reader.getNumImages(true) > 1 ? reader.getNumImages(true) - 1 : 1;
				info[1] = reader.getWidth(0);
				info[2] = reader.getHeight(0);
				info[3] = 0;
				reader.dispose();
			}
			return 0;
		}
		catch (Exception e)
		{
			return 1;
		}
	}

	/**
	 * Asks whether to import with the chosen options: 0 for OK, 1 for cancel.
	 */
	public static int DisplayAdvancedDialog(String path, String ext, int parentWindow, int[] options)
	{
		int[] answer = { 1 };
		Display.getDefault().syncExec(() -> {
			MessageBox box = new MessageBox(Display.getDefault().getActiveShell(), SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
			box.setText(new File(path).getName());
			box.setMessage("Import the layers of " + new File(path).getName() + " as "
					+ (options[1] == 1 ? "one flattened bitmap" : options[1] == 2 ? "no bitmaps" : "one bitmap per layer")
					+ (options[4] == 1 ? ", visible layers only?" : ", hidden layers included?"));
			answer[0] = box.open() == SWT.OK ? 0 : 1;
		});
		return answer[0];
	}

	/**
	 * Converts a PSD or image file into Flax XML at flaxPath. nameUtils is called back, as by the
	 * native library, through generateUniquePath(fileName, defaultName, extension) for the path of
	 * each bitmap. options (may be null) are the Photoshop ones: [1] 0 pixel layers, 1 flattened,
	 * 2 no bitmaps; [4] 1 visible layers only. Returns 0, or 2 on failure.
	 */
	public static int ImportArtworkFile(String path, String ext, String flaxPath, Object nameUtils,
			int parentWindow, int[] options)
	{
		try (ImageInputStream in = ImageIO.createImageInputStream(new File(path)))
		{
			ImageReader reader = createReader(in, ext);
			int width = reader.getWidth(0);
			int height = reader.getHeight(0);
			int imageMode = (options != null && options.length > 1) ? options[1] : 1;
			boolean visibleOnly = options != null && options.length > 4 && options[4] == 1;
			String baseName = new File(path).getName().replaceFirst("\\.[^.]*$", "");

			List<Element> layers = new ArrayList<Element>();
			if (reader.getNumImages(true) > 1 && imageMode == 0)
			{
				IIOMetadata meta = reader.getImageMetadata(0);
				Node layersNode = child(meta.getAsTree(PSD_FORMAT), "Layers");
				for (Node n = layersNode == null ? null : layersNode.getFirstChild(); n != null; n = n.getNextSibling())
					layers.add((Element) n);
			}

			StringBuilder library = new StringBuilder();
			StringBuilder scene = new StringBuilder();
			if (imageMode == 1 || (imageMode == 0 && layers.isEmpty()))
			{
				writeLayer(library, scene, 1, reader.read(0), baseName, 0, 0, "norm", 255, true, nameUtils, flaxPath);
			}
			// Layers come bottom first: a group's divider, its layers, then the group itself.
			Deque<StringBuilder> outer = new ArrayDeque<StringBuilder>();
			for (int i = 0; i < layers.size(); i++)
			{
				Element info = layers.get(i);
				int left = Integer.parseInt(info.getAttribute("left"));
				int top = Integer.parseInt(info.getAttribute("top"));
				boolean visible = (Integer.parseInt(info.getAttribute("flags")) & 2) == 0;
				if ("true".equals(info.getAttribute("sectionDivider")))
				{
					outer.push(scene);
					scene = new StringBuilder();
					continue;
				}
				if ("true".equals(info.getAttribute("group")) && !outer.isEmpty())
				{
					StringBuilder inner = scene;
					scene = outer.pop();
					if (!visibleOnly || visible)
						scene.append("<LayerGroup name=\"" + escape(info.getAttribute("name")) + "\" visible=\"" + visible
								+ "\">\n" + inner + "</LayerGroup>\n");
					continue;
				}
				if (Integer.parseInt(info.getAttribute("right")) <= left
						|| Integer.parseInt(info.getAttribute("bottom")) <= top || (visibleOnly && !visible))
					continue;
				BufferedImage image;
				try
				{
					image = reader.read(i + 1);
				}
				catch (IllegalArgumentException e)
				{
					// the library maps a layer to the document's mode and one transparency channel at most
					image = readChannels(new File(path), i);
				}
				writeLayer(library, scene, i + 1, image, info.getAttribute("name"), left, top,
						info.getAttribute("blendMode"), Integer.parseInt(info.getAttribute("opacity")), visible,
						nameUtils, flaxPath);
			}
			reader.dispose();

			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<!-- Flax XML written by the stand-in native importer (com.adobe.thermo.stubs) from "
					+ escape(new File(path).getName()).replace("--", "- -") + " -->\n"
					+ "<Flax width=\"" + width + "\" height=\"" + height + "\">\n<Library>\n" + library
					+ "</Library>\n<Scene>\n" + scene + "</Scene>\n</Flax>\n";
			Files.write(new File(flaxPath).toPath(), xml.getBytes(StandardCharsets.UTF_8));
			return 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 2;
		}
	}

	/**
	 * Converts the first page of an AI (PDF compatible) file into the FXG file fxgPath: the page is
	 * rendered at 72 dpi into &lt;name&gt;.assets/&lt;name&gt;.png beside it, clipped to the artboard
	 * unless options[5] (clip to artboard) is 0. result is 0, or 1 when the file can't be read.
	 */
	public static NativeImportResult ImportAIFile(String path, String fxgPath, int[] options)
	{
		NativeImportResult result = new NativeImportResult();
		File fxg = new File(fxgPath);
		String baseName = fxg.getName().replaceFirst("\\.[^.]*$", "");
		try (PDDocument doc = PDDocument.load(new File(path)))
		{
			if (options != null && options.length > 5 && options[5] == 0)
				doc.getPage(0).setCropBox(doc.getPage(0).getMediaBox());
			BufferedImage image = new PDFRenderer(doc).renderImageWithDPI(0, 72, ImageType.ARGB);
			File assets = new File(fxg.getAbsoluteFile().getParentFile(), baseName + ".assets");
			assets.mkdirs();
			ImageIO.write(image, "png", new File(assets, baseName + ".png"));
			String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<!-- FXG written by the stand-in native importer (com.adobe.thermo.stubs): page 1 of "
					+ escape(new File(path).getName()).replace("--", "- -") + " as one bitmap -->\n"
					+ "<Graphic xmlns=\"http://ns.adobe.com/fxg/2008\" version=\"2.0\" viewWidth=\"" + image.getWidth()
					+ "\" viewHeight=\"" + image.getHeight() + "\">\n"
					+ "  <BitmapImage source=\"@Embed('" + escape(baseName) + ".assets/" + escape(baseName)
					+ ".png')\" width=\"" + image.getWidth() + "\" height=\"" + image.getHeight() + "\"/>\n"
					+ "</Graphic>\n";
			Files.write(fxg.toPath(), text.getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result.result = 1;
		}
		return result;
	}

	private static ImageReader createReader(ImageInputStream in, String ext) throws IOException
	{
		ImageReader reader;
		if ("psd".equalsIgnoreCase(ext))
			reader = new PSDImageReaderSpi().createReaderInstance(null);
		else
			reader = ImageIO.getImageReaders(in).next();
		reader.setInput(in);
		return reader;
	}

	/**
	 * Reads pixel layer index of a PSD from its channel data, for layers with more channels than the
	 * document's mode (ImageMagick writes RGB layers into grey documents so): channel 0 alone is
	 * grey, 0 to 2 are red, green and blue, -1 is the transparency; raw or RLE, 8 or 16 bits.
	 */
	private static BufferedImage readChannels(File psd, int index) throws IOException
	{
		try (ImageInputStream in = ImageIO.createImageInputStream(psd))
		{
			in.seek(22);
			int bytes = in.readUnsignedShort() / 8;
			in.skipBytes(2);
			in.skipBytes(in.readInt());
			in.skipBytes(in.readInt());
			in.skipBytes(8);
			int count = Math.abs(in.readShort());
			long skip = 0;
			int[] rect = null;
			int[] ids = null;
			long[] lengths = null;
			for (int l = 0; l < count; l++)
			{
				int[] r = { in.readInt(), in.readInt(), in.readInt(), in.readInt() };
				int[] id = new int[in.readUnsignedShort()];
				long[] len = new long[id.length];
				for (int c = 0; c < id.length; c++)
				{
					id[c] = in.readShort();
					len[c] = in.readUnsignedInt();
					skip += l < index ? len[c] : 0;
				}
				in.skipBytes(12);
				in.skipBytes(in.readInt());
				if (l == index)
				{
					rect = r;
					ids = id;
					lengths = len;
				}
			}
			int w = rect[3] - rect[1], h = rect[2] - rect[0];
			int[][] planes = new int[4][]; // grey or red, green, blue, transparency
			long pos = in.getStreamPosition() + skip;
			for (int c = 0; c < ids.length; pos += lengths[c++])
			{
				in.seek(pos);
				int compression = in.readUnsignedShort();
				if (ids[c] < -1 || ids[c] > 2)
					continue;
				byte[] data = new byte[w * h * bytes];
				if (compression == 1)
				{
					// PackBits, after a byte count per row
					in.skipBytes(2 * h);
					byte[] packed = new byte[(int)lengths[c] - 2 - 2 * h];
					in.readFully(packed);
					for (int i = 0, o = 0; o < data.length && i < packed.length;)
					{
						int n = packed[i++];
						if (n >= 0)
						{
							System.arraycopy(packed, i, data, o, n + 1);
							i += n + 1;
							o += n + 1;
						}
						else if (n != -128)
						{
							java.util.Arrays.fill(data, o, o + 1 - n, packed[i++]);
							o += 1 - n;
						}
					}
				}
				else if (compression == 0)
					in.readFully(data);
				else
					throw new IOException("PSD channel compression " + compression);
				int[] plane = planes[ids[c] < 0 ? 3 : ids[c]] = new int[w * h];
				for (int i = 0; i < plane.length; i++)
					plane[i] = data[i * bytes] & 0xff;
			}
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			for (int i = 0; i < w * h; i++)
			{
				int grey = planes[0][i];
				image.setRGB(i % w, i / w, (planes[3] == null ? 255 : planes[3][i]) << 24 | grey << 16
						| (planes[1] == null ? grey : planes[1][i]) << 8 | (planes[2] == null ? grey : planes[2][i]));
			}
			return image;
		}
	}

	/**
	 * Writes one layer: the bitmap as a PNG, its MediaBits in the library and a Layer in the scene.
	 */
	private static void writeLayer(StringBuilder library, StringBuilder scene, int id, BufferedImage image,
			String name, int x, int y, String blendKey, int opacity, boolean visible, Object nameUtils,
			String flaxPath) throws Exception
	{
		BufferedImage argb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		argb.createGraphics().drawImage(image, 0, 0, null);
		String pngPath = (nameUtils == null) ? new File(flaxPath + "." + id + ".png").getPath()
				: (String) nameUtils.getClass().getMethod("generateUniquePath", String.class, String.class,
						String.class).invoke(nameUtils, name, "Layer", "png");
		ImageIO.write(argb, "png", new File(pngPath));

		String blendMode = "Normal";
		String reversed = new StringBuilder(blendKey).reverse().toString();
		for (int i = 0; i < BLEND_MODES.length; i += 2)
			if (BLEND_MODES[i].equals(blendKey) || BLEND_MODES[i].equals(reversed))
				blendMode = BLEND_MODES[i + 1];

		library.append("  <MediaBits id=\"" + id + "\" path=\"" + escape(pngPath) + "\" width=\"" + image.getWidth()
				+ "\" height=\"" + image.getHeight() + "\"/>\n");
		scene.append("  <Layer name=\"" + escape(name) + "\" visible=\"" + visible + "\">\n    <Frame>\n"
				+ "      <Bitmap id=\"" + id + "\" blendMode=\"" + blendMode + "\">\n"
				+ "        <Matrix a=\"1\" b=\"0\" c=\"0\" d=\"1\" tx=\"" + (x * TWIPS) + "\" ty=\"" + (y * TWIPS) + "\"/>\n"
				+ (opacity < 255 ? "        <ColorTransformation multiplyAlpha=\"" + Math.round(opacity * 100 / 255f) + "\"/>\n" : "")
				+ "      </Bitmap>\n    </Frame>\n  </Layer>\n");
	}

	private static Node child(Node parent, String name)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeName().equals(name))
				return n;
		return null;
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
