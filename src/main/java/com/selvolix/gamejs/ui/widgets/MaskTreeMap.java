/*
 * TreeMap keyed by state bit masks. Putting null removes the key, and getMatching finds a value
 * whose key bits all lie within a given mask.
 */
package com.selvolix.gamejs.ui.widgets;

import java.util.Map;
import java.util.TreeMap;

public final class MaskTreeMap<V> extends TreeMap<Integer, V> {
	
	@Override
	public final V put(Integer k, V v) {
		if (v == null) return remove(k);
		else return super.put(k, v);
	}
	
	public final V getMatching(Integer mask) {
		Map.Entry<Integer,V> last = null;
		for (Map.Entry<Integer,V> e : entrySet()) {
			int n = e.getKey();
			// Keys are scanned in ascending order, and the last contained key wins. With keys 0, 1
			// and 5, mask 5 gives 5 and mask 4 gives 0.
			if ((~mask & n) == 0) last = e;
			if (n >= mask) break;
		}
		return last == null ? null : last.getValue();
	}


}
