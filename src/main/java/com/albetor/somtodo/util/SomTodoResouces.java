/*
 * Holds three fixed int tables that are looked up by position: six entries for folder icons, six
 * for search-list folder icons and eleven for notification sounds.
 */
package com.albetor.somtodo.util;

public class SomTodoResouces {
	public static final int[] FOLDER_ICONS = new int[] { 
		2130837711, 
		2130837712, 
		2130837713, 
		2130837714, 
		2130837715,
		2130837716 
		};

	public static final int[] SEARCH_ITEM_FOLDER_ICONS = new int[] {
		2130837726,
		2130837727,
		2130837728,
		2130837729,
		2130837730,
		2130837731
	};

	public static final int[] NOTIFICATION_SOUNDS = { 
		2131099651,
			2131099656,
			2131099649, 
			2131099650,
			2131099653,
			2131099657,
			2131099655, 
			2131099652,
			2131099654, 
			2131099658,
			2131099648, };
}
