package com.adobe.thermo.interactions;

/**
 * Parser for generating a formatted function that represents an interaction.
 *
 */
public class FunctionInteractionParser {
	
	/**
	 * Generates a function that represents an interaction.
	 * 
	 * @param i - the interaction that you want to transform in to code
	 * @param includeLeadingAndTrailingWhitespace - whether to keep white space at the beginning and end of the code
	 * @return the code of the interaction
	 */
	public static String generate(Interaction i, boolean includeLeadingAndTrailingWhitespace) {
		String code = i.toActionscriptCode();
		return insertWhitespace(code, includeLeadingAndTrailingWhitespace);
	}
	
	/**
	 * The binding declarations come before the container's code in the output.
	 */
	public static String generateWithBindings(Interaction i, boolean includeLeadingAndTrailingWhitespace) {
		InteractionBindings bindings = new InteractionBindings(i);
		InteractionContainer toWrite = (InteractionContainer) bindings.insertBindings(i);
		String code = bindings.toActionscriptCode();
		code += toWrite.toActionscriptCode();
		return insertWhitespace(code, includeLeadingAndTrailingWhitespace);
	}
	
	/**
	 * Adds a newline and tabs after each '{' and ';' and around '}', starting four tabs deep. The
	 * quote count skips these characters inside double-quoted strings.
	 */
	private static String insertWhitespace(String code, boolean includeLeadingAndTrailingWhitespace) {
		int numTabs = 4;
		StringBuffer str = new StringBuffer(code);
		int numQuotes = 0; //don't code gen into strings 
		
		if(includeLeadingAndTrailingWhitespace) {
			newLine(str, 0, numTabs);
		}
		
		for (int i = 0; i < str.length(); i++) {
			if(str.charAt(i) == '{' && numQuotes%2 == 0) {
				numTabs++;
				newLine(str, i+1, numTabs);
			} else if(str.charAt(i) == '}' && numQuotes%2 == 0) {
				// The preceding newLine left one tab too many for a closing brace. Dropping it
				// puts the brace one level out.
				str.replace(i-1, i, ""); //don't leave closing brackets on tab
				i--;
				numTabs--;
				newLine(str, i+1, numTabs);
			} else if(str.charAt(i) == ';' && numQuotes%2 == 0) {
				newLine(str, i+1, numTabs);
			} else if (str.charAt(i) == '\"') {
				numQuotes++;
			}
		}
		if(!includeLeadingAndTrailingWhitespace) {
			while(Character.isWhitespace(str.charAt(str.length()-1))) {
				str.deleteCharAt(str.length()-1);
			}
		} 
		else {
			// The last newLine leaves indentation at the outer level; only its final tab is
			// removed.
			if(str.charAt(str.length()-1) == '\t') {
				str.replace(str.length()-1, str.length(), "");
			}
		}
		return str.toString();
	}
	
	private static void newLine(StringBuffer str, int insertIndex, int numTabs) {
		String toInsert = "\n";
		for (int i = 0; i < numTabs; i++) {
			toInsert += "\t";
		}
		str.insert(insertIndex, toInsert);
	}
}
