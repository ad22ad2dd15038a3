/*
 * Stand-in for the host IDE's desktop (AIR) projects and packaging: plain and working, called
 * members only. The desktop runtime is not rebuilt; a package is a zip with the descriptor.
 */
package com.adobe.flexbuilder.project.air.export;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.air.P12Reader;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Zips the files (named relative to the package root) with the descriptor as
 * META-INF/AIR/application.xml. A signed package (not AIRI) also holds META-INF/signature, the
 * SHA256withRSA signature of the entries' bytes in order, by the certificate's key.
 */
public class AIRPackager implements IAIRPackager
{
	private IPath destination, packageRoot, certificate;
	private IFile[] files;
	private IFile applicationXml;
	private boolean airi, timestamp;
	private String password;

	public void init(IPath destination, IFile[] files, IFile applicationXml, IPath packageRoot, IActionScriptProject project)
	{
		this.destination = destination;
		this.files = files;
		this.applicationXml = applicationXml;
		this.packageRoot = packageRoot;
	}

	public void setAIRI(boolean airi)
	{
		this.airi = airi;
	}

	public void setCertificate(IPath certificate)
	{
		this.certificate = certificate;
	}

	public void setCertificatePassword(String password)
	{
		this.password = password;
	}

	public void setTimestampEnabled(boolean timestamp)
	{
		this.timestamp = timestamp;
	}

	public void setProgressMonitor(IProgressMonitor monitor)
	{
	}

	public List<String> create()
	{
		List<String> errors = new ArrayList<String>();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(destination.toFile())))
		{
			Signature signature = null;
			if (!airi)
			{
				signature = Signature.getInstance("SHA256withRSA");
				signature.initSign(new P12Reader(certificate.toFile(), password).getPrivateKey());
			}
			zip.putNextEntry(new ZipEntry("META-INF/AIR/application.xml"));
			byte[] descriptor = Files.readAllBytes(applicationXml.getLocation().toFile().toPath());
			zip.write(descriptor);
			if (signature != null)
				signature.update(descriptor);
			for (IFile file : files)
			{
				if (file.equals(applicationXml))
					continue;
				byte[] bytes = Files.readAllBytes(file.getLocation().toFile().toPath());
				zip.putNextEntry(new ZipEntry(file.getLocation().makeRelativeTo(packageRoot).toString()));
				zip.write(bytes);
				if (signature != null)
					signature.update(bytes);
			}
			if (signature != null)
			{
				zip.putNextEntry(new ZipEntry("META-INF/signature"));
				zip.write(signature.sign());
				if (timestamp)
				{
					zip.putNextEntry(new ZipEntry("META-INF/timestamp"));
					zip.write(Long.toString(System.currentTimeMillis()).getBytes());
				}
			}
		}
		catch (Exception e)
		{
			errors.add(e.getMessage() != null ? e.getMessage() : e.toString());
		}
		return errors;
	}
}
