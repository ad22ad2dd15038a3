/*
 * The position of each constant is its stage id, e.g. HUD is 7; inserting or reordering constants
 * changes the ids that follow.
 */
package com.adobe.thermo.core.flashviews;

/** The movies' stages; a stage's id is its ordinal (as a string where the player wants one). */
public enum FlashViewIds
{
	AlignPanel, ComponentLibraryPanel, ComponentsPanel, ContextBar, ControlBar, DataCollectionsPanel, EditInCSPanel, HUD,
	ImportArtworkPanel, InteractionsPanel, LayersPanel, LibraryPanel, PropertiesPanel, SamplePanel, StatesPanel, TimelinePanel,
	ToolsPanel, WelcomePanel
}
