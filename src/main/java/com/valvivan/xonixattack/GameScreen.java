/*
 * Activity that inflates the layout, wires its text, score, logo and ad views into the DeskView,
 * and maps lifecycle and menu events onto deskManager's game mode. The high score is read from
 * private preferences under the key highscore at creation, and again when the high-score menu item
 * is picked. Leaving the activity pauses a running game and marks the manager as restarting, and
 * returning resumes a paused game. Opening the options menu pauses any game not at the start
 * screen, and the pause item toggles between IN_GAME and GAME_PAUSED.
 */
package com.valvivan.xonixattack;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

public class GameScreen extends Activity	{
	private DeskView deskView;
	
	//настройки
	private final boolean SHOW_AD = true;
	public TextView textView;
	public TextView scoreTextView;
	public ImageView logoView;
	public MobclixMMABannerXLAdView adBanner;	
	public static final String PREFS = "XonixPrefs";
	int hScore=0;
	
	private Menu theMenu;
	private final String mFontPath="fonts/CHECKBK0.TTF";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		//определяем поведение окна
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Typeface mFace = Typeface.createFromAsset(this.getAssets(), mFontPath);
		
		SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
		hScore = settings.getInt("highscore", 0);
		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		setContentView(R.layout.main);
		deskView = (DeskView) findViewById(R.id.xonixview);	
		textView=(TextView) findViewById(R.id.nextbutton);
		textView.setTypeface(mFace);
		
		scoreTextView= (TextView) findViewById(R.id.scoretext);		
		scoreTextView.setTypeface(mFace);
		scoreTextView.setText(getResources().getString(R.string.score_text)+hScore);
		deskView.setTextView(textView);
		deskView.setScoreTextView(scoreTextView);
		// Must follow setTextView, since the listener is attached to the view stored there.
		deskView.setTextViewListener();
		logoView = (ImageView) findViewById(R.id.logo);
		deskView.setLogoView(logoView);
		adBanner = (MobclixMMABannerXLAdView) findViewById(R.id.banner_adview);
		adBanner.setVisibility(View.INVISIBLE);
		adBanner.getAd();
		deskView.setAdmobView(adBanner);
	}
	@Override
	protected void onPause(){
							if (deskView.deskManager.gameMode == DeskManager.GameMode.IN_GAME) 
									 deskView.deskManager.setState (DeskManager.GameMode.GAME_PAUSED);
							// Tells DeskView.surfaceCreated that the surface is being recreated,
							// so it resumes the manager instead of starting it again.
							deskView.deskManager.mRestarting = true;
							super.onPause();}
	@Override
	protected void onStart(){
							 super.onStart();}	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Any paused game resumes here, including one paused from the menu before leaving.
		if (deskView.deskManager.gameMode == DeskManager.GameMode.GAME_PAUSED)
				deskView.deskManager.setState (DeskManager.GameMode.IN_GAME); 
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        theMenu=menu;
        MenuInflater inflater=new MenuInflater(getApplication());
        inflater.inflate(R.menu.mainmenu, menu);
        if(deskView.deskManager.gameMode==DeskManager.GameMode.IN_GAME)
                menu.findItem(R.id.m_pause).setTitle(R.string.menu_pausegame);
        if(deskView.deskManager.gameMode==DeskManager.GameMode.GAME_PAUSED)
                menu.findItem(R.id.m_pause).setTitle(R.string.menu_unpausegame);
		return (super.onCreateOptionsMenu(menu));
    }
    
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		// Opening the menu pauses the game in every mode but START_GAME, and the pause item's
		// title is then set from the resulting mode.
		if (deskView.deskManager.gameMode!=DeskManager.GameMode.START_GAME) deskView.deskManager.setState(DeskManager.GameMode.GAME_PAUSED);
		if(deskView.deskManager.gameMode==DeskManager.GameMode.IN_GAME) menu.findItem(R.id.m_pause).setTitle(R.string.menu_pausegame);
        if(deskView.deskManager.gameMode==DeskManager.GameMode.GAME_PAUSED) menu.findItem(R.id.m_pause).setTitle(R.string.menu_unpausegame);
        return(true);
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		// applyMenuChoice returns true for every item, so the superclass handler is never reached.
		return(applyMenuChoice(item) ||
				super.onOptionsItemSelected(item));
	}
	private boolean applyMenuChoice(MenuItem item)
	{
		switch (item.getItemId())
		{
			case (R.id.m_newgame): deskView.deskManager.startLevel(0); break;
			// The title is updated before the mode changes and names the action the next press
			// will take.
			case (R.id.m_pause): if(deskView.deskManager.gameMode==DeskManager.GameMode.IN_GAME)
			{item.setTitle(deskView.deskManager.mContext.getResources().getString(R.string.menu_unpausegame));
			 deskView.deskManager.setState (DeskManager.GameMode.GAME_PAUSED);
			 break;}
			 else
			 if(deskView.deskManager.gameMode == DeskManager.GameMode.GAME_PAUSED)
			 {item.setTitle(deskView.deskManager.mContext.getResources().getString(R.string.menu_pausegame));
			 deskView.deskManager.setState (DeskManager.GameMode.IN_GAME);
			 break;}
			 break;
			case (R.id.highscore):
				SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
				hScore = settings.getInt("highscore", 0);
				// Concatenating with an empty string turns the int into the toast text.
				Toast.makeText(this, ""+hScore, Toast.LENGTH_LONG).show(); break;
			default: break;
		}
		return(true);
	}
}
