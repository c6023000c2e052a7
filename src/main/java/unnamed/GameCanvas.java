package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The game screen StMahjong shows on start when started is set; the game itself draws on
 * MahjongCanvas, so nothing sets it here.
 */
public class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {
	public boolean started;

	public GameCanvas(MIDlet midlet) {
		super(false);
	}
}
