/*
 * A panel with red, green and blue white-balance sliders, a push button and a reset-to-default
 * button, all acting on the shared wbRed, wbGreen and wbBlue parameters. A slider move updates the
 * parameter and posts an empty message. The panel's Handler, seeing the seeking flag set, sends
 * that parameter's value to the camera through TpLib and clears the flag. A message posted through
 * notifyHandler while no seek is active instead carries a new value in, which is clamped to range
 * and shown on the slider. refreshPanel sets slider ranges and values only when the camera is
 * alive; otherwise it disables every control.
 */
package com.melmelor.toupview.popWindow;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.optika.mobileview.R;
import com.melmelor.MainActivity;
import com.melmelor.toupview.ParamValue;

public class RgbwbPanelFragment extends BasePanelFragment {
    // Constants for message types
    private static final int MSG_WBR = 1407;
    /**
     * Message codes for the three channels, paired with slider keys 2, 3 and 4 in onValueChange
     * and in the Handler.
     */
    private static final int MSG_WBG = 1408;
    private static final int MSG_WBB = 1409;
    /**
     * Only a starting value: every path that sends a message replaces it, and an unknown id
     * returns first.
     */
    private static final int MSG_NONE = -1;

    private View rootView = null;
    private ImageButton pushButton = null;
    private ImageButton defaultButton = null;
    private PanelSeekbar redSeekbar = null;
    private PanelSeekbar greenSeekbar = null;
    private PanelSeekbar blueSeekbar = null;

    /**
     * Kept across hide and show, since onHiddenChanged(true) clears only the base handler field.
     */
    private Handler updateHandler = null;

    /**
     * One Handler is kept for the life of the panel. Because onHiddenChanged(true) clears the base field,
     * showing the panel again must reinstall it here.
     */
    private void createHandler() {
        if (updateHandler != null) {
            handler = updateHandler;
            return;
        }

        handler = updateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // getData yields a Bundle even for an empty message, so the NOTIFY test below is
                // false for the messages onValueChange sends.
                Bundle payload = new Bundle();
                payload = msg.getData();

                // Handle seek state first
                if (seeking) {
                    // Push the current value to the camera while seeking
                    switch (msg.what) {
                        // During a seek, the message only pushes the parameter's current value and
                        // ignores any DATA it carries, even one from notifyHandler.
                        case MSG_WBR:
                            tpLib.SetValue(2, wbRed.value);
                            break;
                        case MSG_WBG:
                            tpLib.SetValue(3, wbGreen.value);
                            break;
                        case MSG_WBB:
                            tpLib.SetValue(4, wbBlue.value);
                            break;
                    }
                } else if (payload.getBoolean("NOTIFY")) {
                    // Update non-seeking states
                    final int data = payload.getInt("DATA");
                    switch (msg.what) {
                        case MSG_WBR:
                            wbRed.value = data;
                            validateParam(wbRed);
                            redSeekbar.setValue(wbRed.value);
                            break;
                        case MSG_WBG:
                            wbGreen.value = data;
                            validateParam(wbGreen);
                            greenSeekbar.setValue(wbGreen.value);
                            break;
                        case MSG_WBB:
                            wbBlue.value = data;
                            validateParam(wbBlue);
                            blueSeekbar.setValue(wbBlue.value);
                            break;
                    }
                }

                // Cleanup seek state if needed
                if (seeking) {
                    // Because the flag is cleared here, each slider step needs onValueChange to
                    // set it again, which the base call does first.
                    endSeek();
                }
            }
        };
    }

    /**
     * Validates and clamps a parameter value within its min/max range
     */
    private void validateParam(ParamValue param) {
        // The max test runs first. For example, with min 0 and max 100, a value of 130 becomes 100
        // and -5 becomes 0.
        if (param.value > param.maxValue) {
            param.value = param.maxValue;
        }
        if (param.value < param.minValue) {
            param.value = param.minValue;
        }
        param.refresh();
    }

    private void bindListeners() {
        // Set up push button touch listeners
        pushButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // ACTION_DOWN sets seeking and ACTION_UP clears it; returning false lets the click
                // listener still run.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    beginSeek();
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    endSeek();
                }

                return false;
            }
        });

        pushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends id 17 with value 1 straight to the camera, without going through the
                // Handler.
                tpLib.SetValue(17, 1);
            }
        });

        defaultButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Same seek bracketing as the push button.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    beginSeek();
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    endSeek();
                }

                return false;
            }
        });

        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show a confirmation dialog to reset white balance
                MainActivity.DialogCallback callback = new MainActivity.DialogCallback() {
                    @Override
                    public void onConfirm() {
                        // Only enabled sliders are reset, to the default in the camera, the
                        // param and the slider.
                        if (redSeekbar.isEnabled()) {
                            wbRed.value = wbRed.defaultValue;
                            tpLib.SetValue(2, wbRed.value);
                            redSeekbar.setValue(wbRed.value);
                        }
                        if (greenSeekbar.isEnabled()) {
                            wbGreen.value = wbGreen.defaultValue;
                            tpLib.SetValue(3, wbGreen.value);
                            greenSeekbar.setValue(wbGreen.value);
                        }
                        if (blueSeekbar.isEnabled()) {
                            wbBlue.value = wbBlue.defaultValue;
                            tpLib.SetValue(4, wbBlue.value);
                            blueSeekbar.setValue(wbBlue.value);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // No action needed on cancel
                    }
                };

                MainActivity.showEditDialog(
                        view.getContext(),
                        getResources().getString(R.string.str_warn),
                        view.getResources().getString(R.string.str_alert_reset),
                        view.getResources().getString(R.string.str_btn_confirm),
                        null,
                        callback
                );
            }
        });
    }

    @Override
    public void onPanelResized() {
        // Redraws the slider titles after a configuration change.
        blueSeekbar.refreshTitle();
        greenSeekbar.refreshTitle();
        redSeekbar.refreshTitle();
    }

    @Override
    protected void onPanelShown() {
        // The base refresh runs first. Then the kept Handler is reinstalled as the base handler,
        // so notifyHandler reaches it again.
        super.onPanelShown();
        createHandler();
    }

    @Override
    protected void onPanelRefresh() {
        // Update red color balance
        if (wbRed.enabled) {
            wbRed.refresh();
            redSeekbar.setValue(wbRed.value);
        }

        // Update green color balance
        if (wbGreen.enabled) {
            wbGreen.refresh();
            greenSeekbar.setValue(wbGreen.value);
        }

        // Update blue color balance
        if (wbBlue.enabled) {
            wbBlue.refresh();
            blueSeekbar.setValue(wbBlue.value);
        }
    }

    @Override
    public void onValueChange(int id, int value) {
        super.onValueChange(id, value);
        // The base call has just set seeking, so this guard returns whenever no Handler exists
        // yet, as during the first refreshPanel in onCreateView. For example, dragging red to 40
        // stores 40 in wbRed and posts MSG_WBR; the Handler then sends id 2 with 40 to the camera.
        if (!seeking || updateHandler == null) {
            return;
        }

        int what = MSG_NONE;
        switch (id) {
            case 2:
                wbRed.value = value;
                wbRed.refresh();
                what = MSG_WBR;
                break;

            case 3:
                wbGreen.value = value;
                wbGreen.refresh();
                what = MSG_WBG;
                break;

            case 4:
                wbBlue.value = value;
                wbBlue.refresh();
                what = MSG_WBB;
                break;

            default:
                // Unknown parameter ID, do nothing
                return;
        }

        updateHandler.sendEmptyMessage(what);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // refreshPanel needs the found views. createHandler runs after it, so on first creation
        // the slider values set there post no messages.
        rootView = inflater.inflate(R.layout.panel_rgbwb, container, false);
        pushButton = rootView.findViewById(R.id.push_rgbwb);
        defaultButton = rootView.findViewById(R.id.default_rgbwb);
        redSeekbar = rootView.findViewById(R.id.sb_wbr);
        greenSeekbar = rootView.findViewById(R.id.sb_wbg);
        blueSeekbar = rootView.findViewById(R.id.sb_wbb);

        refreshPanel();
        createHandler();
        bindListeners();
        return rootView;
    }

    @Override
    public void refreshPanel() {
        // Set up all RGB sliders with listeners and keys
        redSeekbar.setListener(this);
        // Listeners and keys are set on every call; keys 2, 3 and 4 are the ids onValueChange
        // switches on.
        redSeekbar.setKey(2);
        greenSeekbar.setListener(this);
        greenSeekbar.setKey(3);
        blueSeekbar.setListener(this);
        blueSeekbar.setKey(4);

        // Initialize values based on camera state
        if (isCameraAlive()) {
            // Enable/disable seekbars based on parameter support
            redSeekbar.setEnabled(wbRed.enabled);
            greenSeekbar.setEnabled(wbGreen.enabled);
            blueSeekbar.setEnabled(wbBlue.enabled);

            // Configure red seekbar
            if (wbRed.enabled) {
                // Each refresh takes the slider range from the parameter before setting the value.
                redSeekbar.setMaxValue(wbRed.maxValue);
                redSeekbar.setMinValue(wbRed.minValue);
                wbRed.refresh();
                redSeekbar.setValue(wbRed.value);
            }

            // Configure green seekbar
            if (wbGreen.enabled) {
                greenSeekbar.setMaxValue(wbGreen.maxValue);
                greenSeekbar.setMinValue(wbGreen.minValue);
                wbGreen.refresh();
                greenSeekbar.setValue(wbGreen.value);
            }

            // Configure blue seekbar
            if (wbBlue.enabled) {
                blueSeekbar.setMaxValue(wbBlue.maxValue);
                blueSeekbar.setMinValue(wbBlue.minValue);
                wbBlue.refresh();
                blueSeekbar.setValue(wbBlue.value);
            }

            // The buttons are enabled whenever the camera is alive, even if all three channels are
            // disabled.
            pushButton.setEnabled(true);
            defaultButton.setEnabled(true);
        } else {
            // Disable all controls if camera is not available
            redSeekbar.setEnabled(false);
            greenSeekbar.setEnabled(false);
            blueSeekbar.setEnabled(false);
            pushButton.setEnabled(false);
            defaultButton.setEnabled(false);
        }
    }
}
