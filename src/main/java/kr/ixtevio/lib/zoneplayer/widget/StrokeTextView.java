package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 외곽선이 있는 TextView (영상 위에서도 글자가 보이도록)
 */
public class StrokeTextView extends TextView {
    private static final int STROKE_COLOR = Color.BLACK;

    private final float strokeWidth;

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = 3 * getResources().getDisplayMetrics().density;
    }

    /**
     * The outline is the text layout drawn once more with a stroke paint under the normal text.
     * setTextColor is not used for it because it would invalidate the view while drawing.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null) {
            TextPaint paint = getPaint();
            // super.onDraw uses the same paint, so the colour is saved and restored after the
            // stroke pass.
            int color = paint.getColor();
            float top = getExtendedPaddingTop();
            int box = getHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
            int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            // The layout draws from the top. Bottom and centre gravity shift it so the outline
            // lines up with the text. Example: box 100 and layout 60, centred, add 20.
            if (layout.getHeight() < box && gravity == Gravity.BOTTOM) {
                top += box - layout.getHeight();
            } else if (layout.getHeight() < box && gravity == Gravity.CENTER_VERTICAL) {
                top += (box - layout.getHeight()) / 2f;
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(STROKE_COLOR);
            canvas.save();
            // Horizontal alignment is done by the layout itself, so only the left compound padding
            // is applied.
            canvas.translate(getCompoundPaddingLeft(), top);
            layout.draw(canvas);
            canvas.restore();
            // Fill style, zero width and the saved colour must be back before super draws the text
            // over the outline.
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            paint.setColor(color);
        }
        super.onDraw(canvas);
    }
}
