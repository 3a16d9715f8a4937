/*
 * Shows a start-up splash ad and then moves to MainActivity. On API 23 and above, the ad is loaded
 * only once phone-state, storage and fine-location permissions are all granted. A denial opens the
 * app's settings page and closes this screen. The ad SDK calls back through the SplashADListener
 * methods. A dismissed ad goes through jumpToMain, which uses readyToJump together with onPause
 * and onResume to hold the switch while the screen is in the background. A failed ad waits out the
 * rest of adTimeout before switching.
 */
package com.tellarix.qbxs.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.tellarix.qbxs.R;
import com.tellarix.qbxs.util.NetworkUtil;
import com.tellarix.qbxs.util.WindowUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 展示开屏广告的activity
 */
public class SplashActivity extends AppCompatActivity implements SplashADListener {

    private ViewGroup splashContainer;
    private TextView skipView, tvVersion;
    private ImageView splashImage;
    /**
     * Cleared by onPause and set by onResume. It is also set by a dismissal that arrives while the
     * screen is paused, which jumpToMain and onResume rely on.
     */
    public boolean readyToJump = false;
    /**
     * Set when the ad request starts, so onNoAD can measure the elapsed time from it.
     */
    private long startTime = 0;
    private SplashAD splashAd;

    /**
     * Main-looper handler for the delayed switch after a failed ad. Its pending posts are dropped
     * in onDestroy.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private int adTimeout = 2000; // 没有广告时开屏页的最短展示时长(毫秒)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash);

        WindowUtil.applyWindowStyle(this);

        splashContainer = (ViewGroup) this.findViewById(R.id.splash_container);
        skipView = (TextView) this.findViewById(R.id.skip_view);
        splashImage = (ImageView) this.findViewById(R.id.iv_splash);
        tvVersion = (TextView) this.findViewById(R.id.tv_version);

        tvVersion.setText("版本号: "+ NetworkUtil.getVersionName(this));

        // Runtime permissions exist from API 23. Older devices got them at install time and load
        // the ad straight away.
        if (Build.VERSION.SDK_INT >= 23) {
            checkPermissionsAndLoadAd();
        } else {
            loadSplashAd(SplashActivity.this, splashContainer, skipView,
                    "YOUR_APP_ID", "YOUR_SPLASH_POS_ID", SplashActivity.this, 0);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissionsAndLoadAd() {
        List<String> missingPermissions = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (missingPermissions.size() == 0) {
            loadSplashAd(SplashActivity.this, splashContainer, skipView,
                    "YOUR_APP_ID", "YOUR_SPLASH_POS_ID", SplashActivity.this, 0);
        } else {
            // Only the missing permissions are requested. 1024 is matched again in
            // onRequestPermissionsResult.
            String[] permissions = new String[missingPermissions.size()];
            missingPermissions.toArray(permissions);
            requestPermissions(permissions, 1024);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code also takes the denial branch. An empty grantResults array counts
        // as all granted, since the loop in allPermissionsGranted finds no denial.
        if (requestCode == 1024 && allPermissionsGranted(grantResults)) {
            loadSplashAd(SplashActivity.this, splashContainer, skipView,
                    "YOUR_APP_ID", "YOUR_SPLASH_POS_ID", SplashActivity.this, 0);
        } else {
            Toast.makeText(this,"应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。",Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            // Opens this app's settings page and finishes, so no ad is shown until the app is
            // started again.
            startActivity(intent);
            this.finish();
        }

    }

    private boolean allPermissionsGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 拉取开屏广告
     *
     * @param activity      展示广告的activity
     * @param adContainer   展示广告的大容器
     * @param skipContainer 自定义的跳过按钮
     * @param appId         应用ID
     * @param posId         广告位ID
     * @param adListener    广告状态监听器
     * @param fetchDelay    拉取广告的超时时长
     */
    private void loadSplashAd(Activity activity, ViewGroup adContainer, View skipContainer,
                              String appId, String posId, SplashADListener adListener, int fetchDelay) {
        startTime = System.currentTimeMillis();
        // Constructing SplashAD starts the request. Results come back through this class's
        // listener methods.
        splashAd = new SplashAD(activity, adContainer, skipContainer, appId, posId, adListener, fetchDelay);
    }

    /**
     * 广告关闭的回调
     */
    @Override
    public void onADDismissed() {
        // A dismissal can arrive while another screen is on top, for example after the ad was
        // clicked. In that case jumpToMain waits for onResume.
        jumpToMain();
    }

    /**
     * 广告加载失败回调
     */
    @Override
    public void onNoAD(AdError adError) {
        // 广告加载失败，跳转到主界面
        Log.i("info", String.format("LoadSplashADFail, eCode=%d, errorMsg=%s", adError.getErrorCode(),
                adError.getErrorMsg()));
        long loadDelay = System.currentTimeMillis() - startTime;
        // Keeps the splash up for at least adTimeout. A failure after 500 ms waits 1500 ms more;
        // one after 2500 ms switches at once.
        loadDelay = loadDelay > adTimeout ? 0 : (adTimeout - loadDelay);
        // This path starts MainActivity directly rather than through jumpToMain, so it does not
        // wait on readyToJump.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, loadDelay);
    }

    /**
     * 广告成功展示的回调
     */
    @Override
    public void onADPresent() {
        splashImage.setVisibility(View.INVISIBLE); // 开屏后图片消失
    }


    /**
     * 广告被点击的回调
     */
    @Override
    public void onADClicked() {

    }


    /**
     * 广告的曝光的回调
     */
    @Override
    public void onADExposure() {

    }

    /**
     * 广告倒计时的回调
     */
    @Override
    public void onADTick(long millisUntilFinished) {
        // Shows whole seconds left, rounded: 2600 ms left reads 3.
        skipView.setText(String.format("点击跳过 %d", Math.round(millisUntilFinished/1000f)));
    }

    /**
     * In the background case this runs twice. The first call only sets the flag, and the second,
     * from onResume, does the switch.
     */
    private void jumpToMain() {
        if(readyToJump) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            readyToJump = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // True here only if a dismissal set it while the screen was paused, since onPause clears
        // it.
        if (readyToJump) { // 从后台返回时直接跳转到主页面
            jumpToMain();
        }
        readyToJump=true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        readyToJump = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending delayed switch so MainActivity is not started after this screen is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallowing these keys keeps the user on the splash until the ad ends or fails.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
