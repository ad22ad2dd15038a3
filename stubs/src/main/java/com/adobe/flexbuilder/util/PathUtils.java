// Stand-in for the host IDE's utilities: relative and absolute paths.
package com.adobe.flexbuilder.util;

import org.eclipse.core.runtime.IPath;

public class PathUtils
{
	/** path resolved against base when it is relative. */
	public static IPath relativeToAbsolute(IPath path, IPath base) { return path.isAbsolute() ? path : base.append(path); }
	/** path relative to base when below it, else path. */
	public static IPath absoluteToRelative(IPath path, IPath base) { return base.isPrefixOf(path) ? path.makeRelativeTo(base) : path; }
}
