/*
 * Application entry point: the constructor records the instance and shows a new GameCanvas, and
 * quit ends the application through that recorded instance, so quit needs the constructor to have
 * run.
 */
package ella;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SupperHeat extends MIDlet {
    public static SupperHeat instance = null;
    public static byte appState = 1;

    public SupperHeat() {
        instance = this;
        GameCanvas canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
    }
    
    public void startApp() {}

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}
    
    public static void quit() {
        instance.destroyApp(false);
        instance.notifyDestroyed();
    }
}
