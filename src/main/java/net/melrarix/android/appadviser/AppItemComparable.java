/*
 * Orders app items by name, ignoring case, and returns only -1, 0 or 1. For example, "alpha" sorts
 * before "Beta".
 */
package net.melrarix.android.appadviser;

import java.util.Comparator;

/**
 * App 정보를 비교 하기 위해 구현 했다.
 *
 */
public class AppItemComparable implements Comparator<AppItem> {
	public int compare(AppItem object1, AppItem object2) {
		if (object1.Name.compareToIgnoreCase(object2.Name) < 0) {
			return -1;
		} else if (object1.Name.compareToIgnoreCase(object2.Name) == 0) {
			return 0;
		}
		return 1;
	}
}
