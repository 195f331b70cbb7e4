/*
 * Shows a three-page intro that the user swipes through, with dot indicators and a button on the
 * last page that leaves the intro. The first two pages are plain images and the third is inflated
 * from a layout holding the button. Touch events go to a GestureDetector, whose onFling moves the
 * ViewFlipper and updates the page index i and the dots. goHome compares the stored intro version
 * with the app's version code and decides which screens to open. It then stores the current
 * version and closes this screen.
 */
package com.norvitia.traffic.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.base.MainActivityGroup;
import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.util.ApplicationUtil;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.util.Util;

public class IntroductionActivity extends BaseActivity implements GestureDetector.OnGestureListener {
	
	private Context mContext;
    private ViewFlipper flipper;
    private GestureDetector detector;
    /**
     * The fling thresholds are 100 pixels of horizontal travel and 100 pixels per second of
     * horizontal speed; both must be exceeded.
     */
    private static final int FLING_MIN_DISTANCE = 100;
    private static final int FLING_MIN_VELOCITY = 100;
    
    private SharedPreferences.Editor introdeditor = null;
    
    /**
     * A process-wide static flag, set by goHome only when the intro runs for a new version and a
     * login email is already stored.
     */
    public static Boolean needShowHomeMask = false;
    
    ImageView[] iamges = new ImageView[3];
    /**
     * The index of the page on show, kept between 0 and 2 by onFling; it must track the flipper's
     * own position, since the two are changed together.
     */
    int i = 0;

    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.introduction);
        
        introdeditor = getSharedPreferences("introduction", MODE_PRIVATE).edit();
        iamges[0] = (ImageView) findViewById(R.id.imageview1);
        iamges[1] = (ImageView) findViewById(R.id.imageview2);
        iamges[2] = (ImageView) findViewById(R.id.imageview3);
        
        detector = new GestureDetector(this);
        flipper = (ViewFlipper) findViewById(R.id.flipper_introduction);
        // The order pages are added in fixes their order on screen, so the button page must stay
        // last for i equal to 2 to match it.
        flipper.addView(addImageView(R.drawable.help_1));        
        flipper.addView(addImageView(R.drawable.help_2));
        flipper.addView(addView());
        
        // getActionBar exists only from API 11, hence the version check and the NewApi
        // suppression.
        if (Build.VERSION.SDK_INT >= 11) {
        	ActionBar actionBar = super.getActionBar();
	        if (actionBar != null) {
	            actionBar.hide();
	        }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Page statistics calls in onResume and onPause must stay paired.
        StatService.onResume(this);
    }    
    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
    
    public void goHome() {
    	LoginManager loginManager = new LoginManager(mContext);
    	
    	// Defaults to 0 when nothing is stored yet, so a first run never matches a real version
    	// code and goes into the branch below.
    	int oldVersion = SharePreferencesSettings.getIntValue(mContext, "app_introd_flag", 0);
    	int currentVersion = ApplicationUtil.getVersionCode(mContext);
    	if (oldVersion != currentVersion) {
    		Intent intent = new Intent(this, MainActivityGroup.class);
        	startActivity(intent);
    		
    		// With no stored login email, the login screen opens on top of the main screen with
    		// action code 3 as an extra; otherwise only the mask flag is set.
    		if (Util.isStringEmpty(loginManager.getLoginEmail())) {
    			Intent intent1 = new Intent();
                intent1.setClass(mContext, LoginActivity.class);               
                intent1.putExtra("com.norvitia.traffic.actionAfterLogin", 3);
                startActivity(intent1);    			
    		} else {
    			needShowHomeMask = true;
    		}    		
    	}
        
        // The current version is stored on both paths, so the next call to goHome finds the
        // versions equal and opens nothing before finishing.
        SharePreferencesSettings.setIntValue(mContext, "app_introd_flag", ApplicationUtil.getVersionCode(mContext));
        finish();
    }
    
    private View addImageView(int id) {
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundResource(id);
        return imageView;
    }
    
    @Override  
    public boolean onTouchEvent(MotionEvent event) {          
        // Every touch that reaches the activity goes to the detector, and its result is returned
        // as the activity's own.
        return detector.onTouchEvent(event);                           
    }
    
    private View addView() {
        View view = LayoutInflater.from(this).inflate(R.layout.introduction1, null);
        ImageView button = (ImageView) view.findViewById(R.id.introdution_go_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });

        return view;
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }
    
    @Override
    public void onShowPress(MotionEvent e) {

    }
    
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }
    
    @Override
    public void onLongPress(MotionEvent e) {

    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    	// A fling from x 400 to x 250 at 500 px/s moves 150 > 100 to the left and shows the next
    	// page; the same motion on the last page changes nothing but still returns true.
    	boolean result = false;  
        System.out.println("in------------>>>>>>>");  
        if ((e1.getX() - e2.getX()) > FLING_MIN_DISTANCE  
                && Math.abs(velocityX) > FLING_MIN_VELOCITY) {  
            // The bound of 2 stops the index and flipper from moving past the third page; showNext
            // would otherwise wrap to the first.
            if(i < 2)  
            {  
                i++;  
                setImage(i);  
                flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_right_in));  
                flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_left_out));  
                flipper.showNext();  
            }
            result = true;  
        } else if ((e2.getX() - e1.getX()) > FLING_MIN_DISTANCE  
                && Math.abs(velocityX) > FLING_MIN_VELOCITY) {  
            // The bound of 0 stops a rightward fling on the first page from wrapping to the last.
            if(i > 0)  
            {  
                i--;  
                setImage(i);  
                flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_left_in));  
                flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_right_out));  
                flipper.showPrevious();  
            }                  
            result = true;              
        }
        return result;  
    }
    
    
    /**
     * Shows the large dot for page i and small dots for the other two; it assumes exactly three
     * entries in iamges.
     */
    void setImage(int i)  
    {  
        for(int j = 0 ;j < 3 ; j++)  
        {  
            if(j!=i)  
            {  
                iamges[j].setImageResource(R.drawable.point_xiao);  
            }  
            else   
            {  
                iamges[j].setImageResource(R.drawable.point_da);  
            }  
              
        }  
    }
}
