/*
 * Stand-in for an ad network's banner SDK, which no registry serves: it loads nothing from a
 * network and delivers this plain placeholder banner to the listener on the main thread.
 */
package adnetwork;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class BannerView extends TextView {

    public interface Listener {
        void onAdLoaded(View banner);
        void onAdFailedToLoad(int errorCode);
    }

    public BannerView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(0xFFFFEB3B);
    }

    public void load(final Listener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoaded(BannerView.this);
            }
        });
    }
}
