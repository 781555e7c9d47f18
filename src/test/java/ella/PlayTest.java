/*
 * Tests play inside a stage: loading, crosshair movement, shots and reloads, guards, points
 * popups, the bomb, pickups and sound. Some press real keys while the frame loop runs. Others call
 * clear to empty the stage, add to place one sprite in a chosen layer, and step to run frames
 * themselves on the phone's thread, so spawns and timing cannot interfere. Layers are picked by
 * number; the names used for them come from the tests' own names and variables.
 */
package ella;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** A new game, play, the bomb, pickups and sound. */
public class PlayTest extends Phone {

    @Test
    public void newGameLoadsTheSpritesAndStageOneThenWaitsForAKey() {
        GameScreen game = newGame();
        // loadImages leaves the last index it loaded, so 26 means all 27 slots were tried.
        assertEquals(26, GameScreen.loadProgress);
        for (int i = 0; i < GameScreen.images.length; i++) {
            // Slots 18 and 20 are the only ones still null after loading.
            assertEquals(i == 18 || i == 20, GameScreen.images[i] == null);
        }
        assertNotNull(game.levelImages[3]);
        // Stage 1 starts with two sprites in layer 4.
        assertEquals(2, ((byte[]) get(game, "layerCounts"))[4]);

        waitFrames(3);
        // Without a key the stage waits; any key, here '7', starts it.
        assertFalse(game.started);
        press('7');
        assertTrue(game.started);
    }

    @Test
    public void crosshairAcceleratesAndStopsAtTheEdge() {
        GameScreen game = play();
        Sprite player = (Sprite) get(game, "player");

        // Held and not released, so the crosshair gains speed over several frames.
        display.keyPressed('6');
        waitFrames(3);
        assertTrue(player.speedX >= 10);
        waitFrames(20);
        // After 20 more frames it has stopped short of the 176-pixel screen edge.
        assertTrue(player.posX > 150 && player.posX < 176);
        display.keyReleased('6');
        waitFrames(2);
        // Releasing the key drops the speed straight to 0.
        assertEquals(0, player.speedX);

        hold(UP, 20);
        // The top limit is lower on the screen than y = 0: after 20 frames of UP the y position
        // settles between 37 and 44.
        assertTrue(player.posY >= 37 && player.posY < 45);
    }

    @Test
    public void fireSpendsAmmoAndAnEmptyMagazineReloadsWhileThePromptFlashes() {
        GameScreen game = play();
        // One shot leaves 5, and the reload below gives 6, so the magazine holds 6 rounds.
        press(KEY_5);
        assertEquals(5, num(game, "ammo"));
        press(FIRE, FIRE, FIRE, FIRE, FIRE);
        assertEquals(0, num(game, "ammo"));

        onPhone(() -> {
            DrawnText text = new DrawnText();
            game.paint(text);
            // With the magazine empty, image 26 is among those painted.
            assertTrue(text.images.contains(GameScreen.images[26]));
        });

        // With no rounds left, 5 reloads the magazine instead of firing.
        press(KEY_5);
        assertEquals(6, num(game, "ammo"));
    }

    @Test
    public void guardsSpawnOnTheirTimerAttackAndCostALife() {
        GameScreen game = play();
        onPhone(() -> {
            clear(game);
            int lives = num(game, "lives");
            int spawns = num(game, "spawnCount");

            // The guard comes at frames 2, 102, ... on two draws in three.
            for (int i = 0; i < 50 && ((byte[]) get(game, "layerCounts"))[10] == 0; i++) {
                GameScreen.frameCounter = 101;
                step(1, 0L);
            }
            assertEquals(1, ((byte[]) get(game, "layerCounts"))[10]);
            assertEquals(spawns + 1, num(game, "spawnCount"));

            // The guard's attack lands between 41 and 48 frames after it spawns and takes one
            // life.
            step(40, 0L);
            assertEquals(lives, num(game, "lives"));
            step(8, 0L);
            assertEquals(lives - 1, num(game, "lives"));
        });
    }

    @Test
    public void aShotGuardGivesAPopupThatAdds400() {
        GameScreen game = play();
        // A one-slot array so the lambda can hand the sprite out to the test thread.
        Sprite[] guard = new Sprite[1];
        onPhone(() -> {
            clear(game);
            guard[0] = add(game, 10, 4, 7, 41, 58);
            guard[0].countdown = 20;
            aim(game, guard[0]);
        });
        int score = num(game, "score");

        // A shot alone doesn't add to the score; it marks the guard killed and puts a popup in
        // layer 15.
        press(KEY_5);
        waitFrames(2);
        assertTrue(guard[0].killed);
        assertEquals(1, num(game, "killCount"));
        assertEquals(1, ((byte[]) get(game, "layerCounts"))[15]);
        assertEquals(score, num(game, "score"));

        waitFrames(20);
        // The 400 points arrive only when the popup goes, within 22 frames.
        assertEquals(score + 400, num(game, "score"));
        assertEquals(0, ((byte[]) get(game, "layerCounts"))[15]);
    }

    @Test
    public void popupsAdd800ForFlames1600ForCoinsAndTake1600ForSaucers() {
        GameScreen game = play();
        onPhone(() -> {
            set(game, "score", 5000);
            // Starting from 5000: a flame adds 800, a coin then adds 1600 (7400), and a saucer
            // takes 1600 back (5800).
            assertEquals(5800, scoreAfterShooting(game, 8, 5, 9, 28, 38));
            assertEquals(7400, scoreAfterShooting(game, 7, 9, 21, 14, 15));
            assertEquals(5800, scoreAfterShooting(game, 9, 14, 12, 39, 68));
            // Shooting the saucer also counts as one miss.
            assertEquals(1, num(game, "missCount"));
        });
    }

    @Test
    public void aShotFlameClearsOnlyTheSpawnBitOfItsLife() {
        GameScreen game = play();
        onPhone(() -> {
            clear(game);
            // Only the value-2 bit is set and the flame's life is 1, so clearing the flame's own
            // bit must leave the 2 as it is.
            GameScreen.spawnFlags = 2;
            Sprite flame = add(game, 8, 5, 9, 28, 38);
            flame.life = 1;
            flame.countdown = 50;
            aim(game, flame);
            step(25, FIRE_BIT);
            assertEquals(2, GameScreen.spawnFlags);
        });
    }

    private static int scoreAfterShooting(GameScreen game, int layer, int type, int image, int width, int height) {
        clear(game);
        Sprite target = add(game, layer, type, image, width, height);
        // step sends FIRE in the first frame only; the other 24 frames let the popup run out and
        // add its points.
        target.countdown = 50;
        aim(game, target);
        step(25, FIRE_BIT);
        return num(game, "score");
    }

    @Test
    public void aBombIsSpentAndHitsEverySpriteOnce() {
        GameScreen game = play();
        Sprite[] doors = ((Sprite[][]) get(game, "layers"))[4];
        press(KEY_0);
        // Key 0 drops a bomb; 2 left after one means the game starts with 3.
        assertEquals(2, num(game, "bombCount"));
        assertTrue((boolean) get(game, "bombing"));

        waitFrames(20);
        assertFalse((boolean) get(game, "bombing"));
        // Over the bomb's 20 frames each of the two sprites in layer 4 is hit exactly once.
        assertEquals(1, doors[0].hits);
        assertEquals(1, doors[1].hits);
    }

    @Test
    public void aShotRunnerDropsAPickupThatApplies() {
        GameScreen game = play();
        Sprite[] pickup = new Sprite[1];
        onPhone(() -> {
            clear(game);
            Sprite runner = add(game, 13, 8, 11, 32, 21);
            aim(game, runner);
            step(2, FIRE_BIT);
            // The pickup is read from slot 1, so removing the runner from slot 0 leaves the other
            // slots where they are.
            call(game, "removeSprite", runner);
            pickup[0] = ((Sprite[][]) get(game, "layers"))[13][1];
        });
        assertEquals(9, pickup[0].type);

        int bombs = num(game, "bombCount");
        int lives = num(game, "lives");
        onPhone(() -> {
            aim(game, pickup[0]);
            step(2, FIRE_BIT);
        });
        // Shooting the pickup takes it off the stage.
        assertEquals(0, ((byte[]) get(game, "layerCounts"))[13]);
        // The image decides the effect: 16 adds a bomb, 25 adds a life and 15 sets weapon mode 1.
        assertEquals(pickup[0].image == 16 ? bombs + 1 : bombs, num(game, "bombCount"));
        assertEquals(pickup[0].image == 25 ? lives + 1 : lives, num(game, "lives"));
        assertEquals(pickup[0].image == 15 ? 1 : 0, num(game, "weaponMode"));
    }

    @Test
    public void theWeaponPickupFiresWhileTheKeyIsHeldFromTwelveRounds() {
        GameScreen game = play();
        onPhone(() -> {
            clear(game);
            Sprite weapon = add(game, 13, 9, 15, 48, 16);
            aim(game, weapon);
            step(2, FIRE_BIT);
            assertEquals(1, num(game, "weaponMode"));

            set(game, "ammo", (byte) 0);
            // Only keyState is set, as for a held key, with no new press in keysPressed.
            GameCanvas.keyState = (int) FIRE_BIT;
            step(3, 0L);
            assertEquals(6, num(game, "ammo"));
            GameCanvas.keyState = 0;
            // Once the key is released, three more frames leave the ammo at 6.
            step(3, 0L);
            assertEquals(6, num(game, "ammo"));
        });
    }

    @Test
    public void shotsPlayTheirSoundUnlessSoundIsOff() throws Exception {
        GameCanvas.soundMuted = false;
        GameScreen game = play();
        // The gun's player is slot 0, and it exists only where the phone has a sound device.
        Player gun = canvas.players[0];
        assertNotNull(gun);
        boolean[] played = new boolean[1];
        // Any event from this player shows that the shot played it.
        gun.addPlayerListener((player, event, data) -> played[0] = true);

        press(KEY_5);
        await(() -> played[0]);

        GameCanvas.soundMuted = true;
        Player next = canvas.players[0];
        press(KEY_5);
        // playSound puts a new player in the slot each time it plays, so the same object still
        // there means the muted shot played nothing.
        assertEquals(next, canvas.players[0]);
        GameCanvas.soundMuted = false;
    }
}
