/*
 * Static helpers that load the app's bundled regular, bold and light typefaces from font resources
 * through ResourcesCompat, so any caller holding a Context gets a ready Typeface back.
 */
package com.jalvatra.movistarpdv.utils;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.jalvatra.movistarpdv.R;

public class AppFonts {

    public static Typeface getRegular(Context context){
        return ResourcesCompat.getFont(context, R.font.telefonica_regular);
    }

    public static Typeface getBold(Context context){
        return ResourcesCompat.getFont(context, R.font.telefonica_bold);
    }

    public static Typeface getLight(Context context){
        return ResourcesCompat.getFont(context, R.font.telefonica_light);
    }
}
