import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameWorld extends GameCanvas implements Runnable {
    public final void showSplash() {
        try {
            Image image = Image.createImage("/splash1.png");
            // 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawImage(image, 0, 0, 20);
        } catch (Exception ex) {
        }
        repaint();
        serviceRepaints();
        Display.getDisplay(game).setCurrent(this);
        System.gc();
        // hud and running are set before the thread starts because run() uses both straight away.
        hud = new BattleLogic(this);
        running = true;
        new Thread(this).start();
    }

    public final void exitGame(boolean saveGame) {
        try {
            // The sound player is closed before saving, and running and alive are cleared so both
            // loops end.
            scene.close();
            if (saveGame) {
                hud.saveState(false);
            }

            running = false;
            alive = false;
            game.notifyDestroyed();
        } catch (Exception ex) {
        }
    }

    public final void run() {
        try {
            // Without a saved state, the sound level defaults to 2.
            if (!hud.loadState(false)) {
                soundLevel = 2;
            }

            hud.initResources();
            hud.initScreens();
            Display.getDisplay(game).setCurrent(this);
            mode3 = 1;
            hud.labelIndex = 83;
            // Sound plays only if the prompt is accepted. A stored level of 0 becomes 2 so
            // accepting is audible.
            if (hud.blinkCursor((byte) 0, (byte) 0)) {
                if (soundLevel == 0) {
                    soundLevel = 2;
                }
                scene.play();
                scene.setVolume(soundLevel);
            } else {
                soundLevel = 0;
                scene.setVolume(soundLevel);
            }

            mode3 = 0;

            while (running) {
                hud.processInput((byte) 0, (byte) 0);
                // Stale flagM from a previous session is dropped before the session starts.
                if (alive) {
                    flagM = false;
                    flagM = false;
                }

                while (alive) {
                    if (flagA) {
                        hud.labelIndex = 82;
                        mode3 = 1;
                        hud.blinkCursor((byte) 0, (byte) 0);
                        flagA = false;
                        mode3 = 0;
                    }

                    long loopStart = System.currentTimeMillis();
                    if (stage == 0 || stage == 4 || stage == 3) {
                        tick();
                    } else if (stage == 1 || stage == 2) {
                        hud.tick();
                    }

                    // flagK takes precedence over flagL and flagM and resets selection, group 4
                    // and combo and bonus counters.
                    if (flagK) {
                        flagK = false;
                        flagL = false;
                        stage = 0;
                        pendingStage = 0;
                        cursor = 0;
                        focusId = 0;
                        hud.message = hud.strings[29];
                        hud.dirty2 = true;
                        for (byte slot = 0; slot < 20; slot++) {
                            // Each slot's value indexes focusKey, so that entry is cleared before
                            // the slot is zeroed.
                            if (groupMembers[4][slot] != 0) {
                                focusKey[groupMembers[4][slot]] = 0;
                                groupMembers[4][slot] = 0;
                            }
                        }

                        carrying = false;
                        firing = false;
                        comboCount = 0;
                        comboTimer = 0;
                        bonusCount = 0;
                        bonusTimer = 0;
                    } else if (stage != 6) {
                        if (flagL) {
                            flagL = false;
                            hud.runGameLoop();
                        } else if (flagM) {
                            flagM = false;
                            hud.processInput((byte) 5, (byte) 5);
                        }
                    }

                    long stepStart = System.currentTimeMillis();
                    updateUnits();
                    // Stocks grow once every 15 frames. A rate of 3 adds 6 each time.
                    delayCount = frameCount % 15;
                    if (delayCount == 0) {
                        hud.update();
                        // stocks grow by twice their rate, the totals in slots 4 and 5 too
                        playerStats[0] += playerStats[2] * 2;
                        playerStats[1] += playerStats[3] * 2;

                        buffer[0][4] += playerStats[2] * 2;
                        buffer[0][5] += playerStats[3] * 2;

                        enemyStats[0] += enemyStats[2] * 2;
                        enemyStats[1] += enemyStats[3] * 2;
                        buffer[1][4] += enemyStats[2] * 2;
                        buffer[1][5] += enemyStats[3] * 2;

                        // Stocks stop at 9999, but the running totals in buffer slots 4 and 5 have
                        // no cap.
                        if (playerStats[0] > 9999) (playerStats)[0] = 9999;
                        if (playerStats[1] > 9999) (playerStats)[1] = 9999;

                        if (enemyStats[0] > 9999) (enemyStats)[0] = 9999;
                        if (enemyStats[1] > 9999) (enemyStats)[1] = 9999;

                        frameCount2 = frameCount + 10;
                        hud.headerPending = true;
                    }
                    // Every 50 frames, each of the 101 buildings with health above zero gains 1
                    // point, up to the maxCharges of its kind. Entries at zero or below stay as
                    // they are.
                    if ((frameCount % 50) == 0) {
                    	for (byte i = 0; i < 101; i++) {
                    		if (buildingHealth[i] > 0 && buildingHealth[i] < maxCharges[unitKind[i]]) {
                    			buildingHealth[i]++;
                    		}
                    	}
                    }

                    // Keeps the frame target at 1 ms or more.
                    if (frameDelay < 1) {
                        frameDelay = 1;
                    }

                    logicMillis = System.currentTimeMillis() - stepStart;

                    frameCount++;
                    idleFlag = frameCount % 10;

                    // menuCursor counts frames while it is not -1. Starting from 0, after 21
                    // frames the message returns to strings[29].
                    if (hud.menuCursor != -1) {
                        hud.menuCursor++;
                        if (hud.menuCursor > 20) {
                            hud.menuCursor = -1;
                            hud.message = hud.strings[29];
                            hud.dirty2 = true;
                        }
                    }

                    animTick++;

                    stepStart = System.currentTimeMillis();

                    render();

                    // Yields while busy is set, so renderMillis includes this wait.
                    while (busy) {
                        Thread.yield();
                    }

                    renderMillis = System.currentTimeMillis() - stepStart;

                    // sleep until next loop
                    sleepMillis = System.currentTimeMillis() - loopStart;

                    try {
                        // The loop aims for frameDelay ms per pass. With frameDelay 100 and 30 ms
                        // already spent, it sleeps 70. Results below 0 or above 200 sleep 0
                        // instead.
                        sleepMillis = (short) (frameDelay - sleepMillis);

                        if (sleepMillis < 0 || sleepMillis > 200) {
                            sleepMillis = 0;
                        }
                        Thread.sleep(sleepMillis);
                    } catch (InterruptedException interruptedexception) {
                    }
                    // next stage
                    if (hud.canB) {
                        alive = false;
                        hud.processInput((byte) 8, (byte) -1);

                        level++;

                        // Levels run up to 5. Past that, the closing page is shown and alive stays
                        // false.
                        if (level <= 5) {
                            hud.loadLevel(level);
                            hud.processInput((byte) 9, (byte) -1);

                            alive = true;

                            // dirty is true only for the duration of this saveState(true) call.
                            hud.dirty = true;
                            hud.saveState(true);
                            hud.dirty = false;
                        } else {
                            // show congrats
                            hud.pageIndex = 18;
                            hud.processInput((byte) 2, (byte) -2);
                            hud.processInput((byte) 9, (byte) -1);
                        }

                    } else if (hud.canA) {
                        // dead
                        alive = false;
                        hud.processInput((byte) 8, (byte) -1);
                        hud.labelIndex = 81;
                        mode3 = 1;
                        // If the prompt is declined, alive stays false and the outer loop goes
                        // back to processInput(0, 0).
                        if (hud.blinkCursor((byte) 0, (byte) 0)) {
                            hud.loadLevel(level);
                            alive = true;
                        }

                        mode3 = 0;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    final void render() {
        renderCurrent();
        flushGraphics();
    }

    final void renderCurrent() {
        // Any other mode3 value draws nothing, but render() still flushes.
        if (mode3 == 0) {
            drawScene(graphics);
        } else if (mode3 == 1) {
            hud.render(graphics);
        } else if (mode3 == 2) {
            hud.paintBoard(graphics);
        }
    }

    boolean ready = false;
    ArtOfWar game;
    BattleLogic hud;
    boolean flagA = false;
    boolean running;
    boolean alive;
    int frameCount = 0;
    int idleFlag = 0;
    int frameCount2 = 0;
    int delayCount = 0;

    boolean paused = false;
    boolean loaded = false;

    boolean flagH = false, flagI = false, fireHeld = false, flagK = false, flagL = false, flagM = false;
    boolean firing = false, carrying = false;

    byte actionTimer2, soundLevel;
    SoundPlayer scene;
    long sleepMillis, renderMillis, logicMillis;

    byte level = 0;
    /**
     * A speedLevel of 2 gives a 100 ms frame target.
     */
    int frameDelay = speedLevel * 50;
    byte mode3;

    short[] playerStats = {0, 0, 0, 0, 0, 0};
    short[] enemyStats = {0, 0, 0, 0, 0, 0};
    int[][] buffer = new int[2][6];

    byte stage = 0;
    byte pendingStage, focusId, cursor;

    int comboCount, comboTimer;
    int bonusCount, bonusTimer;

    byte[] focusKey;
    byte[][] groupMembers;
    final byte[] maxCharges;

    byte[] unitKind, buildingHealth;
    byte animTick;

    boolean busy;
    Graphics graphics;
}
