/*
 * Controls a music device over MQTT from a player dialog. setDevice must come before show, because
 * onCreate loads the cached playlist by serial number and initViews reads the device. show
 * registers with EventBus and queries status, and replies are routed by request id. A status reply
 * replaces device and may trigger a playlist query, and a playlist reply is cached through
 * StorageUtil. Button handlers update device locally, send a numbered action through sendControl
 * and redraw with refreshUi, while dismiss unregisters from the bus.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlayList;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.NumberFormats;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;
import cn.soltera.app.android.marshmallow_home.wiget.PlaySeekBar;

import com.lczmlc.marshmallow_home.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 音乐播放对话框。
 */
public class MusicPlayDialog extends BaseDialog {

    public DeviceBean device;
    public SeekBar progressBar;
    public TextView playingText;
    public TextView durationText;
    public TextView timeEndText;
    public ImageButton playModeButton;
    public ImageButton playButton;
    public ImageButton volumeButton;
    public ImageView coverImage;
    public PlayList playList;
    /**
     * Request id of the latest control action, or -1 after a failed send. Only this id is compared
     * on timeout, so timeouts of earlier actions pass silently.
     */
    public int pendingCtrlId = -1;
    public int deviceStatusId = -1;
    public int playListEventId = -1;
    /**
     * Created on first use and kept for the life of this dialog.
     */
    public PlayListDialog playListDialog;
    public CloseListener closeListener = null;

    public MusicPlayDialog(Context context) {
        super(context);
    }

    private void applyVolume(double volume) {
        sendControl(33, volume);
    }

    /**
     * Device state changes locally before action 21 is sent, so refreshUi shows the change without
     * waiting for a status reply.
     */
    public final void skipToPrevious() {
        device.playPrevious();

        sendControl(21, 0);

        refreshUi();
    }

    /**
     * Cycles the mode locally: index 0 of getPlayModeRes is the icon and index 1 is the toast
     * text. The new mode is then sent as action 37.
     */
    public final void togglePlayMode() {
        device.nextPlayMode();
        updatePlayModeIcon();
        showToast(device.getPlayModeRes()[1]);

        sendControl(37, device.getPlayMode());
    }

    public final void skipToNext() {
        device.playNext();

        sendControl(23, 0);

        refreshUi();
    }

    /**
     * 设置关闭监听器。
     *
     * @param listener 要设置的监听器
     * @return 当前对话框
     */
    public MusicPlayDialog setCloseListener(CloseListener listener) {
        closeListener = listener;
        return this;
    }

    /**
     * 设置要操作的设备。
     *
     * @param device 要设置的设备
     * @return 当前对话框
     */
    public MusicPlayDialog setDevice(DeviceBean device) {
        this.device = device;
        return this;
    }

    /**
     * The callbacks send action 29 with the song index, or 37 with the mode, and mirror the value
     * into device. Each call pushes the current device and songs again, refreshing the adapter if
     * the list is already open.
     */
    public final void showPlayList() {
        if (playListDialog == null) {
            playListDialog = new PlayListDialog(activity);
            playListDialog.setListener(new PlayListDialog.PlayListListener() {
                @Override
                public void onDismiss() {
                    refreshUi();
                }

                @Override
                public void onSongSelected(int index) {
                    sendControl(29, index);
                    device.setPlayingId(index);
                }

                @Override
                public void onModeChanged(int orient) {
                    sendControl(37, orient);
                    device.setPlayMode(orient);
                }
            });
        }

        playListDialog
                .setDevice(device)
                .setSongs(playList == null ? null : playList.getSongs());

        if (!playListDialog.isShowing()) {
            playListDialog.show();
        } else {
            playListDialog.updateAdapter();
        }
    }

    public final void updatePlayModeIcon() {
        playModeButton.setImageResource(device.getPlayModeRes()[0]);
    }

    /**
     * Opens a fresh VolumeDialog anchored to the tapped button; the chosen volume is sent as
     * action 33.
     */
    public final void showVolumeDialog(View anchor) {
        new VolumeDialog(getContext())
                .setVolume(device.getVolume())
                .setAnchor(anchor)
                .setVolumeListener(feVolume -> applyVolume(feVolume))
                .show();
    }

    /**
     * device.togglePlay returns the action to send. When that is 7, the bar's current position is
     * written back as the playing time.
     */
    public final void togglePlay() {
        int type = device.togglePlay();

        sendControl(type, 0);
        if (type == 7) {
            device.setPlayingTime(progressBar.getProgress());
        }

        refreshUi();
    }

    @Override
    public void dismiss() {
        EventBus.getDefault().unregister(this);
        if (closeListener != null) {
            closeListener.onClose();
        }
        super.dismiss();
    }

    @Override
    public void initViews() {
        super.initViews();

        progressBar = findViewById(R.id.sb_progress);
        playingText = findViewById(R.id.tv_playing);
        durationText = findViewById(R.id.tv_duration);
        timeEndText = findViewById(R.id.tv_time_end);
        playModeButton = findViewById(R.id.btn_play_mode);
        playButton = findViewById(R.id.btn_play);
        volumeButton = findViewById(R.id.btn_volume);
        coverImage = findViewById(R.id.iv_cover);
        TextView nameText = findViewById(R.id.tv_name);
        nameText.setText(DeviceBean.getDisplayName(device));
        TextView roomText = findViewById(R.id.tv_room);
        roomText.setText(device.getRoomName());

        if (device.isStateOff()) {
            showToast(R.string.err_offline);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_play_mode) {
            togglePlayMode();

        } else if (id == R.id.btn_last) {
            skipToPrevious();

        } else if (id == R.id.btn_play) {
            togglePlay();

        } else if (id == R.id.btn_next) {
            skipToNext();

        } else if (id == R.id.btn_play_list) {
            showPlayList();

        } else if (id == R.id.btn_volume) {
            showVolumeDialog(v);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_music);
        initPlayList();
        initViews();
        bindListeners();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int eventId = event.getRequestId();
        event.markHandled();

        if (eventId == deviceStatusId) {
            DeviceBean bean = MqttResponseParser.parseDevice(event);
            if (!device.equalsDevice(bean)) {
                return;
            }

            device = bean;
            onDeviceChanged();

        } else if (eventId == playListEventId) {
            playList = MqttResponseParser.parsePlayList(event);
            if (playList == null) {
                showPlayListError();
            } else {
                savePlayList();
            }

        } else if (MqttRequests.isEvent3(event.getTopic())) {
            // 收到该主题的消息时重新查询状态
            requestStatus();

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int eventId = event.getRequestId();

        if (eventId == pendingCtrlId) {
            showToast(ErrorMessages.getStatusMessage(
                    getContext(), R.string.err_ctrl_device));

        } else if (eventId == deviceStatusId) {
            showGetDeviceError();
        }
    }

    /**
     * Keeps the returned id so onMqttMessageEvent can recognise the reply.
     */
    public final void requestStatus() {
        // 查询播放信息
        deviceStatusId = MqttRequests.queryDevicePageBySn(device.getSerialNumber());
    }

    public final void showGetDeviceError() {
        showToast(ErrorMessages.getStatusMessage(getContext(), R.string.err_get_device));
    }

    public final void onDeviceChanged() {
        checkPlayList();
    }

    /**
     * A current playlist only needs a redraw. Otherwise it queries device detail, where -1 means
     * the request was not sent; a successful reply redraws through savePlayList.
     */
    public final void checkPlayList() {
        if (!device.isPlaylistOutdated()) {
            refreshUi();
            return;
        }

        playListEventId = MqttRequests.queryDeviceDetail(device.getSerialNumber());
        if (playListEventId == -1) {
            showPlayListError();
        }
    }

    @Override
    public void show() {
        super.show();
        EventBus.getDefault().register(this);
        refreshUi();

        // 查询播放信息
        requestStatus();
    }

    public final void showPlayListError() {
        showToast(ErrorMessages.getStatusMessage(getContext(),
                R.string.dialog_music_get_play_list_err));
    }

    /**
     * Caches the playlist under the serial number, where initPlayList finds it the next time the
     * dialog is created.
     */
    public final void savePlayList() {
        StorageUtil.putPlaylist(device.getSerialNumber(), playList);

        refreshUi();
    }

    public void initPlayList() {
        playList = StorageUtil.getPlaylist(device.getSerialNumber());
    }

    public final void bindListeners() {
        int[] btnIds = new int[]{
                R.id.btn_play_mode,
                R.id.btn_last,
                R.id.btn_play,
                R.id.btn_next,
                R.id.btn_play_list,
                R.id.btn_volume,
        };

        View btn;
        for (int id : btnIds) {
            btn = findViewById(id);
            btn.setOnClickListener(this);
        }

        // While dragging, the PlaySeekBar is paused. On release the position is sent as action 31
        // and stored as the playing time, and the time text follows every progress change,
        // including those made by refreshUi.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                durationText.setText(NumberFormats.formatDuration(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                PlaySeekBar playSeekBar = (PlaySeekBar) seekBar;

                playSeekBar.setPause(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                PlaySeekBar playSeekBar = (PlaySeekBar) seekBar;

                playSeekBar.setPause(false);

                sendControl(31, seekBar.getProgress());
                device.setPlayingTime(seekBar.getProgress());
                durationText.setText(NumberFormats.formatDuration(device.getPlayingTime()));
            }
        });
    }

    /**
     * A return of -1 means nothing was sent, so the error toast appears at once; otherwise any
     * failure arrives later as a timeout event.
     */
    public final void sendControl(int type, Object data) {
        pendingCtrlId = MqttRequests.sendDeviceAction(device.getSerialNumber(), type, data);
        if (pendingCtrlId == -1) {
            showToast(ErrorMessages.getStatusMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * Redraws everything from device. The bar can be dragged only while the device is online and
     * playing, and an open playlist dialog is refreshed through showPlayList, which does not call
     * back here.
     */
    public final void refreshUi() {
        progressBar.setEnabled(device.isOnline() && device.isPlaying());
        progressBar.setMax(device.getPlayingWholeTime());
        progressBar.setProgress(device.getPlayingTime());
        coverImage.setEnabled(device.isPlaying());
        updatePlayModeIcon();
        durationText.setText(NumberFormats.formatDuration(device.getPlayingTime()));
        timeEndText.setText(NumberFormats.formatDuration(device.getPlayingWholeTime()));
        playingText.setText(device.getPlaylistName(""));
        int image = device.isPlaying() ? R.drawable.ic_music_pause : R.drawable.ic_music_play;
        playButton.setImageResource(image);

        if (playListDialog != null && playListDialog.isShowing()) {
            showPlayList();
        }
    }

    /**
     * Called from dismiss, so it fires on every close that goes through that override.
     */
    public interface CloseListener {

        void onClose();
    }
}
