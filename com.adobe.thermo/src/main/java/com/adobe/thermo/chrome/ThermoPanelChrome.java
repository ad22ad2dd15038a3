/*
 * Wraps the workbench page API for views addressed by id and turns part and stack changes into
 * IPanelChromeListener events. Listening starts lazily: the first addListener or page lookup calls
 * hook. Once the workbench runs, hook attaches one shared part listener to every page of every
 * window, and to windows and pages opened later. EXPOSED and HIDDEN come from that part listener,
 * while COLLAPSED and EXPANDED come only from setCollapsed, so stack changes made by other means
 * are not reported.
 */
package com.adobe.thermo.chrome;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

import com.adobe.flexbuilder.util.logging.GlobalLog;

/**
 * The panels' state on the workbench: shows a panel, collapses (minimizes) or restores its stack,
 * tells whether it is exposed, and tells listeners when a panel is exposed, hidden, collapsed or
 * expanded. All calls are made on the UI thread.
 */
public class ThermoPanelChrome
{
	public enum PanelChromeChangeType
	{
		EXPOSED, HIDDEN, COLLAPSED, EXPANDED
	}

	/**
	 * Copy-on-write so that fire can keep iterating while a listener adds another listener.
	 */
	private static final List<IPanelChromeListener> listeners = new CopyOnWriteArrayList<IPanelChromeListener>();
	/**
	 * Set before the deferred attaching runs, so hook schedules it at most once.
	 */
	private static boolean hooked;

	private static final IPartListener2 partListener = new IPartListener2()
	{
		public void partVisible(IWorkbenchPartReference ref)
		{
			fire(ref.getId(), PanelChromeChangeType.EXPOSED);
		}

		public void partHidden(IWorkbenchPartReference ref)
		{
			fire(ref.getId(), PanelChromeChangeType.HIDDEN);
		}
	};

	private static final IPageListener pageListener = new IPageListener()
	{
		public void pageOpened(IWorkbenchPage page)
		{
			page.addPartListener(partListener);
		}

		public void pageClosed(IWorkbenchPage page)
		{
			page.removePartListener(partListener);
		}

		public void pageActivated(IWorkbenchPage page)
		{
		}
	};

	public static void addListener(IPanelChromeListener listener)
	{
		listeners.add(listener);
		hook();
	}

	/** Opens the panel if needed, restores its stack and brings it to the front. */
	public static void showPanel(String viewId)
	{
		IWorkbenchPage page = getPage();
		if (page == null)
			return;
		try
		{
			// showView opens the view if needed. Its reference is then looked up because the
			// minimized state is read from the reference.
			IViewPart view = page.showView(viewId);
			IViewReference ref = page.findViewReference(viewId);
			if (ref != null && page.getPartState(ref) == IWorkbenchPage.STATE_MINIMIZED)
				setCollapsed(viewId, false);
			page.bringToTop(view);
		}
		catch (PartInitException e)
		{
			GlobalLog.log("Cannot show panel " + viewId, e); //$NON-NLS-1$
		}
	}

	/**
	 * Minimizes the stack that holds the panel, or restores it. Called while a perspective's layout
	 * is built, before the panel exists, the change is made once the UI thread is free.
	 */
	public static void setCollapsed(final String viewId, final boolean collapsed)
	{
		IWorkbenchPage page = getPage();
		IViewReference ref = page == null ? null : page.findViewReference(viewId);
		if (ref == null)
		{
			// With no page or no view yet, the change is retried once from the UI thread's queue
			// and dropped if the view still does not exist then. Before the workbench runs, it is
			// dropped at once.
			if (PlatformUI.isWorkbenchRunning())
				PlatformUI.getWorkbench().getDisplay().asyncExec(() ->
				{
					IWorkbenchPage p = getPage();
					if (p != null && p.findViewReference(viewId) != null)
						setCollapsed(viewId, collapsed);
				});
			return;
		}
		page.setPartState(ref, collapsed ? IWorkbenchPage.STATE_MINIMIZED : IWorkbenchPage.STATE_RESTORED);
		fire(viewId, collapsed ? PanelChromeChangeType.COLLAPSED : PanelChromeChangeType.EXPANDED);
	}

	/** Whether the panel is open, on top of its stack and its stack not collapsed. */
	public static boolean getExposed(String viewId)
	{
		IWorkbenchPage page = getPage();
		IViewReference ref = page == null ? null : page.findViewReference(viewId);
		// A minimized stack counts as not exposed even if its view is the selected one.
		if (ref == null || page.getPartState(ref) == IWorkbenchPage.STATE_MINIMIZED)
			return false;
		// getView(false) does not create the view, so a view never instantiated counts as not
		// exposed.
		IViewPart view = ref.getView(false);
		return view != null && page.isPartVisible(view);
	}

	private static IWorkbenchPage getPage()
	{
		if (!PlatformUI.isWorkbenchRunning())
			return null;
		// Every page lookup also makes sure listening has started.
		hook();
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// With no active window, the first open window is used, so the calls still work while none
		// is active.
		if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0)
			window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		return window == null ? null : window.getActivePage();
	}

	/** Listens to the parts of every page of every window, once the workbench runs. */
	private static void hook()
	{
		if (hooked || !PlatformUI.isWorkbenchRunning())
			return;
		hooked = true;
		IWorkbench workbench = PlatformUI.getWorkbench();
		// Attaching is deferred to the UI thread's queue, so parts shown before it runs are not
		// reported.
		workbench.getDisplay().asyncExec(() ->
		{
			for (IWorkbenchWindow window : workbench.getWorkbenchWindows())
				hook(window);
			workbench.addWindowListener(new IWindowListener()
			{
				public void windowOpened(IWorkbenchWindow window)
				{
					hook(window);
				}

				public void windowActivated(IWorkbenchWindow window)
				{
				}

				public void windowDeactivated(IWorkbenchWindow window)
				{
				}

				public void windowClosed(IWorkbenchWindow window)
				{
				}
			});
		});
	}

	private static void hook(IWorkbenchWindow window)
	{
		// The page listener covers pages opened later; the pages that already exist get the part
		// listener directly.
		window.addPageListener(pageListener);
		for (IWorkbenchPage page : window.getPages())
			page.addPartListener(partListener);
	}

	private static void fire(String viewId, PanelChromeChangeType change)
	{
		// Listeners are called in the order they were added, on the thread that fired.
		for (IPanelChromeListener l : listeners)
			l.panelChromeChanged(viewId, change);
	}
}
