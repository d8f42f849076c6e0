/*
 * Sorts a list of collections in place, dropping null entries before ordering them.
 */
package com.selmevia.inscribe.util;

import com.selmevia.inscribe.domain.Collection;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CollectionUtil {

	
	
	/**
	 * The list must be modifiable, since entries are removed and reordered; a null list is
	 * ignored.
	 */
	public static void sortCollectionByName(List<Collection> mcs) {
		if (mcs == null) {
			return;
		}
		
		Comparator<Collection> collectionNameSortComparator = new Comparator<Collection>() {
			public int compare(Collection mc1, Collection mc2) {
				// Default collections sort first; collections of the same kind order by name,
				// ignoring case.
				if (mc1.isDefault() && !mc2.isDefault()) {
					return -1;
				}
				else if (mc2.isDefault() && !mc1.isDefault()) {
					return 1;
				}
				return mc1.getCollectionName().compareToIgnoreCase(mc2.getCollectionName());
			}

		};
		
		// The comparator calls methods on both elements, so a null left in the list would throw
		// during sorting.
		mcs.removeAll(Collections.singleton(null));
		
		Collections.sort(mcs, collectionNameSortComparator);
	}
	
	
}
