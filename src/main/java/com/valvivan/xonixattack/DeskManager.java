/*
 * Runs a game loop on its own thread over a 56 by 36 grid of cells whose outer two rows and
 * columns form a filled border. It moves a player dot and a set of enemy dots, and it fills areas
 * the player closes off. setSize must run first: it builds and places the cells for the screen
 * size and starts level 0. startLevel then resets the grid, the player and the enemies for a
 * level. run() repeatedly locks the surface and calls drawAll, which advances one frame according
 * to gameMode; the static flags doFill, doLost and doAttact, which nothing in this class sets to
 * true, tell a frame to apply a fill or take a life. setState posts every mode change to the
 * Handler as a Bundle, and doKeyDown and doTouch only change the player dot's direction.
 */
package com.valvivan.xonixattack;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.valvivan.xonixattack.Dot.DotType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.Stack;

/**
 * Shared state is guarded by synchronizing on deskSurfaceHolder. run() holds that lock for a whole
 * frame, including the sleeps inside drawAll, so callers of setSize, startLevel or setState on
 * other threads wait until the current frame ends.
 */
public class DeskManager extends Thread {
	    
	/**
	 * In this class only IN_GAME moves dots and accepts D-pad keys. Every other mode just clears
	 * the canvas, and GAME_OVER, BETWEEN_LEVELS and GAME_WON also redraw the header text.
	 */
	public enum GameMode {
        START_GAME,
        IN_GAME,
        BETWEEN_LEVELS,
        GAME_OVER,
        GAME_PAUSED,
        GAME_WON        
    }
    /**
     * Assigned only inside setState. drawAll re-reads it before each step, so a mode change
     * partway through a frame skips the rest of that frame's drawing.
     */
    public GameMode gameMode;
    
    /**
     * These are static, so code outside this instance can raise them. drawAll consumes them:
     * doFill is cleared once the fill is applied, and doLost and doAttact are cleared when a life
     * is taken.
     */
    public static boolean doFill=false;
	public static boolean doLost=false;
	public static boolean doAttact=false;
	
	/**
	 * The number of lives at the start of a game; startLevel restores liveCount to it only for
	 * level 0.
	 */
	private final int LIVE_COUNT=5;
	/**
	 * A level ends once currPercent reaches this value. With the 52 by 32 interior that means 1248
	 * of 1664 cells filled.
	 */
	private final int PERCENT_OVER=75;
	/**
	 * Font asset that setSize loads for the header text.
	 */
	private final String mFontPath = "fonts/CHECKBK0.TTF";	
	Dot enemyDot,enemyDot2,enemyDotOut,enemyDotOut2;
	/**
	 * Cell size in pixels, which is also each dot's step per frame. setSize sets it to the cell
	 * size that it picks for the screen width.
	 */
	int blockCount,ballSize=8;
	/**
	 * cache holds the bitmap that drawLives draws once per remaining life.
	 */
	private Bitmap background,cache;
	private int screenHeight,screenWidth;
	private int gameFieldHeight,gameFieldWidth;
	/**
	 * Height in pixels of headerField, which setSize stretches across the full screen width.
	 */
	private int headerHeight=15;
	/**
	 * Cell side in pixels. It is 12 when the width is above 700, 4 when below 400, and otherwise
	 * keeps its current value, which starts at 8.
	 */
	int blockSize=8;
	static String TAG = "DSKM";
	private Paint textPaint,headerPaint;
	/**
	 * Top-left pixel of the grid on screen, computed in setSize; the cell rectangles and the
	 * header text are positioned from it.
	 */
	private int gameFieldStartX,gameFieldStartY;
	private int currLevel=0,headerStartX,headerStartY,
	headerStopX,headerStopY,headerWidth;
	private Rect headerField;
	
	/**
	 * Baseline of the header line, 6 pixels above the grid; drawTextHeader and drawLives place
	 * their output relative to it.
	 */
	private int scoreTextX,scoreTextY;
	
	/**
	 * Grid size in cells. The outer two rows and columns are the border, which leaves a 52 by 32
	 * interior.
	 */
	private int blockX=56,blockY=36;
	/**
	 * Created by initField and passed to every Dot and to the UserDot, which read it and change
	 * its filled and path flags.
	 */
	Cell fieldCell[][] = new Cell[blockX][blockY];
    UserDot userDot;
	public boolean fieldFilled[][] = new boolean[blockX][blockY];
    
    /* Handle to the surface manager object we interact with */
    public SurfaceHolder deskSurfaceHolder;
    Handler mHandler;
    public Context mContext;
    private boolean starting =true;
    
	/**
	 * Rebuilt by initObjects from levelParam for the current level in the same order, so index i
	 * names the same enemy in both lists; the loops below take their bound from levelParam.
	 */
	ArrayList<Dot> levelDots;
	/**
	 * Holds one list of enemy start parameters per level. Its size, 10, decides which level is the
	 * last.
	 */
	ArrayList< ArrayList<DotParams> > levelParam;
	private int deltaX,deltaY;
	/**
	 * Pixel coordinates of the current touch gesture, recorded on ACTION_DOWN and ACTION_UP.
	 */
	private int moStartX= -1,moStopX= -1,moStartY=0,moStopY=0;
	/**
	 * Decremented by at most one per IN_GAME frame in drawAll; reaching 0 ends the game.
	 */
	private int liveCount=LIVE_COUNT;
	/**
	 * currPercent is recomputed after each fill, and currScore grows by countScore of the cells
	 * that fill newly added.
	 */
	public int currPercent=0,currScore=0;
	
    /* Keeps the drawing loop in run() going */
    public boolean mRunning = false;
    /**
     * When true, setSize only moves the existing cells to the new layout; it does not rebuild them
     * or restart at level 0.
     */
    public boolean mRestarting=false;
	
    /**
     * Only stores the references and loads the life bitmap. Cells, paints and level data are
     * created in setSize, and until that runs gameMode is null, so drawAll draws nothing.
     */
    public DeskManager(SurfaceHolder surfaceHolder, Context context, Handler handler) {
        deskSurfaceHolder = surfaceHolder;
        mHandler = handler;
        cache = BitmapFactory.decodeResource(context.getResources(), R.drawable.green_black);
        mContext = context;
    }

	/**
	 * Builds parameters for 10 levels. The count of inside enemies grows from 2 to 7, and levels
	 * 4, 6, 8 and 10 add a second outside enemy. Each inside enemy gets a random start with x =
	 * rand.nextInt(52)+2, which ranges over 2..53, and y over 2..33, so it never begins in the
	 * border. Positions are drawn again each time level 0 starts.
	 */
	private void initLevelParams() {
		Random rand = new Random();
		levelParam = new ArrayList< ArrayList<DotParams> >();
		
		//level 1
		levelParam.add(new ArrayList<DotParams>());
			// ballSize is read at this point, so setSize must set it before startLevel(0) calls
			// this method.
			levelParam.get(0).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, -1, 1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(0).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, -1, 1,
					DotType.ENEMY_INSIDE, ballSize));
			// Outside enemies start on the border band at (1, 1).
			levelParam.get(0).add(new DotParams(1, 1, -1, 1, DotType.ENEMY_OUTSIDE, ballSize));
		//level 2
		levelParam.add(new ArrayList<DotParams>());
			levelParam.get(1).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, 1,
					DotType.ENEMY_INSIDE, ballSize));			
			levelParam.get(1).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, -1, 1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(1).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, -1, 1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(1).add(new DotParams(1, 1, -1, 1, DotType.ENEMY_OUTSIDE, ballSize));
		//level 3
		levelParam.add(new ArrayList<DotParams>());			
			levelParam.get(2).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, 1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(2).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, -1, 1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(2).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, -1, 1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(2).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, 1,
					DotType.ENEMY_INSIDE, ballSize));			
			levelParam.get(2).add(new DotParams(1, 1, -1, 1, DotType.ENEMY_OUTSIDE, ballSize));
		//levele 4
		levelParam.add(new ArrayList<DotParams>());
			levelParam.get(3).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, 1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(3).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, -1, 1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(3).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, -1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(3).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, -1, -1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(3).add(new DotParams(1, 1, -1, 1, DotType.ENEMY_OUTSIDE, ballSize));
			// The second outside enemy starts in the opposite corner of the border band, at (54,
			// 34).
			levelParam.get(3).add(new DotParams(blockX - 2, blockY - 2, 1, -1, DotType.ENEMY_OUTSIDE, ballSize));
		//level 5
		levelParam.add(new ArrayList<DotParams>());
			levelParam.get(4).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, 1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(4).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, 1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(4).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, -1, 1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(4).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, -1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(4).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, -1,
					DotType.ENEMY_INSIDE, ballSize));				
			levelParam.get(4).add(new DotParams(1, 1, -1, 1, DotType.ENEMY_OUTSIDE, ballSize));			
		//level 6
		levelParam.add(new ArrayList<DotParams>());
			levelParam.get(5).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, 1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(5).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, -1, 1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(5).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, -1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(5).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, -1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(5).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, 1,
					DotType.ENEMY_INSIDE, ballSize));				
			levelParam.get(5).add(new DotParams(1, 1, -1, 1, DotType.ENEMY_OUTSIDE, ballSize));
			levelParam.get(5).add(new DotParams(blockX - 2, blockY - 2, 1, -1, DotType.ENEMY_OUTSIDE, ballSize));
		//level 7
		levelParam.add(new ArrayList<DotParams>());
			levelParam.get(6).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, 1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(6).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, -1, 1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(6).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, -1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(6).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, -1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(6).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, 1,
					DotType.ENEMY_INSIDE, ballSize));				
			levelParam.get(6).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, 1,
					DotType.ENEMY_INSIDE, ballSize));				
			levelParam.get(6).add(new DotParams(1, 1, -1, 1, DotType.ENEMY_OUTSIDE, ballSize));
		//level 8	
		levelParam.add(new ArrayList<DotParams>());
			levelParam.get(7).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, 1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(7).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, -1, 1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(7).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, -1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(7).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, -1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(7).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, 1,
					DotType.ENEMY_INSIDE, ballSize));				
			levelParam.get(7).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, 1,
					DotType.ENEMY_INSIDE, ballSize));				
			levelParam.get(7).add(new DotParams(1, 1, -1, 1, DotType.ENEMY_OUTSIDE, ballSize));								
			levelParam.get(7).add(new DotParams(blockX - 2, blockY - 2, 1, -1, DotType.ENEMY_OUTSIDE, ballSize));
		//level 9	
		levelParam.add(new ArrayList<DotParams>());
			levelParam.get(8).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, 1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(8).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, -1, 1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(8).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, -1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(8).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, -1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(8).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, 1,
					DotType.ENEMY_INSIDE, ballSize));				
			levelParam.get(8).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, 1,
					DotType.ENEMY_INSIDE, ballSize));				
			levelParam.get(8).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, -1,
					DotType.ENEMY_INSIDE, ballSize));				
			levelParam.get(8).add(new DotParams(1, 1, -1, 1, DotType.ENEMY_OUTSIDE, ballSize));		
		//level 10	
		levelParam.add(new ArrayList<DotParams>());
			levelParam.get(9).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, 1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(9).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, -1, 1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(9).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, -1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(9).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, -1,
					DotType.ENEMY_INSIDE, ballSize));
			levelParam.get(9).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, 1,
					DotType.ENEMY_INSIDE, ballSize));				
			levelParam.get(9).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, 1,
					DotType.ENEMY_INSIDE, ballSize));				
			levelParam.get(9).add(new DotParams(rand.nextInt(blockX - 4) + 2, rand.nextInt(blockY - 4) + 2, 1, -1,
					DotType.ENEMY_INSIDE, ballSize));				
					levelParam.get(9).add(new DotParams(1, 1, -1, 1, DotType.ENEMY_OUTSIDE, ballSize));			
					levelParam.get(9).add(new DotParams(blockX - 2, blockY - 2, 1, -1, DotType.ENEMY_OUTSIDE, ballSize));
			
	}

    /**
     * Pass the running state to the thread
     */
    public void setRunning(boolean b) {
        mRunning = b;
    }
    
    
	/**
	 * Creates a new Cell at every grid position. Border cells are built with true and the
	 * block_color paint, and interior cells with false and block_color_2; all get the same path
	 * paint. Screen rectangles are assigned later in setSize.
	 */
	public void initField() {
		for (int ix = 0; ix < blockX; ix++) {
			for (int iy = 0; iy < blockY; iy++) {
				if (ix < 2 || iy < 2 || ix >= blockX - 2 || iy >= blockY - 2) {
					fieldCell[ix][iy] = new Cell(ix, iy, blockSize, true);
					fieldCell[ix][iy].cellPaint
							.setColor(mContext.getResources()
									.getColor(R.color.block_color));
				} else {
					fieldCell[ix][iy] = new Cell(ix, iy, blockSize, false);
					fieldCell[ix][iy].cellPaint
							.setColor(mContext.getResources()
									.getColor(R.color.block_color_2));
				}
				fieldCell[ix][iy].cellPaint.setStyle(Paint.Style.FILL);
				fieldCell[ix][iy].pathPaint.setColor(mContext.getResources()
						.getColor(R.color.user_path_color));
				fieldCell[ix][iy].pathPaint.setStyle(Paint.Style.FILL);
			}
		}
	}

	/**
	 * Replaces the player dot with a new, stopped one at (28, 1), the middle of the top border,
	 * whose speed equals the cell size.
	 */
	public void initUserDot() {
		synchronized (deskSurfaceHolder) {
        userDot = new UserDot(blockX/2,1,
                fieldCell, mContext, DotType.USER_DOT);
		userDot.setSpeed(ballSize);
		userDot.setDirection(0,0);
		userDot.setDirection(UserDot.Direction.STOP);
		}
    }

	public void setSize(int width, int height) {
		synchronized (deskSurfaceHolder) {
        // synchronized to make sure these all change atomically
        screenWidth = width;
        screenHeight = height;
		// Cells are created here unless mRestarting keeps the current level's cells, and their
		// rectangles are set below from blockSize once it is picked for this width.
		if(!mRestarting)initField();
		// A width from 400 to 700 leaves blockSize unchanged, so a later call keeps whatever size
		// an earlier call picked.
		if(screenWidth>700)
			blockSize=12;
		if(screenWidth<400)
			blockSize=4;
		// Must come before startLevel(0) below, because initLevelParams builds enemy parameters
		// from ballSize.
		ballSize=blockSize;
		headerPaint = new Paint();
		headerField = new Rect();
		textPaint = new Paint();
		textPaint.setColor(mContext.getResources().getColor(R.color.text_color));
		textPaint.setFakeBoldText(false);
		textPaint.setDither(true);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(16);
    	Typeface mFace = Typeface.createFromAsset(mContext.getAssets(),mFontPath);
    	textPaint.setTypeface(mFace);
    	textPaint.setAntiAlias(true);
		
    	headerWidth=screenWidth;
        headerStartX=0;
        headerStartY=0;
        headerStopX=headerWidth-1;
        headerStopY=headerHeight-1;    
        headerField.set(headerStartX,headerStartY,headerStopX,headerStopY);
		
		gameFieldWidth = blockX * blockSize;
		gameFieldHeight = blockY * blockSize;
		// For example, an 800 by 480 surface gives blockSize 12 and a 672 by 432 grid.
		// gameFieldStartX is then 128*0.5-1 = 63 and gameFieldStartY is 48*0.75-1 = 35, so three
		// quarters of the spare height sits above the grid.
		gameFieldStartX = (int) ((screenWidth - gameFieldWidth) * 0.5-1);
		gameFieldStartY = (int) ((screenHeight - gameFieldHeight) * 0.75-1);
		scoreTextX =  gameFieldStartX;
		scoreTextY =  gameFieldStartY-6;
		
		// The rectangles are recomputed even when mRestarting keeps the old cells, so a new
		// surface size also applies to the level in progress.
		for(int ix=0;ix<blockX;ix++)
		{
			for(int iy=0;iy<blockY;iy++)
			{
				fieldCell[ix][iy].cellRect.set(blockSize*ix+gameFieldStartX,
											blockSize*iy+gameFieldStartY,
											blockSize*ix+blockSize+gameFieldStartX,
											blockSize*iy+blockSize+gameFieldStartY);
			}
		}
		// Makes the next startLevel post START_GAME instead of IN_GAME.
		starting=true;
		if(!mRestarting)startLevel(0);
	}
	}
	
	/**
	 * Resets a level. The first call after setSize posts START_GAME and later calls post IN_GAME.
	 * Every cell loses its path mark, the border is refilled and the interior is emptied, and then
	 * the player and the enemies are recreated. level must be below levelParam.size(), because
	 * initObjects calls get(level).
	 */
	public void startLevel(int level){
		synchronized (deskSurfaceHolder) {
		currLevel=level;
		currPercent=0;		
		if(starting)
			setState(GameMode.START_GAME);
		else
			setState(GameMode.IN_GAME);
		starting=false;
			// Only level 0 starts a new game; later levels keep the current lives and score.
			if(currLevel==0){
				initLevelParams();
				liveCount=LIVE_COUNT;
				currScore=0;
			}
				for(int ix=0;ix<blockX;ix++)
				{
					for(int iy=0;iy<blockY;iy++)
					{
						if (ix < 2 || iy < 2 || ix >= blockX - 2 || iy >= blockY - 2) {
							fieldCell[ix][iy].cellPaint
							.setColor(mContext.getResources().getColor(R.color.block_color));
							fieldCell[ix][iy].filled = true;
						} else {
							fieldCell[ix][iy].cellPaint
							.setColor(mContext.getResources().getColor(R.color.block_color_2));
							fieldCell[ix][iy].filled = false;
						}
						fieldCell[ix][iy].path = false;
						
					}
				}
			initUserDot();
			initObjects(currLevel);
			userDot.updateCoordinates(blockX/2,1, 
	                fieldCell);			
	}	
	}
	
	/**
	 * Creates one Dot per parameter entry of the level, each sharing fieldCell.
	 */
	private void initObjects(int level){
		synchronized (deskSurfaceHolder) {
		levelDots = new ArrayList<Dot>();
		for(int i=0;i<levelParam.get(level).size();i++){
			levelDots.add(new Dot(levelParam.get(level).get(i), fieldCell, mContext));
    	}
    	
	}
	}
	
	/**
	 * Moves and draws each enemy in one pass. drawAll instead uses updateObjects and drawObjects,
	 * so the enemies move before the player and are drawn on top of it.
	 */
	private void updateAndDrawObjects(int level,Canvas canvas){
		for(int i=0;i<levelParam.get(level).size();i++){
			levelDots.get(i).moveDot(fieldCell,mContext,userDot);
			levelDots.get(i).drawCell(canvas);
    	}
	}
	
	private void updateObjects(int level){
		for(int i=0;i<levelParam.get(level).size();i++){
			levelDots.get(i).moveDot(fieldCell,mContext,userDot);
    	}
	}
	
	private void drawObjects(int level,Canvas canvas){
		for(int i=0;i<levelParam.get(level).size();i++){
			levelDots.get(i).drawCell(canvas);
    	}
	}
	 
	/**
	 * Posts a message whose Bundle carries viz, adviz, adrot, level and, except for IN_GAME, txt,
	 * and then records the mode. The high score stored under highscore in GameScreen.PREFS is read
	 * on every call. It is overwritten only for GAME_OVER or GAME_WON, and only when currScore is
	 * strictly greater.
	 */
	public void setState(GameMode mode) {
		synchronized (deskSurfaceHolder) {
		Message msg = mHandler.obtainMessage();
    	Bundle bundle = new Bundle();
    	SharedPreferences userScore = mContext.getSharedPreferences(GameScreen.PREFS,Context.MODE_PRIVATE);
        int hScore = userScore.getInt("highscore",0);
		switch (mode) {
        case GAME_PAUSED:
        	bundle.putInt("level",0);
        	bundle.putInt("viz",View.VISIBLE);
        	bundle.putInt("adviz",View.INVISIBLE);
        	bundle.putBoolean("adrot",false);
        	bundle.putString("txt",mContext.getResources().getString(R.string.game_paused));
        	msg.setData(bundle);
    	    mHandler.sendMessage(msg);
        	gameMode = mode;
            yield();
            break;
        case START_GAME:
        	bundle.putInt("viz",View.VISIBLE);
        	bundle.putInt("adviz",View.INVISIBLE);
        	bundle.putBoolean("adrot",false);
        	bundle.putInt("level",currLevel);
        	bundle.putString("dis","xxx");
        	bundle.putString("txt",mContext.getResources().getString(R.string.start_game));
        	msg.setData(bundle);
    	    mHandler.sendMessage(msg);
        	gameMode = mode;
            yield();
            break;
        case BETWEEN_LEVELS:
        	gameMode = mode;
        	bundle.putInt("level",currLevel);
        	bundle.putInt("viz",View.VISIBLE);
        	bundle.putInt("adviz",View.VISIBLE);
        	bundle.putBoolean("adrot",true);
        	bundle.putString("txt",mContext.getResources().getString(R.string.next_level));
        	msg.setData(bundle);
    	    mHandler.sendMessage(msg);
            break;
        case IN_GAME:
        	bundle.putInt("viz",View.INVISIBLE);
        	bundle.putInt("adviz",View.INVISIBLE);
        	bundle.putBoolean("adrot",false);
        	bundle.putInt("level",currLevel);
        	bundle.putString("dis","dis");
        	msg.setData(bundle);
    	    mHandler.sendMessage(msg);
        	gameMode = mode;
            break;
        case GAME_OVER:
        	// An equal score leaves the stored high score unchanged.
        	if(currScore>hScore){
	        	bundle.putString("txt",mContext.getResources().getString(R.string.game_over)
	        	+mContext.getResources().getString(R.string.set_highscore)+currScore);
	        	SharedPreferences.Editor scoreEdit = userScore.edit();
	        	scoreEdit.putInt("highscore",currScore);
	        	scoreEdit.commit();
	    	}else
	        	bundle.putString("txt",mContext.getResources().getString(R.string.game_over));
        	bundle.putInt("level",currLevel);
        	bundle.putInt("adviz",View.VISIBLE);
        	bundle.putBoolean("adrot",true);
        	bundle.putInt("viz",View.VISIBLE);
        	msg.setData(bundle);
    	    mHandler.sendMessage(msg);
        	gameMode = mode;
            break;
        case GAME_WON:
        	if(currScore>hScore){
        		bundle.putString("txt",mContext.getResources().getString(R.string.game_won)
        		+mContext.getResources().getString(R.string.set_highscore)+currScore);
        		SharedPreferences.Editor scoreEdit = userScore.edit();
        		scoreEdit.putInt("highscore",currScore);
        		scoreEdit.commit();
        	}else
        		bundle.putString("txt",mContext.getResources().getString(R.string.game_won)
        				+mContext.getResources().getString(R.string.your_score)+currScore);
        	// Unlike the other modes, this one sends level 1 instead of currLevel.
        	bundle.putInt("level",1);
        	bundle.putInt("viz",View.VISIBLE);
        	bundle.putInt("adviz",View.VISIBLE);
        	bundle.putBoolean("adrot",true);
        	msg.setData(bundle);
    	    mHandler.sendMessage(msg);
        	gameMode = mode;
        	break;
                    }
		}
		}
	
	/**
	 * Shows the level one-based, so currLevel 0 reads as 1. The score and progress texts sit 103
	 * and 243 pixels right of scoreTextX; these offsets do not depend on blockSize.
	 */
	private void drawTextHeader(Canvas canvas){
	canvas.drawText(mContext.getResources().getString(R.string.level_string)+" "+(currLevel+1), scoreTextX,
			scoreTextY, textPaint);
	
	canvas.drawText(mContext.getResources().getString(R.string.score_string)+currScore, scoreTextX+103,
				scoreTextY, textPaint);
	
	canvas.drawText(mContext.getResources().getString(R.string.progress_string)+" "
			+currPercent+"%", scoreTextX+243,
				scoreTextY, textPaint);
	}

	private void drawBackground(Canvas canvas){
	}

	/**
	 * Each cell draws itself using its own rectangle and paints.
	 */
	private void drawDesk(Canvas canvas){
		for(int ix=0;ix<blockX;ix++)
		{
			for(int iy=0;iy<blockY;iy++)
			{
				fieldCell[ix][iy].drawCell(canvas);
			}
		}
	}

	/**
	 * Because liveCount drops by at most one per frame and this check runs at the start of every
	 * IN_GAME frame, the count lands exactly on 0 before the check fires.
	 */
	private boolean isGameOver(){
		if(liveCount==0)
			return true;
		return false;
	}
	
	/**
	 * Advances and draws one frame. In IN_GAME the order is: wait, end the game or level if due,
	 * reset the player after a loss, apply a pending fill, then clear and draw, take the life,
	 * move the enemies and then the player, and draw them. Each step rechecks gameMode because
	 * setState may have left IN_GAME earlier in the frame.
	 */
	private void drawAll(Canvas canvas) throws InterruptedException{
        //If we're starting the game then wipe the canvas
        if (gameMode == GameMode.START_GAME) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        if (gameMode == GameMode.GAME_OVER) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        	drawTextHeader(canvas);
            drawBackground(canvas);
        }
        else if (gameMode == GameMode.GAME_PAUSED) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);        	
        }
        
        if (gameMode == GameMode.BETWEEN_LEVELS) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        	drawTextHeader(canvas);
        	drawLives(canvas);
            drawBackground(canvas);
        }
        if (gameMode == GameMode.GAME_WON) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        	drawTextHeader(canvas);
        	drawLives(canvas);
            drawBackground(canvas);
        }
        

        if (gameMode == GameMode.IN_GAME) {
            
        	// run() loops without any delay of its own, so this pause sets the frame pace.
        	sleep(20);
        	
        	if(gameMode== GameMode.IN_GAME && isGameOver()){
        		setState(GameMode.GAME_OVER);
        	}else if(gameMode== GameMode.IN_GAME&&isLevelOver()){
        		sleep(1000);        		
        		// currLevel 9 is the last of the 10 levels, so the game is won there instead of
        		// moving to another level.
        		if(currLevel+1 == levelParam.size()){
        			setState(GameMode.GAME_WON);
        		}else{
        			setState(GameMode.BETWEEN_LEVELS);
        		}
    		}else{
            // After a loss, the player goes back to its start cell and its unfinished path is
            // erased, after a 700 ms pause. The life itself is taken further down, after drawing.
            if(gameMode== GameMode.IN_GAME&&(doLost||doAttact)){
            	sleep(700);
            	userDot.updateCoordinates(blockX/2,1, 
        		                fieldCell
        		                );
            	userDot.clearPath(fieldCell);
            }
            // A fill is skipped while doAttact is set, and doFill stays set until a frame without
            // doAttact applies it.
            if(gameMode== GameMode.IN_GAME&&doFill&&!doAttact){   
           	 	int tmpCount=getFilledCount();
            	// Fills start from the four neighbours of every cell in turnPath. tryFillArray
            	// leaves filled and path cells alone, so an area already filled from one neighbour
            	// is not filled again, and a region holding an inside enemy stays empty.
            	for(int k=0;k<userDot.turnPath.size();k++){
			          
            		tryFillArray(userDot.turnPath.get(k).posX+1,userDot.turnPath.get(k).posY);
            		tryFillArray(userDot.turnPath.get(k).posX-1,userDot.turnPath.get(k).posY);
            		tryFillArray(userDot.turnPath.get(k).posX,userDot.turnPath.get(k).posY+1);
            		tryFillArray(userDot.turnPath.get(k).posX,userDot.turnPath.get(k).posY-1);
            	}
            	doFill=false;
	          	userDot.pathFill(fieldCell);
	          	userDot.clearPath(fieldCell);
	            int tmpCount2=getFilledCount();
	            // The score counts only the cells this capture added, the difference between the
	            // interior filled counts before and after. For example, 60 new cells give
	            // countScore(60) = 50*1 + 10*2 = 70.
	            currScore+=countScore(tmpCount2-tmpCount);
	            currPercent=getPercent();
				// Only interior cells get their paint refreshed; the border paints set in
				// startLevel stay as they are.
				for (int i = 0; i < blockX; i++) {
					for (int j = 0; j < blockY; j++) {
						if (i > 1 && i < blockX - 2 && j > 1 && j < blockY - 2) {
							fieldCell[i][j].updatePaint(mContext);
						}
					}
				}
            }            	               
        
        
     		
                // Clearing and drawing happen only if no mode change occurred earlier in this
                // frame.
                if (gameMode == GameMode.IN_GAME) {
                	canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                }
                
        	    if (gameMode == GameMode.IN_GAME) {
        	    	drawTextHeader(canvas);
        	    }
        	    
        	    if (gameMode == GameMode.IN_GAME) {
        	    	drawLives(canvas);
        	    }
        	    
        	    if (gameMode == GameMode.IN_GAME) {
        	    	drawBackground(canvas);
        	    }
        	    
        	    if (gameMode == GameMode.IN_GAME) {
        	    	drawDesk(canvas);
        	    }
                
	            // The life is taken after the reset above, and isGameOver sees the new count at
	            // the start of the next frame.
	            if(doLost||doAttact){	            	
	            	doLost=false;
	            	doAttact=false;
	            	liveCount--;
	            }

	    		// The enemies move before the player, and then the player is drawn first so the
	    		// enemies appear over it.
	    		if (gameMode == GameMode.IN_GAME) {
	    			updateObjects(currLevel);
	    			userDot.moveDot(fieldCell);
        	    }

        	    if (gameMode == GameMode.IN_GAME){
        	    	userDot.drawCell(canvas);
        	    	drawObjects(currLevel,canvas);
        	    }
    		}
    	}
}
	
	/**
	 * Pays per cell in tiers by the cell's position within this capture: cells 1 to 50 earn 1, 51
	 * to 250 earn 2, 251 to 500 earn 3, 501 to 1000 earn 5, and beyond 1000 earn 7. For example,
	 * 300 cells give 50 + 400 + 150 = 600. A zero or negative count gives 0.
	 */
	private int countScore(int cellCount){
		float score=0;
		for(int i=1;i<=cellCount;i++){
			if(i<=50){
				score+=1;
			}else if(i>50&&i<=250){
				score+=2;
			}else if(i>250&&i<=500){
				score+=3;
			}else if(i>500&&i<=1000){
				score+=5;
			}else if(i>1000){
				score+=7;
			}
		}
		return (int) score;
	}
	
	/**
	 * Counts filled cells only in the 52 by 32 interior, so the border adds nothing to the score
	 * or the percent.
	 */
	private int getFilledCount(){
		int count=0;
		for(int ix=2;ix<blockX-2;ix++){
			for(int iy=2;iy<blockY-2;iy++){				
				if(fieldCell[ix][iy].filled)
					count++;				
			}
		}
		return count;
	}
	
	/**
	 * The result is truncated to an integer. For example, 1247 of 1664 cells is 74.94%, reported
	 * as 74, so the level is not yet over.
	 */
	private int getPercent(){
		int result=0;
		int count=getFilledCount();
		float pr=(blockX-4)*(blockY-4);
		result=(int) ((count/pr)*100);
		return result;
	}
	
	private boolean isLevelOver(){
		if(currPercent>=PERCENT_OVER){
			return true;
		}else
		return false;
	}
	
	private int getScore(){
		return 0;
	}
	
    /**
     * Flood fills from (x, y), depth first with an explicit stack, over cells that are neither
     * filled nor on the path; cells outside the grid are dropped through Cell.isLegal. A cell is
     * marked filled when it is reached, which also keeps it from being processed twice. If the
     * region contains an inside enemy, every cell this call filled is unmarked and the search
     * stops. A region is therefore either filled whole or, once an enemy is met, not at all.
     */
    public void tryFillArray(int x, int y) {
        final Stack<ArrayCoord> stack = new Stack<ArrayCoord>();
        final Set<ArrayCoord> closed = new HashSet<ArrayCoord>();
        ArrayList<ArrayCoord> filledList = new ArrayList<ArrayCoord>();
        
        ArrayCoord startPixel = new ArrayCoord(x,y);
        stack.push(startPixel);

        while (!stack.empty()) {
            ArrayCoord pixel = stack.pop();
            
            if (!Cell.isLegal(fieldCell, pixel.posX, pixel.posY)) {
                continue;
            }
            if (fieldCell[pixel.posX][pixel.posY].filled == false
            		&&fieldCell[pixel.posX][pixel.posY].path==false) {
            	
            	// Only an inside enemy blocks the fill; isEnemyInCell ignores outside enemies.
            	if(!isEnemyInCell(pixel.posX,pixel.posY,currLevel)){
					fieldCell[pixel.posX][pixel.posY].filled=true;
				    filledList.add( new ArrayCoord(pixel.posX, pixel.posY));
	                stack.push(new ArrayCoord(pixel.posX - 1, pixel.posY));
	                stack.push(new ArrayCoord(pixel.posX + 1, pixel.posY));
	                stack.push(new ArrayCoord(pixel.posX, pixel.posY - 1));
	                stack.push(new ArrayCoord(pixel.posX, pixel.posY + 1));
				}else{
					// an enemy is inside this area: undo the fill
					for(int i=0;i<filledList.size();i++){
						fieldCell[filledList.get(i).posX][filledList.get(i).posY]
								.filled = false;
					}
					break;
				}
            }
        }
    }
	
	/**
	 * Returns true if some ENEMY_INSIDE dot of the level currently occupies cell (x, y); outside
	 * enemies never match.
	 */
	private boolean isEnemyInCell(int x,int y,int level){
		boolean resutl=false;
		for(int i=0;i<levelParam.get(level).size();i++){    		
			if(levelDots.get(i).posX==x&&levelDots.get(i).posY==y&&
					levelDots.get(i).dotType==DotType.ENEMY_INSIDE){
				resutl=true;
				break;
			}
		}
		return resutl;
	}
	
	/**
	 * Draws one copy of cache per remaining life, each blockSize pixels square, in a row starting
	 * 380 pixels right of scoreTextX with its bottom on the text baseline. For example, blockSize
	 * 12 and 3 lives cover offsets 380 to 416.
	 */
	private void drawLives(Canvas canvas){
		for(int i=0;i<liveCount;i++){
			canvas.drawBitmap(cache, null, new Rect(scoreTextX+380+(blockSize*i),
					scoreTextY-blockSize,scoreTextX+380+blockSize+(blockSize*i),scoreTextY), null);
		}
	}
	
	/**
	 * Returns true when the player has a movePath and some inside enemy stands on a cell marked as
	 * path; outside enemies are never counted.
	 */
	private boolean isAttack(int level){
    	if(userDot.movePath!=null){
    	    for(int i=0;i<levelParam.get(level).size();i++){
    	    		if(			(
    	    						fieldCell[levelDots.get(i).posX][levelDots.get(i).posY].path
    	    				&&	levelDots.get(i).dotType==DotType.ENEMY_INSIDE
    	    				)
    	    			
    	    			|| ( 	fieldCell[levelDots.get(i).posX][levelDots.get(i).posY].path
    	    					&& 
    	    						levelDots.get(i).dotType==DotType.ENEMY_INSIDE
    	    					)
    	    			){
    	    				return true;
    	    		}
    	    	
    	    }    		
    		return false;
    	}else
    		return false;
    }
    
	/**
	 * Each pass locks the canvas, draws one frame under the holder's lock and posts it. Any
	 * exception, including an interrupted sleep in drawAll, is swallowed and the loop continues
	 * while mRunning is true. A null canvas is never posted.
	 */
	@Override
    public void run() {
        while (mRunning) {
        	Canvas c = null;
        	try{
        		// Lock the surface to begin a draw set
        		c = deskSurfaceHolder.lockCanvas();
        		synchronized(deskSurfaceHolder){
            	drawAll(c);
                
            }
        	} catch (Exception e) {
            } finally {
                if (c != null) {
                    // After finishing our draws, unlock the surface.  Make sure this
                    // is run even if an exception occurs above.
                	deskSurfaceHolder.unlockCanvasAndPost(c);
                }
            }
        }
        
    }
	
    /**
     * Only in IN_GAME does this map the D-pad to player directions, with the centre key meaning
     * stop. Any other key or mode returns false, leaving the event to the caller.
     */
    public boolean doKeyDown(int keyCode) {
        boolean handled = false;
        switch(gameMode){
        	case IN_GAME:
        		switch(keyCode){
				case KeyEvent.KEYCODE_DPAD_UP:
					userDot.setDirection(UserDot.Direction.UP);		            
		            handled=true;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					userDot.setDirection(UserDot.Direction.DOWN);		            
		            handled=true;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					userDot.setDirection(UserDot.Direction.LEFT);		            
		            handled=true;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					userDot.setDirection(UserDot.Direction.RIGHT);		            
		            handled=true;
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
					userDot.setDirection(UserDot.Direction.STOP);		            
		            handled=true;
					break;
        		}

        		break;
        }
        
        return handled;
    }
    
   	/**
   	 * Must not be called on the last level: from currLevel 9 it would ask for level 10, which is
   	 * beyond levelParam.
   	 */
   	public void nextLevel(){
   		int newLevel=currLevel +1;
   		startLevel( newLevel);
    }

    public void nextLevel(int level){
   		startLevel(level);
    }
    
	/**
	 * Reads one gesture from ACTION_DOWN to ACTION_UP, and only the longer axis of the movement
	 * counts. For example, a drag of +40, -10 pixels picks RIGHT, while +10, -12 picks the
	 * vertical axis and, being short, STOP. Other actions are ignored, gameMode is not checked,
	 * and the method always returns true.
	 */
	public boolean doTouch(MotionEvent event) {
		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
    		moStartX= (int)event.getX();
    		moStartY= (int)event.getY();
    		break;
		case MotionEvent.ACTION_UP:
    		moStopX= (int)event.getX();
    		moStopY= (int)event.getY();
    		deltaX=moStopX-moStartX;
    		deltaY=moStopY-moStartY;
    		// a swipe shorter than 15 pixels stops the dot
    		if (Math.abs(deltaX) > Math.abs(deltaY) ){
                  if ( Math.abs(deltaX) > 15 ){
                    if ( deltaX > 0 ){
                    	userDot.setDirection(UserDot.Direction.RIGHT);
                    }else{
                    	userDot.setDirection(UserDot.Direction.LEFT);
                    }
                  }else{
                	userDot.setDirection(UserDot.Direction.STOP);
                  }
              }else{
                  if ( Math.abs(deltaY) > 15 ){
                      if ( deltaY > 0 ){
                    	userDot.setDirection(UserDot.Direction.DOWN);
                      }else{
                    	userDot.setDirection(UserDot.Direction.UP);
                      }
                  }else{
                	userDot.setDirection(UserDot.Direction.STOP);
                  }
              }
    		break;
		}
        try{
        	// Briefly pauses the calling thread after each event; an interruption is ignored.
        	sleep(1);
        }catch(InterruptedException e){}
		return true;
	}
			
}
