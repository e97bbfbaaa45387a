/*
 * Picasso transformation that crops a bitmap to a square and repaints it as an anti-aliased circle
 * on a new bitmap of the same config.
 */
package com.jalvatra.movistarpdv.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransform implements Transformation
{
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());


            // The crop sits at 80% of the spare space, not at the centre: a 100x200 source gives
            // size 100, x 0 and y 80, so rows 80 to 179 are kept.
            int x = (int)((source.getWidth() - size) * 0.8);
            int y = (int)((source.getHeight() - size) * 0.8);

            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            // createBitmap can hand back the source itself when the crop covers the whole image,
            // and that bitmap must stay alive.
            if (squaredBitmap != source) {
                source.recycle();
            }

            Bitmap bitmap = Bitmap.createBitmap(size, size, squaredBitmap.getConfig());

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(squaredBitmap,
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            float r = size/2f;
            // A corner radius of half the side turns the rounded square into a full circle.
            canvas.drawRoundRect(new RectF(0, 0, size, size), r, r, paint);

            squaredBitmap.recycle();
            return bitmap;
        }
    @Override
    public String key() { return "circle"; }
}
