/*
 * Full-screen overlay that hosts an ad in its ad container and consumes touches so they do not
 * reach views beneath it. Tapping the close button takes it out of its parent and then notifies an
 * optional listener. moveRandom shifts the ad vertically by a random margin, and detaching from
 * the window empties the ad container.
 */
package com.galtator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galtator.R;

import java.util.Random;

public class FullAdView extends RelativeLayout {

    private FullAdViewListener _mListener = null;

    public FullAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) return;
    }

    @Override
    protected void onFinishInflate() {
        // Listeners are attached here because child views such as the close button exist only
        // after inflation. The layout must contain btn_full_ad_close, or findViewById returns
        // null.
        super.onFinishInflate();

        //　領域外をタッチ（表示面をタッチ）しても透過させないようにする
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 何もしない
                return true;
            }
        });

        findViewById(R.id.btn_full_ad_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Child views are dropped first, then this view leaves its parent, and the
                // listener is told last, once the overlay is already gone.
                removeAllViews();
                ViewGroup viewGroup = (ViewGroup)getParent();
                if (viewGroup != null) {
                    viewGroup.removeView(FullAdView.this);
                }
                if (_mListener != null) {
                    _mListener.onFullAdClose();
                }
            }
        });

    }

    public ViewGroup getAdContainer() {
        return (ViewGroup)findViewById(R.id.view_ad_container);
    }

    public void hiddenBackground() {
        findViewById(R.id.view_bg).setVisibility(View.INVISIBLE);
    }

    public void setListener(FullAdViewListener listener) {
        _mListener = listener;
    }

    public void moveRandom() {
        LinearLayout view = (LinearLayout)findViewById(R.id.view_ad);
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)view.getLayoutParams();

        float scale = getContext().getResources().getDisplayMetrics().density;
        // nextInt(22) yields 0 to 21, so after subtracting 12 and multiplying by 10, the offset
        // ranges from -120 to 90 dp in steps of 10.
        int sRandom = new Random().nextInt(22) - 12;
        sRandom = sRandom * 10;

        // Converts dp to pixels with rounding; for example, 30 dp at density 2.0 gives (int)(60 +
        // 0.5) = 60 px.
        int top = (int) (sRandom * scale + 0.5f);
        param.setMargins(param.leftMargin, top, param.rightMargin, param.bottomMargin);
        view.setLayoutParams(param);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        ViewGroup group = getAdContainer();
        // getAdContainer returns null when the close button has already removed all children,
        // hence the check.
        if (group != null) {
            group.removeAllViews();
        }
    }

    public interface FullAdViewListener {
        public void onFullAdClose();
    }

}
