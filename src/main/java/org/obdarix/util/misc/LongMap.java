/*
 * TreeMap keyed by Long with a custom order: negative keys come first, smallest first, then
 * non-negative keys, largest first, so keys 3, 7, -2, -5 iterate as -5, -2, 7, 3.
 */
package org.obdarix.util.misc;

import java.util.Comparator;
import java.util.TreeMap;

public class LongMap<T> extends TreeMap<Long, T> {
	
	private static final long serialVersionUID = 1L;
		
	public LongMap() {
		super(new Comparator() {
		    
			@Override
			public int compare(Object o1, Object o2)
			{					
		        return compareKeys((Long)o1, (Long)o2);
			}
			
			// non-negative keys sort in descending order, any other pair in ascending order
			public int compareKeys(Long x, Long y) {			        			    			
			    // Unboxing here means a null key throws NullPointerException.
			    long xl = x;
			    long yl = y;
			    if (0L <= xl && 0L <= yl) {
			        return (xl > yl) ? -1 : ((xl == yl) ? 0 : 1);
			    } else {
			        return (xl < yl) ? -1 : ((xl == yl) ? 0 : 1);
			    }
			}
				
		});
	}
	
}
