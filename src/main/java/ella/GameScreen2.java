/*
 * Drives the screens around the game: splash, main menu, settings, help, about/credits and high
 * scores. drawScreen is called once per frame. It switches on the static screen value, draws that
 * screen and reads GameCanvas.keysPressed to change screen, move the menu index or scroll.
 * drawFrame and drawHelp are static and keep their state in static fields, so they work without an
 * instance. The constructor must run first because it loads the images, including the static
 * flagImage that drawFrame uses. frameCount advances after every drawScreen call and times the
 * blinking overlays.
 */
package ella;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2 {
    public static final byte SCREEN_SPLASH = 0;
    public static final byte SCREEN_MENU = 1;
    public static final byte SCREEN_SETTINGS = 2;
    public static final byte SCREEN_HELP = 3;
    public static final byte SCREEN_ABOUT = 4;
    public static final byte SCREEN_SCORES = 5;

    /**
     * finished is set only by the last menu entry, while selecting is cleared by both the first
     * and the last, so the two ways out of the menu can be told apart.
     */
    public boolean finished = false;
    public boolean selecting = true;
    public static String[] credits = null;
    /**
     * Pixel offset of the credits scroll; it is reset to 0 on entering the about screen and grows
     * by one each frame there.
     */
    public static short creditScroll = 0;
    /**
     * Per-frame tick of the scores screen, reset to 0 on entering it; it drives both the slide-in
     * of the table and the blink of the newRank row.
     */
    public static short blinkTick = 0;
    public static byte screen = SCREEN_SPLASH;
    public byte menuIndex = 0;
    /**
     * Y boundaries of the six menu bands: entry n spans menuOffsets[n] to menuOffsets[n+1], so
     * seven values serve menuIndex 0 to 5. For example, entry 2 covers y 78 to 104, which is 26
     * pixels.
     */
    public static short[] menuOffsets = { 0, 47, 78, 104, 132, 163, 208 };

    Image splashImage = null;
    Image menuImage = null;
    Image menuHighlight = null;
    Image demoImage = null;
    public static Image flagImage = null;

    /**
     * Wrapped help lines, built from helpText when the help entry is chosen and set to null on
     * leaving; drawHelp requires it to be non-null.
     */
    public static Vector helpLines = null;
    public static short helpScroll = 0;
    public long frameCount = 0;

    /**
     * Each section ends with a newline, which the wrapping in the help menu entry treats as a
     * forced break; the trailing newline makes the final line end at a newline as well.
     */
    public static String helpText =
        "\u3010\u63cf\u8ff0\u3011" + "\n" +
        "    \u7f8e\u56fd\u5357\u5317\u6218\u4e89\u540e\uff0c\u5fb7\u5dde\u4ecd\u4e3a\u6cd5\u6cbb\u4e4b\u5916\u7684\u5730\u533a\uff0c\u9762\u5bf9\u58a8\u897f\u54e5\u5916\u654c\u4ee5\u53ca\u5370\u7b2c\u5b89\u65cf\u7684\u864e\u89c6\u7708\u7708\uff0c\u5fb7\u5dde\u6210\u4e86\u7f8e\u56fd\u6700\u5371\u9669\u7684\u5730\u65b9\u3002\u67ad\u96c4\u805a\u96c6\uff0c\u9f20\u8f88\u6a2a\u884c\uff0c\u53ea\u6709\u9ea6\u514b\u8b66\u957f\u6709\u80c6\u91cf\u6765\u62c5\u5f53\u6267\u6cd5\u634d\u5c06\u3002\u4ed6\u867d\u7136\u6709\u4e9b\u6840\u9a9c\u4e0d\u900a\uff0c\u4f46\u5374\u9a81\u52c7\u5584\u6218\uff0c\u4e13\u95e8\u6253\u51fb\u7f6a\u72af\uff0c\u5c06\u90a3\u4e9b\u6253\u5bb6\u52ab\u820d\uff0c\u6ee5\u6740\u65e0\u8f9c\u3001\u6b3a\u538b\u767e\u59d3\u7684\u574f\u86cb\u7ef3\u4e4b\u4ee5\u6cd5\u3002\u4e3a\u4e86\u6b63\u4e49\u548c\u81ea\u7531\uff0c\u4e3a\u4e86\u4ed6\u6240\u6df1\u7231\u7684\u571f\u5730\u548c\u4eba\u6c11\u3002\u53ea\u8981\u4eba\u4eec\u9700\u8981\u4fdd\u62a4\uff0c\u4ed6\u5c31\u4f1a\u51fa\u73b0 \u2026\u2026\u3002" + "\n" +
        "\u3010\u89c4\u5219\u3011" + "\n" +
        "    \u6d88\u706d\u6bcf\u4e00\u5173\u5927\u602a\u6216\u8005\u5f97\u5230\u8db3\u591f\u7684\u79ef\u5206\u5c31\u53ef\u4ee5\u8fc7\u5173\uff0c\u987a\u5229\u8fc7\u5b8c\u6240\u6709\u5173\u5361\uff0c\u6e38\u620f\u80dc\u5229" + "\n" +
        "\u3010\u64cd\u4f5c\u3011" + "\n" +
        "    \u6570\u5b57\u952e2/8/4/6\u6216\u65b9\u5411\u952e\u4e0a/\u4e0b/\u5de6/\u53f3\u79fb\u52a8\u7784\u51c6\u5668\uff1b\u6570\u5b57\u952e5\u53d1\u5c04\u5b50\u5f39/\u88c5\u5f39\uff0c\u6309\u6570\u5b57\u952e0\uff1a\u653e\u96f7\uff0c\u6e38\u620f\u4e2d\u6309\u5de6\u8f6f\u952e\u8fdb\u5165\u83dc\u5355;\u5de6\u8f6f\u952e\u548c\u786e\u8ba4\u952e\u786e\u8ba4\u9009\u9879,\u53f3\u8f6f\u952e\u8fd4\u56de\u3002" + "\n";

    public GameScreen2() {
        this.selecting = true;

        // Loading stops at the first IOException, leaving that image and every one after it null.
        try {
            this.splashImage = Image.createImage("/splash.png");
            this.menuImage = Image.createImage("/menu.png");
            this.menuHighlight = Image.createImage("/menu_a.png");
            flagImage = Image.createImage("/flag.png");
            this.demoImage = Image.createImage("/demo.png");
        } catch (IOException e) {}
    }

    /**
     * Same as drawFrame(g, 1), the form that draws a single flag region.
     */
    public static void drawFrame(Graphics g) {
        drawFrame(g, 1);
    }

    /**
     * Clears the 176-by-208 screen and draws a 25-pixel top bar and an 11-pixel bottom bar with
     * separator lines. With mode SCREEN_SPLASH two flagImage regions go into the bottom bar; any
     * other mode draws only the one at x 164.
     */
    public static void drawFrame(Graphics g, int mode) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0x333333);
        g.fillRect(0, 0, 176, 25);
        g.fillRect(0, 197, 176, 11);
        g.setColor(0x666666);
        g.drawLine(0, 25, 176, 25);
        g.drawLine(0, 196, 176, 196);

        if (mode == SCREEN_SPLASH) {
            GameCanvas.drawImageRegion(g, flagImage, 164, 197, 12, 0, 12, 11);
            GameCanvas.drawImageRegion(g, flagImage, 0, 197, 0, 0, 12, 11);
        } else {
            GameCanvas.drawImageRegion(g, flagImage, 164, 197, 12, 0, 12, 11);
        }
    }

    /**
     * Draws the title and the slice of helpLines starting at helpScroll, then applies this frame's
     * keys. visibleLines is how many font lines fit in 160 pixels, for example 10 with a 16-pixel
     * font. Mask 32 leaves: mode 0 returns to the menu and drops helpLines, while any other mode
     * sets GameScreen.gameState to 2.
     */
    public static void drawHelp(Graphics g, int mode) {
        g.setClip(0, 0, 176, 208);
        g.setColor(15790080);
        g.drawString(
            "\u5e2e\u52a9",
            176 - g.getFont().stringWidth("\u5e2e\u52a9") >> 1, 5, 0
        );

        int visibleLines = 160 / g.getFont().getHeight();
        g.setColor(16777215);

        for (int i = helpScroll;
             i < helpScroll + visibleLines && i < helpLines.size(); i++) {
            // Lines start 34 pixels down, just below the top bar, and are spaced one font height
            // apart.
            g.drawString(
                (String) helpLines.elementAt(i), 5,
                30 + g.getFont().getHeight() * (i - helpScroll) + 4, 0
            );
        }

        // Down marker at the bottom right, shown while lines remain below the window.
        if (helpLines.size() - helpScroll > visibleLines) {
            g.drawLine(170, 188, 166, 184);
            g.drawLine(170, 184, 170, 188);
            g.drawLine(171, 184, 171, 188);
            g.drawLine(171, 188, 175, 184);
        }

        // Up marker at the top right, shown once the text has been scrolled.
        if (helpScroll > 0) {
            g.drawLine(170, 26, 166, 30);
            g.drawLine(171, 26, 171, 31);
            g.drawLine(170, 26, 170, 31);
            g.drawLine(171, 26, 175, 30);
        }

        if ((GameCanvas.keysPressed & 513L) != 0L) {
            if (helpScroll > 0) {
                helpScroll--;
            }
        } else if ((GameCanvas.keysPressed & 32770L) != 0L) {
            // helpScroll is capped at size minus visibleLines; if the text is shorter than the
            // window, this cap is zero or negative and scrolling never advances.
            if (helpScroll < helpLines.size() - visibleLines) {
                helpScroll++;
            }
        } else if ((GameCanvas.keysPressed & 32L) != 0L) {
            if (mode == 0) {
                screen = SCREEN_MENU;
                helpLines = null;
            } else {
                GameScreen.gameState = 2;
            }
        }
    }

    /**
     * Draws the current screen for one frame and applies this frame's keys; a change of screen
     * shows on the next call.
     */
    public void drawScreen(Graphics g) {
        switch (screen) {
            case SCREEN_SPLASH:
                g.setClip(0, 0, 176, 208);
                g.drawImage(splashImage, 0, 0, 0);

                // The overlay is drawn on frames 3, 4 and 5 of every 6, so it blinks.
                if (frameCount % 6 > 2L) {
                    g.drawImage(demoImage, 0, 0, 0);
                }

                GameCanvas.drawText(g, 46, 190, "\u6309\u4efb\u610f\u952e\u5f00\u59cb");

                // Any key at all leaves the splash.
                if (GameCanvas.keysPressed != 0L) {
                    screen = SCREEN_MENU;
                }
                break;

            case SCREEN_MENU:
                g.setClip(0, 0, 176, 208);
                g.drawImage(menuImage, 0, 0, 0);

                if (frameCount % 6 > 2L) {
                    g.drawImage(demoImage, 0, 0, 0);
                }

                GameCanvas.drawImageRegion(g, flagImage, 0, 197, 0, 0, 12, 11);

                // Mask 513 moves the selection toward entry 0 and mask 32770 toward entry 5; these
                // bounds keep menuIndex + 1 inside menuOffsets.
                if ((GameCanvas.keysPressed & 513L) != 0L) {
                    if (menuIndex > 0) {
                        menuIndex--;
                    }
                } else if ((GameCanvas.keysPressed & 32770L) != 0L) {
                    if (menuIndex < 5) {
                        menuIndex++;
                    }
                }

                // Clipping to the selected band lets only that strip of menuHighlight show over
                // menuImage.
                g.setClip(
                    0, menuOffsets[menuIndex], 176,
                    menuOffsets[menuIndex + 1] - menuOffsets[menuIndex]
                );
                // The x offset alternates between 0 and -176 each frame, so odd and even frames
                // show different 176-pixel columns of the highlight image.
                g.drawImage(menuHighlight, (int) (frameCount % 2) * -176, 0, 0);

                // 确认当前菜单项
                if ((GameCanvas.keysPressed & 1052688L) != 0L) {
                    // Entries 0 and 5 leave the menu by clearing selecting, and 5 also sets
                    // finished; the other entries switch screen and reset that screen's scroll or
                    // tick.
                    switch (menuIndex) {
                        case 0:
                            this.selecting = false;
                            break;

                        case 1:
                            screen = SCREEN_SETTINGS;
                            break;

                        case 2: {
                            helpScroll = 0;
                            int startPos = 0;
                            helpLines = new Vector(30, 2);

                            // Greedy wrap: each character extends the pending line. When the text
                            // up to and including it reaches 162 pixels, or it is a newline, the
                            // text before it is stored. The next line then starts at that
                            // character, or just after it for a newline. For example, "ab\ncd\n"
                            // yields "ab" and "cd", and two newlines in a row store an empty line.
                            for (int i = 0; i < helpText.length(); i++) {
                                char c = helpText.charAt(i);

                                if (g.getFont().stringWidth(helpText.substring(startPos, i + 1)) >= 162
                                    || i == helpText.length() - 1 || c == 10
                                ) {
                                    helpLines.addElement(helpText.substring(startPos, i));

                                    if (c == 10) {
                                        startPos = i + 1;
                                    } else {
                                        startPos = i;
                                    }
                                }
                            }

                            screen = SCREEN_HELP;
                            break;
                        }

                        case 3:
                            screen = SCREEN_SCORES;
                            blinkTick = 0;
                            break;

                        case 4:
                            screen = SCREEN_ABOUT;
                            creditScroll = 0;
                            // Empty strings act as spacers, and the trailing blanks leave a gap
                            // before the list wraps round.
                            credits = new String[] {
                                "\u98da\u98ce\u6218\u8b66(\u8bd5\u73a9\u7248)", "",
                                "\u793a\u4f8b\u6e38\u620f", "\u5de5\u4f5c\u5ba4", "",
                                "\u5f00\u53d1\u7ec4", "",
                                "\u9879\u76ee\u7ecf\u7406", "\u5f20\u4e09", "",
                                "\u7b56\u5212", "\u674e\u56db", "",
                                "\u4e3b\u7a0b\u5e8f", "\u674e\u56db", "",
                                "\u7a0b\u5e8f", "\u738b\u4e94", "",
                                "\u7f8e\u672f\u8bbe\u8ba1", "\u8d75\u516d", "\u94b1\u4e03", "",
                                "\u793a\u4f8b\u6e38\u620f\u4e3a\u60a8\u5e26\u6765", "\u66f4\u591a\u65e0\u7ebf\u5a31\u4e50\u4ea7\u54c1",
                                "www.studio.example", "", "",
                                "\u793a\u4f8b\u6e38\u620f", "\u8363\u8a89\u51fa\u54c1",
                                "", "", "", "", ""
                            };
                            break;

                        case 5:
                            this.selecting = false;
                            this.finished = true;
                            break;
                    }
                }
                break;

            case SCREEN_SETTINGS:
                // Mode 0 draws both bottom flag regions.
                drawFrame(g, 0);
                g.setClip(0, 0, 176, 208);
                g.setColor(15790080);
                g.drawString(
                    "\u8bbe\u7f6e",
                    176 - g.getFont().stringWidth("\u8bbe\u7f6e") >> 1, 3, 0
                );

                GameCanvas.drawText(g, 60, 60, "\u97f3\u6548");

                if (GameCanvas.soundMuted) {
                    GameCanvas.drawText(g, 90, 60, "\u5173");
                } else {
                    GameCanvas.drawText(g, 90, 60, "\u5f00");
                }

                // Mask 32 returns to the menu; otherwise mask 1048592 flips the sound flag on
                // every frame in which it is set in keysPressed.
                if ((GameCanvas.keysPressed & 32L) != 0L) {
                    screen = SCREEN_MENU;
                } else if ((GameCanvas.keysPressed & 1048592L) != 0L) {
                    GameCanvas.soundMuted = !GameCanvas.soundMuted;
                }
                break;

            case SCREEN_HELP:
                drawFrame(g);
                drawHelp(g, 0);
                break;

            case SCREEN_ABOUT:
                drawFrame(g);
                g.setColor(15790080);

                String title = "\u5173\u4e8e";
                g.drawString(
                    title, 176 - g.getFont().stringWidth("\u6682\u505c") >> 1, 5, 0
                );

                // The credits scroll one pixel per frame. With a 12-pixel font, lineHeight is 16
                // and maxLines is 10. At creditScroll 0, startIdx is -5, so rows 0 to 4 stay blank
                // and the first credit lands on row 5 at y 30 + 80 + 11 = 121. Every 16 frames
                // startIdx grows by one, while the offset 11 - creditScroll % 16 lifts the rows a
                // pixel per frame.
                int lineHeight = g.getFont().getHeight() + 4;
                int startIdx = creditScroll / lineHeight - 5;
                int maxLines = 167 / lineHeight;

                g.setClip(0, 25, 176, 197);

                for (int i = 0; i < maxLines; i++) {
                    int posY = 30 + i * lineHeight + (11 - creditScroll % lineHeight);

                    // Rows outside y 35 to 175, near the bar edges, use the second colour.
                    if (posY >= 35 && posY <= 175) {
                        g.setColor(16777215);
                    } else {
                        g.setColor(8421504);
                    }

                    if (startIdx >= 0) {
                        // The modulo makes the credits list repeat endlessly.
                        startIdx = startIdx % credits.length;
                        g.drawString(
                            credits[startIdx], 176 - g.getFont().stringWidth(credits[startIdx]) >> 1, posY, 0
                        );
                    }

                    startIdx++;
                }

                if ((GameCanvas.keysPressed & 32L) != 0L) {
                    credits = null;
                    screen = SCREEN_MENU;
                }

                creditScroll++;
                break;

            case SCREEN_SCORES:
                drawFrame(g);
                g.setClip(0, 0, 176, 180);

                // The table slides in: baseY starts at 116 and drops 2 pixels per tick until it
                // holds at 16 from tick 50 on.
                int baseY = 16 + (100 - blinkTick * 2);
                if (baseY < 16) {
                    baseY = 16;
                }

                g.setColor(15790080);
                g.drawString(
                    "\u9ad8\u5206\u699c",
                    176 - g.getFont().stringWidth("\u540d\u4eba\u5802") >> 1, 6, 0
                );

                baseY += 22;
                g.setColor(16777215);

                int row = 0;

                // Rows are 16 pixels apart and stop before y 160. Once settled, the first row sits
                // at 38, so rows 0 to 7 show (row 7 at 150) and row 8 at 166 is cut. At tick 0
                // only rows 0 and 1 fit.
                while (row < 10) {
                    if (baseY >= 160) {
                        break;
                    }

                    int x = 30;
                    String scoreStr = "";
                    int scoreVal = GameCanvas.scores[row];

                    // Builds six digits with leading zeros, for example 1234 becomes 001234; any
                    // higher digits are dropped.
                    for (int i = 0; i < 6; i++) {
                        scoreStr = scoreVal % 10 + scoreStr;
                        scoreVal /= 10;
                    }

                    // The row at newRank, the rank recordScore gave, is drawn only on even ticks,
                    // so it blinks.
                    if (row == GameScreen.newRank && blinkTick % 2 == 0
                        || row != GameScreen.newRank
                    ) {
                        String levelStr = "lv" + GameCanvas.levels[row];
                        String nameStr = "" + GameCanvas.highScoreNames[row];
                        g.drawString(nameStr, x, baseY, 0);
                        x += 30;
                        g.drawString(levelStr, x, baseY, 0);
                        x += 30;
                        g.drawString(scoreStr, x, baseY, 0);
                    }

                    baseY += 16;
                    row++;
                }

                blinkTick++;

                // Past 32767 the short turns negative and would push the rows off the screen.
                // 50 keeps the table up and, being even like the value it replaces, the blink.
                if (blinkTick < 0) {
                    blinkTick = 50;
                }

                if ((GameCanvas.keysPressed & 32L) != 0L) {
                    screen = SCREEN_MENU;
                }
                break;
        }

        // The counter is reset before it could overflow, which keeps the % 6 and % 2 checks on
        // non-negative values.
        frameCount++;
        if (frameCount == Long.MAX_VALUE) {
            frameCount = 0L;
        }
    }
}
