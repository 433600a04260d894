/*
 * Draws one filled dot of radius 12 px per list element, spaced evenly round a circle about the
 * view's centre; only the list's size matters.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** The search page's radar: one mark a found device, spread round a circle. */
public class Radar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List devices = new ArrayList();

    public Radar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
    }

    public void setCountOfDevices(List devices) {
        // A copy is kept, so later changes to the caller's list show only after the next call;
        // invalidate schedules the redraw.
        this.devices = new ArrayList(devices);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // For a 400×300 view the centre is (200, 150) and the radius is 105.
        float radius = Math.min(cx, cy) * 0.7f;
        for (int i = 0; i < devices.size(); i++) {
            // Angles start at the right of the circle and, since y grows downward, go clockwise:
            // four devices sit at 0°, 90°, 180° and 270°. An empty list draws nothing.
            double angle = 2 * Math.PI * i / devices.size();
            canvas.drawCircle(cx + radius * (float) Math.cos(angle), cy + radius * (float) Math.sin(angle), 12, paint);
        }
    }
}
