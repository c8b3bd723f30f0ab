/*
 * Draws a ten-block reward progress bar over a background bitmap, with a bubble that shows the
 * current value and a bottom caption. All geometry in onDraw is derived from the canvas size and
 * the bitmap sizes, with fixed pixel offsets. setValue stores the value and requests a redraw. The
 * value is not clamped: values of 0 or below draw no fill, while the fill, the bubble position and
 * the visits-to-go number all scale linearly with it.
 */
package com.albelia.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.albelia.R;
import com.albelia.utils.FontUtils;

public class RewardsProgressBar extends FrameLayout {

    private int mValue;
    /**
     * The edge labels, the full-bar test and the visits-to-go text all use the literal 10 rather
     * than this field.
     */
    private int mBlocksNum = 10;
    private Paint mPaint;
    private RectF mRect;
    private Rect mRectText;
    private float mSizeOfCube;
    private Bitmap mBarBackground;
    private Bitmap mBubble;
    private int mBarColor;
    private int mTextColor;
    private float mRoundSize;
    /**
     * Side of the square, anchored at the bubble's top-left corner, in which the value text is
     * centered.
     */
    final int mSmallBubbleTextCubeSize = 43;
    final int mRewarsTextSize = 36;
    final int mVisitsTextSize = 30;
    final int mSpaceTextSize = 5;

    public RewardsProgressBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // The bitmaps are decoded once here and reused on every draw.
        mBarBackground = BitmapFactory.decodeResource(this.getResources(), R.drawable.pbar_background);
        mBubble = BitmapFactory.decodeResource(this.getResources(), R.drawable.pbar_bubble);
        mBarColor = context.getResources().getColor(R.color.yellow);
        mTextColor = context.getResources().getColor(R.color.white);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mRect = new RectF();
        mRectText = new Rect();

        mRoundSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());

        // FrameLayout skips onDraw by default, so this flag is needed for the bar to be drawn at
        // all.
        setWillNotDraw(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    public void setValue(int value) {
        mValue = value;
        // postInvalidate may be called from any thread and only schedules a redraw.
        postInvalidate();
    }

    public float getValue() {
        return mValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.translate((float) 0.07, (float) 0.07);
        final int H = canvas.getHeight();
        final int W = canvas.getWidth();

        final int Bh = mBarBackground.getHeight();
        final int Bw = mBarBackground.getWidth();
        // Example: W=600, Bw=500, H=200, Bh=100 gives Bx=50, By=90, Px=90, Pr=510, Py=115, Pb=127.
        // That is an inner bar 420 px wide.
        final int Bx = (W - Bw) / 2;
        final int By = H - Bh - 10;

        final int Pb = (By + Bh) - 38 - 25;
        final int Pr = (Bx + Bw) - 40;
        final int Px = Bx + 40;
        final int Py = By + 25;

        //// Draw background image
        canvas.drawBitmap(mBarBackground, Bx, By, mPaint);

        //// Draw left edge label
        mPaint.setTypeface(FontUtils.getFont(getContext(), FontUtils.Font.PROXIMA_REGULAR));
        mPaint.setColor(mTextColor);
        mPaint.setTextSize(25);
        mPaint.getTextBounds("0", 0, 1, mRectText);
        // Centers "0" horizontally in the 40 px margin between Bx and Px, and centers its baseline
        // vertically within the inner bar's height.
        canvas.drawText("0", (Px - Bx - mRectText.width()) / 2 + Bx, ((Pb - Py + mRectText.height()) / 2) + Py, mPaint);

        //// Draw right edge label
        mPaint.getTextBounds("10", 0, 2, mRectText);
        // Uses the same margin width, measured from Pr, so "10" is centered between Pr and the
        // right edge of the background.
        canvas.drawText("10", (Px - Bx - mRectText.width()) / 2 + Pr, ((Pb - Py + mRectText.height()) / 2) + Py, mPaint);

        //// Draw progress bar background
        mRect.left = Px;
        mRect.top = Py;
        mRect.right = Pr;
        mRect.bottom = Pb;
        // In the example above, each block is 420 / 10 = 42 px wide.
        mSizeOfCube = (mRect.right - mRect.left) / mBlocksNum;

        mPaint.setColor(0xFF722B0C);
        canvas.drawRoundRect(mRect, mRoundSize, mRoundSize, mPaint);

        //// Draw progress bar (with yellow progress)
        if (10 == mValue) {
            //// Draw whole bar
            mRect.left = Px;
            mRect.top = Py;
            // This equals Pr, so a value of 10 fills the whole inner bar with rounded ends.
            mRect.right = Bx + Bw - 40;
            mRect.bottom = Pb;
            mPaint.setColor(mBarColor);
            canvas.drawRoundRect(mRect, mRoundSize, mRoundSize, mPaint);
        } else if (mValue > 0) {
            //// Draw big round with yellow in it
            mRect.left = Px;
            mRect.top = Py;
            // The first block is drawn rounded and the square rectangle starts 10 px in, so the
            // fill has a rounded left end and a square right end; for example, a value of 3 fills
            // up to Px + 126.
            mRect.right = Px + mSizeOfCube;
            mRect.bottom = Pb;
            mPaint.setColor(mBarColor);
            canvas.drawRoundRect(mRect, mRoundSize, mRoundSize, mPaint);

            //// Draw squares
            mRect.left = Px + 10.0F;
            mRect.top = Py;
            mRect.right = Px + (mSizeOfCube * mValue);
            mRect.bottom = Pb;
            mPaint.setColor(mBarColor);
            canvas.drawRect(mRect, mPaint);
        }

        mPaint.setColor(Color.BLACK);
        //// Draw black lines
        for (int x = 1; x < mBlocksNum; x++) {
            canvas.drawLine((mSizeOfCube * x) + Px, Py, (mSizeOfCube * x) + Px, Pb, mPaint);
        }

        // The bubble starts 10 px left of the fill's right end, for example Px + 126 - 10 for a
        // value of 3.
        final int PBx = (int) ((Px + (mSizeOfCube * mValue)) - 10.0F);
        // The bubble's bottom lands at By + 23, two pixels above the inner bar's top edge Py = By
        // + 25.
        final int PBy = (H - Bh - mBubble.getHeight()) + 25 - 12;

        //// Draw small bubble with the VALUE text inside
        canvas.drawBitmap(mBubble, PBx, PBy, mPaint);

        mPaint.setColor(mTextColor);
        mPaint.setTextSize(mVisitsTextSize);
        mPaint.getTextBounds(String.valueOf(mValue), 0, String.valueOf(mValue).length(), mRectText);
        canvas.drawText(String.valueOf(mValue), (mSmallBubbleTextCubeSize - mRectText.width()) / 2 + PBx, (mRectText.height() + mSmallBubbleTextCubeSize) / 2 + PBy, mPaint);

        //// Draw bottom text
        String desc = getContext().getString(R.string.my_rewards);
        mPaint.setTextSize(mRewarsTextSize);
        mPaint.getTextBounds(desc, 0, desc.length(), mRectText);
        int descWidth = mRectText.width();
        String text = getContext().getString(R.string.visits_togo).replace("X", String.valueOf((10 - mValue)));
        mPaint.setTextSize(mVisitsTextSize);
        mPaint.getTextBounds(text, 0, text.length(), mRectText);
        int textWidth = mRectText.width();
        // Both strings are measured first so the caption as a whole can be right-aligned. desc
        // ends at W - 45 - textWidth, and text starts 10 px later and ends at W - 35, with both
        // baselines at H - 8.
        int fullTextWidth = descWidth + mSpaceTextSize + textWidth;

        // Measuring text switched the paint to the smaller size, so the caption size is set again
        // before desc is drawn.
        mPaint.setTextSize(mRewarsTextSize);
        canvas.drawText(desc, W - fullTextWidth - 40, H - 8, mPaint);

        mPaint.setColor(getContext().getResources().getColor(R.color.text_lightgray));
        mPaint.setTextSize(mVisitsTextSize);
        canvas.drawText(text, W - textWidth - 40 + mSpaceTextSize, H - 8, mPaint);
    }

}
