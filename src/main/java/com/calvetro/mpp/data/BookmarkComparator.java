package com.calvetro.mpp.data;

import java.util.Comparator;

/**
 * Every pair compares as equal, so sorting with this keeps the existing order in a stable sort.
 */
public class BookmarkComparator implements Comparator<Bookmark> {

	// all bookmarks compare as equal
	@Override
	public int compare(Bookmark object1, Bookmark object2) {
		return 0;
	}

}
