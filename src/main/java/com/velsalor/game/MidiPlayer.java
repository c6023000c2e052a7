package com.velsalor.game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class MidiPlayer {
	
	private static Player[] players;

	private static Player currentPlayer;

	private static int state;

	private static String songNames[];

	MidiPlayer(int i, String names[]) {
		state = 7;
		songNames = names;
		loadPlayers(names);
	}

	/**
	 * Only states 0, 1 and 5 preload one player per song name, and state 0 also prefetches; an
	 * exception stops loading at that song.
	 */
	private void loadPlayers(String names[]) {
		switch (state) {
		default:
			break;

		case 1:
		case 5:
			try {
				players = new Player[names.length];
				for (int i = 0; i < names.length; i++) {
					String s2 = "/" + names[i];
					System.out.println(s2);
					InputStream inputstream = getClass()
							.getResourceAsStream(s2);
					players[i] = Manager.createPlayer(inputstream, "audio/midi");
					players[i].realize();
				}

			} catch (MediaException mediaexception) {
				System.out.println(mediaexception.toString());
			} catch (IOException ioexception) {
				System.out.println(ioexception.toString());
			}
			break;

		case 0:
			try {
				players = new Player[names.length];
				for (int j = 0; j < names.length; j++) {
					String s1 = "/" + names[j];
					System.out.println(s1);
					InputStream inputstream1 = getClass().getResourceAsStream(
							s1);
					players[j] = Manager.createPlayer(inputstream1,
							"audio/midi");
					players[j].realize();
					players[j].prefetch();
				}
			} catch (MediaException mediaexception1) {
				System.out.println(mediaexception1.toString());
			} catch (IOException ioexception1) {
				System.out.println(ioexception1.toString());
			}
			break;
		}
	}

	final void play(int index, int loop) {
		// A negative index plays nothing and leaves the current song running.
		if (index < 0) {
			return;
		}
		stopPlaying();
		try {
			switch (state) {
			default:
				break;

			case 6:
			case 7:
				// Loop 0 becomes -1, which the player treats as endless; setLoopCount(0) would
				// throw IllegalArgumentException.
				if (loop == 0)
					loop = -1;
				try {
					currentPlayer = Manager.createPlayer(getClass()
							.getResourceAsStream("/" + songNames[index]),
							"audio/midi");
				} catch (IOException _ex) {
				} catch (MediaException _ex) {
				}
				// currentPlayer may be null if creation failed; the resulting exception is logged
				// by the outer catch.
				currentPlayer.setLoopCount(loop);
				currentPlayer.start();
				break;

			case 0:
			case 1:
			case 5:
				if (loop == 0)
					loop = -1;
				currentPlayer = players[index];
				players[index].setLoopCount(loop);
				currentPlayer.start();
				break;
			}
		} catch (Exception _ex) {
			System.out.println("state:" + state + " no:" + index + " Bug:" + _ex);
		}
	}

	/**
	 * States 6 and 7 close the player because play creates a new one each time; states 0, 1 and 5
	 * only deallocate, so the preloaded players stay reusable.
	 */
	static void stopPlaying() {
		switch (state) {
		default:
			break;

		case 6:
		case 7:
			try {
				if (currentPlayer == null)
					break;
				currentPlayer.stop();
				currentPlayer.deallocate();
				currentPlayer.close();
				currentPlayer = null;
			} catch (Exception mediaexception) {
				// Also IllegalStateException: stop() on a player that closed itself at its end.
				break;
			}
			break;

		case 0:
		case 1:
		case 5:
			try {
				if (currentPlayer == null)
					break;
				currentPlayer.stop();
				currentPlayer.deallocate();
				currentPlayer = null;
			} catch (MediaException _ex) {
			}
			break;
		}
	}
}
