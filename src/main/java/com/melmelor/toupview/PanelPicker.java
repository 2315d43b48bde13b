/*
 * Builds a scrolling vertical column of image buttons, one for each entry of ICONS, and makes them
 * act as a toggle group where at most one button is selected. A click flips the clicked button and
 * clears all the others. It then reports the button's index, taken from its tag, and the new state
 * to the handler set by setHandler. With no handler the selection still changes but nothing is
 * sent. setClickable is overridden so that disabling the picker disables each button as well.
 */
package com.melmelor.toupview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.optika.mobileview.R;

/**
 * Scrolling column of the six panel buttons (0 white balance, 1 exposure, 2 colour, 3 misc,
 * 4 light, 5 flip). A click toggles its button and sends the handler a message with
 * "panel_index" and "selected".
 */
public class PanelPicker extends ScrollView {
    /**
     * The array order fixes each button's index, because the constructor tags each button with its
     * position here; reordering these changes the panel_index that is reported.
     */
    private static final int[] ICONS = {R.drawable.camera_panel_wb, R.drawable.camera_panel_exp,
            R.drawable.camera_panel_color, R.drawable.camera_panel_misc, R.drawable.camera_panel_light,
            R.drawable.camera_panel_flip};

    /**
     * Sized from ICONS so each icon gets exactly one slot; the constructor fills every slot.
     */
    private final ImageButton[] buttons = new ImageButton[ICONS.length];
    private Handler handler;

    public PanelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // Buttons are square, with both sides taken from the network_btn_size dimension.
        int size = getResources().getDimensionPixelSize(R.dimen.network_btn_size);

        for (int i = 0; i < ICONS.length; i++) {
            ImageButton button = new ImageButton(context);
            button.setImageResource(ICONS[i]);
            button.setBackground(null);
            // The tag carries the index back to onButtonClick, which casts it to int.
            button.setTag(i);
            button.setOnClickListener(this::onButtonClick);
            column.addView(button, new LinearLayout.LayoutParams(size, size));
            buttons[i] = button;
        }
        addView(column);
    }

    private void onButtonClick(View view) {
        // The new state is read before clearSelection, which would otherwise reset it; e.g.
        // clicking the already selected button gives false, so every button ends up unselected.
        boolean selected = !view.isSelected();
        clearSelection();
        view.setSelected(selected);

        if (handler == null)
            return;
        Bundle data = new Bundle();
        data.putInt("panel_index", (int) view.getTag());
        data.putBoolean("selected", selected);
        // Message.obtain(handler) sets the target that sendToTarget delivers to; only the bundle
        // carries information, since no what code is set.
        Message msg = Message.obtain(handler);
        msg.setData(data);
        msg.sendToTarget();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void clearSelection() {
        for (ImageButton button : buttons)
            button.setSelected(false);
    }

    @Override
    public void setClickable(boolean clickable) {
        // The buttons receive the clicks, not this view, so each button must also be enabled or
        // disabled for the flag to have any effect.
        super.setClickable(clickable);
        for (ImageButton button : buttons)
            button.setEnabled(clickable);
    }
}
