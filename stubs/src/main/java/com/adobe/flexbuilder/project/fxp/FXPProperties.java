/*
 * Stand-in for the host IDE's project files (.fxp, .fxpl): plain and working, called members only.
 * An .fxp is a zip of a project's files; its .fxpProperties entry (a properties file) says which
 * format and tool made it.
 */
package com.adobe.flexbuilder.project.fxp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/** The properties of a project file: format version, authoring tool, SDK, kind of project. */
public class FXPProperties
{
	public static final String FILE_NAME = ".fxpProperties";

	private final Properties props;

	public FXPProperties(Properties props)
	{
		this.props = props;
	}

	public static FXPProperties read(InputStream in) throws IOException
	{
		Properties props = new Properties();
		props.load(in);
		return new FXPProperties(props);
	}

	public void write(OutputStream out) throws IOException
	{
		props.store(out, null);
	}

	/** The properties kept in an expanded project, or null if it came from no project file. */
	public static FXPProperties getFXPProperties(IProject project)
	{
		IFile file = project.getFile(FILE_NAME);
		if (file.getLocation() == null || !file.getLocation().toFile().exists())
			return null;
		try (InputStream in = new java.io.FileInputStream(file.getLocation().toFile()))
		{
			return read(in);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public int getVersion()
	{
		return Integer.parseInt(props.getProperty("version", "0").trim());
	}

	public String getAuthoringTool()
	{
		return props.getProperty("authoringTool", "");
	}

	public boolean getIsPureCatalystProject()
	{
		return Boolean.parseBoolean(props.getProperty("pureCatalystProject"));
	}

	public boolean isLibrary()
	{
		return Boolean.parseBoolean(props.getProperty("library"));
	}

	public String getSDKVersion()
	{
		return props.getProperty("sdkVersion");
	}

	public String getProjectName()
	{
		return props.getProperty("projectName");
	}

	public void set(String key, String value)
	{
		props.setProperty(key, value);
	}
}
