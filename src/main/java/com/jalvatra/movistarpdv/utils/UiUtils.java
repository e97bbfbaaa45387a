/*
 * Static Android UI helpers for a point-of-sale app: they fix photo orientation from EXIF and
 * scale it to a 1024-pixel width, size a home button from the screen width, and build alert
 * dialogs. They also add overlays for loading and image viewing and show a web page in a dialog.
 * The overlay helpers add a RelativeLayout to a caller-supplied parent and return it, so the
 * caller or the overlay's own close button owns its removal. The loading and image overlays both
 * reuse R.id.label1 on their central child.
 */
package com.jalvatra.movistarpdv.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatra.movistarpdv.R;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;

public class UiUtils {

  /**
   * Reads the EXIF orientation from the file at path and applies the matching 90, 180 or 270
   * degree rotation. Any other orientation value leaves the bitmap unrotated. It then scales to a
   * fixed width of 1024 while keeping the aspect ratio. For a 4000x3000 image tagged ROTATE_90,
   * the rotated bitmap is 3000x4000, so the new height is 1024*4000/3000 = 1365 after integer
   * division. An unreadable path makes ExifInterface throw, and the exception propagates.
   */
  public static Bitmap prepareImage (Context context, Bitmap bitmap, String path) throws Exception {
    ExifInterface ei = new ExifInterface(path);
    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    Bitmap newBitmap = bitmap;
    switch(orientation) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        newBitmap = rotateImage(bitmap, 90f, width, height);
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        newBitmap = rotateImage(bitmap, 180f, width, height);
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        newBitmap = rotateImage(bitmap, 270f, width, height);
        break;
    }

    int new_length = 1024;
    // Height comes from the rotated bitmap, so it must follow the rotation step; a zero width
    // would divide by zero.
    int new_height = (new_length * newBitmap.getHeight()) / newBitmap.getWidth();
    newBitmap = Bitmap.createScaledBitmap(newBitmap, new_length, new_height, false);
    return newBitmap;
  }

  /**
   * Rotates the full source area (0,0,width,height) around the origin; createBitmap re-centres the
   * result, and true enables filtering to smooth the rotated pixels.
   */
  public static Bitmap rotateImage (Bitmap bitmap, float degrees, int width, int height) {
    Matrix m = new Matrix();
    m.postRotate(degrees);
    return Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
  }

  /**
   * Creates a uniquely named temp file inside a ".temp" folder at the root of external storage,
   * creating that folder first if it is absent; createTempFile throws if the folder is still not
   * writable.
   */
  public static File createTemporaryFile(String part, String ext, Context context) throws Exception
  {
    File tempDir= Environment.getExternalStorageDirectory();
    tempDir=new File(tempDir.getAbsolutePath()+"/.temp/");
    if(!tempDir.exists())
    {
      tempDir.mkdir();
    }
    return File.createTempFile(part, ext, tempDir);
  }

  /**
   * Makes the button a horizontally centred square. Example: 1080 px screen width and xdpi 480
   * gives 1080/2 - 180 = 360, so the button is 360x360 px.
   */
  public static void setHomeButtonSize (Activity activity, Button button) {
    int width = getScreenWidth(activity) / 2 - dpToPx(activity, 60);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, width);
    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    button.setLayoutParams(layoutParams);
  }

  /**
   * Converts a dp value to pixels using the display density; the cast truncates, so 1.5 scale on 3
   * dp yields 4.
   */
  public static int toDP(Context context, int value) {
    return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,  value, context.getResources().getDisplayMetrics());
  }

  /**
   * Scales by horizontal dpi over the default 160 rather than by the density bucket, then rounds;
   * xdpi 480 turns 60 dp into 180 px.
   */
  public static int dpToPx(Activity activity, int dp) {
    float scale = activity.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
    return Math.round(dp * scale );
  }

  /**
   * Reports the default display's usable width in pixels, which may exclude system decorations.
   */
  public static int getScreenWidth(Activity activity) {
    Display display = activity.getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    return size.x;
  }

  /**
   * Integer arguments are string resource ids passed straight to the builder; the OK button has no
   * listener, so it only dismisses.
   */
  public static void showInfoDialog (Context context, int title, int message ){
    new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(true)
            .setNeutralButton(R.string.ok_label, null).show();
  }

  public static void showInfoDialog (Context context, String title, String message ){
    new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(true)
            .setNeutralButton(R.string.ok_label, null).show();
  }

  /**
   * Uses fixed "Aceptar"/"Cancelar" labels; a null listener leaves that button simply dismissing
   * the dialog.
   */
  public static void showAceptanceAlert(Context context, String title, String message,
                                        DialogInterface.OnClickListener onAccept,
                                        DialogInterface.OnClickListener onCancel) {
    new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton("Aceptar", onAccept)
            .setNegativeButton("Cancelar", onCancel)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
  }

  public static void showAceptanceAlert(Context context, String title, String message,
                                        String accept, DialogInterface.OnClickListener onAccept,
                                        String cancel,
                                        DialogInterface.OnClickListener onCancel) {
    new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton(accept, onAccept)
            .setNegativeButton(cancel, onCancel)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
  }

  public static void showErrorAlert (Context context, String title, String message) {
    new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(true)
            .setNeutralButton(R.string.ok_label, null)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
  }

  /**
   * Resolves both resource ids to text and delegates to the String overload, so an invalid id
   * throws before any dialog is built.
   */
  public static void showErrorAlert (Context context, int title, int message) {
    showErrorAlert(context, context.getResources().getString(title), context.getResources().getString(message));
  }

  /**
   * Covers the whole parent with a dimmed overlay holding a large spinner and an optional message.
   * The caller must remove the returned layout from parent to dismiss it.
   */
  public static RelativeLayout showLoadingDataDialog (Context context, RelativeLayout parent, String message) {

    final RelativeLayout layout = new RelativeLayout(context);
    RelativeLayout.LayoutParams overLayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
    layout.setBackgroundColor(Color.BLACK);
    // Alpha on the overlay also fades its children, so the spinner and text are drawn at 60%
    // opacity too.
    layout.setAlpha(0.6f);
    parent.addView(layout, overLayParams);
    ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
    // The id lets the message be positioned ABOVE the spinner.
    progressBar.setId(R.id.label1);
    RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(100, 100);
    progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    layout.addView(progressBar, progressParams);
    progressBar.setVisibility(View.VISIBLE);

    if(message != null) {
      TextView textView = new TextView(context);
      textView.setText(message);
      textView.setTextColor(Color.WHITE);
      textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
      RelativeLayout.LayoutParams textViewParams =
              new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                      RelativeLayout.LayoutParams.WRAP_CONTENT);
      textViewParams.addRule(RelativeLayout.ABOVE, R.id.label1);
      layout.addView(textView, textViewParams);
    }
    return layout;
  }

  /**
   * Shows the image in a zoomable full-screen overlay on root and switches the window to full
   * screen. The close button reverses both steps.
   */
  public static RelativeLayout showImageDialog (final Context context, final Activity activity, final RelativeLayout root, Bitmap image ) {

    final RelativeLayout layout = new RelativeLayout(context);
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
    layout.setBackgroundResource(R.drawable.rounded_shape_black);
    layoutParams.addRule(RelativeLayout.LEFT_OF);

    final PhotoView imageView = new PhotoView(context);
    imageView.setImageBitmap(image);
    RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
    imageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    imageView.setId(R.id.label1);
    // Copies root's current size, so root must already be laid out or the image view gets zero
    // dimensions.
    imageViewParams.height = root.getHeight();
    imageViewParams.width = root.getWidth();
    layout.addView(imageView, imageViewParams);

    ImageView closeButton = new ImageView(context);
    closeButton.setImageResource(R.drawable.close_session);
    RelativeLayout.LayoutParams closeButtonParams =
            new RelativeLayout.LayoutParams(50, 50);
    closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    closeButtonParams.topMargin = 50;
    closeButtonParams.rightMargin = 50;
    closeButton.setId(R.id.label2);
    layout.addView(closeButton, closeButtonParams);
    closeButton.setVisibility(View.VISIBLE);

    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Plays the exit animation first and waits 300 ms before detaching, so the removal does
        // not cut the animation short.
        Animation upToDown = AnimationUtils.loadAnimation(context, R.anim.bottom_to_top);
        layout.startAnimation(upToDown);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            root.removeView(layout);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
          }
        }, 300);
      }
    });

    Animation downToUp = AnimationUtils.loadAnimation(context, R.anim.top_to_bottom);
    layout.startAnimation(downToUp);
    // Inserted at index 0 and then brought to front, so it ends up drawn above root's other
    // children.
    root.addView(layout, 0, layoutParams);
    layout.bringToFront();
    // Consume clicks so they don't reach the views underneath the overlay
    layout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

      }
    });
    return layout;
  }

  /**
   * Shows url in a dialog built from the terms layout. Its spinner stays visible until the WebView
   * client reports the page finished, and JavaScript is enabled for the loaded page.
   */
  public static void showWebViewWithUrl (String url, Activity activity ) {

    View dialogView = activity.getLayoutInflater().inflate(R.layout.alert_dialog_terms,null);
    WebView wv = ((WebView) dialogView.findViewById(R.id.termsWebView));
    final ProgressBar termsProgress = (ProgressBar) dialogView.findViewById(R.id.termsProgress);
    termsProgress.setVisibility(View.VISIBLE);
    wv.getSettings().setJavaScriptEnabled(true);
    wv.loadUrl(url);
    wv.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        termsProgress.setVisibility(View.GONE);
      }
    });
    AlertDialog termsDialog = new AlertDialog.Builder(activity)
            .setPositiveButton(activity.getString(R.string.ok_label), null)
            .setView(dialogView)
            .create();
    termsDialog.show();

  }
}
