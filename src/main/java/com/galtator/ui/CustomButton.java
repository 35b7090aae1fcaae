/*
 * Button subclass that adds nothing beyond the constructor layout inflation uses.
 */
package com.galtator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * レイアウトから使うボタン
 */
public class CustomButton extends Button {

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
