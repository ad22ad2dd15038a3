// Stand-in for the host IDE's design model: a text range of a document.
package com.adobe.flexbuilder.designmodel;

public class Range
{
	public final int start, end;
	public Range(int start, int end) { this.start = start; this.end = end; }
	public int getStart() { return start; }
	public int getEnd() { return end; }
	public int getLength() { return end - start; }
}
