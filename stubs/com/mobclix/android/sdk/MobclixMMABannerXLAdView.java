// Stand-in for the Mobclix ad SDK's banner, which no registry serves: ad services are not
// rebuilt here. It is a plain View that the layout can hold; getAd() requests nothing.
package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MobclixMMABannerXLAdView extends View {
    public MobclixMMABannerXLAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void getAd() {
    }
}
