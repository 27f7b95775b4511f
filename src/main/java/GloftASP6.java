import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftASP6 extends MIDlet {

	/**
	 * GAME.
	 */
	public static Game game;
	
	/**
	 * Instância do MIDlet. 
	 */
	public static GloftASP6 instance;
	
	
	/**
	 * Define o MIDlet.
	 */
	public GloftASP6() {
		instance = this;
	}
	
		
	/** 
	 * Método chamado quando o MIDlet está pronto para iniciar.
	 */
	public final void startApp() {
		if (game == null) {
			// The game is built and initialised only on the first start. Later calls after a pause
			// reuse it, so init() runs once per MIDlet instance.
			game = new Game(this, Display.getDisplay(this));
			game.init();
		}
		// This runs on every start, including the first one, so a fresh game also goes through
		// resume().
		game.resume();
	}

	/** 
	 * Método chamado quando o MIDlet está pronto para ser pausado. 
	 */
	public final void pauseApp() {
		Game.pause();
	}

	/** 
	 * Método chamado quando o MIDlet está pronto para ser destruído. 
	 * @param unconditional Flag.
	 */
	public final void destroyApp(boolean unconditional) {
		// This only sets the state flag and wakes the loop, which may be waiting for a paint the
		// host no longer makes. Nothing is released here: the loop notices -1 and shuts down.
		if (game != null) {
			Game.state = -1;
			Game.loop.interrupt();
		}
	}

}
