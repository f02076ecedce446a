/*
 * Full-screen launch screen that shows the splash drawable, then after a one-shot timer switches
 * to MainActivity with no transition animation. The app metadata key "clientVersion" is read, but
 * every branch sets the same drawable.
 */
package de.norrolio.obelisk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import de.norrolio.OBELISKtop3.R;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the splash drawable for SPLASH_TIME_MS (1000 ms, so 1 s). It then opens MainActivity and
 * finishes, so Back does not return here.
 */
public class SplashActivity extends Activity {

    private final int SPLASH_TIME_MS = 1000;


    @Override

    public void onCreate(Bundle savedInstance){

        super.onCreate(savedInstance);

        View view = new View(this);

        try {

            // If the metadata bundle is absent or the lookup throws, the catch branch still sets
            // the splash background.
            ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

            Bundle bundle = app.metaData;

            String splashScreen = bundle.getString("clientVersion");

            if (Objects.equals(splashScreen, "splash_screen")) {

                view.setBackground( getResources().getDrawable( R.drawable.splash_screen) );

            } else {

                view.setBackground( getResources().getDrawable( R.drawable.splash_screen) );

            }

        } catch (Exception e) {

            view.setBackground( getResources().getDrawable( R.drawable.splash_screen) );

        }

        // The window feature must be requested before setContentView adds content, so this order
        // is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(view);
        startSplashTimer();
    }
    private void startSplashTimer(){

        try {
            final Timer timer = new Timer();
            // The task runs once, after SPLASH_TIME_MS, on the Timer's own background thread.
            timer.schedule(new TimerTask() {
                @Override public void run() {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    SplashActivity.this.overridePendingTransition(0, 0);
                    SplashActivity.this.startActivity(intent);
                    SplashActivity.this.finish();
                    // Cancelling after the single run stops the Timer's thread, so it does not
                    // linger once the activity finishes.
                    timer.cancel();
                }
            }, SPLASH_TIME_MS);}
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
