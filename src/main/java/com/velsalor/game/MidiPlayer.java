/*
 * Plays MIDI resources through the Mobile Media API. All playback state is static, so stopPlaying
 * works without an instance. The state value picks the strategy: in 0, 1 and 5, loadPlayers builds
 * and realizes one Player per name up front (0 also prefetches), and play restarts those players.
 * In 6 and 7, play creates a new Player from the resource on each call, and stopPlaying closes it.
 * play and stopPlaying must see the same state, since each branch assumes how currentPlayer was
 * made.
 */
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

	private void loadPlayers(String names[]) {
		switch (state) {
		default:
			break;

		case 1:
		case 5:
			try {
				players = new Player[names.length];
				for (int i = 0; i < names.length; i++) {
					// The leading slash makes the name absolute from the root of the resource
					// path.
					String path = "/" + names[i];
					System.out.println(path);
					InputStream stream = getClass()
							.getResourceAsStream(path);
					players[i] = Manager.createPlayer(stream, "audio/midi");
					players[i].realize();
				}

			} catch (MediaException ex) {
				System.out.println(ex.toString());
			} catch (IOException ex) {
				System.out.println(ex.toString());
			}
			break;

		case 0:
			try {
				players = new Player[names.length];
				for (int j = 0; j < names.length; j++) {
					String path = "/" + names[j];
					System.out.println(path);
					InputStream stream = getClass().getResourceAsStream(
							path);
					players[j] = Manager.createPlayer(stream,
							"audio/midi");
					players[j].realize();
					players[j].prefetch();
				}
			} catch (MediaException ex) {
				System.out.println(ex.toString());
			} catch (IOException ex) {
				System.out.println(ex.toString());
			}
			break;
		}
	}

	final void play(int index, int loop) {
		if (index < 0) {
			return;
		}
		// Stopping first keeps at most one track sounding.
		stopPlaying();
		try {
			switch (state) {
			default:
				break;

			case 6:
			case 7:
				// Media API setLoopCount rejects 0, so 0 is turned into -1, which loops without
				// end; other counts pass through unchanged.
				if (loop == 0)
					loop = -1;
				try {
					currentPlayer = Manager.createPlayer(getClass()
							.getResourceAsStream("/" + songNames[index]),
							"audio/midi");
				} catch (IOException ex) {
				} catch (MediaException ex) {
				}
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
		} catch (Exception ex) {
			System.out.println("state:" + state + " no:" + index + " Bug:" + ex);
		}
	}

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
				// Players made per call are released completely here, because play never reuses
				// them.
				currentPlayer.deallocate();
				currentPlayer.close();
				currentPlayer = null;
			} catch (Exception ex) {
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
				// Preloaded players are only stopped and deallocated, not closed, so play can
				// start them again.
				currentPlayer.stop();
				currentPlayer.deallocate();
				currentPlayer = null;
			} catch (MediaException ex) {
			}
			break;
		}
	}
}
