package ella;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas that runs the game: the frame loop, the keys, the sounds and the saved
 * records. GameScreen2 draws the front end and GameScreen a running game.
 */
public class GameCanvas extends Canvas implements Runnable {
    /** Keys pressed since the last frame, one bit a key; cleared after each frame. */
    public static long keysPressed = 0L;
    /** Keys held down, with the same bits as keysPressed. */
    public static int keyState = 0;
    public static boolean soundMuted = false;

    // The high-score table: eight ranks, best first.
    public static int[] scores = new int[8];
    public static int[] levels = new int[8];
    public static int[] modes = new int[8];
    public static String[] highScoreNames = new String[8];

    /**
     * Key codes of bits 0 to 7: UP, DOWN, LEFT, RIGHT, the left and right soft keys, * and #.
     * Keys 1 to 9 take bits 8 to 16, key 0 bit 17 and FIRE bit 20.
     */
    private static final int[] KEY_CODES = { -1, -2, -3, -4, -6, -7, KEY_STAR, KEY_POUND };
    private static final int FIRE_CODE = -5;

    private static final String RECORD_STORE = "records";
    private static final Random random = new Random();

    /** Keys pressed since keysPressed was last filled; the frame loop hands them on. */
    private static long keysWaiting = 0L;

    GameScreen2 frontEnd = null;
    GameScreen game = null;

    private byte[][] sounds = null;
    Player[] players = null;

    public GameCanvas() {
        // The game draws 176x208; a normal canvas is smaller.
        setFullScreenMode(true);
        loadRecords();
        frontEnd = new GameScreen2();
        new Thread(this).start();
    }

    public void run() {
        while (true) {
            while (frontEnd.selecting) {
                frame();
            }

            if (frontEnd.finished) {
                saveRecords();
                SupperHeat.quit();
                return;
            }

            game = new GameScreen(this);
            game.loadSounds();

            while (GameScreen.running) {
                frame();
            }

            game = null;

            if (GameScreen.quitRequested) {
                SupperHeat.quit();
                return;
            }

            frontEnd.selecting = true;
        }
    }

    /**
     * One frame of about 80 ms: the screens see the keys pressed since the last frame, so each
     * press reaches exactly one frame.
     */
    private void frame() {
        long start = System.currentTimeMillis();

        synchronized (GameCanvas.class) {
            keysPressed = keysWaiting;
            keysWaiting = 0L;
        }

        repaint();
        serviceRepaints();
        keysPressed = 0L;

        long rest = 80 - (System.currentTimeMillis() - start);

        if (rest > 0) {
            try {
                Thread.sleep(rest);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        GameScreen current = game;

        if (current != null) {
            current.paint(g);
        } else {
            frontEnd.drawScreen(g);
        }
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);

        synchronized (GameCanvas.class) {
            keysWaiting |= bit;
        }

        keyState |= bit;
    }

    protected void keyReleased(int keyCode) {
        keyState &= ~keyBit(keyCode);
    }

    private static int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM1 + 8);
        }

        if (keyCode == KEY_NUM0) {
            return 1 << 17;
        }

        if (keyCode == FIRE_CODE) {
            return 1 << 20;
        }

        for (int bit = 0; bit < KEY_CODES.length; bit++) {
            if (KEY_CODES[bit] == keyCode) {
                return 1 << bit;
            }
        }

        return 0;
    }

    /**
     * Draws the w x h part of img at (sx, sy) with its top-left at (x, y), then puts back the clip
     * it found.
     */
    public static void drawImageRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        g.setClip(x, y, w, h);
        g.drawImage(img, x - sx, y - sy, 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * White text with a black shadow, top-left at (x, y), so it reads on any backdrop.
     */
    public static void drawText(Graphics g, int x, int y, String text) {
        g.setColor(0x000000);
        g.drawString(text, x + 1, y + 1, 0);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, 0);
    }

    /**
     * Uniform over min..max, both ends included.
     */
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Reads each sound resource, sizes[i] bytes long, into a player. Where the phone has no sound
     * device the player stays null and the game goes on silent. Later games keep the first
     * game's players, so no player is left open unplayed.
     */
    public void loadSounds(String[] names, int[] sizes) {
        if (sounds != null) {
            return;
        }

        sounds = new byte[names.length][];
        players = new Player[names.length];

        for (int i = 0; i < names.length; i++) {
            try {
                InputStream in = getClass().getResourceAsStream(names[i]);
                sounds[i] = new byte[sizes[i]];
                new DataInputStream(in).readFully(sounds[i]);
                in.close();

                players[i] = createPlayer(sounds[i]);
            } catch (Exception e) {
                // No sound device: players[i] stays null.
            }
        }
    }

    private static Player createPlayer(byte[] sound) throws Exception {
        Player player = Manager.createPlayer(new ByteArrayInputStream(sound), "audio/x-wav");
        player.realize();
        player.prefetch();
        return player;
    }

    public void playSound(int i) {
        Player player = players[i];

        if (player == null) {
            return;
        }

        try {
            // MicroEmulator's player closes itself once it has played, so the next play takes a
            // new one.
            players[i] = createPlayer(sounds[i]);
            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Loads the shared sprites, repainting after each so the loading screen's bar fills.
     */
    public void loadImages() {
        for (int i = 0; i < GameScreen.images.length; i++) {
            GameScreen.images[i] = GameScreen.loadImage(i + ".png");
            GameScreen.loadProgress = (byte) i;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Writes the sound setting and the high-score table to the record store.
     */
    public static void saveRecords() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(soundMuted);

            for (int i = 0; i < scores.length; i++) {
                out.writeUTF(highScoreNames[i]);
                out.writeInt(scores[i]);
                out.writeInt(levels[i]);
                out.writeInt(modes[i]);
            }

            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);

            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads what saveRecords wrote; with no store yet, a default table.
     */
    private static void loadRecords() {
        for (int i = 0; i < scores.length; i++) {
            char letter = (char) ('A' + i);
            highScoreNames[i] = "" + letter + letter + letter;
            scores[i] = (scores.length - i) * 1000;
            levels[i] = 1;
            modes[i] = 1;
        }

        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);

            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                soundMuted = in.readBoolean();

                for (int i = 0; i < scores.length; i++) {
                    highScoreNames[i] = in.readUTF();
                    scores[i] = in.readInt();
                    levels[i] = in.readInt();
                    modes[i] = in.readInt();
                }
            }

            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
