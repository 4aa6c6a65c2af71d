package cn.soltera.app.android.marshmallow_home.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lczmlc.marshmallow_home.R;

/**
 * A screen with the title bar (layout_title_bar, included by the screen's layout): the back view
 * goes back, a tap on the title scrolls the screen to its top, and the title follows setTitle.
 */
public class BaseActivity extends MyActivity {

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        initBaseViews();
    }

    /**
     * Wires the title bar's back and title views; runs whenever the content is set.
     */
    public void initBaseViews() {
        for (int id : new int[]{R.id.tv_title_bar_back, R.id.tv_title_bar_title}) {
            View view = findViewById(id);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        TextView titleView = findViewById(R.id.tv_title_bar_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.tv_title_bar_back) {
            onBackPressed();
        } else if (view.getId() == R.id.tv_title_bar_title) {
            scrollToTop();
        }
    }

    /**
     * Called on a tap on the title; a screen with a list overrides it.
     */
    public void scrollToTop() {
    }

    /**
     * Shows the title bar's text button; the caller sets its listener.
     */
    public Button addTitleButton(int textRes) {
        Button button = findViewById(R.id.btn_title_bar_action);
        button.setText(textRes);
        button.setVisibility(View.VISIBLE);
        return button;
    }

    /**
     * Shows the rightmost image button of the title bar.
     */
    public ImageButton addRightImageButton(int drawableRes) {
        return showImageButton(R.id.btn_title_bar_action1, drawableRes);
    }

    /**
     * Shows the image button left of the rightmost one.
     */
    public ImageButton addLeftImageButton(int drawableRes) {
        return showImageButton(R.id.btn_title_bar_action2, drawableRes);
    }

    private ImageButton showImageButton(int id, int drawableRes) {
        ImageButton button = findViewById(id);
        button.setImageResource(drawableRes);
        button.setVisibility(View.VISIBLE);
        return button;
    }
}
