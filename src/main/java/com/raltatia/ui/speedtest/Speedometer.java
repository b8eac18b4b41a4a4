/*
 * A custom Android view that draws a download speed gauge: a background bitmap, a red triangular
 * hand turned by the current rate, an inner circle bitmap over the hand's base, the formatted rate
 * with its unit, two status lines, an ISP line and a blue progress bar. Callers drive it with
 * update, stop and setIsp, and each of these triggers a redraw. onSizeChanged sets a scale factor
 * from the shorter side and rebuilds both bitmaps to fit the view. Every dimension onDraw uses is
 * multiplied by that factor.
 */
package com.raltatia.ui.speedtest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.raltatia.ui.R;

import java.util.Locale;

public class Speedometer extends View {

    private Bitmap mBackground;
    private Paint mHandPaint;
    private Paint mTextPaint;
    private Paint mSpeedValueTextPaint;
    private Paint mSpeedUnitTextPaint;
    private Paint mProgressBarPaint;
    /**
     * Drawn after the hand so it covers the hand's base; it is null until the first onSizeChanged,
     * and onDraw skips it while null.
     */
    private Bitmap mInnerCircle;
    private String mIsp;
    /**
     * Chooses the status message: set by update, cleared by stop.
     */
    private boolean mStarted = false;
    private int mProgress = 0;
    private long mBitsPerSecond = 0;
    /**
     * Ratio of the view's shorter side to speedometer_scale_size; it stays 1 until the first
     * onSizeChanged.
     */
    private float mScaleFactor = 1;

    public Speedometer(Context context) {
        super(context);
        initDrawingTools();
    }

    public Speedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawingTools();
    }

    public Speedometer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDrawingTools();
    }

    public Speedometer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initDrawingTools();
    }

    /**
     * All four constructors call this. Text sizes are not set here because they depend on
     * mScaleFactor, so onDraw sets them on every frame.
     */
    private void initDrawingTools() {
        mHandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHandPaint.setColor(Color.parseColor("#FF3824"));
        mSpeedValueTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSpeedValueTextPaint.setColor(Color.parseColor("#FFFFFF"));
        mSpeedValueTextPaint.setFakeBoldText(true);
        mSpeedValueTextPaint.setTextAlign(Paint.Align.CENTER);
        mSpeedUnitTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSpeedUnitTextPaint.setColor(Color.parseColor("#FFFFFF"));
        mSpeedUnitTextPaint.setFakeBoldText(true);
        mSpeedUnitTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.parseColor("#FFFFFF"));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mProgressBarPaint = new Paint();
        mProgressBarPaint.setColor(Color.parseColor("#0061C0"));
        mIsp = getContext().getString(R.string.speedometer_default_isp);
    }

    /**
     * Progress is clamped to 0–100 and negative rates become 0, so 150 draws as 100 and -5 as 0.
     * Any call, even with zero values, switches the status text to the testing message.
     */
    public void update(int progress, long bitsPerSecond) {
        if (progress <= 0) {
            mProgress = 0;
        } else if (progress > 100) {
            mProgress = 100;
        } else {
            mProgress = progress;
        }
        if (bitsPerSecond < 0) {
            mBitsPerSecond = 0;
        } else {
            mBitsPerSecond = bitsPerSecond;
        }
        mStarted = true;
        invalidate();
    }

    public void setIsp(String isp) {
        mIsp = isp;
        invalidate();
    }

    /**
     * Takes a string resource id and resolves it at once, so the stored text does not change if
     * the locale changes later.
     */
    public void setIsp(int isp) {
        mIsp = getContext().getString(isp);
        invalidate();
    }

    /**
     * Resets the hand to its rest angle, the readout to 0 Mbps and the bar to empty, and shows the
     * waiting message again.
     */
    public void stop() {
        mStarted = false;
        mProgress = 0;
        mBitsPerSecond = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background is centred on the canvas and is skipped before the first size change.
        if (mBackground != null) {
            canvas.drawBitmap(mBackground,
                    canvas.getWidth() / 2 - mBackground.getWidth() / 2,
                    canvas.getHeight() / 2 - mBackground.getHeight() / 2,
                    null);
        }
        drawHand(canvas);
        if (mInnerCircle != null) {
            canvas.drawBitmap(mInnerCircle,
                    canvas.getWidth() / 2 - mInnerCircle.getWidth() / 2,
                    canvas.getHeight() / 2 - mInnerCircle.getHeight() / 2,
                    null);
        }
        // Text sizes are recomputed from dimens on each draw, so a new scale factor takes effect
        // without other state.
        float speedValueTextSize = getResources().getDimensionPixelSize(R.dimen.speedometer_speed_value_text_size) * mScaleFactor;
        mSpeedValueTextPaint.setTextSize(speedValueTextSize);
        float speedUnitTextSize = getResources().getDimensionPixelSize(R.dimen.speedometer_speed_unit_text_size) * mScaleFactor;
        mSpeedUnitTextPaint.setTextSize(speedUnitTextSize);
        String[] speedValue = format(mBitsPerSecond);
        canvas.drawText(speedValue[0], canvas.getWidth() / 2, // x
                canvas.getHeight() / 2, // y
                mSpeedValueTextPaint);
        // The unit's baseline sits below the value's baseline by half of each text size. With
        // sizes 40 and 20, it sits 30 px below the centre.
        canvas.drawText(speedValue[1], canvas.getWidth() / 2, // x
                canvas.getHeight() / 2 + speedValueTextSize / 2 + speedUnitTextSize / 2, // y
                mSpeedUnitTextPaint);
        float textSize = getResources().getDimensionPixelSize(R.dimen.speedometer_text_size) * mScaleFactor;
        mTextPaint.setTextSize(textSize);
        // The status baseline is measured from the top of the view and includes one text height.
        // The progress line below it adds the spacing dimen plus another text height.
        float progressTextHeightOffset = getResources().getDimensionPixelSize(R.dimen.speedometer_progress_text_height_offset)
                * mScaleFactor + textSize;
        String progressMsg;
        if (mStarted) {
            progressMsg = getContext().getString(R.string.speedometer_testing_download_speed);
        } else {
            progressMsg = getContext().getString(R.string.speedometer_waiting_for_test_to_start);
        }
        canvas.drawText(progressMsg, canvas.getWidth() / 2, progressTextHeightOffset, mTextPaint);
        progressTextHeightOffset = progressTextHeightOffset + getResources().getDimensionPixelSize(R.dimen.speedometer_progress_text_space)
                * mScaleFactor + textSize;
        canvas.drawText(getContext().getString(R.string.speedometer_progress, mProgress), canvas.getWidth() / 2,
                progressTextHeightOffset, mTextPaint);
        // The ISP line is placed from the top on its own and does not depend on the progress
        // lines.
        float ispTextHeightOffset = getResources().getDimensionPixelSize(R.dimen.speedometer_isp_height_offset)
                * mScaleFactor + textSize;
        canvas.drawText(getContext().getString(R.string.speedometer_isp, mIsp), canvas.getWidth() / 2,
                ispTextHeightOffset, mTextPaint);
        float progressTotalWidth = getResources().getDimensionPixelSize(R.dimen.speedometer_progress_width) * mScaleFactor;
        // The bar grows from the left edge of a centred track of full width. At mProgress 40 and a
        // total of 300 px, the bar is 120 px wide.
        float progressWidth = mProgress * progressTotalWidth / 100;
        float progressHeight = getResources().getDimensionPixelSize(R.dimen.speedometer_progress_height) * mScaleFactor;
        float progressLeft = canvas.getWidth() / 2 - progressTotalWidth / 2;
        float progressTop = getResources().getDimensionPixelSize(R.dimen.speedometer_progress_height_offset) * mScaleFactor;
        float progressRight = progressLeft + progressWidth;
        float progressBottom = progressTop + progressHeight;
        canvas.drawRect(progressLeft, progressTop, progressRight, progressBottom, mProgressBarPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Uses the shorter side so the gauge fits both ways. With w 1080, h 720 and a scale size
        // of 360, the factor is 2.0.
        if (w >= h) {
            mScaleFactor = (float) h / getResources().getDimensionPixelSize(R.dimen.speedometer_scale_size);
        } else {
            mScaleFactor = (float) w / getResources().getDimensionPixelSize(R.dimen.speedometer_scale_size);
        }
        // The bitmaps depend on the view size, so they are decoded and scaled again on every size
        // change.
        regenerateBackground();
        regenerateInnerCircle();
    }

    /**
     * Recycles the old bitmap before decoding a fresh one. The background is fitted to the whole
     * view, while the inner circle below is fitted to half of each side.
     */
    private void regenerateBackground() {
        if (mBackground != null) {
            mBackground.recycle();
        }

        mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.speedometer_bg);
        mBackground = resizeImage(mBackground, getWidth(), getHeight());
    }

    private void regenerateInnerCircle() {
        if (mInnerCircle != null) {
            mInnerCircle.recycle();
        }

        mInnerCircle = BitmapFactory.decodeResource(getResources(), R.drawable.speedometer_circle);
        mInnerCircle = resizeImage(mInnerCircle, getWidth() / 2, getHeight() / 2);
    }

    /**
     * Размер изображения изменяется пропорционально, до первошедшего размера. Размер изображения из maxWidth и
     * maxHeight (ширина и высота).
     */
    private Bitmap resizeImage(Bitmap image, int maxWidth, int maxHeight) {
        // Integer arithmetic truncates the sizes. For an 800x600 image with limits of 400x400, the
        // height becomes 400 and the width 533; 533 is over the limit, so the width becomes 400
        // and the height 300. If decodeResource gave null or scaling throws, the image passed in
        // is returned unchanged, so null stays null and onDraw skips it.
        try {
            int newHeight = image.getHeight();
            if (newHeight > maxHeight) {
                newHeight = maxHeight; //уменьшаем высоту изображения до заданной
            }
            // Пропорционально меняем ширину изображения в соответствии с заданой высотой
            int newWidth = image.getWidth() * newHeight / image.getHeight();
            //Если меняется только высота, а ширина остаётся больше заданной, то масштабируем картинку по ширине
            if (newWidth > maxWidth) {
                newWidth = maxWidth;
                newHeight = image.getHeight() * newWidth / image.getWidth();
            }

            if (newHeight > maxHeight) newHeight = maxHeight;
            if (newWidth > maxWidth) newWidth = maxWidth;
            // Размер изображения изменяется пропорционально, до первошедшего размера
            image = Bitmap.createScaledBitmap(image, newWidth, newHeight, true);
        } catch (OutOfMemoryError e) {
        } catch (NullPointerException e) {
        } catch (Exception e) {
        }
        return image;
    }

    private void drawHand(Canvas canvas) {
        // This is half of the scaled base width, so the base spans handbase on each side of the
        // centre.
        int handbase = (int) (getResources().getDimensionPixelSize(R.dimen.speedometer_hand_base) * mScaleFactor) / 2;

        Point[] point = new Point[3];

        point[0] = new Point(canvas.getWidth() / 2 - handbase, canvas.getHeight() / 2);
        // At zero rotation the tip points straight down from the centre, and the canvas is rotated
        // clockwise about the view centre before the hand is drawn, so there is one hand.
        point[1] = new Point(canvas.getWidth() / 2, canvas.getHeight() / 2 +
                (int) (getResources().getDimensionPixelSize(R.dimen.speedometer_hand_height) * mScaleFactor));
        point[2] = new Point(canvas.getWidth() / 2 + handbase, canvas.getHeight() / 2);
        canvas.save();
        // The rotation is about the view centre, and save/restore keeps it from affecting anything
        // drawn after the hand.
        canvas.rotate(getHandRotation(), getWidth() / 2, getHeight() / 2);
        // Eight floats make four vertices; the fourth repeats the first point.
        float[] points = {point[0].x, point[0].y, point[1].x, point[1].y, point[2].x, point[2].y,
                point[0].x, point[0].y};
        canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 8, points, 0, null, 0, null, 0, null, 0, 0,
                mHandPaint);

        // The same triangle is also filled through a Path with the hand paint.
        Path path = new Path();
        path.moveTo(point[0].x, point[0].y);
        path.lineTo(point[1].x, point[1].y);
        path.lineTo(point[2].x, point[2].y);
        canvas.drawPath(path, mHandPaint);
        canvas.restore();
    }

    /**
     * Maps the rate piecewise linearly onto the dial, with each band adding about 28–31 degrees.
     * The band ends chain on without gaps: 1M gives 90, 5M gives 180.05 and 100M gives 298.5. For
     * example, 7,500,000 gives 180.05 + 2,500,000 × 31 / 5,000,000 = 195.55. Zero rests at 61.5,
     * and anything above 100 Mbit pins at 298.5.
     */
    private float getHandRotation() {
        float angle;
        if (mBitsPerSecond != 0) {
            if (mBitsPerSecond <= 1000000) {
                //0-1 mbit
                angle = 61.5f + mBitsPerSecond * 28.5f / 1000000;
            } else if (mBitsPerSecond <= 2000000) {
                //1-2 mbit
                angle = 90.0f + (mBitsPerSecond - 1000000) * 30.8f / 1000000;
            } else if (mBitsPerSecond <= 3000000) {
                //2-3 mbit
                angle = 120.8f + (mBitsPerSecond - 2000000) * 28.5f / 1000000;
            } else if (mBitsPerSecond <= 5000000) {
                //3-5 mbit
                angle = 149.3f + (mBitsPerSecond - 3000000) * 30.75f / 2000000;
            } else if (mBitsPerSecond <= 10000000) {
                //5-10 mbit
                angle = 180.05f + (mBitsPerSecond - 5000000) * 31f / 5000000;
            } else if (mBitsPerSecond <= 20000000) {
                //10-20 mbit
                angle = 211.05f + (mBitsPerSecond - 10000000) * 28.1f / 10000000;
            } else if (mBitsPerSecond <= 50000000) {
                //20-50 mbit
                angle = 239.15001f + (mBitsPerSecond - 20000000) * 30.75f / 30000000;
            } else if (mBitsPerSecond <= 100000000) {
                //50-100 mbit
                angle = 269.90002f + (mBitsPerSecond - 50000000) * 28.6f / 50000000;
            } else {//overall: 298.5
                angle = 298.5f;
            }
        } else {
            angle = 61.5f;
        }
        return angle;
    }

    /**
     * Returns the value and the unit as two strings for the two text lines. Zero shows as "0
     * Mbps", and rates below 1000 show as plain bps.
     */
    private String[] format(long bitsPerSecond) {
        String[] formatted;
        if (bitsPerSecond == 0) {
            formatted = new String[]{String.valueOf(bitsPerSecond), "Mbps"};
        } else if (bitsPerSecond < 1000) {
            formatted = new String[]{String.valueOf(bitsPerSecond), "bps"};
        } else {
            // This is the integer power of 1000. For 2,500,000, log1000 is about 2.13, so exp is
            // 2, the prefix is 'M' and the result is "2.50" "Mbps", with a locale-dependent
            // decimal separator.
            int exp = (int) (Math.log(bitsPerSecond) / Math.log(1000));
            // exp is at least 1 on this branch, so exp - 1 indexes from 'K'.
            String prefix = "" + ("KMGTPE").charAt(exp - 1);
            String speed = String.format(Locale.getDefault(), "%.2f", bitsPerSecond / Math.pow(1000, exp));
            String unit = String.format(Locale.getDefault(), "%sbps", prefix);
            formatted = new String[]{speed, unit};
        }
        return formatted;
    }
}
