/*
 * Loads the app's three bundled font weights (bold, light and regular) from font resources through
 * ResourcesCompat, so any caller with a Context gets a ready Typeface without handling resource
 * IDs itself.
 */
package com.jalvatra.movistarpdv.ui;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.jalvatra.movistarpdv.R;

public class AppFonts
{
    public static Typeface getBold(Context context)
    {
        return ResourcesCompat.getFont(context, R.font.telefonica_bold);
    }
    public static Typeface getLight(Context context)
    {
        return ResourcesCompat.getFont(context, R.font.telefonica_light);
    }
    public static Typeface getRegular(Context context)
    {
        return ResourcesCompat.getFont(context, R.font.telefonica_regular);
    }
}
