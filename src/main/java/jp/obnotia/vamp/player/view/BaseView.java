package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import jp.obnotia.vamp.VampUtils;

/**
 * Base of the views laid over the video. The subclass builds its views in setupViews, which the
 * constructor runs; this class drives the countdown and the sound icons (a tap on the shown one
 * switches the sound) and passes taps on the clickable views to the listener by their tag.
 */
public abstract class BaseView extends FrameLayout {

    public interface BaseViewListener {
        /** A tap on the view with this tag, or an event such as "show_endcard". */
        void onClickEvent(String tag);

        /** Sound on was chosen. */
        void onSoundOn();

        /** Sound off was chosen. */
        void onSoundOff();
    }

    protected ImageView soundOffIcon;
    protected ImageView soundOnIcon;
    protected TextView countdownText;
    private BaseViewListener viewListener;

    /**
     * setupViews runs before the subclass's own field initializers. A subclass field that has an
     * initializer is therefore reset after setupViews sets it.
     */
    public BaseView(Context context) {
        super(context);
        setupViews(context);
        // Icons get tap handlers only if setupViews creates them. An icon assigned later never
        // reports taps.
        if (soundOnIcon != null) {
            // The sound-on icon shows that sound is on, so a tap on it asks to turn the sound off.
            soundOnIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewListener != null) {
                        viewListener.onSoundOff();
                    }
                }
            });
        }
        if (soundOffIcon != null) {
            soundOffIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewListener != null) {
                        viewListener.onSoundOn();
                    }
                }
            });
        }
    }

    protected abstract void setupViews(Context context);

    public abstract void setClickableText(String text);

    public abstract void showEndState();

    public abstract void showPlayState();

    /**
     * After release, taps and sound choices reach no listener.
     */
    public void release() {
        viewListener = null;
        VampUtils.releaseView(this);
    }

    public void setViewListener(BaseViewListener listener) {
        this.viewListener = listener;
    }

    public void setRemainingTime(int seconds) {
        if (countdownText != null) {
            countdownText.setText(String.valueOf(seconds));
        }
    }

    /**
     * INVISIBLE keeps the hidden icon's space, so both icons can share one spot without the layout
     * shifting.
     */
    public void showSoundOn() {
        setVisible(soundOnIcon, true);
        setVisible(soundOffIcon, false);
    }

    public void showSoundOff() {
        setVisible(soundOnIcon, false);
        setVisible(soundOffIcon, true);
    }

    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Tags the view and sends its taps to the listener under the tag it has when tapped. With
     * framed, the view gets the button look: a half-transparent black rounded box, white edge.
     */
    void setupClickable(View view, String tag, boolean framed) {
        // The tag is read at tap time, so a later setTag changes what is reported. A null tag is
        // sent as "null".
        view.setTag(tag);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchClickEvent(String.valueOf(v.getTag()));
            }
        });
        if (framed) {
            GradientDrawable g = new GradientDrawable();
            g.setColor(Color.argb(0x80, 0x00, 0x00, 0x00));
            // The stroke is 1 px, not scaled, while the corner radius is 7.5 dp: 15 px at density
            // 2.
            g.setStroke(1, Color.WHITE);
            g.setCornerRadius(7.5f * getResources().getDisplayMetrics().density);
            VampUtils.setBackground(view, g);
        }
    }

    /** Lays the icon out as a size x size square at the gravity, with the padding and margin in px. */
    void setIconLayout(ImageView icon, int gravity, int size, int padding, int margin) {
        LayoutParams params = new LayoutParams(size, size, gravity);
        params.setMargins(margin, margin, margin, margin);
        icon.setLayoutParams(params);
        icon.setPadding(padding, padding, padding, padding);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    void setAssetImage(ImageView view, String assetFileName) {
        // try-with-resources closes the asset stream. A missing asset is only logged, and the
        // image is left as it was.
        try (InputStream in = getContext().getAssets().open(assetFileName)) {
            view.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            VampUtils.logWarning("asset " + assetFileName + " not found.");
        }
    }

    /**
     * Adds a white text button to the parent at the gravity: margin and padding in dp, and at
     * least minWidth dp wide.
     */
    TextView createTextButton(int gravity, String text, FrameLayout parent, int margin, int padding, int minWidth) {
        float density = getResources().getDisplayMetrics().density;
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setGravity(android.view.Gravity.CENTER);
        // dp are turned into px by truncation: 10 dp at density 1.5 gives 15 px, and 5 dp gives 7
        // px.
        int paddingPx = (int) (padding * density);
        button.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        button.setMinWidth((int) (minWidth * density));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity);
        int marginPx = (int) (margin * density);
        params.setMargins(marginPx, marginPx, marginPx, marginPx);
        parent.addView(button, params);
        return button;
    }

    /**
     * Events after release are dropped, because the listener is then null.
     */
    void dispatchClickEvent(String tag) {
        if (viewListener != null) {
            viewListener.onClickEvent(tag);
        }
    }
}
