/*
 * Full-screen launch screen that stays for two seconds and then hands over to SplashActivity.
 */
package com.pridenor.temperature.Controller;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.pridenor.temperature.Constants.Constants;
import com.pridenor.temperature.R;

public class LaunchActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);

        Log.i(Constants.TAG,"launch");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.launch_layout);

        // The wait runs on a worker thread so the main thread stays free to draw the layout. If
        // the activity is already finishing when the thread wakes, SplashActivity is not opened.
        new Thread(){
            @Override
            public void run() {
                try {
                    sleep(2000);
                    if (isFinishing()) {
                        return;
                    }
                    Intent i = new Intent(getApplicationContext(), SplashActivity.class);
                    startActivity(i);
                    finish();
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }.start();

    }
}
