/*
 * Decides how mass storage gets enabled before a share, and asks the user in a small popup when
 * the stored preference gives no answer. shareImage reads the ask-mode preference and either calls
 * SharerFactory straight away or starts this activity with the share arguments as extras. The
 * activity rebuilds the arguments in onCreate, and its buttons forward them to SharerFactory with
 * the UMS check off. Leaving by cancel, back or an outside tap resets the lun to UNUSED.
 */
package os.devwom.usbsharer.sharer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;

import os.devwom.usbsharer.Preferences;
import os.devwom.usbsharer.R;
import os.devwom.utils.myUtils;

public final class UMSActivity extends Activity implements View.OnClickListener {
	private boolean autoUnshare;
    private int nLun;
    private String image;
	private boolean ro;
	private boolean force;
	private String pass;
	private String configName;
	
	/**
	 * Asks only when UMS is off on ICS or later. A stored answer of enableums shares with autoUMS
	 * on, forceshare shares as is, and any other value opens the popup.
	 */
	static void shareImage(final boolean autoUnshare, final Context ctx, final int nlun, final String image, final boolean ro, final boolean force, final String pass, final String configName){
		if(!UMSStatusControler.isUmsEnabled() && Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			String ask=Preferences.getUmsAskMode();
			if(ctx.getString(R.string.enableums).equals(ask)){
				SharerFactory.shareImage(autoUnshare, ctx, nlun, image, ro, force, pass, false, true, configName);
			}else if(ctx.getString(R.string.forceshare).equals(ask)){
				SharerFactory.shareImage(autoUnshare, ctx, nlun, image, ro, force, pass, false, false, configName);
			}else{
				launch(autoUnshare, ctx, nlun, image, ro, force, pass, configName);
			}
		}else{
			SharerFactory.shareImage(autoUnshare, ctx, nlun, image, ro, force, pass, false, false, configName);
		}
	}
	/**
	 * A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
	 */
	private static void launch(final boolean autoUnshare, final Context ctx, final int nlun, final String image, final boolean ro, final boolean force, final String pass, final String configName){
		Intent intent=new Intent(ctx, UMSActivity.class);
		intent.putExtra("AUTOUNSHARE", autoUnshare);
		intent.putExtra("NLUN", nlun);
		intent.putExtra("IMAGE", image);
		intent.putExtra("RO", ro);
		intent.putExtra("FORCE", force);
		intent.putExtra("PASS", pass);
		intent.putExtra("CONFIGNAME", configName);
		if(!(ctx instanceof Activity)){
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}
	
    /**
     * The window flags are set before super.onCreate. NOT_TOUCH_MODAL together with
     * WATCH_OUTSIDE_TOUCH makes taps outside the popup arrive in onTouchEvent as ACTION_OUTSIDE.
     * An intent with no image, or with a negative or missing lun, throws.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        myUtils.showAsPopUp(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        
        super.onCreate(savedInstanceState);
		setContentView(R.layout.ums_activity);	
		
		Intent intent=getIntent();
		if(intent==null){throw new RuntimeException("UX");}
		autoUnshare=intent.getBooleanExtra("AUTOUNSHARE", true);
        nLun=intent.getIntExtra("NLUN", -1);
        if(nLun<0){throw new RuntimeException("UX");}
        image=intent.getStringExtra("IMAGE");
		if(image==null){throw new RuntimeException("UX");}
        ro=intent.getBooleanExtra("RO", true);
		force=intent.getBooleanExtra("FORCE", true);
        pass=intent.getStringExtra("PASS");
        configName=intent.getStringExtra("CONFIGNAME");
        
		findViewById(R.id.enableums).setOnClickListener(this);
		findViewById(R.id.forceshare).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
    }

	/**
	 * With dont_ask_again ticked, the chosen button's string is saved as the ask mode, so
	 * shareImage skips the popup next time. Cancel releases the lun, and every button then closes
	 * the popup.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.enableums:
			if(((CompoundButton)findViewById(R.id.dont_ask_again)).isChecked()){
				Preferences.setUmsAskMode(getString(R.string.enableums));
			}
			SharerFactory.shareImage(autoUnshare, this, nLun, image, ro, force, pass, false, true, configName);
			break;
		case R.id.forceshare:
			if(((CompoundButton)findViewById(R.id.dont_ask_again)).isChecked()){
				Preferences.setUmsAskMode(getString(R.string.forceshare));
			}
			SharerFactory.shareImage(autoUnshare, this, nLun, image, ro, force, pass, false, false, configName);
			break;
		case R.id.cancel:
			LunStatusControler.setLunStatus_UNUSED(nLun);
			break;
		}
		finish();
	}
	
	/**
	 * Backing out shares nothing, so the lun is released.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		LunStatusControler.setLunStatus_UNUSED(nLun);
	}

	/**
	 * A touch outside the popup is treated like cancel.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret;
		if(android.view.MotionEvent.ACTION_OUTSIDE==event.getAction()){
			LunStatusControler.setLunStatus_UNUSED(nLun);
			finish();
			ret=true;
		}else{
			ret=super.onTouchEvent(event);
		}
		return ret;
	}
}
