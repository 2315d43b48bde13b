/*
 * Shows a dialog for one CameraItem with its name and an open switch. Each toggle updates the item
 * and writes the flag to the shared preferences under the camera id at once. Dismissal is passed
 * on to an optional listener.
 */
package com.melmelor.camlist;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melmelor.MyApp;
import com.optika.mobileview.R;

/**
 * Settings of one network camera: its name and its open flag, stored in the app preferences under
 * the camera id (the key CameraListFragment reads).
 */
public class CamSettingDialogFragment extends DialogFragment {
    private CameraItem item;
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Needed by the framework to re-create the fragment; an instance made this way has no item and
     * dismisses itself in onCreateView.
     */
    public CamSettingDialogFragment() {
    }

    public CamSettingDialogFragment(CameraItem item) {
        this.item = item;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.panel_camsetting, container, false);
        // Re-created by the framework without its camera: nothing to show.
        if (item == null) {
            dismiss();
            return view;
        }
        ((TextView) view.findViewById(R.id.camset_name)).setText(item.getName());
        Switch openSwitch = view.findViewById(R.id.camset_open);
        openSwitch.setChecked(item.isOpen());
        openSwitch.setOnCheckedChangeListener((button, checked) -> {
            item.setOpen(checked);
            // apply() writes asynchronously, but the in-memory item is updated first, so readers
            // of the item see the new flag before the write completes.
            MyApp.preferences.getEditor().putBoolean(item.getCamId(), checked).apply();
        });
        view.findViewById(R.id.camset_ok).setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is told after the base class has handled the dismissal.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
