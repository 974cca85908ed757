/*
 * A flashlight screen: on devices with a camera flash it drives the flash in torch mode, and
 * without one it shows a full-screen view at full brightness under a wake lock. Tapping the
 * background toggles the light, and the options menu starts an SOS or auto-blink mode on a worker
 * thread that calls turnOnFlash and turnOffFlash, which post their work to the UI thread. The
 * worker and the UI share isSOSRunning, isAutoRunning and modeThread, and makeAllOFF clears the
 * flags so a loop ends. The camera is opened in onCreate and onStart and released in onStop, while
 * onResume and onPause switch the light and wake lock. One ad is requested into the ad frame at
 * creation.
 */
package com.tellenex.glowtorch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import mobi.vserv.android.ads.AdLoadCallback;
import mobi.vserv.android.ads.ViewNotEmptyException;
import mobi.vserv.android.ads.VservAd;
import mobi.vserv.android.ads.VservManager;

public class MainActivity extends Activity {
  String YOUR_ZONE_ID ="YOUR_ZONE_ID";
  TextView tvStatus;
  Handler handler=new Handler();
  /**
   * Set by the SOS menu item and cleared by makeAllOFF; the SOS loop and flashSOSLight poll it to
   * stop.
   */
  boolean isSOSRunning=false;
  boolean isAutoRunning=false;
  // The latest mode's thread. An older one that wakes after its mode was chosen off and on again
  // ends instead of driving the light beside it.
  Thread modeThread;
  MediaPlayer mp;
  private static final String TAG = "Flashlight";
  VservManager manager;
  private  FrameLayout adView ;
  
  /**
   * Each pass blinks three short (500 ms on), three long (1500 ms on) and three short again, each
   * followed by 500 ms off, with 500 ms gaps around the groups: 6×1000 + 3×2000 + 4×500 = 14000 ms
   * per full pass.
   */
  Runnable sos=new Runnable() {
    public void run() {
      try {
        // Checking thread identity makes an older SOS thread exit once a newer mode thread has
        // replaced it, even if the flag is true again.
        while(isSOSRunning && Thread.currentThread()==modeThread)
        {
          Thread.sleep(500);
          flashSOSLight(500, 500);
          flashSOSLight(500, 500);
          flashSOSLight(500, 500);
          Thread.sleep(500);
          flashSOSLight(1500, 500);
          flashSOSLight(1500, 500);
          flashSOSLight(1500, 500);    
          Thread.sleep(500);
          flashSOSLight(500, 500);
          flashSOSLight(500, 500);
          flashSOSLight(500, 500);  
          Thread.sleep(500);
        }
      } 
      catch (Exception e) 
      {
      }
    }
  };
  
  
  /**
   * Blinks 500 ms on and 500 ms off, one cycle per second, until the flag clears or a newer thread
   * takes over.
   */
  Runnable auto=new Runnable() {
    public void run() {
      try {
        while(isAutoRunning && Thread.currentThread()==modeThread)
        {
          flashAUTOLight(500, 500);
        }
      } 
      catch (Exception e) 
      {
      }
    }
  };
  
  

  private Camera camera;
  /**
   * Written only inside the UI-thread runnables of turnOnFlash and turnOffFlash; both methods
   * check it first, so a call that matches the current state does nothing.
   */
  private boolean isFlashOn;
  private boolean hasFlash;
  /**
   * Filled by getCamera; turnOnFlash and turnOffFlash return early while it is null and refetch it
   * from the camera before each change.
   */
  Camera.Parameters params;


  private PowerManager.WakeLock mWakeLock;
  private boolean mWakeLockLocked = false;
  /**
   * System brightness at creation, or -1 if the setting is absent; wakeUnlock writes it back.
   */
  int originalBrightNess;

  @Override
  protected void onCreate(final Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main_btn);
    tvStatus=findViewById(R.id.status);
    adView = findViewById(R.id.vserv);
    // Chooses camera torch versus screen torch for every later method.
    hasFlash =
        getApplicationContext().getPackageManager().hasSystemFeature(
            PackageManager.FEATURE_CAMERA_FLASH);

    findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) 
      {
        // Stops any running mode first so its thread does not switch the light again right after
        // the manual toggle.
        makeAllOFF();
        if (isFlashOn) 
        {
          turnOffFlash();
        }
        else
        {
          turnOnFlash();
        }
      }
    });
    
    if (hasFlash) 
    {
      getCamera();
      // isFlashOn is still false here, so this shows the off image.
      toggleButtonImage();
    }

    originalBrightNess=
        android.provider.Settings.System.getInt(getContentResolver(),
            android.provider.Settings.System.SCREEN_BRIGHTNESS, -1);
    if (!(hasFlash)) 
    {
      // Created only without a flash; wakeLock and wakeUnlock are only called in that case, so
      // mWakeLock is set whenever they run.
      mWakeLock =
          ((PowerManager) getSystemService(Context.POWER_SERVICE))
              .newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                  | PowerManager.ON_AFTER_RELEASE
                  | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
    }
    
    findViewById(R.id.by).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) 
      {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.torchmaker.example"));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(browserIntent);
      }
    });
   manager = VservManager.getInstance(this);  
   getAD();
  }
  
  
  public void getAD()
  {
    manager.getAd(YOUR_ZONE_ID, new AdLoadCallback() {
        @Override
        public void onLoadSuccess(VservAd adObj) {
            // Clears any earlier ad so the frame is empty before show is called.
            if(adView!=null)
                adView.removeAllViews();
            try {
                      adObj.show(MainActivity.this, adView);
                  } catch (ViewNotEmptyException e) {
                      e.printStackTrace();
                  }
              catch (Exception e) {
            }
        }

        @Override
        public void onNoFill() {
        }

        @Override
        public void onLoadFailure() {
        }

    });
  }

  private void getCamera() {
    // Opens only when no camera is held; if opening fails, camera stays null and the torch methods
    // do nothing.
    if (camera == null) {
      try {
        camera = Camera.open();
        params = camera.getParameters();
      } catch (RuntimeException e) {
        Log.e("Camera Error. Failed to Open. Error: ", e.getMessage());
      }
    }
  }

  private void turnOnFlash()
  {
    if (!isFlashOn)
    {
      // Called before the state flips, so playSound still sees the light as off and picks the on
      // sound.
      playSound();

      // Mode threads call this too, and views and the camera are changed on the UI thread; from
      // the UI thread it runs at once.
      runOnUiThread(new Runnable() {
        public void run()
        {
          if(hasFlash)
          {
            if (camera == null || params == null) {
              return;
            }

            params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);
            camera.startPreview();
            isFlashOn = true;

            toggleButtonImage();
          }
          else
          {
            // Tapping the screen torch stops any mode and turns it off, since it covers the
            // background button.
            findViewById(R.id.screenTorch).setVisibility(View.VISIBLE);
            findViewById(R.id.screenTorch).setOnClickListener(new View.OnClickListener() {
              public void onClick(View view)
              {
                makeAllOFF();
                turnOffFlash();
              }
            });
          }
          isFlashOn = true;
        }
      });
    }
  }

  private void turnOffFlash()
  {
    if (isFlashOn)
    {
      playSound();

      runOnUiThread(new Runnable() {
        public void run()
        {
          // Cleared before the early return, so the state reads off even when no camera is open.
          isFlashOn = false;

          if(hasFlash)
          {
            if (camera == null || params == null) {
              return;
            }
            params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            camera.stopPreview();

            toggleButtonImage();
          }
          else
          {
            findViewById(R.id.screenTorch).setVisibility(View.GONE);
          }
        }
      });
    }
  }

  /**
   * Picks the sound from the current state and creates a new player each call, released when
   * playback completes.
   */
  private void playSound() {
    if (isFlashOn) {
      mp = MediaPlayer.create(MainActivity.this, R.raw.light_switch_off);
    } else {
      mp = MediaPlayer.create(MainActivity.this, R.raw.light_switch_on);
    }
    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        mp.release();
      }
    });

    mp.start();
  }

  private void toggleButtonImage() {
    if (isFlashOn) {
      findViewById(R.id.background).setBackgroundResource(R.drawable.on);
    } else {
      findViewById(R.id.background).setBackgroundResource(R.drawable.off);
    }
  }
  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onDestroy()
   */
  @Override
  protected void onDestroy(){
    super.onDestroy();
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onPause()
   */
  @Override
  protected void onPause(){
    super.onPause();
    // Stops modes and the light when leaving the screen; the screen variant also drops the wake
    // lock.
    makeAllOFF();
    turnOffFlash();
    if(!hasFlash)
    {
      wakeUnlock();
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onRestart()
   */
  @Override
  protected void onRestart(){
    super.onRestart();
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onResume()
   */
  @Override
  protected void onResume(){
    super.onResume();
    // Lights the flash each time the screen comes to the front.
    if (hasFlash && !isFlashOn)
    {
      turnOnFlash();
    }

    if(!hasFlash)
    {
      wakeLock();
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onStart()
   */
  @Override
  protected void onStart(){
    super.onStart();
    if(hasFlash)
    {
      // Reopens the camera released in onStop when the screen returns.
      getCamera();
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onStop()
   */
  @Override
  protected void onStop(){
    super.onStop();
    // Setting camera to null lets getCamera open it again in onStart.
    if (hasFlash && camera!=null) {
      camera.release();
      camera = null;
    }
  }

  /* (non-Javadoc)
 * @see android.app.Activity#onBackPressed()
 */
@Override
public void onBackPressed() {
	finish();
	super.onBackPressed();
}
@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

	  	// Rebuilt each time the menu is shown so labels match the running mode; id 0 is SOS and id
	  	// 1 is auto, as handled in onOptionsItemSelected.
	  	menu.clear();

		if(isSOSRunning)
		{
			menu.add(0,0,0,"SOS off");
		}
		else
		{
			menu.add(0,0,0,"SOS");
		}

		if(isAutoRunning)
		{
			menu.add(0,1,0,"Auto flash off"); 	
		}
		else
		{
			menu.add(0,1,0,"Auto flash"); 	
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
  @Override
  public boolean onCreateOptionsMenu(Menu menu) { 
    return super.onCreateOptionsMenu(menu);
  } 
  
  /**
   * Only clears flags and status text; a running mode thread notices after its current sleep and
   * turns the light off if it is still the current thread.
   */
  void makeAllOFF()
  {
    isSOSRunning=false ;  
    isAutoRunning=false;
    tvStatus.setText("");
  }
  /**
   * One blink; sleeps are skipped once the mode is cleared, and the light is turned off only by
   * the current thread, so a stale thread cannot switch off a newer mode's flash.
   */
  void flashSOSLight(int showTime,int waitTime) 
  {
    try 
    {
      if(isSOSRunning && Thread.currentThread()==modeThread)
      {
        
        turnOnFlash();
        if(isSOSRunning)
          Thread.sleep(showTime);
        if(Thread.currentThread()==modeThread)
          turnOffFlash();
        if(isSOSRunning)
          Thread.sleep(waitTime);
      }
    } 
    catch (Exception e) 
    {
    }
  }
  
  void flashAUTOLight(int showTime,int waitTime)
  {
    try 
    {
      // Entry checks only the flag; the auto loop's condition checks thread identity.
      if(isAutoRunning)
      {
        turnOnFlash();
        if(isAutoRunning)
          Thread.sleep(showTime);
        if(Thread.currentThread()==modeThread)
          turnOffFlash();
        if(isAutoRunning)
          Thread.sleep(waitTime);
      }
    } 
    catch (Exception e) 
    {
    }
  }

  @Override
public boolean onOptionsItemSelected(MenuItem item) {
	         
	       
	        switch(item.getItemId())
	        {
	        case(0):
	        	if(isSOSRunning)
	        	{
	        		makeAllOFF();
	        		
	        		
	        	}
	        	else
	        	{
	        		// Ends the other mode first; assigning a new modeThread makes any older thread
	        		// exit its loop.
	        		makeAllOFF();
	        		isSOSRunning=true;
	        		tvStatus.setText("SOS");
	        		modeThread=new Thread(sos);
	        		modeThread.start();
	        	
	        	   
	        	}
	        	break;
	        case(1):
	        	if(isAutoRunning)
	        	{
	        		makeAllOFF();
	        		
	        	}
	        	else
	        	{
	        		makeAllOFF();
	        		tvStatus.setText("Auto");
	        		isAutoRunning=true;
	        		modeThread=new Thread(auto);
	        		modeThread.start();
	        		
	        	}
	        	break;
	            
	        }
	         
	        return super.onOptionsItemSelected(item); 
	    }
 
  /**
   * The mWakeLockLocked guard keeps repeated onResume calls from acquiring twice; brightness goes
   * to 255 in system settings and to full for this window.
   */
  private void wakeLock() {
    if (mWakeLockLocked) {
      return;
    }

    Log.d(TAG, "WakeLock: locking");
    mWakeLock.acquire();
    mWakeLockLocked = true;

    Settings.System.putInt(getContentResolver(),
        Settings.System.SCREEN_BRIGHTNESS, 255);
    WindowManager.LayoutParams lp = getWindow().getAttributes();
    lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
    getWindow().setAttributes(lp);
  }

  private void wakeUnlock() {
    if (!mWakeLockLocked) {
      return;
    }
    Log.d(TAG, "WakeLock: unlocking");
    mWakeLock.release();
    // The guard in this method relies on this flag, so release happens at most once per acquire.
    mWakeLockLocked = false;

    // Restore the brightness to its original value.
    Settings.System.putInt(getContentResolver(),
        Settings.System.SCREEN_BRIGHTNESS, originalBrightNess);
  }
}
