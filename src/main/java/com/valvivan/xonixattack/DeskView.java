/*
 * Hosts the game surface and relays input and lifecycle events to a DeskManager it creates. Touch
 * and key events go to deskManager, and messages sent back through a Handler carry a text and two
 * visibility codes that update the centre text view and the ad banner. The text, logo, score and
 * banner views are injected by setters and must be set before the manager posts messages or the
 * button is clicked. Clicking the centre text advances the game according to deskManager.gameMode.
 */
package com.valvivan.xonixattack;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

public class DeskView extends SurfaceView implements SurfaceHolder.Callback, View.OnClickListener,AdView.AdListener
{
 static String TAG = "DSKW";
 private final boolean SHOW_AD = true;
 private TextView middleText;
 public MobclixMMABannerXLAdView mAdBanner;
 public ImageView logoView;
 private SurfaceHolder mSurfaceHolder;
 public DeskManager deskManager;
 
 public DeskView(Context context, AttributeSet attrs)  
 {   
  super(context,attrs);  
    mSurfaceHolder = getHolder();
    mSurfaceHolder.addCallback(this);
    // The Handler belongs to the thread constructing the view, so handleMessage changes views
    // there; the bundle keys adviz and viz hold View visibility constants, and txt holds the label
    // text.
    deskManager = new DeskManager(mSurfaceHolder, context, new Handler()
    {
       @Override
       public void handleMessage(Message m)
       {
       	m.getData().getBoolean("adrot");
        	mAdBanner.setVisibility(m.getData().getInt("adviz"));
		    middleText.setEnabled(true);
        middleText.setVisibility(m.getData().getInt("viz"));
		    middleText.setText(m.getData().getString("txt"));
       }
    });
     setFocusable(true);
  }

public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {}
public boolean onKeyDown(int keyCode, KeyEvent event) {return deskManager.doKeyDown(keyCode);}
/**
 * Sleeps the UI thread 16 ms before passing each touch on, which spaces out the move events
 * reaching the manager.
 */
public boolean onTouchEvent (MotionEvent e){ try {Thread.sleep(16);} catch(InterruptedException ex){} return deskManager.doTouch(e);}

public void surfaceCreated(SurfaceHolder holder)      
{
	// mRestarting is set by the activity's onPause; on return only the running flag is restored,
	// so setSize and start run only on the first surface creation.
	if (deskManager.mRestarting == true){deskManager.mRestarting = false; deskManager.setRunning(true);}
	else
	{
		deskManager.setRunning(true);
		deskManager.setSize(getWidth(), getHeight());
		deskManager.start();
	}            	
}
public void setTextView(TextView tv){middleText=tv;}
public void setLogoView(ImageView img){logoView = img;}
public void setAdmobView(MobclixMMABannerXLAdView ad){mAdBanner=ad;}
public void setTextViewListener(){middleText.setOnClickListener(this);}
public TextView getTextView(){return middleText;}
public void setScoreTextView(TextView tv){hScoreText = tv;}
private TextView hScoreText;
public void surfaceDestroyed(SurfaceHolder surfaceHolder) {}

// listener below
public void onClick(View v)
{	
	if (R.id.nextbutton == v.getId())
	{
		// Every click on the centre text hides the logo, score and banner and requests a fresh ad,
		// whatever the mode.
		logoView.setVisibility(View.INVISIBLE);
		hScoreText.setVisibility(View.INVISIBLE);
		mAdBanner.setVisibility(View.INVISIBLE);
		mAdBanner.getAd();
		switch (deskManager.gameMode)
		{
	        case START_GAME: v.setVisibility(View.INVISIBLE);
						  v.setEnabled(false);
						  deskManager.startLevel(0);
						  break;
		    case BETWEEN_LEVELS: v.setVisibility(View.INVISIBLE);
		    					  v.setEnabled(false);
		    					  deskManager.nextLevel();
		    					  break;
		    case GAME_OVER: v.setVisibility(View.INVISIBLE);
					  v.setEnabled(false);
					  // Restarting after a loss or a win is done while holding the lock on
					  // deskManager's surface holder.
					  synchronized (deskManager.deskSurfaceHolder){
						  deskManager.startLevel(0);
						  }
						  break;
		    // From pause the click only resumes play; the level keeps its state.
		    case GAME_PAUSED: v.setVisibility(View.INVISIBLE);
					  v.setEnabled(false);
					  deskManager.setState(DeskManager.GameMode.IN_GAME);
				      break;
		    case GAME_WON: v.setVisibility(View.INVISIBLE);
						  v.setEnabled(false);
						  synchronized (deskManager.deskSurfaceHolder){deskManager.startLevel(0);}
						  break;
		    default: break;
		}
	}
}

//listener admob
public void onNewAd() {}
public void onReceiveAd(AdView adView) {
	if (adView.getVisibility() == View.INVISIBLE){
	}
}
public void onFailedToReceiveAd(AdView adView){}

}
