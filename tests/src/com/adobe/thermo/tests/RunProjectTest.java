/*
 * Checks the Run command against a real project opened from an .fxp archive generated in a temp
 * directory for each test. openProject installs a skin helper whose checkRequiredSkinPartsAssigned
 * answer the test controls. It also listens for PRE_BUILD events on this project to snapshot the
 * settings file and to write a font-face rule that the run must later remove; closeProject undoes
 * all of this and deletes the launches and configurations made. Calls to the movies are observed
 * by capturing standard output. Dialogs and launches that finish later are awaited by pumping the
 * SWT event loop on the test thread.
 */
package com.adobe.thermo.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adobe.flexide.launching.FlexLaunchConfigurationWorkingCopy;
import com.adobe.flexide.launching.FlexLaunchDelegate;
import com.adobe.thermo.core.flashviews.FlexDialogTracker;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexide.fonts.FontMapEntry;
import com.adobe.thermo.core.fonts.ThermoFontManager;
import com.adobe.thermo.core.fxp.FXPCommands;
import com.adobe.thermo.core.fxp.OpenFXP;
import com.adobe.thermo.core.remoteobject.RemotingManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.launching.ui.RunAction;
import com.adobe.thermo.models.ThermoProjectPrivateDataManager;

/** Run builds the current project with the run settings and launches it, or tells of its errors. */
public class RunProjectTest
{
	/**
	 * A minimal application with one shape, so a clean build succeeds.
	 */
	private static final String MAIN = "<?xml version=\"1.0\"?>\n<s:Application xmlns:fx=\"http://ns.adobe.com/mxml/2009\" xmlns:s=\"library://ns.adobe.com/flex/spark\">\n"
		+ "\t<s:Rect width=\"10\" height=\"10\"/>\n</s:Application>\n";
	/**
	 * The launch configuration type that configs() filters on and that a launch must use.
	 */
	private static final String THERMO_TYPE = "com.adobe.flexbuilder.debug.launchConfigurationType.thermoFlash";

	private IProject project;
	private WorkspaceManager.ISkinHelper savedHelper;
	/**
	 * Read by the skin helper at each run; false makes the run stop before building.
	 */
	private boolean partsAssigned = true;
	/** The settings file as the builds of the run saw it, and whether a font-face rule was in place then. */
	private final List<Properties> settingsAtBuild = new ArrayList<Properties>();
	/**
	 * Tests reset it to false between runs so that true again proves a later run reached a build.
	 */
	private boolean fontRuleAtBuild;
	/**
	 * Fires for every PRE_BUILD in the workspace. Events whose source isn't this project are
	 * skipped, and the null check covers events before a project is open.
	 */
	private final IResourceChangeListener atBuild = e -> {
		if (project == null || !project.equals(e.getSource()))
			return;
		// Read from disk at this moment, so it holds the settings the run put in place for its
		// build.
		settingsAtBuild.add(settings());
		// a rule written while the run's font-embedding build is open, which its end removes
		new ThermoFontManager(project).addFontFaceRules(Collections.singleton(new FontMapEntry("Serif", "normal", "normal", "Serif")));
		// Read back so the tests know the rule really reached the private data file.
		fontRuleAtBuild = fontFaceRules();
	};

	@BeforeAll
	static void register()
	{
		RemotingManager.getInstance().registerImplementation("dialogTracker", FlexDialogTracker.getInstance(), "FlexDialogTracker");
	}

	/** Opens a project file of Main.mxml, an image and the settings, as the program opens one. */
	@BeforeEach
	void openProject() throws Exception
	{
		// A fresh temp directory per test keeps each opened project separate.
		File dir = Files.createTempDirectory("run").toFile();
		File fxp = new File(dir, "RunApp.fxp");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(fxp)))
		{
			entry(zip, ".fxpProperties", "version=15\nauthoringTool=Catalyst\nsdkVersion=4.0.0\nprojectName=RunApp\npureCatalystProject=true\n");
			// The -use-network=TRUE arguments are what the tests expect to see rewritten for the
			// build and then restored without the flag.
			entry(zip, ".actionScriptProperties", "sourceFolder=src\noutputFolder=bin-debug\nmainApplication=Main.mxml\nadditionalCompilerArgs=-locale en_US -use-network=TRUE\n");
			entry(zip, "src/Main.mxml", MAIN);
			// The image only needs to exist so its copy under bin-debug can be checked.
			entry(zip, "src/images/logo.png", "PNG");
		}
		project = OpenFXP.openFXP(fxp, new OpenFXP.OpenFXPOptions(), null).getProject().getProject();
		// Saved so closeProject can put the global helper back.
		savedHelper = WorkspaceManager.getInstance().getSkinHelper();
		WorkspaceManager.getInstance().setSkinHelper(new WorkspaceManager.ISkinHelper()
		{
			public IFile getSkinSourceInProject(IComponentInstance c) { return null; }
			public IFile getItemRendererSourceInProject(IComponentInstance c) { return null; }
			public IFile ensureItemRendererSourceExistsInProject(IComponentInstance c) { return null; }
			public IFile getComponentDefinitionSourceInProject(IComponentInstance c) { return null; }
			public IFile getVisualDefinitionSourceInProject(IComponentInstance c) { return null; }
			public void removeObsoletePropertiesInCurrentState(IComponentInstance c) {}
			// The only answer the tests use; the other helper methods return null or do nothing.
			public boolean checkRequiredSkinPartsAssigned() { return partsAssigned; }
		});
		ResourcesPlugin.getWorkspace().addResourceChangeListener(atBuild, IResourceChangeEvent.PRE_BUILD);
	}

	@AfterEach
	void closeProject() throws Exception
	{
		// The listener is removed first so that closing the project records nothing.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(atBuild);
		WorkspaceManager.getInstance().setSkinHelper(savedHelper);
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		// Launches and configurations are removed so launched() and configs() in the next test
		// find nothing left over.
		manager.removeLaunches(manager.getLaunches());
		for (ILaunchConfiguration c : configs())
			c.delete();
		FXPCommands.getInstance().closeProjectWithoutPrompt();
	}

	private static void entry(ZipOutputStream zip, String name, String text) throws Exception
	{
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	private Properties settings()
	{
		Properties p = new Properties();
		// Reads the file on disk, not through the workspace, so it sees exactly what a build would
		// read.
		try (InputStream in = new FileInputStream(project.getFile(".actionScriptProperties").getLocation().toFile()))
		{
			p.load(in);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return p;
	}

	private boolean fontFaceRules()
	{
		File f = ThermoProjectPrivateDataManager.getInstance().getPrivateDataFile(project).getLocation().toFile();
		try
		{
			// A missing private data file counts as having no rule.
			return f.exists() && new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("FontFace");
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** The run configurations made for this project's main application. */
	private List<ILaunchConfiguration> configs() throws Exception
	{
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		List<ILaunchConfiguration> r = new ArrayList<ILaunchConfiguration>();
		for (ILaunchConfiguration c : manager.getLaunchConfigurations(manager.getLaunchConfigurationType(THERMO_TYPE)))
			if (project.getFile("src/Main.mxml").equals(new FlexLaunchConfigurationWorkingCopy(c).getApplication()))
				r.add(c);
		return r;
	}

	/** The launch that showed this project's page, waiting for it while the events run. */
	private ILaunch launched()
	{
		// Must run on the UI thread, where Display.getCurrent() is not null.
		Display display = Display.getCurrent();
		// Polls for up to 30 seconds for a launch whose URL contains "/RunApp/".
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;)
		{
			for (ILaunch l : DebugPlugin.getDefault().getLaunchManager().getLaunches())
				if (l.getAttribute(FlexLaunchDelegate.URL_ATTRIBUTE) != null && l.getAttribute(FlexLaunchDelegate.URL_ATTRIBUTE).contains("/" + project.getName() + "/"))
					return l;
			// When no events are pending, a 20 ms timer wakes sleep() so the loop checks the
			// launches and the deadline again.
			if (!display.readAndDispatch())
			{
				display.timerExec(20, () -> {});
				display.sleep();
			}
		}
		// Null after the timeout; callers assert on it.
		return null;
	}

	/** What Java says to the movies while the work runs (the player stand-in prints each call). */
	private static String movieCalls(Runnable work)
	{
		PrintStream console = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Copies each write both into the buffer and to the real console, with autoflush so
		// nothing is lost.
		System.setOut(new PrintStream(bytes, true)
		{
			public void write(byte[] b, int off, int len)
			{
				super.write(b, off, len);
				console.write(b, off, len);
			}
		});
		try
		{
			work.run();
		}
		finally
		{
			// Restored in finally so a failing run doesn't leave System.out redirected.
			System.setOut(console);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	private boolean exists(String path)
	{
		return project.getFile(new Path(path)).exists();
	}

	@Test
	public void runSavesBuildsWithTheRunSettingsCopiesImagesRestoresAndLaunches() throws Exception
	{
		// An unsaved change lets the test prove the run saves before it builds.
		WorkspaceManager.getInstance().getCurrentModel().getRoot().setPropertyInAllStates("width", "321");
		String calls = movieCalls(RunAction::runCurrentProject);
		assertTrue(calls.contains("<string>ProgressDialog</string><object>") && calls.contains("Building RunApp..."), calls);
		assertTrue(new String(project.getFile("src/Main.mxml").getContents().readAllBytes(), StandardCharsets.UTF_8).contains("width=\"321\""), "saved before the build");
		Properties atBuild = settingsAtBuild.get(0);
		// The build sees -use-network=false and linkType 1, and neither survives the run.
		assertEquals("-locale en_US  -use-network=false", atBuild.getProperty("additionalCompilerArgs"));
		assertEquals("1", atBuild.getProperty("linkType"));
		assertTrue(exists("bin-debug/Main.swf") && exists("bin-debug/Main.html"), "built");
		assertTrue(exists("bin-debug/images/logo.png"), "images copied");
		Properties after = settings();
		// Note the trailing space left where the flag was.
		assertEquals("-locale en_US ", after.getProperty("additionalCompilerArgs"), "restored, without the -use-network flag");
		assertNull(after.getProperty("linkType"));

		ILaunch launch = launched();
		assertNotNull(launch, "launched");
		assertTrue(launch.getAttribute(FlexLaunchDelegate.URL_ATTRIBUTE).endsWith("/RunApp/bin-debug/Main.html"));
		assertEquals(THERMO_TYPE, launch.getLaunchConfiguration().getType().getIdentifier(), "through the Thermo shortcut");
		assertTrue(launch.getLaunchConfiguration().getAttribute("org.eclipse.debug.ui.ATTR_LAUNCH_IN_BACKGROUND", false));
	}

	@Test
	public void errorMarkersShowTheAlertInsteadOfLaunching() throws Exception
	{
		// An unclosed root element gives the file an error marker.
		project.getFile("src/Broken.mxml").create(new ByteArrayInputStream("<s:Group xmlns:s=\"library://ns.adobe.com/flex/spark\">".getBytes()), true, null);
		String calls = movieCalls(RunAction::runCurrentProject);
		assertEquals(IMarker.SEVERITY_ERROR, project.getFile("src/Broken.mxml").findMaxProblemSeverity(IMarker.PROBLEM, true, 0));
		assertTrue(calls.contains("FlexDialogManagerInterface.doModal\" returntype=\"xml\"><arguments><string>Alert</string>")
			&& calls.contains("The project has errors, so it cannot run."), calls);
		// No configuration for Main.mxml means nothing was launched.
		assertTrue(configs().isEmpty(), "nothing launched");
		// The settings are restored on the error path too.
		assertEquals("-locale en_US ", settings().getProperty("additionalCompilerArgs"));
	}

	@Test
	public void statusHandlersAnswerTheLaunch() throws Exception
	{
		assertEquals(Boolean.TRUE, handle(104, "irrelevant"), "ignored, and the launch goes on");

		// The warning goes to the movies, so its text is found in the captured output, with a
		// second line appended.
		String calls = movieCalls(() -> assertEquals(Boolean.TRUE, handle(103, "may show a security error")));
		assertTrue(calls.contains("may show a security error" + System.lineSeparator() + "For more information, see http://www.vendor.example/go/player_security"), calls);
		assertTrue(calls.contains("<string>Player Security Warning</string>"), calls);

		List<String> shown = new ArrayList<String>();
		// Scheduled before handle(), which blocks in a modal dialog; the timer fires inside that
		// dialog's event loop and presses the button.
		answer("Launch Warning", IDialogConstants.YES_LABEL, shown);
		assertEquals(Boolean.TRUE, handle(102, "old player"));
		answer("Launch Warning", IDialogConstants.NO_LABEL, shown);
		assertEquals(Boolean.FALSE, handle(102, "old player"));
		assertTrue(shown.contains("The installed player may not be able to show this project. Run it anyway?"), shown.toString());

		answer("Launch Error", IDialogConstants.OK_LABEL, shown);
		// The error dialog answers null, and its text ends with the source given to handleStatus.
		assertNull(handle(101, "no output"));
		assertTrue(shown.stream().anyMatch(s -> s.startsWith("The project could not be run.") && s.endsWith("/RunApp/bin-debug/Main.html")), shown.toString());
	}

	private Object handle(int code, String message)
	{
		// The plug-in id and code pick which registered status handler answers.
		IStatus status = new Status(IStatus.ERROR, FlexLaunchDelegate.STATUS_PLUGIN, code, message, null);
		IStatusHandler handler = DebugPlugin.getDefault().getStatusHandler(status);
		try
		{
			return handler.handleStatus(status, "/RunApp/bin-debug/Main.html");
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Presses the button of the dialog of that title when it shows, keeping the texts it showed. */
	private static void answer(String title, String button, List<String> shown)
	{
		Display display = Display.getCurrent();
		// Checks every 50 ms for a visible shell with that title, records its label texts and then
		// presses the matching button. It re-arms itself until a press happens.
		display.timerExec(50, new Runnable()
		{
			public void run()
			{
				for (Shell s : display.getShells())
					if (title.equals(s.getText()) && s.isVisible())
					{
						for (Control c : all(s))
							if (c instanceof Label)
								shown.add(((Label)c).getText());
						for (Control c : all(s))
							if (c instanceof Button && button.equals(((Button)c).getText()))
							{
								c.notifyListeners(SWT.Selection, new Event());
								return;
							}
					}
				display.timerExec(50, this);
			}
		});
	}

	private static List<Control> all(Composite parent)
	{
		List<Control> r = new ArrayList<Control>();
		// Depth first, each parent before its children, so nested buttons and labels are found.
		for (Control c : parent.getChildren())
		{
			r.add(c);
			if (c instanceof Composite)
				r.addAll(all((Composite)c));
		}
		return r;
	}

	@Test
	public void theFontEmbeddingBuildEndsOnEveryPath() throws Exception
	{
		// The first run builds, launches, and must end the font-embedding build.
		RunAction.runCurrentProject();
		assertTrue(fontRuleAtBuild);
		assertNotNull(launched());
		assertFalse(fontFaceRules(), "ended by the launch");

		fontRuleAtBuild = false;
		// An error marker stops the run after the build has begun, so the rule must still be
		// removed.
		project.getFile("src/Broken.mxml").create(new ByteArrayInputStream("<a>".getBytes()), true, null);
		RunAction.runCurrentProject();
		assertTrue(fontRuleAtBuild);
		assertFalse(fontFaceRules(), "ended when error markers stop the run");

		// a source gone from the disk: the build fails
		fontRuleAtBuild = false;
		// Deleted through java.io, bypassing the workspace, so the build still looks for the file
		// and fails.
		project.getFile("src/Broken.mxml").getLocation().toFile().delete();
		RunAction.runCurrentProject();
		assertTrue(fontRuleAtBuild);
		assertFalse(fontFaceRules(), "ended when the build fails");
		// Later runs made no configuration.
		assertEquals(1, configs().size(), "only the first run launched");
		assertEquals("-locale en_US ", settings().getProperty("additionalCompilerArgs"), "the settings restored after the failure");
	}

	@Test
	public void nothingIsBuiltWhileSkinPartsAreUnassignedAndOnlyErrorsStopTheRun() throws Exception
	{
		// With parts unassigned the run stops before saving settings or building, so the original
		// arguments remain.
		partsAssigned = false;
		RunAction.runCurrentProject();
		assertTrue(settingsAtBuild.isEmpty() && !exists("bin-debug/Main.swf") && configs().isEmpty(), "neither built nor launched");
		assertEquals("-locale en_US -use-network=TRUE", settings().getProperty("additionalCompilerArgs"));

		partsAssigned = true;
		// One marker has warning severity and the other has no severity attribute; neither may
		// stop the run.
		IMarker warning = project.getFile("src/Main.mxml").createMarker(IMarker.PROBLEM);
		warning.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
		project.getFile("src/Main.mxml").createMarker(IMarker.PROBLEM);
		RunAction.runCurrentProject();
		assertNotNull(launched(), "a warning or a marker with no severity does not stop the run");
	}
}
