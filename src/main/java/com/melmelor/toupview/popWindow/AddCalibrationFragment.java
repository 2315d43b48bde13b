/*
 * Builds the panel where the user names a calibration, types the real length of the calibration
 * line drawn on the graphic layer, and picks a unit. newInstance must supply the layer before the
 * view is built, because onCreateView calls bindViews, which creates the calibration graphic on
 * that layer and focuses it. The add button checks the name, the length and that the name is
 * unique, then stores pixels per unit in the layer's calibration store. It then has the layer
 * rederive, apply and persist its info before telling the listener. Hiding the panel drops the
 * layer focus and the keyboard, and showing it again clears the inputs and refocuses the same
 * graphic.
 */
package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.optika.mobileview.R;
import com.melmelor.MainActivity;
import com.melmelor.graphic.CalibrationGraphic;
import com.melmelor.toolbar.CalibrationStore;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.GraphicType;

public class AddCalibrationFragment extends Fragment {
    private View view;
    private final String[] units = {"nm", "um", "mm", "cm", "m", "inch"};

    private EditText nameEdit;
    private EditText lengthEdit;
    private TextView magnificationText;
    private TextView actualLengthText;
    private TextView unitText;
    private Button addButton;
    private Button cancelButton;
    private NumberPicker unitPicker;
    private GraphicLayer layer;
    private CalibrationGraphic calibrationGraphic;
    private String name;
    private CalibrationStore calibrationData;
    private AddCalibrationListener listener;

    private void bindViews() {
        // One graphic is created each time the view is built, and it is reused every time the
        // panel is shown again; layer must already be set here.
        calibrationGraphic = (CalibrationGraphic) layer.createGraphic(GraphicType.TYPE_CALIBRATION, null);
        layer.setFocusGraphic(calibrationGraphic);
        nameEdit = view.findViewById(R.id.name_calibration);
        lengthEdit = view.findViewById(R.id.length_calibration);
        magnificationText = view.findViewById(R.id.text_magnification);
        actualLengthText = view.findViewById(R.id.text_actual_length);
        unitText = view.findViewById(R.id.text_unit);
        addButton = view.findViewById(R.id.add_calibration);
        cancelButton = view.findViewById(R.id.cancel_calibration);
        unitPicker = view.findViewById(R.id.npv_unitpicker);
        unitPicker.setDisplayedValues(units);
        unitPicker.setMinValue(0);
        unitPicker.setMaxValue(units.length - 1);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // unit can only be scrolled and not typed.
        unitPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        calibrationData = layer.calibrationStore;
    }

    public static AddCalibrationFragment newInstance(GraphicLayer layer) {
        AddCalibrationFragment fragment = new AddCalibrationFragment();
        fragment.layer = layer;
        return fragment;
    }

    private void setupButtons() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDone();
                }
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pixel length is read at click time, so it reflects the line as the user last
                // left it.
                double length = calibrationGraphic.getPixelLength();
                name = nameEdit.getText().toString();
                if (name.isEmpty()) {
                    MainActivity.showAlertDialog((MainActivity) getContext(), R.string.str_calib_warning2, null);
                    return;
                }
                // Shifting by one keeps the stored unit above 0, since the list hides the rate for
                // unit 0; for example "mm" at index 2 is saved as 3.
                int unit = unitPicker.getValue() + 1;
                String s = lengthEdit.getText().toString();
                float actualLength;
                try {
                    // parseFloat throws on empty or non-numeric text, and the catch below shows
                    // the same warning used for an empty name.
                    actualLength = Float.parseFloat(s);
                    // So does zero, which would give an infinite rate.
                    if (actualLength <= 0) throw new NumberFormatException(s);
                } catch (Exception e) {
                    MainActivity.showAlertDialog((MainActivity) getContext(), R.string.str_calib_warning2, null);
                    return;
                }
                // The scale is pixels per unit: a 200 px line entered as 4 gives 50. Nothing is
                // stored until the duplicate check below passes.
                Calibration item = new Calibration(name, unit, (float) (length / actualLength));
                for (Calibration calibrationItem : calibrationData.items) {
                    // The name match is exact and case-sensitive, and any duplicate aborts with
                    // warning1.
                    if (calibrationItem.name.equals(name)) {
                        MainActivity.showAlertDialog((MainActivity) getContext(), R.string.str_calib_warning1, null);
                        return;
                    }
                }
                // The store is updated first, so the layer can read the new item when it rebuilds
                // its info, applies it and writes it out.
                calibrationData.add(item);
                layer.getLayerInfoFromCalibrationData();
                layer.applyLayerInfo();
                layer.persistCalibration();
                if (listener != null) {
                    listener.onDone();
                }
            }
        });
    }

    public void setListener(AddCalibrationListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.panel_addcalibration, container, false);
        bindViews();
        setupButtons();
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Labels are reloaded from resources so they follow the new configuration without the view
        // being rebuilt.
        magnificationText.setText(R.string.str_calib_magnification);
        actualLengthText.setText(R.string.str_calib_actlength);
        unitText.setText(R.string.str_calib_unit);
        addButton.setText(R.string.str_calib_accept);
        cancelButton.setText(R.string.str_btn_cancel);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            // Focus is cleared only when bindViews has already created the graphic.
            if (calibrationGraphic != null) {
                layer.clearFocusGraphic();
            }
            InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Both inputs are passed so that the keyboard closes whichever field holds it.
            im.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
            im.hideSoftInputFromWindow(lengthEdit.getWindowToken(), 0);
        }
        if (!hidden) {
            // Each reopening starts with empty inputs but keeps the existing graphic in focus.
            nameEdit.setText("");
            lengthEdit.setText("");
            layer.setFocusGraphic(calibrationGraphic);
        }
    }

    public interface AddCalibrationListener {
        void onDone();
    }
}
