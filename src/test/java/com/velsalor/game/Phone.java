package com.velsalor.game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Config;
import org.microemu.app.Headless;

/**
 * Starts StMahjong in MicroEmulator (headless, memory record store) as the phone does, and plays
 * it through the canvas's key events. One MIDlet runs at a time: start() ends the one before.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static StMahjong midlet;

	static MahjongCanvas canvas;

	static void start() throws Exception {
		start("memory");
	}

	/** Starts with the record store in files under folder, kept between starts as on a phone. */
	static void startKeeping(java.io.File folder) throws Exception {
		set(Config.class, "meHome", folder);
		start("file");
	}

	private static void start(String recordStore) throws Exception {
		stop();
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
				"--rms", recordStore, "com.velsalor.game.StMahjong" });
		waitUntil("the MIDlet is created", () -> MahjongCanvas.midlet != midlet);
		midlet = MahjongCanvas.midlet;
		canvas = midlet.menuCanvas;
		waitUntil("the main menu", () -> state() == 11 && MahjongCanvas.settings[20] > 0);
	}

	/** Ends the game loop of the running MIDlet, as any failure inside it does. */
	static void stop() throws Exception {
		Thread loop = gameLoop();
		if (loop != null) {
			loop.interrupt();
			loop.join(5000);
		}
	}

	static Thread gameLoop() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals(MahjongCanvas.class.getName()) && e.getMethodName().equals("run"))
					return t;
		return null;
	}

	static int state() {
		return MahjongCanvas.settings[10];
	}

	static int frame() {
		return MahjongCanvas.settings[24];
	}

	static int flag(int i) {
		return ((int[]) get(MahjongCanvas.class, "flags"))[i];
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** One tap, then waits three frames so the game loop has seen it. */
	static void press(int... keys) throws Exception {
		for (int key : keys) {
			canvas.keyPressed(key);
			canvas.keyReleased(key);
			frames(3);
		}
	}

	static void frames(int n) throws Exception {
		int end = frame() + n;
		waitUntil(n + " frames", () -> frame() >= end);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitUntil(String what, Condition c) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(5);
		}
	}

	/** Starts a free battle against the first opponent and waits for the first hand. */
	static void freeBattle() throws Exception {
		press(FIRE, FIRE);
		waitUntil("the first hand", () -> state() == 18 && (Integer) get(canvas, "mode") >= 2);
	}

	/** The phone hides the MIDlet: the game loop stops stepping the game. */
	static void pause() throws Exception {
		canvas.hideNotify();
		frames(2);
	}

	static void resume() throws Exception {
		press(SOFT_LEFT);
	}

	static MahjongAi seat(int seat) {
		return ((MahjongAi[]) get(canvas, "players"))[seat];
	}

	static int mode() {
		return (Integer) get(canvas, "mode");
	}

	/**
	 * While paused: seat 0 (the opponent, dealer) and seat 1 (the player) hold these tiles, no
	 * call and no discard, the wall the rest with one dora indicator (33), and the game goes on at
	 * the given mode with seat to act.
	 */
	static void table(int mode, int seat, int[] opponent, int[] player) throws Exception {
		java.util.Arrays.fill(MahjongRound.tileCounts, 4);
		java.util.Arrays.fill(MahjongRound.doraIndicators, -1);
		MahjongRound.doraIndicators[0] = 33;
		MahjongRound.doraCount = 1;
		for (int s = 0; s < 2; s++) {
			MahjongAi ai = seat(s);
			int[] tiles = s == 0 ? opponent : player;
			ai.reset();
			ai.dealerFlag = s;
			ai.hand.playerWind = s;
			for (int i = 0; i < 13; i++)
				MahjongRound.tileCounts[ai.hand.tiles[i] = tiles[i]]--;
			ai.hand.tileCount = 13;
			ai.hand.tiles[13] = tiles.length > 13 ? tiles[13] : -1;
			ai.chooseTile(-10000);
		}
		set(canvas, "parentSeat", 0);
		set(canvas, "currentSeat", seat);
		((int[]) get(canvas, "animTile"))[0] = 0;
		set(canvas, "actionCursor", -1);
		set(canvas, "actionCount", 0);
		set(canvas, "pendingAction", -1);
		set(canvas, "message", null);
		MahjongCanvas.furitenDiscard = 0;
		java.lang.reflect.Method layout = MahjongCanvas.class.getDeclaredMethod("layoutPlayer", MahjongAi.class);
		layout.setAccessible(true);
		for (int s = 0; s < 2; s++)
			layout.invoke(canvas, seat(s));
		java.lang.reflect.Method setMode = MahjongCanvas.class.getDeclaredMethod("setMode", int.class);
		setMode.setAccessible(true);
		setMode.invoke(canvas, mode);
	}

	/** While paused: the live wall holds this many tiles; at 0 the next draw ends the hand. */
	static void wall(int live) {
		set(MahjongRound.class, "tilesLeft", (Integer) get(MahjongRound.class, "reserved") + live);
	}

	/** A field of an object, or a static one of a class. */
	static Object get(Object target, String name) {
		try {
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object target, String name) throws NoSuchFieldException {
		Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
