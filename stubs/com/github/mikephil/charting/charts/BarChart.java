/*
 * A plain stand-in for MPAndroidChart's BarChart (the old 2.x API), which the registry does not
 * serve. It draws one solid bar per entry, in the slot of its x index, scaled to the largest
 * value, and the description at the bottom right. animateY draws at once, without animation.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class BarChart extends View {
    private final Paint barPaint = new Paint();
    private final Paint textPaint = new Paint();
    private BarData data;
    private String description;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One fixed color for every bar, where MPAndroidChart takes bar colors from the data set.
        barPaint.setColor(Color.rgb(63, 81, 181));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public void animateY(int durationMillis) {
        invalidate();
    }

    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data != null) {
            List<BarEntry> entries = data.getDataSetByIndex(0).getYVals();
            int slots = Math.max(data.getXVals().size(), entries.size());
            float max = 0;
            for (BarEntry entry : entries) {
                max = Math.max(max, entry.getVal());
            }
            if (slots > 0 && max > 0) {
                float slot = getWidth() / (float) slots;
                for (BarEntry entry : entries) {
                    float left = entry.getXIndex() * slot + slot * 0.1f;
                    // A negative value draws no bar here, where MPAndroidChart draws it below the
                    // zero line.
                    float top = getHeight() * (1 - Math.max(0, entry.getVal()) / max);
                    canvas.drawRect(left, top, left + slot * 0.8f, getHeight(), barPaint);
                }
            }
        }
        if (description != null) {
            canvas.drawText(description, getWidth(), getHeight() - textPaint.descent(), textPaint);
        }
    }
}
