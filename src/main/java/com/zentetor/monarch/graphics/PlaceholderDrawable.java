/*
 * Draws a square placeholder, sized by placeholder_size, showing an icon with a loading caption
 * centred below it; ImageLoader's AsyncDrawable extends it. The icon and caption are decoded and
 * styled once in the constructor. Each draw measures the text again and lays both parts out from
 * the intrinsic size.
 */
package com.zentetor.monarch.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.zentetor.monarch.R;

public class PlaceholderDrawable extends Drawable {
    private final int mSize;
    private final String mText;
    private final Rect mTextBounds = new Rect();
    private final Bitmap mImage;
    private final TextPaint mTextPaint;

    public PlaceholderDrawable(Context context) {
        final Resources res = context.getResources();
        mSize = res.getDimensionPixelSize(R.dimen.placeholder_size);
        mImage = BitmapFactory.decodeResource(res, R.drawable.ic_placeholder);
        mText = res.getString(R.string.placeholder_loading);
        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setColor(res.getColor(R.color.placeholder_text_color));
        mTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.placeholder_text_size));
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void draw(final Canvas canvas) {
        // The text bounds are measured on each draw, so the layout always matches the current
        // paint.
        mTextPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);
        final int centerX = getIntrinsicWidth() / 2;
        // Shifting up by half the icon and half the text height centres the icon-plus-caption
        // block. With size 200, a 64px icon and 20px-high text, imageTop is 100 − 32 − 10 = 58.
        final int imageTop = getIntrinsicHeight() / 2 - mImage.getHeight() / 2 - mTextBounds.height() / 2;
        canvas.save();
        canvas.translate(centerX - mImage.getWidth() / 2, imageTop);
        canvas.drawBitmap(mImage, 0, 0, null);
        canvas.restore();
        canvas.save();
        // The text baseline sits one text height below the icon's bottom; in that example it is 58
        // + 64 + 20 = 142.
        canvas.translate(centerX - mTextBounds.width() / 2, mImage.getHeight() + imageTop + mTextBounds.height());
        canvas.drawText(mText, 0, 0, mTextPaint);
        canvas.restore();
    }

    @Override
    public void setAlpha(final int alpha) {
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // The area around the icon and text is left undrawn, so the drawable reports itself as
        // translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
