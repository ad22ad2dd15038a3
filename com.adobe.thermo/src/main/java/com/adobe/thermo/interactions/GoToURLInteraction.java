/*
 * Navigation action that stores a URL and a window argument and emits a navigateToURL call opening
 * the encoded URL in that window. Persisted properties and generated code escape backslashes
 * differently, and getProperties and toActionscriptCode convert between the two forms.
 */
package com.adobe.thermo.interactions;

import com.adobe.flexbuilder.designmodel.IDesignModel;

import java.util.HashMap;
import java.util.Map;

/**
 * UI Action that navigates to a URL.
 */
public class GoToURLInteraction extends Interaction {
    
    private String _url;
    private String _windowArg;
    
    public GoToURLInteraction(String url, String windowArg) {
        _url = url;
        _windowArg = windowArg;
    }
    
    /**
     * Leaves both fields null until configureFromProperties or the setters fill them.
     */
    public GoToURLInteraction() {
        this(null, null);
    }
        
    public void setURL(String url) {
        _url = url;
    }
    
    public void setWindowArg(String windowArg) {
        _windowArg = windowArg;
    }
    
    @Override
    public String getName() {
        return "goto-url";
    }
    
    public Map<String,Object> getProperties(IDesignModel model) {
    	Map<String, Object> toReturn = new HashMap<String, Object>();
        // Every whitespace character, newlines included, becomes a space, then each doubled
        // backslash collapses to one, undoing the doubling done for code.
        String url = _url.replaceAll("(?s)\\s", " ");
    	url = url.replaceAll("\\\\\\\\", "\\\\");
        toReturn.put("targetURL", url);
    	toReturn.put("gotoURLWindow", _windowArg);
        return toReturn;
    }
    
    public void configureFromProperties(Map<String, Object> props, IInteractionEditingContext context) {
    	if(props.containsKey("targetURL")) {
    		setURL((String) props.get("targetURL"));
    	}
    	if(props.containsKey("gotoURLWindow")) {
    		setWindowArg((String) props.get("gotoURLWindow"));
    	}
    }
    
    @Override
    public boolean isCustom() {
        return false;
    }
    
    public String toActionscriptCode() {
        // The URL is spliced between double quotes without escaping them.
        assert !_url.contains("\"");
    	// Each backslash is doubled for the string literal; a\b is written as a\\b.
    	String url = _url.replaceAll("\\\\", "\\\\\\\\");
    	
        return "navigateToURL( new URLRequest( encodeURI(\"" + url
                + "\")), \"" + _windowArg + "\")";
    }
    
    @Override
    public String toString() {
        return "go to url: " + _url;
    }
}
