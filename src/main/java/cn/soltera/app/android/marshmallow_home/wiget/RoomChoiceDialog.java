/*
 * Shows a single choice list of rooms and reports the room the user picks. setRooms and
 * setCurrentRoom only store values. show builds the choice items from rooms at that moment and
 * marks those for which isSelected(currentRoom) holds, so both must be set before show. A pick
 * updates currentRoom before the listener runs.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;

import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

public class RoomChoiceDialog extends ChoiceDialog {

    @Nullable
    public OnRoomSelectedListener roomListener;

    public List<RoomBean> rooms;

    @Nullable
    public RoomBean currentRoom;

    /**
     * Reads the RoomBean that show stored as each choice's value.
     */
    private void onItemSelected(ChoiceItem choice) {
        currentRoom = (RoomBean) choice.getValue();
        if (roomListener != null) {
            roomListener.onRoomSelected(currentRoom);
        }
    }

    public RoomChoiceDialog setOnRoomSelectedListener(@Nullable OnRoomSelectedListener listener) {
        this.roomListener = listener;
        return this;
    }

    public RoomChoiceDialog setRooms(List<RoomBean> rooms) {
        this.rooms = rooms;
        return this;
    }

    public RoomChoiceDialog setCurrentRoom(@Nullable RoomBean room) {
        currentRoom = room;
        return this;
    }

    public RoomChoiceDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public void show() {
        List<ChoiceItem> items = new ArrayList<>();
        for (RoomBean r : rooms) {
            ChoiceItem i = new ChoiceItem(r, r.getName(), r.isSelected(currentRoom));
            items.add(i);
        }

        setTitleText(getContext().getString(R.string.choice_room));
        setItems(items);
        // The choice listener is only registered if a room listener was set before show, so
        // setting one later has no effect and currentRoom is not updated.
        if (roomListener != null) {
            setOnChoiceListener(this::onItemSelected);
        }
        super.show();
    }

    /**
     * Listener for user selection inside the room choice dialog.
     */
    public interface OnRoomSelectedListener {

        /**
         * Callback fired after the user selects one room item.
         *
         * @param room Selected room.
         */
        public void onRoomSelected(RoomBean room);

    }

}
