package com.valvivan.xonixattack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    ActivityController<GameScreen> controller;
    GameScreen screen;
    DeskView deskView;
    DeskManager game;

    void start() {
        controller = Robolectric.buildActivity(GameScreen.class).setup();
        screen = controller.get();
        deskView = screen.findViewById(R.id.xonixview);
        game = deskView.deskManager;
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null);
        game.deskSurfaceHolder = holder;
        deskView.surfaceCreated(holder);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out " + game.gameMode + " " + (game.userDot == null ? "" : game.userDot.posX + "," + game.userDot.posY + " " + game.userDot.direction), System.currentTimeMillis() < end);
            Thread.sleep(5);
            idle();
        }
        idle();
    }

    /** Halts every enemy: inside ones at the board's bottom right, outside ones in a corner. */
    void park() {
        synchronized (game.deskSurfaceHolder) {
            for (Dot dot : game.levelDots) {
                boolean inside = dot.dotType == Dot.DotType.ENEMY_INSIDE;
                dot.updateCoordinates(inside ? 50 : 0, inside ? 30 : 0, game.fieldCell);
                dot.setDirection(0, 0);
            }
        }
    }

    @After
    public void stop() throws InterruptedException {
        if (game != null) {
            game.setRunning(false);
            game.join(5000);
        }
    }

    @Test
    public void launchShowsStartAndHighScore() {
        start();
        assertEquals(DeskManager.GameMode.START_GAME, game.gameMode);
        assertEquals(screen.getString(R.string.start_game), screen.textView.getText().toString());
        assertEquals(screen.getString(R.string.score_text) + "0", screen.scoreTextView.getText().toString());
        assertEquals(View.INVISIBLE, screen.adBanner.getVisibility());
        System.out.println("focus " + deskView.hasFocus() + " w " + deskView.getWidth());
    }

    @Test
    public void steerIntoOwnTrail() throws Exception {
        start();
        screen.textView.performClick();
        waitFor(() -> game.gameMode == DeskManager.GameMode.IN_GAME);
        park();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 20));
        waitFor(() -> game.userDot.posY == 5);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 22));
        waitFor(() -> game.userDot.posX == 30);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 19));
        waitFor(() -> game.userDot.posY == 4);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 21));
        waitFor(() -> game.userDot.posY == 1);
        System.out.println("after hit " + game.userDot.posX + "," + game.userDot.posY);
    }
}
