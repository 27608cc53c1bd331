/*
 * Stand-in for the Facebook share SDK's dialog. There is no Facebook here: show opens a plain
 * dialog that shows the link.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.app.AlertDialog;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private final Activity mActivity;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void show(ShareLinkContent content) {
        new AlertDialog.Builder(mActivity)
                .setTitle("Share")
                .setMessage(String.valueOf(content.getContentUrl()))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
