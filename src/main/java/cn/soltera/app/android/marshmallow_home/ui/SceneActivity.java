/*
 * Shows a list of scene tasks drawn against a shared time scale, with zoom-in, zoom-out and add
 * buttons. Rows are filled with generated sample tasks, and each bind reads the unit width and
 * start time from the TimeScaleView, so every SceneTaskView draws on the same scale. When the time
 * scale reports a change, refreshTimeline calls setupAdapter so all rows rebind. Touches on the
 * list are forwarded to the time scale as drag gestures. initViews must run before bindListeners
 * and setupAdapter, which use the views it finds.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.MultiChoiceDialog;
import app.dialog.SceneTaskDialog;

import cn.soltera.app.android.marshmallow_home.wiget.SceneTaskView;
import cn.soltera.app.android.marshmallow_home.wiget.TimeScaleView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

public class SceneActivity extends BaseActivity {

    public View zoomInButton;
    public View zoomOutButton;
    public View addButton;

    public TimeScaleView timeScaleView;
    public RecyclerView recyclerView;

    /**
     * 显示添加对话框
     */
    public final void showAddDialog() {
        new SceneTaskDialog(this).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene);
        initWindow();
        initViews();
        bindListeners();
        // Runs after initViews because it reads recyclerView.
        setupAdapter();
    }

    public final void setupAdapter() {
        SceneTaskAdapter adapter = (SceneTaskAdapter) recyclerView.getAdapter();
        // New sample tasks are generated on every call but are used only when the adapter is first
        // created; later calls only rebind the existing rows.
        List<SceneTask> tasks = createSampleTasks();
        if (adapter == null) {
            adapter = new SceneTaskAdapter(R.layout.item_scene_task, tasks);
            adapter.addChildClickViewIds(R.id.sceneTaskView, R.id.tv_name);
            adapter.setOnItemChildClickListener(new OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    SceneTask task = (SceneTask) adapter.getItem(position);
                    int id = view.getId();
                    if (id == R.id.tv_name) {
                        new StringBuilder().append("Item name click:").append(task.name);
                    } else if (id == R.id.sceneTaskView) {
                        new StringBuilder().append("Item view click:").append(task.name);
                    }
                }
            });
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds 15 tasks numbered 1 to 15, each with duration 120 * 1000 and 0 to 14 random segments.
     * A segment with a random x from 0 to 7 gets duration x and offset ((i + x) % 4) * x * 100.
     * For example, i = 2 and x = 3 give (5 % 4) * 3 * 100 = 300, and x = 0 always gives offset 0.
     */
    public final List<SceneTask> createSampleTasks() {
        List<SceneTask> tasks = new ArrayList<>();
        int count = 0;
        while (count < 15) {
            SceneTask task = new SceneTask("任务" + (++count));
            task.index = count;
            task.duration = 120 * 1000;

            int cnt = (int) (Math.random() * 15);
            for (int i = 0; i < cnt; i ++) {
                int x = (int) (Math.random() * 8);
                TaskSegment segment = new TaskSegment(x, (i + x) % 4 * x * 100);

                task.segments.add(segment);
            }
            tasks.add(task);
        }

        return tasks;
    }

    /**
     * 时间缩放
     *
     * @param zoomIn 是否放大
     */
    public final void zoom(boolean zoomIn) {
        // Does nothing at the scale limit; otherwise zooming in changes the scale by -1 and
        // zooming out by +1, then redraws.
        if (!zoomIn && timeScaleView.isZoomOutLimit()) {
            return;
        }
        if (zoomIn && timeScaleView.isZoomInLimit()) {
            return;
        }
        timeScaleView.changeScale(zoomIn ? -1 : 1);
        timeScaleView.refresh();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();
        if (id == R.id.btn_zoom_in) {
            zoom(true);
        } else if (id == R.id.btn_zoom_out) {
            zoom(false);
        } else if (id == R.id.btn_add) {
            showAddDialog();
        }
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);
        addButton.setOnClickListener(this);

        // Tapping the time scale opens a dialog with two choices, ids 0 and 1; confirming
        // dismisses it.
        timeScaleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<MultiChoiceDialog.ChoiceItem2> items = new ArrayList<>();
                items.add(new MultiChoiceDialog.ChoiceItem2(0, "移动到起始", true, false));
                items.add(new MultiChoiceDialog.ChoiceItem2(1, "移动到结束", true, false));
                MultiChoiceDialog dialog = new MultiChoiceDialog(SceneActivity.this);
                dialog.setTitleText("移动时间").setItems(items)
                        .setConfirmListener(new MultiChoiceDialog.ConfirmListener() {
                            @Override
                            public void onConfirm(List<MultiChoiceDialog.ChoiceItem2> items) {
                                items.get(0).getId();
                                (dialog).dismiss();
                            }
                        }).show();
            }
        });

        // A time change rebinds every row so each SceneTaskView picks up the new start time and
        // unit width.
        timeScaleView.setOnTimeChangedListener(new TimeScaleView.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(int timeStart, int unitWidth) {
                refreshTimeline(SceneActivity.this);
            }
        });

        // Uses the raw screen X, so the position stays consistent while the list scrolls. Down
        // starts a drag and move updates it. Up returns true, consuming the event, only when
        // onDragEnd returns true. Otherwise false lets the RecyclerView handle the touch as usual.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                int x = (int) event.getRawX();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:   // 拖动时间线
                        getTimeScale(SceneActivity.this).onDragStart(x);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        getTimeScale(SceneActivity.this).onDragMove(x);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (getTimeScale(SceneActivity.this).onDragEnd(x)) {
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * One row's data: display name, sequence number shown in the row, duration, and the ordered
     * segments drawn by SceneTaskView.
     */
    public class SceneTask {
        public String name;
        public int index;
        public int duration;
        public List<TaskSegment> segments;
        public SceneTask(String name) {
            this.name = name;
            segments = new ArrayList<>();
        }

        public List<TaskSegment> getSegments() {
            return segments;
        }

        /**
         * Collects segments starting at index from, up to and including the first one with a
         * positive offset. For example, with offsets [0, 0, 300, 0] and from 0 it returns the
         * first three. A from at or past the end returns an empty list.
         */
        public List<TaskSegment> getSegmentsFrom(int from) {
            List<TaskSegment> ret = new ArrayList<>();
            for (int i = from; i < segments.size(); i ++) {
                TaskSegment segment = this.segments.get(i);
                ret.add(segment);
                if (segment.getOffset() > 0) {
                    break;
                }
            }
            return ret;
        }

        /**
         * Sums every segment's offset; for example, offsets [0, 300, 600] give 900.
         */
        public int getTotalOffset() {
            int ret = 0;
            for (int i = 0; i < this.segments.size(); i++) {
                ret += this.segments.get(i).getOffset();
            }
            return ret;
        }
    }

    /**
     * A segment has a duration and an offset, both set once by the constructor.
     */
    public class TaskSegment {
        public int duration;
        public int offset;
        public TaskSegment(int duration, int offset) {
            this.duration = duration;
            this.offset = offset;
        }

        public int getDuration() {
            return duration;
        }

        public int getOffset() {
            return offset;
        }
    }

    public class SceneTaskAdapter extends BaseQuickAdapter<SceneTask, BaseViewHolder> {

        public SceneTaskAdapter(int layoutResId, List<SceneTask> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, SceneTask item) {
            holder.setText(R.id.tv_seq, item.index + "");
            holder.setText(R.id.tv_name, item.name);

            SceneTaskView view = holder.findView(R.id.sceneTaskView);
            // Both values are read from the activity's time scale on each bind, so all rows share
            // one scale.
            view.setTask(item).setUnitWidth(SceneActivity.getTimeScale(SceneActivity.this).getUnitWidth())
                    .setTimeStart(SceneActivity.getTimeScale(SceneActivity.this).getTimeStart())
                    .refresh();
        }
    }

    /**
     * Used by the time-change listener; since the adapter exists by then, this only notifies it.
     */
    public static void refreshTimeline(SceneActivity activity) {
        activity.setupAdapter();
    }

    public static TimeScaleView getTimeScale(SceneActivity activity) {
        return activity.timeScaleView;
    }

    @Override
    public void initViews() {
        super.initViews();

        zoomInButton = findViewById(R.id.btn_zoom_in);
        zoomOutButton = findViewById(R.id.btn_zoom_out);
        addButton = findViewById(R.id.btn_add);
        // These lookups must happen before bindListeners and setupAdapter run.
        timeScaleView = (TimeScaleView) findViewById(R.id.timeScaleView);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    }
}
