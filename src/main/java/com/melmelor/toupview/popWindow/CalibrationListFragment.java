/*
 * Lists the calibrations in the layer's calibration store, marks the selected one, and lets the
 * user select a calibration, delete one, or ask to add one. setCallbacks must run before
 * onCreateView so that initList can bind the adapter to the store's own items list. Because the
 * adapter reads that list directly, store changes appear after notifyDataSetChanged or
 * invalidateViews. Selecting or deleting pushes the store into the layer through
 * getLayerInfoFromCalibrationData and then applyLayerInfo, and hiding the panel persists the
 * store. The callbacks report that the panel is done or that the add panel is wanted.
 */
package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.optika.mobileview.R;
import com.melmelor.toolbar.CalibrationStore;
import com.melmelor.toolbar.GraphicLayer;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class CalibrationListFragment extends Fragment implements CalibrationList.ScrollListener {

    private Context context;
    private CalibrationList calibrationList = null;
    private ImageButton addButton = null;
    private View rootView = null;
    private CalibrationAdapter adapter;
    private CalibrationListener callbacks = null;
    private CalibrationStore calibrationData = null;
    private GraphicLayer layer;

    private void initList() {
        // Without a layer, no adapter is set and calibrationData stays null, so the list shows no
        // rows.
        if (layer != null) {
            calibrationData = layer.calibrationStore;
            adapter = new CalibrationAdapter(context, R.layout.calibration_items, calibrationData.items);
            calibrationList.setAdapter(adapter);
        }
        addButton = rootView.findViewById(R.id.add_calibration);
    }

    private void deleteCalibration(int index) {
        // The selection is read before removal so it can be compared with the removed row, and
        // onDone fires only when the selected calibration was deleted.
        int selected = calibrationData.selectedIndex;
        calibrationData.remove(index);
        adapter.notifyDataSetChanged();
        // The layer rebuilds its info from the store after the removal, so it never keeps using a
        // deleted calibration's data.
        layer.getLayerInfoFromCalibrationData();
        layer.applyLayerInfo();
        if (selected == index) {
            callbacks.onDone();
        }
    }

    /**
     * Scales a 50 dp square source onto an arrow_size square centred in a popWindow_width by
     * network_btn_size box, keeping the aspect ratio. For example, width 300, height 60 and size
     * 40 give the target (130, 10, 170, 50), and m2 is what becomes the button's image matrix.
     */
    private void setupArrow() {
        int width = getResources().getDimensionPixelSize(R.dimen.popWindow_width);
        int height = getResources().getDimensionPixelSize(R.dimen.network_btn_size);
        float size = getResources().getDimensionPixelSize(R.dimen.arrow_size);
        Context context = getContext();
        Objects.requireNonNull(context);
        float max = 50 * context.getResources().getDisplayMetrics().density;
        RectF dst = new RectF((width - size) / 2f, (height - size) / 2f, (width + size) / 2f, (height + size) / 2f);
        RectF src = new RectF(0f, 0f, max, max);
        Matrix m1 = addButton.getMatrix();
        Matrix m2 = new Matrix();
        m2.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        m1.postConcat(m2);
        addButton.setImageMatrix(m2);
    }

    private void setupAddButton() {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacks != null) callbacks.onAddRequested();
            }
        });
    }

    @Override
    public void onResume() {
        // Rows are rebuilt so that the check mark matches the current selectedIndex.
        calibrationList.invalidateViews();
        super.onResume();
    }

    public void setCallbacks(CalibrationListener callbacks, GraphicLayer layer) {
        this.callbacks = callbacks;
        this.layer = layer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_calibrationlist, container, false);
        calibrationList = rootView.findViewById(R.id.list_calibration);
        calibrationList.setListener(this);
        addButton = rootView.findViewById(R.id.add_calibration);
        setupArrow();
        initList();
        setupAddButton();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing the panel reuses onResume to redraw the rows, and hiding it writes the store out
        // through the layer.
        if (!hidden) {
            onResume();
        } else {
            layer.persistCalibration();
        }
        super.onHiddenChanged(hidden);
    }

    public interface CalibrationListener {
        void onDone();

        void onAddRequested();
    }

    /**
     * The adapter holds the store's list itself, so additions and removals made through the store
     * show up once the adapter is notified.
     */
    class CalibrationAdapter extends BaseAdapter {
        private List<Calibration> items;

        public CalibrationAdapter(Context context, int resource, List<Calibration> objects) {
            this.items = objects;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they shift when an earlier item is deleted.
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, so the listeners below always capture the
            // position that row currently shows.
            convertView = LayoutInflater.from(context).inflate(R.layout.calibration_items, parent, false);
            TextView nameText = convertView.findViewById(R.id.name_calibration);
            TextView rateText = convertView.findViewById(R.id.rate_calibration);
            ImageView imageView = convertView.findViewById(R.id.check_calibration);
            RelativeLayout layout = convertView.findViewById(R.id.calibration_view);
            Button button = convertView.findViewById(R.id.delete_calibration);
            Calibration item = (Calibration) getItem(position);
            nameText.setText(item.name);
            // The scale is shown with two decimals, followed by the unit name that
            // GraphicLayer.units holds at item.unit; for example, a scale of 12.345 becomes "12.35
            // px/" followed by that name.
            rateText.setText(String.format(Locale.getDefault(),"%.2f px/" + GraphicLayer.units[item.unit], item.scale));
            rateText.setVisibility(item.unit == 0 ? View.GONE : View.VISIBLE);
            // INVISIBLE rather than GONE keeps the check mark's space, so the rows stay aligned.
            imageView.setVisibility(position == calibrationData.selectedIndex ? View.VISIBLE : View.INVISIBLE);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row makes it the selection, pushes it into the layer, reports
                    // done, and redraws so the check mark moves.
                    calibrationData.selectedIndex = position;
                    layer.getLayerInfoFromCalibrationData();
                    layer.applyLayerInfo();
                    if (callbacks != null) callbacks.onDone();
                    notifyDataSetChanged();
                }
            });
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calibrationList.resetSelection();
                    // position is the one captured when this row was built, and it matches the
                    // list because every change triggers a rebuild.
                    deleteCalibration(position);
                }
            });
            return convertView;
        }
    }
}
