/*
 * Builds a fixed-height horizontal bar with a close button, a title and subtitle column that takes
 * the remaining width, and a menu button that appears only once menu items are set. Both buttons
 * are drawn by IconDrawable inside a StateListDrawable that greys the background while pressed.
 * Clicks go to the ControlListener: the close button calls onClose, and a chosen popup item
 * reports its index through onMenuItemSelected. release drops the listener, the menu button and
 * the item list, after which setMenuItems and menu clicks do nothing.
 */
package jp.obnotia.vamp.player.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

public final class ControlBar extends LinearLayout {
    private TextView titleView;
    private TextView subtitleView;
    private ImageView menuButton;
    /**
     * Height in pixels derived from 48 dp; onMeasure forces the bar to it.
     */
    private int barHeight;
    private ArrayList<String> menuItems = new ArrayList<>();
    /**
     * Read at click time, so a listener set or cleared later takes effect on the next click.
     */
    ControlListener listener;

    public ControlBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        float density = getResources().getDisplayMetrics().density;
        // Example: at density 2.0 the padding is 2 px and the bar 96 px high; floor keeps both
        // whole pixels.
        final int padding = (int) Math.floor(density * 1.0F);
        barHeight = (int) Math.floor(density * 48.0F);
        // Both buttons share this params object, so each is a barHeight square.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(barHeight, barHeight);

        ImageView closeButton = createIconView(padding, params, createIconDrawable(0, Color.WHITE, 4, padding, Color.TRANSPARENT, Color.GRAY));
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        addView(closeButton);

        // Zero width with weight 1 lets the text column take whatever width the two buttons leave.
        LayoutParams infoParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        infoParams.weight = 1.0F;
        LinearLayout infoLayout = new LinearLayout(context);
        infoLayout.setOrientation(VERTICAL);
        addView(infoLayout, infoParams);

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0F);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setVisibility(GONE);
        infoLayout.addView(titleView);

        subtitleView = new TextView(context);
        subtitleView.setTextColor(Color.WHITE);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
        subtitleView.setSingleLine();
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setVisibility(GONE);
        infoLayout.addView(subtitleView);

        // Hidden until setMenuItems supplies at least one item.
        menuButton = createIconView(padding, params, createIconDrawable(1, Color.WHITE, 10, padding, Color.TRANSPARENT, Color.GRAY));
        menuButton.setVisibility(GONE);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                // After release the click is ignored.
                if (menuItems == null) return;
                PopupMenu popupMenu = new PopupMenu(getContext(), v);
                Menu menu = popupMenu.getMenu();

                for (int i = 0; i < menuItems.size(); i++) {
                    // The item id is the list index, which is what onMenuItemSelected receives;
                    // for items Reload and Share, choosing Share passes 1.
                    menu.add(0, i, 0, menuItems.get(i));
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public final boolean onMenuItemClick(MenuItem item) {
                        // Returns true only when a listener took the selection.
                        boolean res = false;
                        if (listener != null) {
                            listener.onMenuItemSelected(item.getItemId());
                            res = true;
                        }
                        return res;
                    }
                });

                popupMenu.show();
            }
        });
        addView(menuButton);

        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * The glyph is white in both states; the pressed state adds a gray background and the normal
     * state a transparent one.
     */
    private StateListDrawable createIconDrawable(int iconType, int iconColor, int strokeWidth, int padding, int pressColor, int backgroundColor) {
        IconDrawable defaultIcon = new IconDrawable();
        defaultIcon.setColor(Color.TRANSPARENT);
        defaultIcon.configure(iconType, Color.WHITE, strokeWidth, padding);

        IconDrawable pressIcon = new IconDrawable();
        pressIcon.setColor(Color.GRAY);
        pressIcon.configure(iconType, Color.WHITE, strokeWidth, padding);

        StateListDrawable btnDrawable = new StateListDrawable();
        // StateListDrawable uses the first matching state, so pressed must come before enabled or
        // an enabled button would never show the pressed look.
        btnDrawable.addState(new int[]{android.R.attr.state_pressed}, pressIcon);
        btnDrawable.addState(new int[]{android.R.attr.state_enabled}, defaultIcon);

        return btnDrawable;
    }

    private ImageView createIconView(int padding, ViewGroup.LayoutParams params, Drawable background) {
        ImageView imageView = new ImageView(getContext());
        imageView.setAlpha(1.0F);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setLayoutParams(params);
        imageView.setBackground(background);

        return imageView;
    }

    public final void release() {
        listener = null;
        // menuButton is otherwise only used in setMenuItems, which returns early once menuItems is
        // null.
        menuButton = null;

        if (menuItems != null) {
            menuItems.clear();
            menuItems = null;
        }
    }

    public final void setTitle(String title) {
        // A null or empty title clears and hides the title row instead of leaving a blank line.
        if (title != null && title.length() > 0) {
            titleView.setText(title);
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setText("");
            titleView.setVisibility(GONE);
        }
    }

    public final void setListener(ControlListener listener) {
        this.listener = listener;
    }

    public final void setMenuItems(String... items) {
        if (menuItems == null) return;
        menuItems.clear();
        // A null argument just empties the menu and hides the button.
        if (items != null) {
            for (int i = 0; i < items.length; i += 1) {
                menuItems.add(items[i]);
            }
        }
        if (menuItems.size() > 0) {
            menuButton.setVisibility(VISIBLE);
        } else {
            menuButton.setVisibility(GONE);
        }
    }

    public final void setSubtitle(String subtitle) {
        if (subtitle != null && subtitle.length() > 0) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(VISIBLE);
        } else {
            subtitleView.setText("");
            subtitleView.setVisibility(GONE);
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured height is always barHeight, whatever the children or the parent request.
        setMeasuredDimension(widthMeasureSpec, barHeight);
    }

    final class IconDrawable extends GradientDrawable {
        private int iconType = -1; // 0: "cross", 1: "dot"
        private int color;
        private int strokeWidth;
        private int padding;

        public IconDrawable() {
        }

        public final void configure(int iconType, int color, int strokeWidth, int padding) {
            this.iconType = iconType;
            this.color = color;
            this.strokeWidth = strokeWidth;
            this.padding = padding;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public final void draw(Canvas canvas) {
            // The base draw fills the background colour set on this drawable before the glyph is
            // stroked on top.
            super.draw(canvas);

            // Sizes come from the canvas rather than from the drawable's bounds.
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            if (this.iconType == 0) {
                // Example: on a 96 by 96 canvas with padding 2, a third is 32, so the cross runs
                // from 34 to 62 on both axes.
                int xWide = width / 3;
                int xHeight = height / 3;
                int xLeft = xWide + this.padding;
                int xTop = xHeight + this.padding;
                int xRight = width - xWide - this.padding;
                int xBottom = height - xHeight - this.padding;

                Path path = new Path();
                path.moveTo(xLeft, xTop);
                path.lineTo(xRight, xBottom);
                path.moveTo(xRight, xTop);
                path.lineTo(xLeft, xBottom);
                path.close();

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(this.color);
                paint.setStrokeWidth(this.strokeWidth);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);

                canvas.drawPath(path, paint);
            } else if (this.iconType == 1) {
                // Three strokes only 1 px long in the centre column; with round caps and a stroke
                // width of 10, each renders as a round dot. On a 96 px canvas with padding 2 they
                // sit at y 34, 48 and 62.
                int dX = width / 2;
                int dYPadding = height / 3;
                int dY1 = dYPadding + this.padding;
                int dY2 = height / 2;
                int dY3 = height - dYPadding - this.padding;

                Path path = new Path();
                path.moveTo(dX, dY1);
                path.lineTo(dX, dY1 + 1);
                path.moveTo(dX, dY2);
                path.lineTo(dX, dY2 + 1);
                path.moveTo(dX, dY3);
                path.lineTo(dX, dY3 + 1);
                path.close();

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(this.color);
                paint.setStrokeWidth(this.strokeWidth);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);

                canvas.drawPath(path, paint);
            }
        }
    }

    /**
     * Implemented by the owner of the bar; WebPageView passes its own listener straight through.
     */
    public interface ControlListener {
        void onClose();

        void onMenuItemSelected(int itemId);
    }
}
