/*
 * Holds one shared instance forwarding library panel commands through the inherited call, none of
 * which reads a reply. Commands that take an argument pass a single string, such as a path, an
 * asset or a folder name.
 */
package com.adobe.thermo.interfaces;

/** Java's calls to the library panel's movie. */
public class LibraryFlexInterface extends FlexInterface
{
	private static final LibraryFlexInterface ourInstance = new LibraryFlexInterface();

	public static LibraryFlexInterface getInstance()
	{
		return ourInstance;
	}

	public void refresh()
	{
		call("refresh");
	}

	public void renameSelectedItem()
	{
		call("renameSelectedItem");
	}

	public void selectNextAddedItem()
	{
		call("selectNextAddedItem");
	}

	public void selectAssetsInChooser(String inPaths)
	{
		call("selectAssetsInChooser", inPaths);
	}

	public void newSourceSet(String inAsset)
	{
		call("newSourceSet", inAsset);
	}

	public void openNamedFolder(String inName)
	{
		call("openNamedFolder", inName);
	}

	public void clearPreview(String inPath)
	{
		call("clearPreview", inPath);
	}

	public void resetWorkspace()
	{
		call("resetWorkspace");
	}
}
