package com.velsalor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The menus, settings and screens around the game, as a player reaches them. */
public class MenuTest {
	@Before
	public void startPhone() throws Exception {
		Phone.start();
	}

	static int record(int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore("RS_EZJ_SKELETON", false);
		try {
			return Integer.parseInt(new String(store.getRecord(id)));
		} finally {
			store.closeRecordStore();
		}
	}

	@Test
	public void firstLaunchCreatesTheRecordStoreAndShowsTheMenu() throws Exception {
		assertEquals(11, Phone.state());
		assertEquals(100, MahjongCanvas.settings[9]);
		RecordStore store = RecordStore.openRecordStore("RS_EZJ_SKELETON", false);
		assertEquals(18, store.getNumRecords());
		store.closeRecordStore();
		assertEquals(Calendar.getInstance().get(Calendar.MONTH), record(2));
		assertEquals(0, record(3));
		assertEquals(-1, record(5));
	}

	@Test
	public void leftAndRightCycleTheSevenItems() throws Exception {
		Phone.press(Phone.LEFT);
		assertEquals(6, MahjongCanvas.settings[25]);
		Phone.press(Phone.RIGHT, Phone.RIGHT);
		assertEquals(1, MahjongCanvas.settings[25]);
	}
}
