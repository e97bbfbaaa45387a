/*
 * An AppCompat image button that carries a JSONObject in a public field, so code handling its
 * clicks can read data attached to that button. It starts null, and all three constructors just
 * forward to the superclass.
 */
package com.jalvatra.movistarpdv.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import org.json.JSONObject;

public class AttributedImageButton extends AppCompatImageButton {

    public JSONObject json;

    public AttributedImageButton(Context context) {
        super(context);
    }

    public AttributedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttributedImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
