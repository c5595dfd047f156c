/*
 * Draws the last 24 hours of temperature readings as a filled line chart inside an image view kept
 * at a fixed aspect ratio. setData stores the readings, and onMeasure sizes the view, sets up the
 * plot rectangle and its gradient, then calls recalculate. recalculate filters the readings to the
 * window ending now, fits the value range to a tick spacing, and builds the line and fill paths
 * through a Transform2D that maps data space to pixels. onDraw paints those paths clipped to the
 * plot area, then adds dashed value gridlines and hour labels. Until paths exist it shows "No
 * data".
 */
package pl.ixmevan.remote.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Logger;

import pl.ixmevan.dea.resource.DEAHistoryItem;
import pl.ixmevan.remote.R;
import pl.ixmevan.remote.util.Transform2D;

public class TemperatureChartView extends ImageView {

    private static final Logger log = Logger.getLogger(TemperatureChartView.class.getName());
    /**
     * Candidate tick spacings in ascending order; recalculate takes the first one that gives at
     * most maxTicks ticks.
     */
    private static final float[] ticksSpacings = {0.5f, 1.0f, 2.0f, 5.0f, 10.0f, 20.0f, 50.0f, 100.0f, 200.0f, 500.0f, 1000.0f};

    private float maxTicks = 7.0f;
    /**
     * Width-to-height ratio from the chartRatio attribute, 1 when the attribute is absent.
     */
    private float aspectRatio;
    private DisplayMetrics metrics;
    /**
     * Holds four pixel margins (left, top, right, bottom) rather than a rectangle: the left margin
     * leaves room for Y labels and the bottom one for X labels.
     */
    private RectF marginRect;
    private RectF chartBoundRect;
    private Transform2D transform;
    private List<DEAHistoryItem> data;
    private Path pathChart;
    private Path pathLine;
    private float tickSpacing;
    /**
     * Current hour of day, used as the first and rightmost X label.
     */
    private int maxH;
    /**
     * Negative offset in milliseconds from now back to the last full hour, in the shifted X
     * coordinates.
     */
    private int maxHoffsetX;
    private long minX, maxX;
    private float minY, maxY;
    private long minTime, maxTime;
    /**
     * Set to -maxTime so that now maps to x = 0 and the window spans -86,400,000 to 0, a scale
     * that the float fields of RectF can still resolve.
     */
    private long offsetX;
    private Paint paintAxisXLabel = new Paint();
    private Paint paintAxisYLabel = new Paint();
    private Paint paintAxis = new Paint();
    private Paint paintChart = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Paint paintChartLine = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public TemperatureChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        metrics = context.getResources().getDisplayMetrics();
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TemperatureChartView, 0, 0);
        aspectRatio = a.getFloat(R.styleable.TemperatureChartView_chartRatio, 1.0f);
        setBackgroundColor(a.getColor(R.styleable.TemperatureChartView_chartBackground, Color.BLACK));
        paintAxisYLabel.setColor(Color.WHITE);
        paintAxisYLabel.setTextAlign(Paint.Align.RIGHT);
        paintAxisYLabel.setTextSize(size(8));

        paintAxisXLabel.setColor(Color.WHITE);
        paintAxisXLabel.setTextAlign(Paint.Align.CENTER);
        paintAxisXLabel.setTextSize(size(8));

        paintAxis.setColor(Color.DKGRAY);
        paintAxis.setStyle(Paint.Style.STROKE);
        paintAxis.setPathEffect(new DashPathEffect(new float[]{4, 8}, 0));

        paintChartLine.setColor(Color.WHITE);
        paintChartLine.setStrokeWidth(4);
        paintChartLine.setStyle(Paint.Style.STROKE);
        marginRect = new RectF(size(24), size(10), size(4), size(12));
    }

    private float size(int s) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, s, metrics);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMeasureSpecInt;
        int heightMeasureSpecInt;
        // Each dimension is clamped so the result fits the offered sizes at the ratio. Offered
        // 1000x400 with ratio 2 gives width min(1000, 800) = 800 and height 400, because 400 is
        // not above 500.
        if (widthSize > (int) Math.ceil(heightSize * aspectRatio)) {
            widthMeasureSpecInt = (int) Math.ceil(heightSize * aspectRatio);
        } else {
            widthMeasureSpecInt = widthSize;
        }
        if (heightSize > (int) Math.ceil(widthSize / aspectRatio)) {
            heightMeasureSpecInt = (int) Math.ceil(widthSize / aspectRatio);
        } else {
            heightMeasureSpecInt = heightSize;
        }
        setMeasuredDimension(widthMeasureSpecInt, heightMeasureSpecInt);

        // The plot rectangle must exist before recalculate runs, because the transform maps into
        // it.
        chartBoundRect = new RectF(marginRect.left, marginRect.top, widthMeasureSpecInt - marginRect.right, heightMeasureSpecInt - marginRect.bottom);
        paintChart.setShader(new LinearGradient(
                0, chartBoundRect.top,
                0, chartBoundRect.bottom,
                Color.RED, Color.BLACK, Shader.TileMode.CLAMP));

        // Every measure pass also moves the 24-hour window to the current time.
        recalculate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The clip bounds are used only to centre the "No data" text.
        Rect bound = canvas.getClipBounds();
        if (pathChart != null) {
            canvas.save();
            // Clipping keeps the fill and line inside the plot area. Restoring before the labels
            // are drawn lets them draw into the margins.
            canvas.clipRect(chartBoundRect, Region.Op.INTERSECT);

            canvas.drawPath(pathChart, paintChart);
            canvas.drawPath(pathLine, paintChartLine);

            canvas.restore();

            // recalculate snapped minY and maxY to multiples of tickSpacing, so this loop steps
            // from gridline to gridline.
            for (double y = minY; y <= maxY; y += tickSpacing) {
                double ry = transform.y(y);
                // The label is right-aligned 4 px left of the plot area.
                drawYLabel(canvas, String.format("%4.1f", y), marginRect.left - 4, ry);
                canvas.drawLine(chartBoundRect.left, (float) ry, chartBoundRect.right, (float) ry, paintAxis);
            }

            // Six labels, 4 hours apart, walk back from the last full hour; negative hours wrap by
            // adding 24. At 14:37 the labels read 14:00, 10:00, 6:00, 2:00, 22:00 and 18:00, and
            // the first sits 37 minutes left of the right edge.
            int h = maxH;
            long hoffset = maxHoffsetX;
            for (int i = 0; i < 24; i += 4) {
                drawXLabel(canvas, (h >= 0 ? h : (h + 24)) + ":00", transform.x(hoffset), chartBoundRect.bottom + 5);
                h -= 4;
                hoffset -= 4 * 60 * 60 * 1000;
            }
        } else {
            canvas.drawText("No data", bound.centerX(), bound.centerY(), paintAxisXLabel);
        }
    }

    private void drawYLabel(Canvas canvas, String label, double x, double y) {
        Rect r = new Rect();
        paintAxisYLabel.getTextBounds(label, 0, label.length(), r);
        // Moving the baseline down by 30% of the text height roughly centres the label on its
        // gridline.
        canvas.drawText(label, (float) x, (float) (y + r.height() * 0.3f), paintAxisYLabel);
    }

    private void drawXLabel(Canvas canvas, String label, double x, double y) {
        Rect r = new Rect();
        paintAxisXLabel.getTextBounds(label, 0, label.length(), r);
        // Placing the baseline one text height below y puts the top of the label near y.
        canvas.drawText(label, (float) x, (float) (y + r.height()), paintAxisXLabel);
    }

    public void setData(List<DEAHistoryItem> data) {
        // A null or empty list is ignored, so the previously set data is kept.
        if ((data == null) || data.isEmpty()) return;
        this.data = data;

        // Before the first measure pass the data is only stored; onMeasure calls recalculate once
        // the plot rectangle exists.
        if (chartBoundRect != null) {
            recalculate();
            invalidate();
        }
    }

    private void recalculate() {
        Calendar d = Calendar.getInstance();
        maxH = d.get(Calendar.HOUR_OF_DAY);
        // Only minutes count here; seconds are not included in the offset.
        maxHoffsetX = -d.get(Calendar.MINUTE) * 60 * 1000;
        maxTime = d.getTimeInMillis();
        minTime = maxTime - 24 * 60 * 60 * 1000;

        offsetX = -maxTime;
        List<DEAHistoryItem> l = filterList();

        // With no readings in the window, the transform and paths keep their earlier values.
        if (l.size() >= 1) {

            minY = Float.MAX_VALUE;
            maxY = -Float.MAX_VALUE;
            minX = Long.MAX_VALUE;
            maxX = Long.MIN_VALUE;

            for (DEAHistoryItem item : l) {
                minX = Math.min(minX, (item.getTimestamp() + offsetX));
                maxX = Math.max(maxX, (item.getTimestamp() + offsetX));
                minY = Math.min(minY, item.getTemperature());
                maxY = Math.max(maxY, item.getTemperature());
            }

            // The range is padded by half a degree and rounded outward. Readings of 19.2 to 23.7
            // give floor(18.7) = 18 and ceil(24.2) = 25.
            minY = (float) Math.floor(minY - 0.5f);
            maxY = (float) Math.ceil(maxY + 0.5f);

            // pick the smallest tick spacing that keeps the tick count within maxTicks
            for (float ts : ticksSpacings) {
                // Tracing the range 18 to 25: spacing 0.5 gives 15 ticks and 1 gives 8, both too
                // many. Spacing 2 gives round(3.5) + 1 = 5 ticks, so the bounds become 18 and 26
                // with spacing 2.
                int tn = Math.round((maxY - minY) / ts) + 1;
                System.out.printf("######   %d ticks: %f]\n", tn, ts);
                if (tn <= maxTicks) {
                    minY = (float) (Math.floor((double) minY / (double) ts) * (double) ts);
                    maxY = (float) (Math.ceil((double) maxY / (double) ts) * (double) ts);
                    System.out.printf("######   %f - %f  [%d ticks: %f]\n", minY, maxY, tn, ts);
                    tickSpacing = ts;
                    break;
                }
            }

            // Top is maxY and bottom is minY, so higher temperatures map to smaller screen y. The
            // X span is the whole 24-hour window, not the extent of the data.
            RectF diaRect = new RectF(minTime + offsetX, maxY, maxTime + offsetX, minY);
            transform = new Transform2D(diaRect, chartBoundRect);

            pathLine = new Path();
            boolean first = true;
            for (DEAHistoryItem item : l) {
                // Only the opening point is passed with first set to true.
                transform.addToPath(pathLine, item.getTimestamp() + offsetX, item.getTemperature(), first);
                first = false;
            }
            // A single reading gets a second point 500,000 ms later so the line has some length.
            if (l.size() == 1) {
                DEAHistoryItem item = l.get(l.size() - 1);
                transform.addToPath(pathLine, item.getTimestamp() + offsetX + 500000, item.getTemperature(), false);
            }

            // The fill copies the line, then drops to minY at the last and first reading times.
            // Filling the path closes it back to the start.
            pathChart = new Path(pathLine);
            transform.addToPath(pathChart, maxX, minY, false);
            transform.addToPath(pathChart, minX, minY, false);
        }
    }

    /**
     * Keeps the valid readings whose time is inside the window. When an in-window reading follows
     * one before minTime, it first adds an item built from that pair at minTime, so the chart can
     * begin at the left edge. Invalid items are skipped and never become the previous reading.
     */
    private List<DEAHistoryItem> filterList() {
        List<DEAHistoryItem> toShow = new ArrayList<DEAHistoryItem>();
        if ((data == null) || (data.size() < 1)) return toShow;
        DEAHistoryItem previous = null;
        for (DEAHistoryItem item : data) {
            if (!item.isValid()) continue;
            if (item.timeInRange(minTime, maxTime)) {
                if ((previous != null) && (previous.getTimestamp() < minTime)) {
                    toShow.add(new DEAHistoryItem(previous, item, minTime));
                }
                toShow.add(item);
            }
            previous = item;
        }
        return toShow;
    }
}
