package com.tellarix.qbxs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tellarix.qbxs.util.DensityUtil;

/**
 * An image button whose placeholder art is a plain shape: it writes its content description over
 * the shape, so that it says what it does, and shows or hides with it.
 */
public class WordImageView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(DensityUtil.spToPx(context, 10));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        if (word != null) {
            Paint.FontMetrics metrics = paint.getFontMetrics();
            canvas.drawText(word.toString(), getWidth() / 2f,
                    (getHeight() - metrics.ascent - metrics.descent) / 2f, paint);
        }
    }
}
