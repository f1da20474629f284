/*
 * Draws a rounded card inset 4dp inside its bounds, with a resting look and an active look that is
 * used while the focused, pressed or selected state is present. onStateChange updates the active
 * flag and redraws only on a change. draw reads that flag on every pass and reuses one Paint,
 * resetting its style, shader, colour and stroke width before each layer.
 */
package app.rio.player;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

// Drawn content panel. At rest it is a quiet filled card; when focused,
// pressed or selected it gets a warmer gradient, a soft glow and an inner ring.
final class GlassPanel extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private boolean active;

    GlassPanel(float density) { this.density = density; }

    @Override protected boolean onStateChange(int[] stateSet) {
        boolean focused = false;
        for (int s : stateSet)
            if (s == android.R.attr.state_focused || s == android.R.attr.state_pressed || s == android.R.attr.state_selected)
                focused = true;
        // Any one of the three states makes the panel active; returning changed tells the
        // framework whether the look changed.
        boolean changed = focused != active;
        active = focused;
        if (changed) invalidateSelf();
        return changed;
    }

    @Override public void draw(Canvas c) {
        Rect b = getBounds();
        float dp = density;
        float radius = 18f * dp;
        float inset = 4f * dp;
        RectF body = new RectF(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset);

        // Drop shadow, gradient fill, then a top-down highlight.
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(0x35000000);
        // The shadow is the body shifted 3dp down and is drawn first, so the fill hides all of it
        // except the lower edge.
        c.drawRoundRect(new RectF(body.left, body.top + 3f * dp, body.right, body.bottom + 3f * dp), radius, radius, paint);
        // The shader's colours are scaled by the paint's alpha, so an opaque colour is set first
        // to undo the shadow's alpha.
        paint.setColor(Color.WHITE);
        paint.setShader(new LinearGradient(body.left, body.top, body.right, body.bottom,
                active ? new int[]{0xFF532A32, 0xFF38272E, 0xFF292126} : new int[]{0xFF242427, 0xFF202023},
                null, Shader.TileMode.CLAMP));
        c.drawRoundRect(body, radius, radius, paint);
        // The highlight fades from faint white at the top to fully transparent at the bottom, and
        // is stronger when active.
        paint.setShader(new LinearGradient(0f, body.top, 0f, body.bottom,
                new int[]{active ? 0x28FFFFFF : 0x16FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        c.drawRoundRect(body, radius, radius, paint);
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        if (active) {
            // Four translucent strokes of 6.4, 4.8, 3.2 and 1.6dp are centred on the edge, so
            // their alpha stacks up toward the outline and fades outward as a glow.
            for (int g = 4; g >= 1; g--) {
                paint.setStrokeWidth(1.6f * g * dp);
                paint.setColor(0x0CED5B66);
                c.drawRoundRect(body, radius, radius, paint);
            }
        }
        paint.setStrokeWidth((active ? 1.7f : 0.8f) * dp);
        paint.setColor(active ? 0xFFED5B66 : 0xFF48434A);
        c.drawRoundRect(body, radius, radius, paint);
        if (active) {
            RectF innerBody = new RectF(body);
            // The ring sits 3dp inside the body, and its corner radius shrinks by the same 3dp so
            // it stays parallel to the outline.
            innerBody.inset(3f * dp, 3f * dp);
            paint.setStrokeWidth(0.65f * dp);
            paint.setColor(0x65FFFFFF);
            c.drawRoundRect(innerBody, radius - 3f * dp, radius - 3f * dp, paint);
        }
    }

    @Override public void setAlpha(int a) {}
    @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public boolean isStateful() { return true; }   // react to focus/selected
}
