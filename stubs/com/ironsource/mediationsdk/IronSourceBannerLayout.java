/*
 * Stand-in for the IronSource ad network SDK's banner view: a FrameLayout that holds its listener.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBannerLayout extends FrameLayout {
    private BannerListener mBannerListener = null;

    public IronSourceBannerLayout(Activity activity, EBannerSize size) {
        super(activity);
    }

    public void setBannerListener(BannerListener listener) {
        mBannerListener = listener;
    }

    public BannerListener getBannerListener() {
        return mBannerListener;
    }
}
