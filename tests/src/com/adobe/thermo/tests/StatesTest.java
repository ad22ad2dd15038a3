/*
 * Drives the states panel, HUD actions, menus and timeline through string calls on a document that
 * each test opens. Most tests then check the MXML text of the model. Two tests check instead the
 * messages printed for the movie's copy of the model. The timeline tests build a reference to r's
 * move bar with moveBar before they select, time, smooth and ease it. One test checks that the
 * transition and select-all commands answer with no document open.
 */
package com.adobe.thermo.tests;

import static com.adobe.thermo.tests.TestDocument.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.application.actions.IThermoMenuConstants;
import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.states.NewBlankStateMenuItem;
import com.adobe.thermo.states.ShareToStateMenu;
import com.adobe.thermo.core.sharedmodel.SharedModelManager;
import com.adobe.thermo.timeline.EffectBar;
import com.adobe.thermo.undo.ThermoUndoSystem;

/** States: the states panel's calls to statescommands on a document of its own. */
public class StatesTest
{
	/**
	 * An empty object, passed where a command takes the virtual state info.
	 */
	private static final String NONE = "<object></object>";
	private final TestDocument doc = new TestDocument();

	@AfterEach
	void close() throws Exception
	{
		doc.close();
	}

	@Test
	public void statesAreAddedDuplicatedRenamedMadeDefaultAndRemoved() throws Exception
	{
		IStatefulMXMLModel model = doc.open("\t<s:Rect id=\"a\" width=\"10\" height=\"10\"/>\n");
		// The new-state menu item must be enabled once a document is open.
		assertTrue(NewBlankStateMenuItem.getInstance().computeEnabled(), "states can be edited with a document open");
		// Adding a state writes a State element and makes it the viewed state, so its name is then
		// no longer valid for another state.
		call("statescommands.addState", NONE, str("Over"));
		assertTrue(text(model).contains("<s:State name=\"Over\"/>"), text(model));
		assertEquals(str("Over"), call("statescommands.getCurrentState"), "the new state is viewed");
		assertEquals("<false/>", call("statescommands.isValidStateName", str("Over")), "a name in use is not valid");

		// duplicateState takes the new name before the source name, and renameState takes the old
		// name before the new one.
		call("statescommands.duplicateState", NONE, str("Copy"), str("Over"));
		assertTrue(text(model).contains("<s:State name=\"Copy\"/>"), text(model));
		call("statescommands.renameState", NONE, str("Copy"), str("Down"));
		assertTrue(text(model).contains("<s:State name=\"Down\"/>") && !text(model).contains("\"Copy\""), text(model));

		// The same command given a single object of named properties instead of positional
		// arguments.
		call("statescommands.addState", "<object>" + prop("virtualStatesInfo", NONE) + prop("newStateName", str("Up")) + "</object>");
		assertTrue(text(model).contains("<s:State name=\"Up\"/>"), "named arguments reach a function taking a map first: " + text(model));
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// The states view is activated first, so undo and redo have to reach the history while a
		// panel, not an editor, has focus.
		page.activate(page.showView("com.adobe.thermo.states.States"));
		IHandlerService handlers = page.getWorkbenchWindow().getService(IHandlerService.class);
		handlers.executeCommand(IWorkbenchCommandConstants.EDIT_UNDO, null);
		assertFalse(text(model).contains("\"Up\""), "Edit > Undo reaches the history while a panel is active: " + text(model));
		handlers.executeCommand(IWorkbenchCommandConstants.EDIT_REDO, null);
		assertTrue(text(model).contains("\"Up\""), text(model));
		// Making Down the default writes currentState="Down" on the root.
		call("statescommands.setAsDefaultState", str("Down"));
		assertTrue(text(model).contains("currentState=\"Down\""), text(model));
		call("statescommands.removeState", NONE, str("Over"));
		assertFalse(text(model).contains("\"Over\""), text(model));
		assertTrue(text(model).contains("<s:State name=\"Down\"/>"), text(model));
	}

	/**
	 * A shared document with states A and B. The Rect's x is 1 in A and 9 in B, and the Label
	 * exists only in B.
	 */
	private static final String TWO = "\t<s:states>\n\t\t<s:State name=\"A\"/>\n\t\t<s:State name=\"B\"/>\n\t</s:states>\n\t<s:Rect id=\"r\" x=\"1\" x.B=\"9\" width=\"10\" height=\"10\"/>\n\t<s:Label id=\"l\" includeIn=\"B\"/>\n";

	@Test
	public void aRemovedAttributeIsAPropertyChangeInTheMoviesCopy() throws Exception
	{
		doc.open(TWO);
		// Renaming B to C drops the x.B attribute. The movie must receive this as a property
		// change with null values, not as the deletion of the Rect.
		String sent = printed("statescommands.renameState", NONE, str("B"), str("C"));
		assertFalse(sent.contains("nodeDeleted"), "the Rect stays: " + sent);
		assertTrue(sent.contains("<string>x.B</string><null/><null/>"), sent);
	}

	@Test
	public void theMoviesCopyFollowsTheViewedState() throws Exception
	{
		doc.open(TWO);
		// Viewing B adds the B-only Label to the movie's copy, and viewing A deletes it again.
		// (?s) lets the match span printed lines.
		assertTrue(printed("statescommands.setCurrentState", str("B")).matches("(?s).*nodeAdded[^\n]*spark.components.Label.*"), "the Label of B is added");
		assertTrue(printed("statescommands.setCurrentState", str("A")).contains("nodeDeleted"), "and deleted when A is viewed");
	}

	/** Runs the entry of Modify > Share to State with that label, as the menu shows it for the selection. */
	private static void shareTo(String label)
	{
		// updateUI rebuilds the submenu for the current selection before it is searched. Every
		// action whose text equals the label is run.
		ShareToStateMenu.getInstance().updateUI();
		for (IContributionItem i : ThermoActionManager.getExistingSubmenu("com.adobe.thermo.states.shareToState").getItems())
			if (i instanceof ActionContributionItem && label.equals(((ActionContributionItem)i).getAction().getText()))
				((ActionContributionItem)i).getAction().run();
	}

	@Test
	public void anItemIsMadeSameAcrossStatesAndSharedToTheCurrentStateOrAll() throws Exception
	{
		// Child 1 is the Rect, after the states element. Selected in A, it has state differences
		// because x is 1 in A and 9 in B.
		IStatefulMXMLModel model = doc.open("\t<s:states>\n\t\t<s:State name=\"A\"/>\n\t\t<s:State name=\"B\"/>\n\t</s:states>\n\t<s:Rect id=\"r\" x=\"1\" x.B=\"9\" width=\"10\" height=\"10\"/>\n");
		call("statescommands.setCurrentState", str("A"));
		String r = "<array>" + prop("0", node(model.getRoot().getNonAttributeChildren().get(1), model)) + "</array>";
		call("designstackcommands.setSelection", "<number>0</number>", r);
		assertEquals("<true/>", call("hudcommands.selectionHasStateDiffs"));
		call("hudcommands.makeSameAcrossStates");
		assertFalse(text(model).contains("x.B"), "B takes A's values: " + text(model));
		assertEquals("<false/>", call("hudcommands.selectionHasStateDiffs"));

		// Sharing to the current state limits the Rect to A, and sharing to all then lists both A
		// and B, as read from the base model's Rect.
		shareTo(IThermoMenuConstants.M_MODIFY_SHARETOCURRENT_LABEL);
		assertTrue(text(model).contains("includeIn=\"A\""), "in A only: " + text(model));
		shareTo(IThermoMenuConstants.M_MODIFY_SHARETOALL_LABEL);
		String states = call("layerscommands.getIncludedStates", node(model.getBaseModel().getRoot().getNonAttributeChildren().get(1), model.getBaseModel()));
		assertTrue(states.contains(str("A")) && states.contains(str("B")), "in all states again: " + text(model));
	}

	@Test
	public void readingAWrittenMoveLeavesTheDocumentAndAPropertyOfOneStateDiffersFromTheBoards() throws Exception
	{
		IStatefulMXMLModel model = doc.open("\t<s:states>\n\t\t<s:State name=\"A\"/>\n\t\t<s:State name=\"B\"/>\n\t</s:states>\n\t<s:transitions>\n\t\t<s:Transition fromState=\"A\" toState=\"B\">\n"
			+ "\t\t\t<s:Animate target=\"{r}\" duration=\"1000\">\n\t\t\t\t<s:SimpleMotionPath property=\"x\"/>\n\t\t\t</s:Animate>\n\t\t</s:Transition>\n\t</s:transitions>\n"
			+ "\t<s:Rect id=\"r\" x=\"1\" x.B=\"90\" width=\"10\" height=\"10\"/>\n\t<s:BitmapImage id=\"pic\" width=\"10\" height=\"10\" fillMode.B=\"clip\"/>\n");
		// fillMode is set only in B, so it differs between A and B.
		assertFalse(GeometryManager.propertyEqualInStates("fillMode", (IPropertyHolder)model.findItemByID("pic"), "A", "B", 0, model));
		call("timelinemodelcommands.selectTransition", str("A"), str("B"));
		String move = moveBar(model);
		// The id of the bar's target must appear as nodeId in the description of r.
		assertTrue(node(model.getBaseModel().findItemByID("r"), model.getBaseModel()).contains(prop("nodeId", call("timelinemodelcommands.getEffectBarTargetID", move))), "the bar's target is r");
		call("timelinemodelcommands.setSelectedEffectBars", "<array>" + prop("0", move) + "</array>");
		// Reading the common properties of the selected bars must not change the text. idle lets
		// any queued edit run before the comparison.
		String before = text(model);
		call("timelinemodelcommands.getCommonSelectedEffectBarPropertyValues");
		idle();
		assertEquals(before, text(model), "what the effect inspector reads stays as it is");
		call("timelinemodelcommands.setEaser", "<array>" + prop("0", move) + "</array>", str("spark.effects.easing.Sine"));
		assertTrue(text(model).contains("<s:Sine"), "eased: " + text(model));
	}

	/** The move bar of the track of r in the transition A > B, as the timeline's movie names it. */
	private static String moveBar(IStatefulMXMLModel model) throws Exception
	{
		// The model id comes from the model of the effect bar sharing adapter. The regex's greedy
		// start keeps the last string element of a one-line answer as the node id.
		String bars = call("timelinemodelcommands.getEffectBars", str("A"), str("B"), node(model.getBaseModel().findItemByID("r"), model.getBaseModel()));
		assertTrue(bars.startsWith("<array>"), "a move bar: " + bars);
		return "<object>" + prop("modelId", str(SharedModelManager.getInstance().findModelId(EffectBar.getSharingAdapter().getModel()))) + prop("nodeId", bars.replaceAll(".*<string>(.*?)</string>.*", "<string>$1</string>")) + "</object>";
	}

	@Test
	public void aTransitionQueryAndSelectAllAnswerWithNoDocumentOpen() throws Exception
	{
		// With no document open the transition query answers null, and Select All must run without
		// throwing.
		assertEquals("<null/>", call("timelinemodelcommands.getTransitionInfo", str("A"), str("B")));
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(IWorkbenchCommandConstants.EDIT_SELECT_ALL, null);
	}

	@Test
	public void aTransitionShowsTheMoveOfAnItemBetweenStates() throws Exception
	{
		// c exists only in B, so going from A to B fades it in besides moving r from 1 to 90.
		IStatefulMXMLModel model = doc.open("\t<s:states>\n\t\t<s:State name=\"A\"/>\n\t\t<s:State name=\"B\"/>\n\t</s:states>\n\t<s:Rect id=\"r\" x=\"1\" x.B=\"90\" width=\"10\" height=\"10\"/>\n\t<s:Rect id=\"c\" includeIn=\"B\" width=\"10\" height=\"10\"/>\n");
		String transitions = call("timelinemodelcommands.getTransitions");
		assertTrue(transitions.contains(str("A")) && transitions.contains(str("B")), transitions);
		call("timelinemodelcommands.selectTransition", str("A"), str("B"));
		String tracks = call("timelinemodelcommands.getTracks", str("A"), str("B"));
		assertTrue(tracks.contains("spark.primitives.Rect"), "the rectangle's track: " + tracks);
		call("timelinemodelcommands.setSelectedEffectBars", "<array>" + prop("0", moveBar(model)) + "</array>");
		// Setting duration 1000 on the selected bar writes it on r's Animate and is read back as
		// the transition's duration.
		call("timelinemodelcommands.setPropertiesOnSelectedEffectBars", "<object>" + prop("duration", str("1000")) + "</object>");
		idle();
		assertTrue(text(model).matches("(?s).*<s:Transition fromState=\"A\" toState=\"B\".*target=\"\\{r\\}\" duration=\"1000\".*"), "the move is written: " + text(model));
		assertEquals("<number>1000</number>", call("timelinemodelcommands.getTransitionDuration", str("A"), str("B")));
		// The arguments are false, 400 and true. Afterwards 400 replaces every duration of 1000.
		call("timelinemodelcommands.smoothSelectedTransitions", "<false/><number>400</number><true/>");
		idle();
		assertTrue(text(model).contains("duration=\"400\"") && !text(model).contains("duration=\"1000\""), "smoothed: " + text(model));
		call("timelinemodelcommands.setEaser", "<array>" + prop("0", moveBar(model)) + "</array>", str("spark.effects.easing.Sine"));
		assertTrue(text(model).contains("<s:Sine"), "eased: " + text(model));
		// Splitting on "<s:Fade" gives one piece more than the number of matches, so one Fade
		// gives two pieces and a count of 1.
		assertEquals(1, text(model).split("<s:Fade").length - 1, "the fade in of c made real once: " + text(model));
		call("timelinemodelcommands.previewSelectedTimeline");
		call("timelinemodelcommands.stopPreview");

		// Add Effect > Fade for r, from the menu the timeline's movie shows: one command, one undo step.
		call("designstackcommands.setSelection", "<number>0</number>", "<array>" + prop("0", node(model.findItemByID("r"), model)) + "</array>");
		// A display filter records each menu as it is shown. The loop dispatches up to 100 times
		// until one appears.
		List<Menu> shown = new ArrayList<Menu>();
		Listener onShow = e -> shown.add((Menu)e.widget);
		Display.getCurrent().addFilter(SWT.Show, onShow);
		call("timelinemodelcommands.showAddEffectMenu", "<number>10</number><number>10</number>");
		for (int i = 0; i < 100 && shown.isEmpty(); i++)
			Display.getCurrent().readAndDispatch();
		Display.getCurrent().removeFilter(SWT.Show, onShow);
		// The shown menu is hidden, then its Fade item is chosen by sending it a Selection event.
		shown.get(0).setVisible(false);
		for (MenuItem i : shown.get(0).getItems())
			if (i.getText().equals(ThermoMessages.getString("TimelineEffects.fade")))
				i.notifyListeners(SWT.Selection, new Event());
		assertTrue(text(model).contains("alphaTo"), "the fade is added: " + text(model));
		// One undo must remove the fade added through the menu and leave the single Fade of c.
		ThermoUndoSystem.getInstance().getHistory().undo(ThermoUndoSystem.getContext(), null, null);
		assertEquals(1, text(model).split("<s:Fade").length - 1, "one undo removes the fade: " + text(model));
	}
}
