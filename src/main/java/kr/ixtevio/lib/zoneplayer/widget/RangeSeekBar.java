package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 재생 위치 시크바. A-B 구간 반복 범위를 함께 그린다.
 */
public class RangeSeekBar<T extends Number> extends View {
    /**
     * Positive results name the new state. Negative results mean the value was refused.
     */
    private static final int REPEAT_NONE = 1001;
    private static final int REPEAT_START = 1002;
    private static final int REPEAT_END = 1003;
    private static final int REPEAT_TOO_SHORT = -1;
    private static final int REPEAT_INVALID = -2;

    // 반복 구간의 최소 길이 (값 단위: 플레이어에서는 ms)
    private static final double MIN_REPEAT_RANGE = 1000;

    private static final int COLOR_TRACK = 0x66FFFFFF;
    private static final int COLOR_PROGRESS = 0xFF29B6F6;
    private static final int COLOR_REPEAT = 0xFFFFC107;

    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue);

        void onStopTrackingTouch(RangeSeekBar bar, Object currentValue);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private T absoluteMin;
    private T absoluteMax;
    private double current;
    /**
     * NaN means unset. repeatEnd is set only while repeatStart is set.
     */
    private double repeatStart = Double.NaN;
    private double repeatEnd = Double.NaN;
    private boolean dragging;
    private OnRangeSeekBarChangeListener listener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    public void setOnRangeSeekBarListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setRangeValues(T min, T max) {
        absoluteMin = min;
        absoluteMax = max;
        invalidate();
    }

    /**
     * While the user drags the thumb, the player's position updates are ignored.
     */
    public void setCurrentValue(T value) {
        // Dragging ends on ACTION_UP or ACTION_CANCEL, and updates apply again after that.
        if (dragging) return;
        current = value.doubleValue();
        invalidate();
    }

    /**
     * 누를 때마다 반복 시작 → 반복 끝 → 해제 순으로 바뀐다.
     *
     * @return REPEAT_START, REPEAT_END, REPEAT_NONE, or REPEAT_TOO_SHORT / REPEAT_INVALID when the
     * value is refused and nothing changes
     */
    public int setRepeatRange(T value) {
        double v = value.doubleValue();
        int result;
        // The third press clears the range whatever the value.
        if (!Double.isNaN(repeatEnd)) {
            repeatStart = repeatEnd = Double.NaN;
            result = REPEAT_NONE;
        } else if (Double.isNaN(repeatStart)) {
            // The start must lie within [min, max], and the range must not be empty.
            if (max() <= min() || v < min() || v > max()) return REPEAT_INVALID;
            repeatStart = v;
            result = REPEAT_START;
        } else if (v < repeatStart || v > max()) {
            return REPEAT_INVALID;
        } else if (v - repeatStart < MIN_REPEAT_RANGE) {
            return REPEAT_TOO_SHORT;
        } else {
            repeatEnd = v;
            result = REPEAT_END;
        }
        invalidate();
        return result;
    }

    private double min() {
        // Null bounds read as 0, so until setRangeValues runs, max() <= min() and touches are
        // ignored.
        return absoluteMin == null ? 0 : absoluteMin.doubleValue();
    }

    private double max() {
        return absoluteMax == null ? 0 : absoluteMax.doubleValue();
    }

    private float thumbRadius() {
        return 8 * density;
    }

    private float valueToX(double v) {
        // The track is inset by the thumb radius so the thumb circle at either end stays inside
        // the padding.
        float left = getPaddingLeft() + thumbRadius();
        float width = getWidth() - getPaddingRight() - thumbRadius() - left;
        // An empty range maps everything to the left end. Values outside the range clamp to the
        // track ends.
        double ratio = max() <= min() ? 0 : (v - min()) / (max() - min());
        return left + (float) (Math.max(0, Math.min(1, ratio)) * width);
    }

    private double xToValue(float x) {
        float left = getPaddingLeft() + thumbRadius();
        float width = getWidth() - getPaddingRight() - thumbRadius() - left;
        // Example: left 20, width 200 and x 120 give ratio 0.5, which is 30000 for a range of
        // 0..60000.
        double ratio = width <= 0 ? 0 : (x - left) / width;
        return min() + Math.max(0, Math.min(1, ratio)) * (max() - min());
    }

    @SuppressWarnings("unchecked")
    private T toValue(double v) {
        Number n;
        // The result takes the type of absoluteMin, rounding for integer types. Any other type, or
        // a null min, yields an Integer.
        if (absoluteMin instanceof Double) {
            n = v;
        } else if (absoluteMin instanceof Float) {
            n = (float) v;
        } else if (absoluteMin instanceof Long) {
            n = Math.round(v);
        } else {
            n = (int) Math.round(v);
        }
        return (T) n;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is the thumb diameter plus vertical padding. The width follows the parent's
        // spec.
        int height = (int) (2 * thumbRadius()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float half = 1.5f * density;
        float left = valueToX(min());
        float x = valueToX(current);

        paint.setColor(COLOR_TRACK);
        // Drawing order: the track, then the repeat band, then progress and the thumb on top.
        canvas.drawRect(left, cy - half, valueToX(max()), cy + half, paint);
        if (!Double.isNaN(repeatStart)) {
            float start = valueToX(repeatStart);
            // With only a start set, a 2 dp marker is drawn.
            float end = Double.isNaN(repeatEnd) ? start + 2 * density : valueToX(repeatEnd);
            paint.setColor(COLOR_REPEAT);
            canvas.drawRect(start, cy - 2 * half, end, cy + 2 * half, paint);
        }
        paint.setColor(COLOR_PROGRESS);
        canvas.drawRect(left, cy - half, x, cy + half, paint);
        canvas.drawCircle(x, cy, thumbRadius(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a range (duration not known yet) there is nothing to seek to.
        if (!isEnabled() || max() <= min()) return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                // Keeps a scrolling parent from taking the drag over as a scroll.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                current = xToValue(event.getX());
                invalidate();
                // absoluteMax is passed unchanged as the second value.
                if (listener != null) listener.onRangeSeekBarValuesChanged(this, toValue(current), absoluteMax);
                break;
            case MotionEvent.ACTION_UP:
                // UP uses its own position as the final value. CANCEL keeps the last MOVE value.
                current = xToValue(event.getX());
                // fall through
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                invalidate();
                if (listener != null) listener.onStopTrackingTouch(this, toValue(current));
                break;
        }
        return true;
    }
}
