package com.velsalor.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class StMahjong extends MIDlet{
	public MahjongCanvas menuCanvas;
	private unnamed.GameCanvas gameCanvas=null;
	private Display display=null;
	public StMahjong(){
		menuCanvas =new MahjongCanvas(this);
		new Thread(menuCanvas).start();
		try{
			gameCanvas=new unnamed.GameCanvas(this);
		}catch(Exception e){}
		display=Display.getDisplay(this);
	}
	/**
	 * Stores v in entry 12 of the static settings array shared with MahjongCanvas.
	 */
	public static void setSlotValue(int v){
		MahjongCanvas.settings[12]=v;
	}
	public final void startApp(){
		// Resume the game screen if a game is running, otherwise show the menu
		if (gameCanvas.started){
			display.setCurrent(gameCanvas);
		}else{
			display.setCurrent(this.menuCanvas);
		}
	}
	public final void destroyApp(boolean unconditional){}
	public final void pauseApp(){}
	public final void quit(){
		try {
			System.gc();
			// notifyDestroyed ends the MIDlet without the platform calling destroyApp.
			notifyDestroyed();
		} catch (Exception e) {}
	}
}
