package cn.soltera.app.android.marshmallow_home.bean;

import com.chad.library.adapter.base.entity.JSectionEntity;

/**
 * A row of a list in sections: a header, or an item of the header above it; data is what the row
 * shows.
 */
public class ListItem extends JSectionEntity {
    private final boolean header;
    private final Object data;

    public ListItem(boolean header, Object data) {
        this.header = header;
        this.data = data;
    }

    @Override
    public boolean isHeader() {
        return header;
    }

    public Object getData() {
        return data;
    }
}
