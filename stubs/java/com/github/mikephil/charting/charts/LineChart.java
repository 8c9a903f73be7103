// Stand-in for MPAndroidChart's LineChart, which no registry serves: the members WeightActivity
// calls. It draws its data plainly: each data set as a line through its entries (x by entry x,
// y by entry y, scaled to the view), with circles and value labels, and the x axis with its grid;
// with no data it shows the no-data text.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChart extends View {

    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.BLACK;
    private Typeface noDataTextTypeface;
    private boolean drawGridBackground = true;
    private LineData data;
    private Description description = new Description();
    private final Legend legend = new Legend();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
    }

    public void setNoDataTextTypeface(Typeface typeface) {
        noDataTextTypeface = typeface;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /**
     * Only triggers a redraw; MPAndroidChart's setData also recomputes the data ranges and chart
     * offsets.
     */
    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /**
     * Draws only the grid background, x axis, lines, fills, circles and value labels;
     * MPAndroidChart also draws the y axes, legend and description when they are enabled.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float textSize = 14 * density;
        if (data == null || data.dataSets.isEmpty() || data.dataSets.get(0).entries.isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(noDataTextColor);
            paint.setTextSize(textSize);
            paint.setTypeface(noDataTextTypeface);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (LineDataSet set : data.dataSets) {
            for (Entry e : set.entries) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        float pad = 2 * textSize;
        float left = pad, right = getWidth() - pad, top = pad, bottom = getHeight() - pad;
        viewPortHandler.contentRect.set(left, top, right, bottom);
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(viewPortHandler.contentRect, paint);
        }
        if (xAxis.isEnabled()) {
            drawXAxis(canvas, minX, maxX, left, right, top, bottom, textSize);
        }
        int index = 0;
        for (LineDataSet set : data.dataSets) {
            Path line = new Path();
            Path fill = new Path();
            float firstX = 0, lastX = 0;
            for (int i = 0; i < set.entries.size(); i++) {
                Entry e = set.entries.get(i);
                float x = scale(e.getX(), minX, maxX, left, right);
                // The lowest value sits on the bottom edge and the highest on the top edge;
                // MPAndroidChart's y axis adds ten percent of space below and above.
                float y = scale(e.getY(), minY, maxY, bottom, top);
                if (i == 0) {
                    line.moveTo(x, y);
                    fill.moveTo(x, bottom);
                    firstX = x;
                }
                line.lineTo(x, y);
                fill.lineTo(x, y);
                lastX = x;
            }
            if (set.drawFilled) {
                fill.lineTo(lastX, bottom);
                fill.lineTo(firstX, bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.fillColor);
                paint.setAlpha(set.fillAlpha);
                canvas.drawPath(fill, paint);
            }
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.lineWidth * density);
            // Only the first color is used; MPAndroidChart colors each segment from the list when
            // it holds several.
            paint.setColor(set.colors[0]);
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(data.valueTextSize * density);
            paint.setTypeface(data.valueTypeface);
            for (Entry e : set.entries) {
                float x = scale(e.getX(), minX, maxX, left, right);
                float y = scale(e.getY(), minY, maxY, bottom, top);
                paint.setColor(set.circleColor);
                canvas.drawCircle(x, y, set.circleRadius * density, paint);
                if (set.drawCircleHole && set.circleHoleRadius > 0) {
                    paint.setColor(set.circleColorHole);
                    canvas.drawCircle(x, y, set.circleHoleRadius * density, paint);
                }
                // With no formatter, the label is the raw float text, such as 61.5; MPAndroidChart
                // falls back to a default formatter instead.
                String label = data.valueFormatter != null
                        ? data.valueFormatter.getFormattedValue(e.getY(), e, index, viewPortHandler)
                        : String.valueOf(e.getY());
                paint.setColor(data.valueTextColor);
                canvas.drawText(label, x, y - set.circleRadius * density - 4 * density, paint);
            }
            index++;
        }
    }

    private void drawXAxis(Canvas canvas, float minX, float maxX, float left, float right, float top,
                           float bottom, float textSize) {
        float axisY = xAxis.position == XAxis.XAxisPosition.BOTTOM ? bottom : top;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(xAxis.axisLineColor);
        canvas.drawLine(left, axisY, right, axisY, paint);
        int count = Math.max(2, xAxis.labelCount);
        for (int i = 0; i < count; i++) {
            float x = left + (right - left) * i / (count - 1);
            if (xAxis.drawGridLines) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(xAxis.gridColor);
                canvas.drawLine(x, top, x, bottom, paint);
            }
            float value = minX + (maxX - minX) * i / (count - 1);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(xAxis.textColor);
            paint.setTypeface(xAxis.typeface);
            paint.setTextSize(textSize * 0.8f);
            paint.setTextAlign(Paint.Align.CENTER);
            float textY = axisY == bottom ? bottom + textSize : top - textSize / 3;
            canvas.drawText(String.valueOf(Math.round(value)), x, textY, paint);
        }
    }

    private static float scale(float value, float min, float max, float from, float to) {
        if (max == min) {
            return (from + to) / 2;
        }
        return from + (value - min) * (to - from) / (max - min);
    }
}
