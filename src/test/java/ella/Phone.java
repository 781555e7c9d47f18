package ella;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs SupperHeat in MicroEmulator's Headless phone (no window, records in memory),
 * drives it with key presses and reads what the game computed.
 */
public abstract class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_0 = '0', KEY_5 = '5', KEY_POUND = '#';
    /** Bits of GameCanvas.keysPressed, for frames run by step. */
    static final long FIRE_BIT = 1L << 20, BOMB_BIT = 1L << 17;

    static GameCanvas canvas;
    static DisplayAccess display;

    /** Starts the MIDlet, or starts it again where a test has ended it. */
    @Before
    public void startPhone() {
        if (SupperHeat.instance == null) {
            Headless.main(new String[] { "--appclassloader", "system", "ella.SupperHeat" });
        } else if (MIDletBridge.getMIDletContext(SupperHeat.instance) == null) {
            SupperHeat old = SupperHeat.instance;
            // A phone starts the MIDlet again with its classes new; here they keep their statics.
            GameScreen.quitRequested = false;
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
            await(() -> SupperHeat.instance != old);
        }

        display = MIDletBridge.getMIDletAccess(SupperHeat.instance).getDisplayAccess();
        await(() -> display.getCurrent() instanceof GameCanvas);
        canvas = (GameCanvas) display.getCurrent();
    }

    /** Presses and releases a key; the next frame sees it. */
    static void press(int... keys) {
        for (int key : keys) {
            display.keyPressed(key);
            display.keyReleased(key);
            waitFrames(2);
        }
    }

    static void hold(int key, int frames) {
        display.keyPressed(key);
        waitFrames(frames);
        display.keyReleased(key);
        waitFrames(1);
    }

    static long frame() {
        return canvas.game != null ? GameScreen.frameCounter : canvas.frontEnd.frameCount;
    }

    /** Waits for the frames to run, or for the MIDlet to end. */
    static void waitFrames(int frames) {
        long[] seen = { frame(), 0 };
        await(() -> {
            if (frame() != seen[0]) {
                seen[0] = frame();
                seen[1]++;
            }
            return seen[1] >= frames || MIDletBridge.getMIDletContext(SupperHeat.instance) == null;
        });
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;

        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }

            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the steps on the phone's event thread, between two frames, and waits for them. */
    static void onPhone(Runnable steps) {
        Throwable[] failure = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);

        Display.getDisplay(SupperHeat.instance).callSerially(() -> {
            try {
                steps.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });

        try {
            done.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        } else if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }

    /** Runs frames on the phone's event thread, as the frame loop does; call it inside onPhone. */
    static void step(int frames, long keys) {
        Image screen = Image.createImage(176, 208);

        for (int i = 0; i < frames; i++) {
            GameCanvas.keysPressed = keys;
            canvas.paint(screen.getGraphics());
            GameCanvas.keysPressed = 0L;
            keys = 0L;
        }
    }

    /** Opens the front end's menu with the highlight on the given item and confirms it. */
    static void choose(int item) {
        if (canvas.game != null) {
            GameScreen.running = false;
            await(() -> canvas.game == null && canvas.frontEnd.selecting);
        }

        onPhone(() -> {
            GameScreen2.screen = GameScreen2.SCREEN_MENU;
            canvas.frontEnd.menuIndex = (byte) item;
        });
        press(FIRE);
    }

    /** Starts a new game from the menu and waits for stage 1's "press any key". */
    static GameScreen newGame() {
        choose(0);
        await(() -> canvas.game != null && GameScreen.gameState == 2 && (boolean) get(canvas.game, "layoutBuilt"));
        return canvas.game;
    }

    /** Starts a new game and its first stage. */
    static GameScreen play() {
        GameScreen game = newGame();
        press(KEY_POUND);
        await(() -> game.started);
        return game;
    }

    /**
     * Empties the stage of sprites and sets the frame counter where no spawn comes for the next
     * 69 frames; call it inside onPhone.
     */
    static void clear(GameScreen game) {
        for (Sprite[] layer : (Sprite[][]) get(game, "layers")) {
            Arrays.fill(layer, null);
        }

        Arrays.fill((byte[]) get(game, "layerCounts"), (byte) 0);
        GameScreen.frameCounter = 120;
    }

    static Sprite add(GameScreen game, int layer, int type, int image, int width, int height) {
        Sprite sprite = new Sprite(60, 120, width, height);
        sprite.type = (byte) type;
        sprite.image = (byte) image;
        call(game, "addSprite", layer, sprite);
        return sprite;
    }

    /** Puts the crosshair on the sprite. */
    static void aim(GameScreen game, Sprite target) {
        ((Sprite) get(game, "player")).setPosition(target.posX, target.posY);
    }

    static Object get(Object owner, String name) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static int num(Object owner, String name) {
        return ((Number) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object owner, String name, Object... args) {
        try {
            for (Method method : GameScreen.class.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(owner, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
