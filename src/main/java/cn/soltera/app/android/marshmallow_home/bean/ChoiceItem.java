package cn.soltera.app.android.marshmallow_home.bean;

/**
 * One row of a ChoiceDialog: the value handed back to the caller, the text shown, and whether the
 * row starts checked. The index is the row's place in the caller's own list (-1 for an extra row
 * such as "enter by hand"); the count is a number the caller shows beside the text.
 */
public class ChoiceItem {
    private final Object value;
    private final String text;
    private int index = -1;
    private int count;
    private boolean checked;
    private boolean enabled = true;

    public ChoiceItem(Object value, String text) {
        this.value = value;
        this.text = text;
    }

    public ChoiceItem(Object value, String text, boolean checked) {
        this(value, text);
        this.checked = checked;
    }

    public ChoiceItem(Object value, String text, int count) {
        this(value, text);
        this.count = count;
    }

    public ChoiceItem(Object value, String text, boolean checked, boolean enabled) {
        this(value, text, checked);
        this.enabled = enabled;
    }

    public ChoiceItem(Object value, String text, int index, boolean checked) {
        this(value, text, checked);
        this.index = index;
    }

    public ChoiceItem(Object value, String text, int index, boolean checked, boolean enabled) {
        this(value, text, index, checked);
        this.enabled = enabled;
    }

    public Object getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
