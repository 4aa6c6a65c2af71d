/*
 * Shows a device's song list with the current play mode, and lets the user switch mode, jump to
 * the playing song or pick another. setDevice must precede show, since initViews reads the device,
 * and setSongs fills the list the adapter displays. The device is the shared state: switchMode and
 * selectSong change it, tell the PlayListListener and redraw. The adapter reads playing state and
 * index from the device for each row, and show refreshes everything and scrolls to the playing
 * song.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.SimpleProperty;
import cn.soltera.app.android.marshmallow_home.util.ThreadUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

public class PlayListDialog extends BaseDialog {
    public PlayListAdapter adapter;
    /**
     * Each entry's count holds its position in the list given to setSongs, which the adapter
     * compares with the device's playing id.
     */
    public List<SimpleProperty> songs = new ArrayList<>();
    public DeviceBean device;
    public ImageButton modeButton;
    public TextView modeText;
    public RecyclerView recyclerView;
    public PlayListListener listener = null;

    public PlayListDialog(Context context) {
        super(context);
    }

    @Override
    public void dismiss() {
        // The listener hears onDismiss on every close, including the close button, since onClick
        // calls this method.
        if (listener != null) {
            listener.onDismiss();
        }
        super.dismiss();
    }

    @Override
    public void initViews() {
        super.initViews();
        modeButton = findViewById(R.id.btn_play_mode);
        modeText = findViewById(R.id.tv_play_mode);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Only a toast is shown; the list still opens for an offline device.
        if (device.isStateOff()) {
            showToast(R.string.err_offline);
        }
    }

    public final void bindClicks() {
        int[] clickIds = {
                R.id.btn_play_mode,
                R.id.tv_play_mode,
                R.id.tv_play_list,
                R.id.btn_cancel,
                R.id.tv_title,
        };
        for (int id : clickIds) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_play_mode || id == R.id.tv_play_mode) {
            switchMode();
        } else if (id == R.id.tv_title) {
            scrollToPlaying();
        } else if (id == R.id.btn_cancel) {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_play_list);
        initViews();
        bindClicks();
    }

    public final void switchMode() {
        int mode = device.nextPlayMode();
        if (listener != null) {
            listener.onModeChanged(mode);
        }
        // Redraws the mode icon and label and rebinds the rows, whose highlight depends on the
        // device state.
        updateAdapter();
    }

    public final void selectSong(int pos) {
        device.setPlayingId(pos);
        if (listener != null) {
            listener.onSongSelected(pos);
        }
        // The device's new playing id is already set above, but the rows are redrawn 280 ms later
        // rather than at once.
        ThreadUtil.postDelayed(this::refresh, 280L);
    }

    public PlayListDialog setSongs(List<String> values) {
        // Builds the entries anew; for example, ["a", "b"] gives entries with count 0 and 1. A
        // null list leaves songs empty, which the adapter shows as the no-data view.
        songs.clear();
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                SimpleProperty property = new SimpleProperty();
                property.count = i;
                property.name = values.get(i);
                songs.add(property);
            }
        }
        return this;
    }

    private void refresh() {
        updateAdapter();
    }

    public void updateAdapter() {
        updateModeView();
        // The adapter is created on the first call, when it also gets the click handler and empty
        // view; later calls only notify it of changes to the same songs list.
        if (adapter == null) {
            adapter = new PlayListAdapter(R.layout.item_play_list, songs);
            adapter.setOnItemClickListener((adapter1, view, position) -> selectSong(position));
            recyclerView.setAdapter(adapter);
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public final void updateModeView() {
        // [0] is the icon, [1] the label of the current play mode
        int[] id = device.getPlayModeRes();
        modeButton.setImageResource(id[0]);
        modeText.setText(id[1]);
    }

    public void scrollToPlaying() {
        int playingId = device.getPlayingId();
        // Skips scrolling when the playing id is outside the list, for example -1 or a value equal
        // to songs.size().
        if (playingId >= 0 && playingId < songs.size()) {
            recyclerView.scrollToPosition(playingId);
        }
    }

    @Override
    public void show() {
        super.show();
        updateAdapter();
        scrollToPlaying();
    }

    public PlayListDialog setListener(PlayListListener listener) {
        this.listener = listener;
        return this;
    }

    public PlayListDialog setDevice(DeviceBean device) {
        this.device = device;
        return this;
    }

    public class PlayListAdapter extends BaseQuickAdapter<SimpleProperty, BaseViewHolder> {

        public PlayListAdapter(int layoutResId, List<SimpleProperty> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(@NonNull BaseViewHolder helper, SimpleProperty item) {
            helper.setIsRecyclable(false);
            int pos = item.count;
            // A row counts as playing only when the device reports playback and its index equals
            // the playing id; for example, index 2 with playing id 2 but playback stopped is drawn
            // unhighlighted.
            boolean playing = device.isPlaying() && pos == device.getPlayingId();
            CheckedTextView tvName = helper.findView(R.id.tv_name);
            tvName.setChecked(playing);
            tvName.setText(item.name);
            CheckedTextView tvSeq = helper.findView(R.id.tv_seq);
            // The shown number is one-based: the entry at index 0 is labelled 1.
            tvSeq.setText(String.valueOf(pos + 1));
            tvSeq.setChecked(playing);
            ImageView ivMusic = helper.findView(R.id.iv_music);
            ivMusic.setEnabled(playing);
            ivMusic.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }


    public interface PlayListListener {
        void onDismiss();

        void onSongSelected(int i);

        void onModeChanged(int i);
    }

}
