// Stand-in for the host IDE's utilities: two values.
package com.adobe.flexbuilder.util;

import java.util.Objects;

public class Pair<L, R>
{
	private final L left;
	private final R right;
	public Pair(L left, R right) { this.left = left; this.right = right; }
	public L getLeft() { return left; }
	public R getRight() { return right; }
	public L getFirst() { return left; }
	public R getSecond() { return right; }
	public boolean equals(Object o) { return o instanceof Pair && Objects.equals(left, ((Pair<?, ?>)o).left) && Objects.equals(right, ((Pair<?, ?>)o).right); }
	public int hashCode() { return Objects.hash(left, right); }
	public String toString() { return "(" + left + ", " + right + ")"; }
}
