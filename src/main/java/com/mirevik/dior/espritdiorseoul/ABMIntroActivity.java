package com.mirevik.dior.espritdiorseoul;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings.Secure;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

/**
 * Activité d'intro qui s'affiche pendant 2 secondes.
 * Ensuite passe la main à la classe ABMAccesPrincipal
 */
public class ABMIntroActivity extends Activity {
	
	private static final byte[] SALT = new byte[]{/* SALT_BYTES_PLACEHOLDER */};
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private LicenseCheckerCallback mLicenseCheckerCallback;
    private LicenseChecker mChecker;
	  
    /**
     * Codes compared against errorCode in applicationError.
     */
    private static final int LICENSED = 0x0;
    private static final int NOT_LICENSED = 0x1;
    private static final int LICENSED_OLD_KEY = 0x2;
    private static final int ERROR_NOT_MARKET_MANAGED = 0x3;
    private static final int ERROR_SERVER_FAILURE = 0x4;
    private static final int ERROR_OVER_QUOTA = 0x5;

	/** 
	 * Switch the IN/OUT animation and add a slide transition then goes to next activity (ABMAccesPrincipal)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		ABMUtils.removeStatusBar(this);

		// Call next activity after two seconds
		Handler handler = new Handler();
		// The Handler is created on the main thread, so this Runnable runs there after the delay
		// and may touch views.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ViewAnimator viewAnimator = (ViewAnimator) findViewById(R.id.viewAnimator1);
				// With false, the new child slides in from the right and the old one leaves to the
				// left.
				Animation in = AnimationUtils.makeInAnimation(getApplicationContext(), false);
				Animation out = AnimationUtils.makeOutAnimation(getApplicationContext(), false);
				viewAnimator.setInAnimation(in);
				viewAnimator.setOutAnimation(out);
				// Start the next activity once the out animation is over
				Animation.AnimationListener animListener = new Animation.AnimationListener() {
					// Tied to the out animation, so the next activity starts only after the intro
					// view has slid away.
					public void onAnimationEnd(Animation animation) {
						Intent intent = new Intent(ABMIntroActivity.this, ABMAccesPrincipal.class);
						startActivity(intent);
					}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationStart(Animation animation) {}
				};
				// The listener is set before showNext because showNext starts both animations.
				out.setAnimationListener(animListener);
				viewAnimator.showNext();
			}
		}, 2000); // 2 seconds
		
    	//Authentication server
    	mLicenseCheckerCallback = new LicenseCheckerClass();
        // Create a new LicenseChecker instance
        mChecker = new LicenseChecker(
            this, new ServerManagedPolicy(this,
                new AESObfuscator(SALT, getPackageName(), Secure.ANDROID_ID)),
                    BASE64_PUBLIC_KEY); // Your public licensing key.
        
		doCheck();	    
	}

    @Override
    protected void onDestroy() {
      super.onDestroy();
      // Releases the checker's resources; mChecker must already have been set in onCreate.
      mChecker.onDestroy();
    }
    
    private void doCheck() { 
        // Returns without waiting; the result arrives later through one of the callback's methods.
        mChecker.checkAccess(mLicenseCheckerCallback);
    }
    
    /**
     * Each method only logs to standard output, so no licensing result changes what the user sees.
     */
    private class LicenseCheckerClass implements LicenseCheckerCallback {

        public void allow(int reason) {
            System.out.println("allow");
        }

        public void dontAllow(int reason) {

            System.out.println("don't allow: "+reason);
        }

        public void applicationError(int errorCode) {
            System.out.println("error: " + errorCode);
            
            switch (errorCode){
            case ERROR_SERVER_FAILURE: 
            	break;
            case ERROR_OVER_QUOTA:
            	break;
            case NOT_LICENSED:
            case ERROR_NOT_MARKET_MANAGED:
            }
        	
        }
        
    }
}
