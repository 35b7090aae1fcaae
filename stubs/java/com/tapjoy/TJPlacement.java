// Stand-in for the Tapjoy SDK's TJPlacement: requestContent makes the content ready at once (on the
// main looper; an empty placement name fails). showContent opens a plain full-screen placeholder
// "video" over the activity given to Tapjoy.onActivityStart: it starts at once, completes after
// VIDEO_MILLIS, and closing it (Close or Back) dismisses the content, completed or not.
package com.tapjoy;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Answers requests without any network, using the mediation name and adapter version only in a log
 * line, and shows content in its own placeholder dialog over the activity stored by
 * Tapjoy.onActivityStart, whereas Tapjoy opens its ad content in an activity of its own.
 */
public class TJPlacement {

    private static final long VIDEO_MILLIS = 5000;

    private final String mName;
    private final TJPlacementListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TJPlacementVideoListener mVideoListener;
    private String mMediationName;
    private String mAdapterVersion;
    private boolean mContentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        mName = name;
        mListener = listener;
    }

    public void setMediationName(String name) {
        mMediationName = name;
    }

    public void setAdapterVersion(String version) {
        mAdapterVersion = version;
    }

    public void setVideoListener(TJPlacementVideoListener listener) {
        mVideoListener = listener;
    }

    /**
     * Reads the same flag as isContentReady in this stub; in Tapjoy, content can be available
     * before it is cached and ready.
     */
    public boolean isContentAvailable() {
        return mContentReady;
    }

    public boolean isContentReady() {
        return mContentReady;
    }

    public void requestContent() {
        Tapjoy.log("request " + mName + " (" + mMediationName + " " + mAdapterVersion + ")");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mName == null || mName.isEmpty()) {
                    mListener.onRequestFailure(TJPlacement.this, new TJError(204, "No placement name"));
                    return;
                }
                mListener.onRequestSuccess(TJPlacement.this);
                mContentReady = true;
                mListener.onContentReady(TJPlacement.this);
            }
        });
    }

    public void showContent() {
        if (!mContentReady) {
            return;
        }
        mContentReady = false;
        if (Tapjoy.sActivity == null) {
            if (mVideoListener != null) {
                mVideoListener.onVideoError(this, "No activity");
            }
            return;
        }
        final Dialog dialog = new Dialog(Tapjoy.sActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(Tapjoy.sActivity);
        root.setBackgroundColor(Color.DKGRAY);
        TextView text = new TextView(Tapjoy.sActivity);
        text.setText("VIDEO");
        text.setTextColor(Color.WHITE);
        text.setTextSize(48);
        root.addView(text, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        Button close = new Button(Tapjoy.sActivity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        dialog.setContentView(root);
        final Runnable complete = new Runnable() {
            @Override
            public void run() {
                if (mVideoListener != null) {
                    mVideoListener.onVideoComplete(TJPlacement.this);
                }
            }
        };
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                mHandler.removeCallbacks(complete);
                mListener.onContentDismiss(TJPlacement.this);
            }
        });
        dialog.show();
        mListener.onContentShow(this);
        if (mVideoListener != null) {
            mVideoListener.onVideoStart(this);
        }
        mHandler.postDelayed(complete, VIDEO_MILLIS);
    }
}
