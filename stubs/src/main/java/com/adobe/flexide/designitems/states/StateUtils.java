// Stand-in for the host IDE's com.adobe.flexide.designitems.states.StateUtils (the real one is not available): called members only.
package com.adobe.flexide.designitems.states;

public class StateUtils
{}
