/*
 * Draws a round navigation button itself: a gradient disc with an outline, an optional symbol
 * above the centre and the label below it. The view is square, sized from the smaller of the
 * offered width and a cap scaled by density, and reduced further for non-primary buttons. While it
 * is pressed, focused or selected, it switches colours and adds a ring of faint strokes. symbol
 * installs a HomeSymbol drawable and redraws.
 */
package app.rio.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;

/** Large circular table navigation button. */
final class CircleHomeButton extends Button {
    /**
     * One Paint is shared by all drawing steps, so each step sets the shader and style it needs
     * first.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private HomeSymbol symbol;
    private final int maximum;
    private final float scale;
    private final boolean primary;

    CircleHomeButton(Context context, boolean primary, boolean recommended) {
        super(context);
        this.primary = primary;
        float dp = getResources().getDisplayMetrics().density;
        // Non-primary buttons are drawn at 72% of the primary size.
        scale = primary ? 1f : .72f;
        // At density 2, the cap is 440 px for a recommended button and 360 px otherwise.
        maximum = (int) ((recommended ? 220 : 180) * dp);
        setMinWidth(0);
        setMinimumWidth(0);
        setMinHeight(0);
        setMinimumHeight(0);
        setAllCaps(false);
        // With no background or state animator, only the circle drawn in onDraw shows.
        setBackground(null);
        setStateListAnimator(null);
        setTextColor(Color.WHITE);
        setFocusable(true);
    }

    void symbol(int kind) {
        symbol = new HomeSymbol(kind, 48);
        invalidate();
    }

    @Override protected void onMeasure(int w, int h) {
        // Only the size of the width spec is used, and its mode is ignored. Example: width 500,
        // cap 360, non-primary gives 360 × 0.72 = 259 px square.
        int size = (int) (Math.min(View.MeasureSpec.getSize(w), maximum) * scale);
        setMeasuredDimension(size, size);
    }

    @Override protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = size * .44f;
        boolean active = isPressed() || isFocused() || isSelected();
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        // Layered glow ring around the active button.
        if (active) {
            // Seven rings step outward by 0.6% of the size each, and the outer rings are fainter:
            // alpha is 8 at i = 7 and 26 at i = 1.
            for (int i = 7; i >= 1; i--) {
                paint.setColor(Color.argb(8 + (7 - i) * 3, 255, 20, 130));
                paint.setStrokeWidth(.012f * size);
                canvas.drawCircle(cx, cy, radius + i * size * .006f, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(cx, cy - radius, cx, cy + radius, active
                ? new int[]{0xFF841047, 0xFF450B2B, 0xFF750B3E}
                : new int[]{0xFF1B2849, 0xFF10192E, 0xFF192541}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.5f, .007f * size));
        paint.setColor(active ? 0xFFFF42A1 : 0xFFA5C2FF);
        canvas.drawCircle(cx, cy, radius, paint);

        if (symbol != null) {
            // The symbol is square, and its top sits 24% of the size above the centre.
            int target = (int) ((primary ? .32f : .29f) * size);
            int top = (int) (cy - size * .24f);
            symbol.setBounds((int) cx - target / 2, top, (int) cx + target / 2, top + target);
            symbol.setState(new int[0]);
            symbol.draw(canvas);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        String text = getText().toString();
        float textSize = size * (primary ? .105f : .112f);
        paint.setTextSize(textSize);
        float available = size * .75f;
        float width = paint.measureText(text);
        // The text shrinks in proportion to fit 75% of the size: a 300 px label with 225 px
        // available is drawn at 0.75 of its size.
        if (width > available) paint.setTextSize(textSize * available / width);
        canvas.drawText(text, cx, cy + size * .24f, paint);
    }
}
