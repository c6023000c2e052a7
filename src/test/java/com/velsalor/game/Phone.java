package com.velsalor.game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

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
		stop();
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
				"com.velsalor.game.StMahjong" });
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
		return ((int[]) get(null, "flags"))[i];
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

	/** A field of the canvas (static when target is null) or of another object. */
	static Object get(Object target, String name) {
		try {
			Class<?> c = target == null || target == canvas ? MahjongCanvas.class : target.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target == null ? null : target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			Class<?> c = target == null || target == canvas ? MahjongCanvas.class : target.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
