package acreator.perelygin.a.acreator.activities;

import adnetwork.BannerView;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Loads a banner through the ad SDK and hands it to onAdLoaded, or the error code to
 * onAdFailedToLoad.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected void loadAd() {
        new BannerView(this).load(new BannerView.Listener() {
            @Override
            public void onAdLoaded(View banner) {
                BaseActivity.this.onAdLoaded(banner);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                BaseActivity.this.onAdFailedToLoad(errorCode);
            }
        });
    }

    protected void onAdLoaded(View view) {
    }

    protected void onAdFailedToLoad(int errorCode) {
    }
}
