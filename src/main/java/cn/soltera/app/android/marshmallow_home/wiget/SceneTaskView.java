package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.soltera.app.android.marshmallow_home.ui.SceneActivity;

/**
 * One row of the scene timeline: the task's whole duration (milliseconds) as a pale bar and its
 * segments one after another, each starting its offset (milliseconds) after the end of the one
 * before and lasting its duration (seconds). Drawn on the time ruler's scale: timeStart seconds at
 * the left edge, unitWidth pixels a second.
 */
public class SceneTaskView extends View {

    private final Paint taskPaint = new Paint();
    private final Paint segmentPaint = new Paint();

    private SceneActivity.SceneTask task;
    private int unitWidth = 1;
    private int timeStart;

    public SceneTaskView(Context context) {
        this(context, null);
    }

    public SceneTaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        taskPaint.setColor(0xFFE3F2FD);
        segmentPaint.setColor(0xFF43A047);
    }

    public SceneTaskView setTask(SceneActivity.SceneTask task) {
        this.task = task;
        return this;
    }

    public SceneTaskView setUnitWidth(int unitWidth) {
        this.unitWidth = unitWidth;
        return this;
    }

    public SceneTaskView setTimeStart(int timeStart) {
        this.timeStart = timeStart;
        return this;
    }

    public void refresh() {
        invalidate();
    }

    private float toX(float seconds) {
        return (seconds - timeStart) * unitWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (task == null) {
            return;
        }
        float h = getHeight();
        canvas.drawRect(toX(0), 0, toX(task.duration / 1000f), h, taskPaint);
        float cursor = 0;
        for (SceneActivity.TaskSegment segment : task.getSegments()) {
            float start = cursor + segment.getOffset() / 1000f;
            float end = start + segment.getDuration();
            canvas.drawRect(toX(start), h / 4, toX(end), h * 3 / 4, segmentPaint);
            cursor = end;
        }
    }
}
