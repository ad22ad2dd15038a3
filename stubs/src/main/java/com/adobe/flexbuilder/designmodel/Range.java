// Stand-in for the host IDE's design model: a range of document text, from first to last character.
package com.adobe.flexbuilder.designmodel;

public class Range implements Comparable<Range>
{
	private final int start, end;
	/** The characters from start up to (not including) end. */
	public Range(int start, int end) { this.start = start; this.end = end; }
	public int getFirst() { return start; }
	/** The last character (first - 1 when empty). */
	public int getLast() { return end - 1; }
	public int getLength() { return end - start; }
	public boolean isEmpty() { return end <= start; }
	public int compareTo(Range o) { return start != o.start ? Integer.compare(start, o.start) : Integer.compare(end, o.end); }
}
