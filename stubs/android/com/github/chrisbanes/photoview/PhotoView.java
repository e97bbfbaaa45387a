// Stand-in for PhotoView, which no registry here serves: the image view that shows a photo full
// screen.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    public PhotoView(Context context) {
        super(context);
    }
}
