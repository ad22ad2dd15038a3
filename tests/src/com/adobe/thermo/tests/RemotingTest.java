/*
 * Drives the remoting path end to end by handing ExternalInterface-style XML requests to the
 * player entry of the host view and checking the XML it answers. register() adds three remote
 * objects named "echo", "other" and "dialogTracker" once for the class, and every request names
 * its target as "object.function". The tests share static state: the edits list, the undo history,
 * the registered objects and the Shared counter inside Echo. Any count a test expects, such as
 * sharedCount starting at 1, therefore assumes no other test has made that call. edit() runs each
 * change through the undo history so the grouping done for a @Command can be observed.
 */
package com.adobe.thermo.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adobe.flexide.embeddedplayer.ExternalPlayer;
import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.ListItemsAreSharedObjects;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Singleton;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.flashviews.FlashPanelsHostView;
import com.adobe.thermo.core.flashviews.FlexAlert;
import com.adobe.thermo.core.flashviews.FlexDialogResultHandler;
import com.adobe.thermo.core.flashviews.FlexDialogTracker;
import com.adobe.thermo.core.remoteobject.ExternalInterfaceEncoder;
import com.adobe.thermo.core.remoteobject.ExternalInterfaceParser;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.remoteobject.IncomingCommandHandler;
import com.adobe.thermo.core.remoteobject.RemotingManager;
import com.adobe.thermo.core.sharedmodel.AbstractModelSharingAdapter;
import com.adobe.thermo.core.sharedmodel.SharedModelManager;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;
import com.adobe.thermo.undo.ThermoUndoSystem;

/**
 * The path of the movies' calls: a request reaches the remote object through the player's entry,
 * as the panels' calls do, here to small remote objects of the test's own.
 */
public class RemotingTest
{
	/**
	 * Values applied by edit() operations and not yet undone; undo removes them again, so after
	 * two undos the list is back to empty.
	 */
	static final List<String> edits = new ArrayList<String>();

	/**
	 * Its functions hand their inputs straight back, so a test can compare what went in with what
	 * comes out.
	 */
	public static class Echo implements IRemoteObjectImplementation
	{
		/**
		 * The names give the parameter order. Positional arguments fill the parameters in this
		 * order, and a single object argument fills them by key: with only "flag" and "text"
		 * given, the double number arrives as 0.
		 */
		@RemoteFunction("text,number,flag,nothing,missing,list,map") @Synchronous
		public List<Object> echo(String text, double number, Boolean flag, Object nothing, Object missing, List<String> list, Map<String, Object> map)
		{
			// Arrays.asList keeps order and nulls, so index i of the answer is parameter i. An
			// <undefined/> input arrives as null and goes out as <null/> at index 4.
			return Arrays.asList(text, number, flag, nothing, missing, list, map);
		}

		@RemoteFunction @Synchronous
		public String name()
		{
			return "echo";
		}

		@RemoteFunction
		public String notSynchronous()
		{
			return "lost";
		}

		@RemoteFunction @Synchronous
		public void nothing()
		{
		}

		@RemoteFunction("items,prefix") @Synchronous @ListItemsAreSharedObjects
		public String names(List<Node> items, String prefix)
		{
			StringBuilder b = new StringBuilder(prefix);
			for (Node item : items)
				b.append(item.name);
			return b.toString();
		}

		@Command @RemoteFunction("first,second")
		public void twoEdits(String first, String second)
		{
			edit(first);
			edit(second);
		}

		@Singleton public static class Shared
		{
			/**
			 * Never reset, so only one test may call sharedCount.
			 */
			int calls;

			@RemoteFunction @Synchronous
			public int sharedCount()
			{
				return ++calls;
			}
		}

		public static class Fresh
		{
			int calls;

			@RemoteFunction @Synchronous
			public int freshCount()
			{
				return ++calls;
			}
		}
	}

	/**
	 * Has its own name() to show that the part before the dot picks the object. Because it has no
	 * echo, other.echo answers an exception naming OtherInterface.
	 */
	public static class Other implements IRemoteObjectImplementation
	{
		@RemoteFunction @Synchronous
		public String name()
		{
			return "other";
		}
	}

	static class Node
	{
		final String name;

		Node(String inName)
		{
			name = inName;
		}
	}

	/**
	 * Gives Node objects string ids through getOrCreateId and finds them again through getNode, so
	 * they can cross as ids.
	 */
	static class Nodes extends AbstractModelSharingAdapter<Node>
	{
		Nodes(Object model)
		{
			super(model);
		}
	}

	/**
	 * Wraps one value in an operation carrying the undo context and executes it through the
	 * history, so undoing that context reverts it. Redo adds the value again.
	 */
	static void edit(final String value)
	{
		AbstractOperation op = new AbstractOperation(value)
		{
			public IStatus execute(IProgressMonitor m, IAdaptable a)
			{
				edits.add(value);
				return Status.OK_STATUS;
			}

			public IStatus undo(IProgressMonitor m, IAdaptable a)
			{
				// remove(Object) drops the first equal entry; the values the tests use are all
				// distinct.
				edits.remove(value);
				return Status.OK_STATUS;
			}

			public IStatus redo(IProgressMonitor m, IAdaptable a)
			{
				return execute(m, a);
			}
		};
		// IOperationHistory.undo(context, ...) only reverts operations tagged with that context.
		op.addContext(ThermoUndoSystem.getContext());
		try
		{
			ThermoUndoSystem.getInstance().getHistory().execute(op, null, null);
		}
		catch (Exception e)
		{
			// Wraps the checked exception so edit() can be called from a remote function that
			// declares no throws.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Errors in the request come back as <exception> answers, not as thrown exceptions; only a
	 * failure to reach the player is rethrown.
	 */
	static String call(String request)
	{
		try
		{
			return FlashPanelsHostView.getInstance().getPlayer().handleRequest(request);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static String invoke(String name, String args)
	{
		// args are pasted in verbatim, so they must already be encoded values. An empty string
		// sends no arguments.
		return call("<invoke name=\"" + name + "\" returntype=\"xml\"><arguments>" + args + "</arguments></invoke>");
	}

	static String prop(Object id, String value)
	{
		// Serves both array entries, e.g. prop(0, "<true/>"), and object keys, e.g. prop("k",
		// ...).
		return "<property id=\"" + id + "\">" + value + "</property>";
	}

	@BeforeAll
	static void register()
	{
		RemotingManager.getInstance().registerImplementation("echo", new Echo(), "EchoInterface");
		RemotingManager.getInstance().registerImplementation("other", new Other(), "OtherInterface");
		// Lets the dialog test send dialogClosed through the same entry the movies use.
		RemotingManager.getInstance().registerImplementation("dialogTracker", FlexDialogTracker.getInstance(), "FlexDialogTracker");
	}

	@Test
	public void eachKindOfValueCrossesInAndOut()
	{
		assertNotNull(ExternalPlayer.getRemotingHandler(), "the core plug-in registers the player's entry at its start");
		String list = "<array>" + prop(0, "<string>x</string>") + prop(1, "<string>y</string>") + "</array>";
		String map = "<object>" + prop("k", "<number>3</number>") + prop("f", "<false/>") + "</object>";
		// The text "a & <b>" is escaped on the way in and must come back escaped the same way.
		String values = "<string>a &amp; &lt;b&gt;</string><number>2.5</number><true/><null/><undefined/>" + list + map;
		assertEquals("<array>" + prop(0, "<string>a &amp; &lt;b&gt;</string>") + prop(1, "<number>2.5</number>") + prop(2, "<true/>")
			+ prop(3, "<null/>") + prop(4, "<null/>") + prop(5, list) + prop(6, map) + "</array>", invoke("echo.echo", values));
		assertEquals("<undefined/>", invoke("echo.nothing", ""), "a void function answers undefined");
		assertEquals("<undefined/>", invoke("echo.notSynchronous", ""), "only @Synchronous functions answer their value");

		Map<String, Object> nested = new LinkedHashMap<String, Object>();
		nested.put("list", Arrays.asList("s", 1.5, true, null, Arrays.asList(false)));
		nested.put("n", -3.0);
		// LinkedHashMap keeps the key order, and numbers come back as doubles (-3.0), so the maps
		// compare equal after encode and parse.
		assertEquals(nested, ExternalInterfaceParser.instance.parseValue(ExternalInterfaceEncoder.encode(nested)));
		// An integral number is written without a fraction.
		assertEquals("<number>-3</number>", ExternalInterfaceEncoder.encode(-3));
		// Primitive arrays are encoded like lists, as indexed properties.
		assertEquals("<array>" + prop(0, "<number>1</number>") + "</array>", ExternalInterfaceEncoder.encode(new int[] { 1 }));
	}

	@Test
	public void callsAreDispatchedByRemoteNameFunctionNameAndParameterNames()
	{
		assertEquals("<string>echo</string>", invoke("echo.name", ""));
		assertEquals("<string>other</string>", invoke("other.name", ""));
		assertTrue(invoke("other.echo", "").startsWith("<exception>no remote function other.echo in OtherInterface"));
		assertTrue(invoke("nobody.name", "").startsWith("<exception>"));

		String named = "<object>" + prop("flag", "<true/>") + prop("text", "<string>t</string>") + "</object>";
		String answer = invoke("echo.echo", named);
		// Only the first three elements are checked: named text and flag land in their slots and
		// the absent number is 0.
		assertTrue(answer.startsWith("<array>" + prop(0, "<string>t</string>") + prop(1, "<number>0</number>") + prop(2, "<true/>")), answer);

		assertEquals("<number>1</number>", invoke("echo.sharedCount", ""));
		assertEquals("<number>2</number>", invoke("echo.sharedCount", ""), "a @Singleton nested class is made once");
		assertEquals("<number>1</number>", invoke("echo.freshCount", ""));
		assertEquals("<number>1</number>", invoke("echo.freshCount", ""), "another nested class is made for each call");

		Object model = new Object();
		Nodes nodes = new Nodes(model);
		SharedModelManager.getInstance().newSharedModel("test", nodes);
		// The id is looked up by the model object so it can be placed in the requests.
		String modelId = SharedModelManager.getInstance().findModelId(model);
		String a = nodes.getOrCreateId(new Node("A"));
		String b = nodes.getOrCreateId(new Node("B"));
		String items = "<array>" + prop(0, "<object>" + prop("modelId", "<string>" + modelId + "</string>") + prop("nodeId", "<string>" + b + "</string>") + "</object>")
			+ prop(1, "<object>" + prop("modelId", "<string>" + modelId + "</string>") + prop("nodeId", "<string>" + a + "</string>") + "</object>") + "</array>";
		// Items are sent B then A to show that list order is kept through resolution.
		assertEquals("<string>:BA</string>", invoke("echo.names", items + "<string>:</string>"), "shared list items are resolved");
		assertEquals("<object>" + prop("modelId", "<string>" + modelId + "</string>") + prop("nodeId", "<string>" + a + "</string>") + "</object>",
			ExternalInterfaceEncoder.encode(nodes.getNode(a)), "a shared node goes out as its ids");
		// Releasing the model drops its adapter, so the id no longer resolves.
		SharedModelManager.getInstance().releaseSharedModel(model);
		assertNull(SharedModelManager.getInstance().getAdapter(modelId));
	}

	@Test
	public void commandIsUndoneAsOneStep() throws Exception
	{
		// Written against ThermoUndoSystem's contract (the operations run between begin- and
		// endUndoTransaction are one undo step); until doc's class is merged this runs on the SHIM.
		IOperationHistory history = ThermoUndoSystem.getInstance().getHistory();
		int[] checks = new int[1];
		// Counts calls and always returns true; the count shows the checker runs once per command.
		IncomingCommandHandler.geometryChecker = () -> ++checks[0] > 0;
		try
		{
			edits.clear();
			// Positional arguments p and q become first and second.
			assertEquals("<undefined/>", invoke("echo.twoEdits", "<string>p</string><string>q</string>"));
			assertEquals(Arrays.asList("p", "q"), edits);
			assertEquals(1, checks[0], "the geometry checker runs after a command");
			// A direct call is grouped the same way as a remote one.
			IncomingCommandHandler.invokeCommand("twoEdits", new Object[] { "r", "s" });
			assertEquals(Arrays.asList("p", "q", "r", "s"), edits);
			// The first undo reverts r and s together, then the second reverts p and q.
			assertTrue(history.undo(ThermoUndoSystem.getContext(), null, null).isOK());
			assertEquals(Arrays.asList("p", "q"), edits, "one undo reverts the whole command");
			assertTrue(history.undo(ThermoUndoSystem.getContext(), null, null).isOK());
			assertEquals(new ArrayList<String>(), edits);
		}
		finally
		{
			// Reset in finally so a failed assertion doesn't leave the checker set for other
			// tests.
			IncomingCommandHandler.geometryChecker = null;
		}
	}

	@Test
	public void malformedRequestIsRefusedAndTheProgramGoesOn()
	{
		// An unclosed element fails XML parsing.
		assertTrue(call("<invoke name=\"echo.name\"><arguments>").startsWith("<exception>malformed ExternalInterface XML"));
		assertTrue(call("<call name=\"echo.name\"/>").startsWith("<exception>not an &lt;invoke&gt;"));
		assertTrue(invoke("echo.name", "<number>many</number>").startsWith("<exception>not a number"));
		assertTrue(invoke("echo.name", "<date>today</date>").startsWith("<exception>not an ExternalInterface value"));
		assertThrows(ExternalInterfaceParser.ParseException.class, () -> ExternalInterfaceParser.instance.parseValue("<string>"));
		// After all the refusals the same entry still answers normally.
		assertEquals("<string>echo</string>", invoke("echo.name", ""));
	}

	@Test
	public void modalFlashDialogTakesTheMoviesAnswer()
	{
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("title", "T");
		FlexDialogResultHandler result = FlexDialogManagerInterface.getInstance().doModal("Alert", data);
		assertEquals("ID_OK", result.getDismisser(), "with no answer of its own the player closes it with OK");
		// The answer hands back the very map that was passed in.
		assertSame(data, result.getData());
		// The OK answer maps to DismisserId.OK.
		assertEquals(FlexAlert.DismisserId.OK, new FlexAlert("T", "M", FlexAlert.DismisserSet.OK_CANCEL).showModal());

		FlexDialogResultHandler cancelled = new FlexDialogResultHandler(data);
		// Registered under "Other" so that the dialogClosed request can find this handler by name.
		FlexDialogTracker.getInstance().modalOpened("Other", cancelled);
		invoke("dialogTracker.dialogClosed", "<string>Other</string><string>ID_CANCEL</string>");
		assertEquals("ID_CANCEL", cancelled.getDismisser());
		assertNull(cancelled.getData(), "a cancelled dialog has no data");
	}
}
