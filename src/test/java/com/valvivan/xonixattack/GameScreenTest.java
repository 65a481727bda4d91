/*
 * Plays GameScreen under Robolectric with a SurfaceHolder proxy owned by the test, so the game
 * thread renders into a counting Canvas instead of a real display. start() builds the activity,
 * installs the proxy on the game and calls surfaceCreated. play() then taps into a game and parks
 * the enemies. Every test drives input through the activity or view, then polls with waitFor,
 * which checks each condition while holding the holder's monitor and idles the main looper between
 * checks. Private fields and countScore are read through reflection, and stop() ends the game
 * thread after each test.
 */
package com.valvivan.xonixattack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the game as a phone does: GameScreen launched by Robolectric, the display surface given by
 * the test (the one part of the host that Robolectric leaves out), taps, keys, swipes and menu.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    /**
     * Shorthands for the three D-pad codes the tests send through key().
     */
    static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN, UP = KeyEvent.KEYCODE_DPAD_UP,
            CENTER = KeyEvent.KEYCODE_DPAD_CENTER;

    /** The surface's canvas: draws on a Bitmap and counts what each frame draws. */
    static class Surface extends Canvas {
        /**
         * A concurrent set, because the game thread adds to it while the test thread reads it. It
         * is never cleared, so it holds every string drawn since start().
         */
        final Set<String> texts = ConcurrentHashMap.newKeySet();
        /**
         * Volatile so the polling test thread sees the game thread's writes. frames counts
         * lockCanvas calls. bitmaps and rects restart at each lock and are copied into
         * frameBitmaps and frameRects at any other holder call, so those two keep the last
         * completed frame's counts.
         */
        volatile int frames, bitmaps, rects, frameBitmaps, frameRects;

        Surface(int width, int height) {
            // The bitmap is sized to the laid-out view, giving every draw call a real backing to
            // paint on.
            super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            bitmaps++;
            super.drawBitmap(bitmap, src, dst, paint);
        }

        @Override
        public void drawRect(Rect rect, Paint paint) {
            rects++;
            super.drawRect(rect, paint);
        }
    }

    /**
     * The condition waitFor polls; it may throw because lives() and level() go through reflection.
     */
    interface State {
        boolean reached() throws Exception;
    }

    ActivityController<GameScreen> controller;
    GameScreen screen;
    DeskView deskView;
    DeskManager game;
    SurfaceHolder holder;
    Surface surface;

    void start() {
        // The dots' flags are static: a hit or capture left from another test is cleared.
        DeskManager.doFill = DeskManager.doLost = DeskManager.doAttact = false;
        // setup() carries the activity through create, start, resume and first layout, so the view
        // has its size by the next lines.
        controller = Robolectric.buildActivity(GameScreen.class).setup();
        screen = controller.get();
        deskView = screen.findViewById(R.id.xonixview);
        game = deskView.deskManager;
        surface = new Surface(deskView.getWidth(), deskView.getHeight());
        // Only lockCanvas returns the counting surface. Every other holder method returns null
        // after snapshotting the counters, which closes a frame.
        holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    if (method.getName().equals("lockCanvas")) {
                        surface.frames++;
                        surface.bitmaps = surface.rects = 0;
                        return surface;
                    }
                    surface.frameBitmaps = surface.bitmaps;
                    surface.frameRects = surface.rects;
                    return null;
                });
        // Installed before surfaceCreated, so whatever that call starts draws through the proxy.
        game.deskSurfaceHolder = holder;
        deskView.surfaceCreated(holder);
        // Runs the main-thread work queued during launch, such as overlay text and visibility
        // changes.
        idle();
    }

    /** Starts a game and halts its enemies where the player's moves below never meet them. */
    void play() throws Exception {
        start();
        // A tap on the overlay leaves START_GAME, and the level's enemies exist only once IN_GAME
        // is reached, so park() must come after.
        tap();
        waitFor(() -> game.gameMode == DeskManager.GameMode.IN_GAME);
        park();
    }

    void idle() {
        // Robolectric's main looper runs posted tasks only when idled; UI updates from the game
        // thread appear only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tap() {
        screen.textView.performClick();
        idle();
    }

    void key(int code) {
        // Only the key-down event is sent; no matching key-up follows.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    void swipe(int dx, int dy) {
        // Both events carry time 0; the up point is offset from (100,100) by dx and dy, and that
        // offset decides the direction.
        deskView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        deskView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    /** Waits, checking under the game's own lock, until the game reaches a state. */
    void waitFor(State state) throws Exception {
        // A 30-second deadline, checked after each failed poll.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // The lock object is the proxy holder, the same object the helpers below lock before
            // changing game state.
            synchronized (game.deskSurfaceHolder) {
                if (state.reached()) break;
            }
            assertTrue("the game never got there", System.currentTimeMillis() < end);
            // The short sleep lets the game thread advance; the idle applies any UI work it posted
            // meanwhile.
            Thread.sleep(2);
            idle();
        }
        // One last idle, so UI updates posted by the step that met the condition are visible to
        // the assertions that follow.
        idle();
    }

    void waitFrames(int count) throws Exception {
        // Counted from the current frame: waitFrames(1) returns only after at least one further
        // lockCanvas.
        int until = surface.frames + count;
        waitFor(() -> surface.frames >= until);
    }

    /** Halts every enemy: inside ones at the board's bottom right, outside ones in a corner. */
    void park() {
        synchronized (game.deskSurfaceHolder) {
            for (Dot dot : game.levelDots) {
                boolean inside = dot.dotType == Dot.DotType.ENEMY_INSIDE;
                // The board is 56 by 36 cells. (50,30) lies right of every trail the tests cut at
                // columns 28 or 40, so inside enemies stay in the uncaptured part. Outside enemies
                // sit at the corner (0,0).
                dot.updateCoordinates(inside ? 50 : 0, inside ? 30 : 0, game.fieldCell);
                // A zero direction holds each enemy in place.
                dot.setDirection(0, 0);
            }
        }
    }

    /** Puts the player's dot on the top border at column x and runs it down across the board. */
    void captureAt(int x) throws Exception {
        synchronized (game.deskSurfaceHolder) {
            // Row 1 lies on the top border, which is two cells deep, and the interior rows run
            // from 2 to 33.
            game.userDot.updateCoordinates(x, 1, game.fieldCell);
        }
        key(DOWN);
        // Row 34 is the bottom border's first row. Waiting for doFill to clear as well means the
        // capture has been processed before the extra frame is awaited.
        waitFor(() -> game.userDot.posY == 34 && !DeskManager.doFill);
        waitFrames(1);
    }

    Field field(String name) throws Exception {
        // getDeclaredField finds only fields declared on DeskManager itself, and setAccessible
        // opens the private ones.
        Field field = DeskManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    int lives() throws Exception {
        return field("liveCount").getInt(game);
    }

    int level() throws Exception {
        return field("currLevel").getInt(game);
    }

    void setLives(int lives) throws Exception {
        synchronized (game.deskSurfaceHolder) {
            // The field is written under the holder lock, so the game thread never sees it change
            // mid-step.
            field("liveCount").setInt(game, lives);
        }
    }

    void setScore(int score) {
        synchronized (game.deskSurfaceHolder) {
            game.currScore = score;
        }
    }

    SharedPreferences prefs() {
        // The same preferences file the activity reads; the high score lives under key
        // "highscore", with 0 when the key is absent.
        return RuntimeEnvironment.getApplication().getSharedPreferences(GameScreen.PREFS, Context.MODE_PRIVATE);
    }

    int storedHighScore() {
        return prefs().getInt("highscore", 0);
    }

    void storeHighScore(int score) {
        // commit() writes synchronously, so the value is stored before the game or the activity
        // reads it.
        prefs().edit().putInt("highscore", score).commit();
    }

    String string(int id) {
        return screen.getString(id);
    }

    String overlay() {
        return screen.textView.getText().toString();
    }

    @After
    public void stop() throws InterruptedException {
        // game is null when start() never ran. Otherwise the game is asked to stop, and the test
        // waits up to ten seconds for its thread to end.
        if (game != null) {
            game.setRunning(false);
            game.join(10000);
        }
    }

    // Playing the game, one test each.

    @Test
    public void launchShowsStartTextAndStoredHighScore() {
        storeHighScore(42);
        start();
        assertEquals(DeskManager.GameMode.START_GAME, game.gameMode);
        assertEquals(string(R.string.start_game), overlay());
        assertEquals(View.VISIBLE, screen.textView.getVisibility());
        assertEquals(string(R.string.score_text) + "42", screen.scoreTextView.getText().toString());
        // The ad banner stays hidden until a level ends.
        assertEquals(View.INVISIBLE, screen.adBanner.getVisibility());
    }

    @Test
    public void tapStartsLevelOneAndTheThreadDrawsIt() throws Exception {
        start();
        tap();
        waitFor(() -> game.gameMode == DeskManager.GameMode.IN_GAME);
        assertEquals(View.INVISIBLE, screen.textView.getVisibility());
        assertEquals(View.INVISIBLE, screen.logoView.getVisibility());
        assertEquals(View.INVISIBLE, screen.scoreTextView.getVisibility());
        // Levels are counted from zero internally, while the board shows "Level 1".
        assertEquals(0, level());
        waitFrames(2);
        assertTrue(surface.texts.contains(string(R.string.level_string) + " 1"));
        assertTrue(surface.texts.contains(string(R.string.score_string) + "0"));
        assertTrue(surface.texts.contains(string(R.string.progress_string) + " 0%"));
        // five lives, the player's dot and level 1's three enemies; every cell of the board
        assertEquals(5 + 1 + 3, surface.frameBitmaps);
        assertEquals(56 * 36, surface.frameRects);
    }

    @Test
    public void dpadSteersAndStopsTheDotOneCellAtATime() throws Exception {
        play();
        key(DOWN);
        waitFor(() -> game.userDot.posY >= 5);
        // The dot starts at column 28 and moves straight down, so its column never changes.
        assertEquals(28, game.userDot.posX);
        // Row 4 has already been passed once posY is at least 5, so that cell must be part of the
        // trail.
        assertTrue(game.fieldCell[28][4].path);
        key(CENTER);
        // CENTER zeroes the vertical direction, and three further frames show no more movement.
        waitFor(() -> game.userDot.directionY == 0);
        int stoppedAt = game.userDot.posY;
        waitFrames(3);
        assertEquals(stoppedAt, game.userDot.posY);
    }

    @Test
    public void swipeSteersTheDot() throws Exception {
        play();
        // A swipe 60 pixels straight down steers the same way as the DOWN key.
        swipe(0, 60);
        waitFor(() -> game.userDot.posY >= 4);
        assertEquals(28, game.userDot.posX);
    }

    @Test
    public void captureFillsThePocketWithoutAnEnemyAndScoresIt() throws Exception {
        play();
        key(DOWN);
        waitFor(() -> game.userDot.posY == 34 && game.currPercent > 0);
        // left of the trail: 26 x 32 cells captured; right of it the enemies keep theirs open
        assertTrue(game.fieldCell[2][2].filled && game.fieldCell[27][33].filled);
        // The enemies parked at (50,30) keep the area right of the trail open.
        assertFalse(game.fieldCell[29][2].filled || game.fieldCell[53][33].filled);
        for (int y = 2; y < 34; y++) {
            assertTrue(game.fieldCell[28][y].filled);
            assertFalse(game.fieldCell[28][y].path);
        }
        // 864 cells: 50 at 1, 200 at 2, 250 at 3, 364 at 5; 864 of 1664 is 51%
        assertEquals(50 + 400 + 750 + 1820, game.currScore);
        assertEquals(51, game.currPercent);
        waitFrames(2);
        assertEquals(DeskManager.GameMode.IN_GAME, game.gameMode);
        assertTrue(surface.texts.contains(string(R.string.progress_string) + " 51%"));
    }

    @Test
    public void ownTrailCostsALifeAndTheFifthLossEndsTheGame() throws Exception {
        play();
        setScore(321);
        for (int lost = 1; lost <= 5; lost++) {
            key(DOWN);
            waitFor(() -> game.userDot.posY >= 4);
            // Reversing sends the dot back onto its own fresh trail, which costs a life each
            // round.
            key(UP);
            int left = 5 - lost;
            waitFor(() -> lives() == left);
            if (lost == 1) {
                assertEquals(28, game.userDot.posX);
                // After the loss the dot is back at its start on the top border, and the trail is
                // erased.
                assertEquals(1, game.userDot.posY);
                for (int y = 2; y < 34; y++) assertFalse(game.fieldCell[28][y].path);
            }
        }
        waitFor(() -> game.gameMode == DeskManager.GameMode.GAME_OVER);
        // 321 beats the stored value, so the overlay adds the new-high-score text, and the score
        // is saved.
        assertEquals(string(R.string.game_over) + string(R.string.set_highscore) + 321, overlay());
        assertEquals(View.VISIBLE, screen.textView.getVisibility());
        assertEquals(321, storedHighScore());
    }

    @Test
    public void levelEndsAtSeventyFivePercentAndTapStartsTheNext() throws Exception {
        play();
        // the trail at column 40 makes 39 x 32 = 1248 of 1664 cells solid: exactly 75%
        captureAt(40);
        // Worked example: columns 2 to 39 plus the trail column give 39 x 32 = 1248 cells, and
        // 1248 / 1664 is exactly 75.
        assertEquals(75, game.currPercent);
        waitFor(() -> game.gameMode == DeskManager.GameMode.BETWEEN_LEVELS);
        assertEquals(string(R.string.next_level), overlay());
        assertEquals(View.VISIBLE, screen.adBanner.getVisibility());
        int score = game.currScore;
        tap();
        waitFor(() -> game.gameMode == DeskManager.GameMode.IN_GAME);
        assertEquals(1, level());
        assertEquals(0, game.currPercent);
        assertEquals(score, game.currScore);
        // Level 2 brings four enemies where level 1 had three, and the board starts empty again.
        assertEquals(4, game.levelDots.size());
        assertFalse(game.fieldCell[10][10].filled);
    }

    @Test
    public void tenthLevelWinsAndTapPlaysAgain() throws Exception {
        play();
        synchronized (game.deskSurfaceHolder) {
            // The zero-based index 9 is the tenth level; it is set under the lock so the game
            // thread never sees a half-built level.
            game.startLevel(9);
        }
        // startLevel placed new enemies, so they are parked again before the capture.
        park();
        captureAt(40);
        waitFor(() -> game.gameMode == DeskManager.GameMode.GAME_WON);
        assertEquals(string(R.string.game_won) + string(R.string.set_highscore) + game.currScore, overlay());
        assertEquals(game.currScore, storedHighScore());
        tap();
        waitFor(() -> game.gameMode == DeskManager.GameMode.IN_GAME);
        assertEquals(0, level());
        assertEquals(0, game.currScore);
    }

    @Test
    public void tapAfterGameOverStartsANewGame() throws Exception {
        play();
        captureAt(28);
        // The capture leaves the game running; zero lives alone is enough for the game to end
        // itself.
        setLives(0);
        waitFor(() -> game.gameMode == DeskManager.GameMode.GAME_OVER);
        tap();
        waitFor(() -> game.gameMode == DeskManager.GameMode.IN_GAME);
        assertEquals(0, level());
        assertEquals(5, lives());
        assertEquals(0, game.currScore);
        assertFalse(game.fieldCell[10][10].filled);
        assertEquals(View.INVISIBLE, screen.textView.getVisibility());
    }

    @Test
    public void menuPausesResumesStartsANewGameAndShowsTheHighScore() throws Exception {
        play();
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        // Preparing the options menu pauses the game and switches the item's title to unpause; a
        // tap then resumes play.
        screen.onPrepareOptionsMenu(menu);
        idle();
        assertEquals(DeskManager.GameMode.GAME_PAUSED, game.gameMode);
        assertEquals(string(R.string.menu_unpausegame), menu.findItem(R.id.m_pause).getTitle().toString());
        assertEquals(string(R.string.game_paused), overlay());
        tap();
        assertEquals(DeskManager.GameMode.IN_GAME, game.gameMode);

        screen.onPrepareOptionsMenu(menu);
        // Preparing pauses again, and picking the pause item resumes, so the title returns to
        // "pause".
        screen.onOptionsItemSelected(menu.findItem(R.id.m_pause));
        assertEquals(DeskManager.GameMode.IN_GAME, game.gameMode);
        assertEquals(string(R.string.menu_pausegame), menu.findItem(R.id.m_pause).getTitle().toString());

        // A capture first, so the new game has filled cells and score to reset.
        captureAt(28);
        screen.onOptionsItemSelected(menu.findItem(R.id.m_newgame));
        assertEquals(DeskManager.GameMode.IN_GAME, game.gameMode);
        assertEquals(0, game.currScore);
        assertFalse(game.fieldCell[10][10].filled);

        storeHighScore(77);
        screen.onOptionsItemSelected(menu.findItem(R.id.highscore));
        // The toast shows the stored number alone.
        assertEquals("77", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingPausesComingBackResumesTheSameLoop() throws Exception {
        play();
        key(DOWN);
        waitFor(() -> game.userDot.posY >= 3);
        controller.pause();
        idle();
        assertEquals(DeskManager.GameMode.GAME_PAUSED, game.gameMode);
        assertEquals(string(R.string.game_paused), overlay());
        int pausedAt = game.userDot.posY;
        // the surface is laid out again while away: the trail and the level stay
        game.setSize(deskView.getWidth(), deskView.getHeight());
        waitFrames(3);
        assertEquals(pausedAt, game.userDot.posY);
        controller.resume();
        // On return the surface is recreated. The same thread is still alive and carries on from
        // where the dot paused.
        deskView.surfaceCreated(holder);
        idle();
        assertEquals(DeskManager.GameMode.IN_GAME, game.gameMode);
        assertTrue(game.isAlive());
        waitFor(() -> game.userDot.posY > pausedAt);
        assertTrue(game.fieldCell[28][2].path);
    }

    // The rules that play rests on.

    @Test
    public void scoreRisesInTiers() throws Exception {
        start();
        Method countScore = DeskManager.class.getDeclaredMethod("countScore", int.class);
        countScore.setAccessible(true);
        // Worked example: 251 cells score 50 for the first 50, 400 for the next 200 and 3 for the
        // 251st, giving 453.
        int[][] cases = {{0, 0}, {50, 50}, {51, 52}, {250, 450}, {251, 453}, {500, 1200},
            {501, 1205}, {1000, 3700}, {1001, 3707}};
        for (int[] c : cases) assertEquals("cells " + c[0], c[1], countScore.invoke(game, c[0]));
    }

    @Test
    public void keysDoNothingOutsideAGame() throws Exception {
        start();
        key(DOWN);
        // Keys are ignored in START_GAME and while paused; only IN_GAME mode lets them steer.
        assertEquals(UserDot.Direction.STOP, game.userDot.direction);
        tap();
        waitFor(() -> game.gameMode == DeskManager.GameMode.IN_GAME);
        controller.pause();
        key(DOWN);
        assertEquals(UserDot.Direction.STOP, game.userDot.direction);
        controller.resume();
        key(DOWN);
        assertEquals(UserDot.Direction.DOWN, game.userDot.direction);
    }

    @Test
    public void swipeTakesTheLongerAxisAndAShortOneStops() throws Exception {
        start();
        // Swipes steer even in START_GAME. The longer axis wins, and a tie such as (-20,20) goes
        // vertical.
        swipe(40, -30);
        assertEquals(UserDot.Direction.RIGHT, game.userDot.direction);
        swipe(-20, 20);
        assertEquals(UserDot.Direction.DOWN, game.userDot.direction);
        swipe(-40, 20);
        assertEquals(UserDot.Direction.LEFT, game.userDot.direction);
        swipe(10, -30);
        assertEquals(UserDot.Direction.UP, game.userDot.direction);
        // A longer axis of 15 pixels stops the dot, while 20 is enough to move it.
        swipe(15, 5);
        assertEquals(UserDot.Direction.STOP, game.userDot.direction);
        swipe(-20, 0);
        swipe(3, -15);
        assertEquals(UserDot.Direction.STOP, game.userDot.direction);
    }

    @Test
    public void anInsideEnemyTouchingTheTrailCostsOneLife() throws Exception {
        play();
        Dot enemy = game.levelDots.get(0);
        synchronized (game.deskSurfaceHolder) {
            // Column 28, row 10 lies in the dot's path, so the inside enemy meets the trail as it
            // grows.
            enemy.updateCoordinates(28, 10, game.fieldCell);
        }
        key(DOWN);
        waitFor(() -> lives() == 4);
        assertEquals(1, game.userDot.posY);
        // Five more frames show that the single contact costs only one life and the game goes on.
        waitFrames(5);
        assertEquals(4, lives());
        assertEquals(DeskManager.GameMode.IN_GAME, game.gameMode);
    }

    @Test
    public void anOutsideEnemyLandingOnTheDotCostsOneLife() throws Exception {
        play();
        Dot enemy = game.levelDots.get(2);
        assertEquals(Dot.DotType.ENEMY_OUTSIDE, enemy.dotType);
        synchronized (game.deskSurfaceHolder) {
            // The outside enemy runs right along row 1 from column 20. It passes column 28, where
            // the player's dot waits, and the wait ends once it reaches column 34.
            enemy.updateCoordinates(20, 1, game.fieldCell);
            enemy.setDirection(1, 0);
        }
        waitFor(() -> enemy.posX >= 34);
        assertEquals(4, lives());
    }

    @Test
    public void highScoreIsSavedOnlyWhenStrictlyBeaten() throws Exception {
        storeHighScore(300);
        play();
        // A score equal to the stored 300 is not a new record: the overlay omits the high-score
        // text and the stored value is unchanged.
        setScore(300);
        setLives(0);
        waitFor(() -> game.gameMode == DeskManager.GameMode.GAME_OVER);
        assertEquals(string(R.string.game_over), overlay());
        assertEquals(300, storedHighScore());
    }
}
