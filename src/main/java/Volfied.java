import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Volfied extends MIDlet {
	private GameCanvas canvas;

	protected void startApp() {
		// The canvas and its game thread are made once; a resume after pauseApp keeps them.
		if(canvas == null){
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start2();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if(canvas != null){
			canvas.stop2();
		}
	}

	public final void exitGame() {
		destroyApp(true);
		notifyDestroyed();
	}
}
