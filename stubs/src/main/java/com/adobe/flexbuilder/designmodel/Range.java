// Stand-in for the host IDE's design model: the range of characters [first, last] of a tag in a document.
package com.adobe.flexbuilder.designmodel;

public class Range implements Comparable<Range>
{
	private final int first, last;
	public Range(int first, int last) { this.first = first; this.last = last; }
	public int getFirst() { return first; }
	public int getLast() { return last; }
	public int getLength() { return last - first + 1; }
	public boolean isEmpty() { return last < first; }
	public int compareTo(Range o) { return Integer.compare(first, o.first); }
}
