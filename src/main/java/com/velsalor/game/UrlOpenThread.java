/*
 * Asks the shared MIDlet, on its own thread, to have the platform open a fixed web page.
 */
package com.velsalor.game;

final class UrlOpenThread extends Thread {
	UrlOpenThread(MahjongCanvas canvas) {
	}

	public final void run() {
		try {
			MahjongCanvas.midlet.platformRequest("http://wap.portal.example/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID");

		} catch (Exception e) {
			// A failed request is only printed; nothing is reported back to the canvas.
			e.printStackTrace();
		}
	}
}
