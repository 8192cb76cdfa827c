/*
 * Collects pairs of integer ids, called layout and resource ids by push, and returns them in
 * reverse order of insertion.
 */
package unnamed;

import android.util.Pair;

import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class PairStack {
	private List<Pair<Integer,Integer>> pairs = new Stack<Pair<Integer,Integer>>();

	public boolean hasPairs(){
		return !pairs.isEmpty();
	}
	
	public void push(int layoutId, int resourceId) {
		pairs.add(new Pair(layoutId, resourceId));
	}
	
	/**
	 * Reverses the live list in place and returns it, so a second call flips it back to insertion
	 * order and changes made by the caller affect this object.
	 */
	public List<Pair<Integer, Integer>> getPairs() {
		Collections.reverse(pairs);
		return pairs;
	}
}
