/*
 * Draws one of eight line icons, chosen by kind 0 to 7, as round-capped strokes on a 48-unit grid
 * that is stretched to the drawable's bounds. The colour switches to a highlight while the state
 * holds focused, pressed or selected, and onStateChange redraws on every state change so the
 * switch shows. An optional scale about the centre and a downward shift in pixels move the drawing
 * without changing the bounds.
 */
package app.rio.player;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class HomeSymbol extends Drawable {
    private final int kind;
    private float visualScale = 1f;
    private float drop = 0f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    HomeSymbol(int kind, int size) {
        this.kind = kind;
        setBounds(0, 0, size, size);
    }

    HomeSymbol(int kind, int size, float visualScale, int drop) {
        this(kind, size);
        this.visualScale = visualScale;
        this.drop = drop;
    }

    @Override protected boolean onStateChange(int[] stateSet) {
        invalidateSelf();
        return true;
    }

    private void line(Canvas canvas, float x0, float y0, float x1, float y1) {
        canvas.drawLine(x0, y0, x1, y1, paint);
    }

    @Override public void draw(Canvas canvas) {
        int save = canvas.save();
        Rect bounds = getBounds();
        // The pixel shift comes first, then the scale pivots on the centre of the bounds; both
        // happen before the grid mapping, so they act on the whole icon.
        canvas.translate(bounds.left, bounds.top + drop); canvas.scale(visualScale, visualScale, bounds.width() / 2f, bounds.height() / 2f);
        // Symbols are drawn on a 48x48 grid.
        canvas.scale(bounds.width() / 48f, bounds.height() / 48f);
        int color = 0xFFEDF3F4;
        for (int state : getState())
            if (state == android.R.attr.state_focused || state == android.R.attr.state_pressed
                    || state == android.R.attr.state_selected) color = 0xFFED5B66;
        // setColor also sets an opaque alpha, so the alpha given through setAlpha is put back.
        int alpha = paint.getAlpha();
        paint.setColor(color);
        paint.setAlpha(alpha);
        paint.setStyle(Paint.Style.STROKE);
        // Coordinates and stroke width are in grid units, so at 96 pixels wide one unit is 2
        // pixels and this stroke draws 5.4 pixels wide.
        paint.setStrokeWidth(2.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        switch (kind) {
            case 0:
                // Screen on a stand.
                canvas.drawRoundRect(5, 7, 43, 33, 2, 2, paint);
                line(canvas, 24, 33, 24, 40);
                line(canvas, 15, 41, 33, 41);
                break;
            case 1:
                canvas.drawRoundRect(7, 20, 41, 41, 2, 2, paint);
                line(canvas, 7, 27, 41, 27);
                Path roof = new Path();
                roof.moveTo(7, 19); roof.lineTo(5, 10); roof.lineTo(37, 3); roof.lineTo(40, 12);
                roof.close();
                canvas.drawPath(roof, paint);
                line(canvas, 13, 8, 20, 16);
                line(canvas, 25, 6, 32, 14);
                break;
            case 2:
                canvas.drawRoundRect(4, 7, 44, 41, 2, 2, paint);
                line(canvas, 11, 7, 11, 41);
                line(canvas, 37, 7, 37, 41);
                // y takes 15, 24 and 33, which gives three short strokes in each side strip.
                for (int y = 15; y < 40; y += 9) {
                    line(canvas, 4, y, 11, y);
                    line(canvas, 37, y, 44, y);
                }
                Path play = new Path();
                play.moveTo(20, 16); play.lineTo(31, 24); play.lineTo(20, 32); play.close();
                canvas.drawPath(play, paint);
                break;
            case 3:
                // Starting at -140 degrees and sweeping 310 leaves a 50 degree opening on the
                // left, beside the corner drawn by the next two strokes; the last two strokes
                // leave the centre at (24,24).
                canvas.drawArc(7, 7, 41, 41, -140, 310, false, paint);
                line(canvas, 6, 8, 6, 18);
                line(canvas, 6, 18, 16, 18);
                line(canvas, 24, 14, 24, 24);
                line(canvas, 24, 24, 31, 28);
                break;
            case 4:
                Path gear = new Path();
                // The 48 points are 7.5 degrees apart; points where i % 6 is 5 or 0 sit at radius
                // 20 and the rest at 16, so each such pair, for example 5 and 6, forms a tooth,
                // giving eight teeth.
                for (int i = 0; i < 48; i++) {
                    double angle = Math.PI * i / 24;
                    float radius = i % 6 == 0 || i % 6 == 5 ? 20 : 16;
                    float x = 24 + (float) Math.cos(angle) * radius;
                    float y = 24 + (float) Math.sin(angle) * radius;
                    if (i == 0) gear.moveTo(x, y); else gear.lineTo(x, y);
                }
                gear.close();
                canvas.drawPath(gear, paint);
                canvas.drawCircle(24, 24, 7, paint);
                break;
            case 5:
                canvas.drawRoundRect(8, 4, 40, 44, 3, 3, paint);
                line(canvas, 15, 14, 33, 14);
                line(canvas, 15, 23, 25, 23);
                line(canvas, 15, 32, 23, 32);
                Path arrow = new Path();
                arrow.moveTo(29, 27); arrow.lineTo(35, 32); arrow.lineTo(29, 37); arrow.close();
                canvas.drawPath(arrow, paint);
                break;
            case 6:
                canvas.drawArc(8, 8, 40, 40, -60, 250, false, paint);
                line(canvas, 10, 10, 8, 22);
                line(canvas, 8, 22, 20, 20);
                // A vertical stroke plus two diagonals meeting its lower end at (24,33) form a
                // downward arrow.
                line(canvas, 24, 15, 24, 33);
                line(canvas, 18, 27, 24, 33);
                line(canvas, 24, 33, 30, 27);
                break;
            case 7:
                line(canvas, 9, 12, 39, 12);
                line(canvas, 18, 12, 18, 6);
                line(canvas, 18, 6, 30, 6);
                line(canvas, 30, 6, 30, 12);
                Path bin = new Path();
                bin.moveTo(12, 12); bin.lineTo(15, 41); bin.lineTo(33, 41); bin.lineTo(36, 12);
                // The path is not closed, so only the sides and base are stroked; its top lies on
                // the stroke at y 12.
                canvas.drawPath(bin, paint);
                line(canvas, 21, 19, 21, 34);
                line(canvas, 27, 19, 27, 34);
                break;
        }
        // Undoes the shift and scaling so that later drawing on this canvas is unaffected.
        canvas.restoreToCount(save);
    }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public boolean isStateful() { return true; }
}
