/*
 * Lets the user pick the line color and thickness of the graphic selected in a GraphicLayer, and
 * toggle whether its info is shown. refreshUi reads the layer's selected type, color and thickness
 * into two indexes and a three-value state, then sets the info button and both pickers from them.
 * Each picker reports the chosen index as a Handler message. That index becomes a LineColor or
 * LineThickness by ordinal and is set on the layer. Until setGraphicLayer is called, picks only
 * change the local indexes.
 */
package com.melmelor.toupview.popWindow;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.optika.mobileview.R;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.GraphicType;
import com.melmelor.toupview.LineColor;
import com.melmelor.toupview.LineThickness;

public class PropsetPanelFragment extends Fragment {
    private ImageButton showInfoButton;
    private ColorPicker colorPicker;
    private ThicknessPicker thicknessPicker;
    private GraphicLayer graphicLayer;
    private int colorIndex = 0;
    private int thicknessIndex = 0;
    private int activeState = 0;    //0=Disabled, 1=Normal, 2=Active

    /**
     * Receives the button's new activated state and does nothing in the disabled state. Otherwise
     * it records Active or Normal, and the layer's startEditing is called in both cases.
     */
    private void setActiveState(boolean state) {
        if (activeState == 0) {
            // Disabled state -> ignore
            return;
        }
        int newState = state ? 2 : 1;
        this.activeState = newState;
        GraphicLayer layer = this.graphicLayer;
        if (layer != null) {
            layer.startEditing();
        }
    }

    /**
     * The index must be a valid LineThickness ordinal, because the picker's message value is used
     * directly. With no layer, only the index is kept.
     */
    private void applyThickness(int index) {
        this.thicknessIndex = index;
        GraphicLayer layer = this.graphicLayer;
        if (layer != null) {
            LineThickness thickness = LineThickness.values()[index];
            layer.setLineThickness(thickness);
        }
    }

    /**
     * Must run after onCreateView has found the views it uses.
     */
    private void bindListeners() {
        this.showInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the activated state, then reads it back and passes the new value on.
                boolean activated = showInfoButton.isActivated();
                showInfoButton.setActivated(!activated);
                activated = showInfoButton.isActivated();
                setActiveState(activated);
            }
        });
        // Each picker sends the chosen index as msg.what; this Handler is created on the thread
        // running onCreateView.
        Handler pickerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int index = msg.what;
                applyColor(index);
            }
        };
        this.colorPicker.setHandler(pickerHandler);
        // A second Handler is made so that color and thickness picks reach their own apply method.
        pickerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int index = msg.what;
                applyThickness(index);
            }
        };
        this.thicknessPicker.setHandler(pickerHandler);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views must be found before refreshUi, which uses the button and both pickers
        // directly.
        View view = inflater.inflate(R.layout.panel_propset, container, false);
        this.showInfoButton = view.findViewById(R.id.showInfo_prop);
        this.colorPicker = view.findViewById(R.id.scroller_colorpicker);
        this.thicknessPicker = view.findViewById(R.id.scroller_thicknesspicker);
        refreshUi();
        bindListeners();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Re-reads the layer whenever the panel is shown, so the controls follow the layer's
        // current selection.
        if (!hidden) {
            refreshUi();
        }
    }

    public void setGraphicLayer(GraphicLayer graphicLayer) {
        this.graphicLayer = graphicLayer;
    }

    /**
     * With no layer, the stored indexes and state are shown unchanged, and the initial state 0
     * leaves the info button disabled. A selected TYPE_SCALEBAR, for example, gives state 0: the
     * button is disabled and off, while the pickers still show the graphic's color and thickness.
     */
    public void refreshUi() {
        GraphicLayer layer = graphicLayer;
        if (layer != null) {
            GraphicType type = layer.getSelectedType();
            // With nothing selected, both pickers fall back to index 0 and the button is enabled
            // but off.
            if (type == GraphicType.TYPE_NONE) {
                colorIndex = 0;
                thicknessIndex = 0;
                activeState = 1; //No active
            } else {
                colorIndex = graphicLayer.getLineColor().ordinal();
                thicknessIndex = graphicLayer.getLineThickness().ordinal();
                if ((type == GraphicType.TYPE_CALIBRATION)
                        || (type == GraphicType.TYPE_SCALEBAR)
                        || (type == GraphicType.TYPE_DOT)
                        || (type == GraphicType.TYPE_TEXT)) {
                    activeState = 0;    //Totally not active
                } else {
                    boolean isActive = graphicLayer.isInfoShown();
                    activeState = isActive ? 2 : 1; //Active or Inactive
                }
            }
        }

        switch (activeState) {
            case 0: // Totally inactive
                showInfoButton.setEnabled(false);
                showInfoButton.setActivated(false);
                break;
            case 1: //Inactive
                showInfoButton.setEnabled(true);
                showInfoButton.setActivated(false);
                break;
            case 2: //Active
                showInfoButton.setEnabled(true);
                showInfoButton.setActivated(true);
                break;
        }
        colorPicker.selectItem(colorIndex);
        thicknessPicker.selectItem(thicknessIndex);
    }

    /**
     * Same index rule as applyThickness: the value must be a valid LineColor ordinal.
     */
    public void applyColor(int index) {
        colorIndex = index;
        GraphicLayer layer = graphicLayer;
        if (layer != null) {
            LineColor color = LineColor.values()[index];
            layer.setLineColor(color);
        }
    }
}
