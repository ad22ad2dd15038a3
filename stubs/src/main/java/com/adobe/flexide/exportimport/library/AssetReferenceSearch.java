// Stand-in for the host IDE's library export/import: finds the references to an asset in the code
// files of its project (quoted paths and @Embed sources in MXML, ActionScript, CSS and FXG).
package com.adobe.flexide.exportimport.library;

import com.adobe.flexbuilder.codemodel.search.IOccurrence;
import com.adobe.flexide.editorcore.dvswfbuilder.EmbedDirective;
import com.adobe.flexide.fcproject.FCFilenames;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class AssetReferenceSearch
{
	/** One reference: the place of the path text in the file. */
	public static class MatchOccurrence
	{
		public final IOccurrence source;
		public final IFile file;
		/** The path as written there. */
		public final String text;

		MatchOccurrence(final IFile file, final int start, final String text)
		{
			this.file = file;
			this.text = text;
			this.source = new IOccurrence()
			{
				public String getPath() { return file.getLocation().toOSString(); }
				public int getStart() { return start; }
				public int getEnd() { return start + text.length(); }
			};
		}
	}

	static final List<String> CODE_EXTENSIONS = Arrays.asList("mxml", "as", "css", "fxg");
	private static final Pattern QUOTED = Pattern.compile("([\"'])([^\"'\\r\\n]*)\\1");

	private final AssetDescriptor myAsset;
	private List<MatchOccurrence> myOccurrences;

	public AssetReferenceSearch(AssetDescriptor asset)
	{
		myAsset = asset;
	}

	public boolean isReferenced()
	{
		return !getOccurrences().isEmpty();
	}

	public List<MatchOccurrence> getOccurrences()
	{
		if (myOccurrences == null)
		{
			myOccurrences = new ArrayList<MatchOccurrence>();
			IFile asset = myAsset.getFile();
			try
			{
				com.adobe.flexbuilder.designmodel.DesignModelManager.saveSharedModels();
				asset.getProject().accept(r -> {
					if (r.getType() == IResource.FILE && CODE_EXTENSIONS.contains(String.valueOf(r.getFileExtension()).toLowerCase()))
						search((IFile)r, asset);
					return !r.isDerived() && !r.getName().startsWith(".");
				});
			}
			catch (CoreException e)
			{
				com.adobe.flexbuilder.util.logging.GlobalLog.log(e);
			}
		}
		return myOccurrences;
	}

	private void search(IFile file, IFile asset)
	{
		String text = read(file);
		if (text == null)
			return;
		Matcher m = QUOTED.matcher(text);
		while (m.find())
		{
			String value = m.group(2);
			int start = m.start(2);
			EmbedDirective e = EmbedDirective.parse(value);
			if (e != null && e.getFileName() != null)
			{
				start += value.indexOf(e.getFileName());
				value = e.getFileName();
			}
			if (value.isEmpty() || value.startsWith("{"))
				continue;
			IFile target = FCFilenames.resolveSourcePathToFile(value, file);
			if (target != null && target.getFullPath().equals(asset.getFullPath()))
				myOccurrences.add(new MatchOccurrence(file, start, value));
		}
		// an @Embed with quotes of the other kind inside was read as one value: look inside it too
		Matcher inner = Pattern.compile("@Embed\\s*\\(\\s*(?:source\\s*=\\s*)?(['\"])([^'\"]+)\\1").matcher(text);
		while (inner.find())
		{
			IFile target = FCFilenames.resolveSourcePathToFile(inner.group(2), file);
			int start = inner.start(2);
			if (target != null && target.getFullPath().equals(asset.getFullPath()) && myOccurrences.stream().noneMatch(o -> o.file.equals(file) && o.source.getStart() == start))
				myOccurrences.add(new MatchOccurrence(file, start, inner.group(2)));
		}
	}

	static String read(IFile file)
	{
		try (InputStream in = file.getContents(true))
		{
			return new String(in.readAllBytes(), file.getCharset() != null ? java.nio.charset.Charset.forName(file.getCharset()) : StandardCharsets.UTF_8);
		}
		catch (IOException | CoreException e)
		{
			return null;
		}
	}
}
