/*
 * A Vector that stores ints boxed as Integer and unboxes them by cast.
 */
package com.velsalor.game;

import java.util.Vector;

final class IntList extends Vector {
	// 仅仅用来保存Integer

	final int getInt(int i) {
		return ((Integer) elementAt(i)).intValue();
	}

	final void addInt(int i) {
		addElement(new Integer(i));
	}
}
