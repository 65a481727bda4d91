// Stand-in for the AdMob ad SDK, which no registry serves: ad services are not rebuilt here.
// It is a plain View with the listener interface that DeskView implements, and shows no ad.
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface AdListener {
        void onNewAd();

        void onReceiveAd(AdView adView);

        void onFailedToReceiveAd(AdView adView);
    }
}
