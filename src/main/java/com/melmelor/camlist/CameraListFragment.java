/*
 * Shows the camera grid, keeps it in step with cameras reported by TpLib and attached USB devices,
 * and cycles preview captures while visible. showCamList and hideCamList are driven by onResume,
 * onPause and onHiddenChanged. They start and stop the one-second polling task, the Wi-Fi receiver
 * and the library callback, and the state field turns repeated calls into no-ops. enumCameras must
 * run before reloadCameras, which rebuilds camList and camMap from camCount. Adapter messages
 * arrive on eventHandler, which pauses polling during touches and settings, or opens a camera
 * through the CameraListener that the hosting activity must implement.
 */
package com.melmelor.camlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.usb.UsbDevice;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.optika.mobileview.R;
import com.melmelor.MainActivity;
import com.melmelor.MyApp;
import com.melmelor.activity.CameraAddPopup;
import com.melmelor.toupview.PreviewState;
import com.melmelor.toupview.TpLib;
import com.melmelor.util.BackgroundExecutor;
import com.melmelor.util.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class CameraListFragment extends Fragment {
    private CameraListAdapter adapter;
    private ImageButton addButton;
    private CameraListener listener;
    private int camCount = 0;
    /**
     * Static and set in initViews, so onCreateView must run before showCamList or the polling task
     * use it.
     */
    public static TpLib camLib = null;

    // Messages from the adapter: 0 = touch down/up, 1 = settings button, 2 = item click
    private final Handler eventHandler = new Handler() {
        // Closing the settings dialog resumes polling and reports the item to the listener.
        private void onSettingsDismissed(CameraItem item, DialogInterface dialog) {
            CameraListFragment.this.paused = false;
            if (CameraListFragment.this.listener != null) {
                CameraListFragment.this.listener.onSettingsClosed(item);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                CameraListFragment.this.updatePaused(msg.arg1);
            } else if (msg.what == 1) {
                // Polling stops while the dialog is open, and the item's library index becomes the
                // active camera before the dialog shows.
                CameraListFragment.this.paused = true;
                // arg1 is the position in camList, not the library index.
                final CameraItem item = CameraListFragment.this.camList.get(msg.arg1);
                CameraListFragment.camLib.ChangeActiveCamera(item.getIndex());
                CamSettingDialogFragment settingDialog = new CamSettingDialogFragment(item);
                settingDialog.show(CameraListFragment.this.getFragmentManager(), "CamSettingDialogFragment");
                settingDialog.setOnDismissListener(dialog -> onSettingsDismissed(item, dialog));
            } else if (msg.what == 2) {
                CameraListFragment.this.selectCamera(msg.arg1);
            }
        }
    };

    private Future<?> pollTask;
    private ImageButton qrButton;
    /**
     * After reloadCameras the order is: library cameras already known, then supported USB devices,
     * then newly seen library cameras, or the demo entry alone when all are absent.
     */
    private final ArrayList<CameraItem> camList = new ArrayList();
    /**
     * Keyed by camera id; it lets a reload reuse items with their preview and open flag, and
     * routes each incoming preview to its item.
     */
    private final LinkedHashMap<String, CameraItem> camMap = new LinkedHashMap();
    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set by touch down and the settings dialog and read by the polling task on its executor
     * thread each tick.
     */
    private boolean paused = false;
    /**
     * Starts neither shown nor hidden, so the first showCamList is not skipped by its guard.
     */
    private PreviewState state = PreviewState.STATE_UNCERTAIN;

    public static Bitmap demoBitmap = null;

    /**
     * Only a connected Wi-Fi state triggers re-enumeration and reload.
     */
    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        public void onReceive(Context ctx, Intent intent) {
            if (!intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
                return;
            }
            if (((NetworkInfo) intent.getParcelableExtra("networkInfo")).isConnected()) {
                CameraListFragment.this.enumCameras();
                CameraListFragment.this.reloadCameras();
            }
        }
    };

    // Cycles through the cameras, capturing one preview image per tick
    private final Runnable pollRunnable = new Runnable() {
        // Persists across ticks; with camCount 3 the ticks capture cameras 0, 1, 2, 0 and so on,
        // and if camCount drops to 2 while index is 2 it restarts at 0.
        int index = 0;

        public void run() {
            if (CameraListFragment.this.paused) {
                return;
            }

            if (CameraListFragment.this.camCount > 0) {
                if (this.index >= CameraListFragment.this.camCount) {
                    this.index = 0;
                }
                // A capture is requested only if switching succeeded, and index advances either
                // way so one failing camera does not stall the cycle.
                if (CameraListFragment.camLib.ChangeActiveCamera(this.index)) {
                    CameraListFragment.camLib.CapturePreviewImg();
                }
                this.index++;
            }
        }
    };

    private CameraManager cameraManager = MyApp.cameraManager;

    private CameraManager.UsbEventListener usbListener = new CameraManager.UsbEventListener() {
        @Override
        public void onPermissionResult(UsbDevice usbDevice, boolean permitted) {
            // Linear search that relies on CameraItem.equals accepting a UsbDevice.
            Iterator i = CameraListFragment.this.camList.iterator();
            CameraItem item = null;
            while (true) {
                if (!i.hasNext()) {
                    break;
                }
                CameraItem item2 = (CameraItem) i.next();
                if (item2.equals(usbDevice)) {
                    item = item2;
                    break;
                }
            }

            // An unknown device and a denied permission show the same alert.
            if (item == null || !permitted) {
                MainActivity.showAlertDialog(CameraListFragment.this.getActivity(), R.string.str_usb_permission_deny, null);
                return;
            }

            try {
                // openDevice may throw IllegalStateException, which shows a retry message instead
                // of opening.
                item.setConnection(CameraListFragment.this.cameraManager.openDevice(usbDevice));
                CameraListFragment.this.listener.openCamera(item);
            } catch (IllegalStateException e) {
                Logger.getInstance().showMessage(CameraListFragment.this.getResources().getString(R.string.str_retry));
            }
        }

        @Override
        public void onDeviceDetached(UsbDevice device) {
            CameraListFragment.this.reloadCameras();
        }

        @Override
        public void onDeviceAttached(UsbDevice device) {
            // Only devices the library reports as supported (a positive result) trigger a reload,
            // while any detach reloads.
            if (CameraListFragment.camLib.isSupportCam(device.getVendorId(), device.getProductId()) > 0) {
                CameraListFragment.this.reloadCameras();
            }
        }
    };

    private final View.OnClickListener qrClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener == null) {
                return;
            }
            listener.onQrRequested();
        }
    };

    private final View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CameraListFragment.this.showAddPopup();
        }
    };

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            CameraListFragment.this.enumCameras();
            CameraListFragment.this.reloadCameras();
            CameraListFragment.this.refreshLayout.setRefreshing(false);
        }
    };

    /**
     * Decodes the raw resource with default options; on failure it prints the trace and returns
     * null, and try-with-resources closes the stream either way.
     */
    private Bitmap decodeDemoBitmap(int id, int width, int height) {
        TypedValue value = new TypedValue();
        InputStream inputStream = getResources().openRawResource(id, value);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        try (inputStream) {
            return BitmapFactory.decodeStream(inputStream, null, opts);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void updateGridLayout() {
        int itemSize = getResources().getDimensionPixelSize(R.dimen.camera_width);
        int btnSize = getResources().getDimensionPixelSize(R.dimen.network_btn_size);

        int screenPadding;
        if (MainActivity.screenShortSideDp < 600) {
            screenPadding = getResources().getDimensionPixelSize(R.dimen.camItem_horizon_margin);
        } else {
            screenPadding = getResources().getDimensionPixelSize(R.dimen.popWindow_marginLarge);
        }

        // Width per column when four columns and seven paddings share the long side less two
        // buttons; e.g. long side 2000, button 100 and padding 40 give (2000-200-280)/4 = 380.
        int horizontalSpace = ((MainActivity.screenLongSide - (btnSize * 2)) - (screenPadding * 7)) / 4;
        GridView gridView = this.rootView.findViewById(R.id.grid_camlist);

        if (horizontalSpace < itemSize) {
            // Rounds to the nearest count; with 380 and itemSize 400, 380*4/400 + 0.5 = 4.3 gives
            // 4 columns.
            int cols = (int) (horizontalSpace * 4.0f / itemSize + 0.5d);
            if (cols < 1) {
                cols = 1;
            }

            gridView.setNumColumns(cols);
            int spreadItemSize = ((MainActivity.screenLongSide - (btnSize * 2)) - ((cols + 3) * screenPadding)) / cols;
            // A cell is never wider than the short side less padding on both sides.
            int cappedItemSize = Math.min(spreadItemSize, MainActivity.screenShortSide - (screenPadding * 2));

            adapter.setItemSize(cappedItemSize);
            // Large cells are centred vertically: short side 1000 and cell 600 reach (1000-80)/2 =
            // 460, so the margin is (1000-600)/2 = 200 above and below.
            if (cappedItemSize >= (MainActivity.screenShortSide - (screenPadding * 2)) / 2) {
                adapter.setMargin((MainActivity.screenShortSide - cappedItemSize) / 2);
            }
        } else {
            // When four columns fit, each gets the full computed width.
            adapter.setItemSize(horizontalSpace);
            gridView.setNumColumns(4);
        }
    }

    private void initViews() {
        camLib = TpLib.getInstance();
        this.qrButton = this.rootView.findViewById(R.id.btn_qr);
        this.addButton = this.rootView.findViewById(R.id.btn_add);
        this.refreshLayout = this.rootView.findViewById(R.id.lyt_refresh);

        // The adapter shares camList and reports events to eventHandler.
        this.adapter = new CameraListAdapter(getContext(), this.camList, this.eventHandler);
        GridView gridView = this.rootView.findViewById(R.id.grid_camlist);
        // Must follow the adapter's creation because it sets the adapter's item size.
        updateGridLayout();
        gridView.setAdapter(this.adapter);
    }

    private void showAddPopup() {
        double width = (double) getContext().getResources().getDimensionPixelSize(R.dimen.popWindow_width);
        // The square popup side is 1.3 times the popup width plus the arrow, falling back to the
        // plain width when that would reach the short side.
        double popupSize = (width * 1.3d) + getContext().getResources().getDimensionPixelSize(R.dimen.arrow_size);
        if (popupSize >= MainActivity.screenShortSide) {
            popupSize = getResources().getDimensionPixelSize(R.dimen.popWindow_width);
        }
        int addPopSize = (int) popupSize;

        CameraAddPopup addPopup = new CameraAddPopup(getContext(), addPopSize, addPopSize);

        // Places the popup to the button's left and raises it by half the button's width plus half
        // its own height, using the button's width for its height.
        addPopup.showAsDropDown(this.addButton, -addPopup.getWidth(), (-this.addButton.getWidth()) / 2 - (addPopup.getHeight() / 2));
        addPopup.setOutsideTouchable(false);
    }

    private void hideCamList() {
        // Guard so the receiver is unregistered and polling stopped only once per show.
        if (this.state == PreviewState.STATE_HIDE) {
            return;
        }

        this.state = PreviewState.STATE_HIDE;
        setPolling(false);
        getContext().unregisterReceiver(this.wifiReceiver);
    }

    private void selectCamera(int position) {
        CameraItem item = null;

        // With an empty list item stays null and the listener's openCamera receives null.
        if (camList != null && camList.size() > 0) {
            item = camList.get(position);
            if (item == null) {
                return;
            }

            // USB items need an open session first; an IllegalStateException abandons the
            // selection and leaves polling running.
            if (item.getUsbDevice() != null) {
                try {
                    item.setConnection(cameraManager.openDevice(item.getUsbDevice()));
                } catch (IllegalStateException e) {
                    return;
                }
            }
        }

        // Cancels without clearing pollTask, after a USB open that waits for permission has
        // returned. setPolling(true) still restarts it because it checks isCancelled.
        this.pollTask.cancel(true);
        if (listener != null) {
            listener.openCamera(item);
        }
    }

    private void updatePaused(int arg) {
        // arg 0 (touch down) pauses, and any other value resumes.
        this.paused = arg == 0;
    }

    private void showCamList() {
        if (this.state == PreviewState.STATE_SHOW) {
            return;
        }
        this.state = PreviewState.STATE_SHOW;
        setPolling(true);
        // Created on the calling thread's looper, so library-triggered reloads run on that thread,
        // not the library's.
        final Handler refreshHandler = new Handler() {
            public void handleMessage(Message msg) {
                CameraListFragment.this.enumCameras();
                CameraListFragment.this.reloadCameras();
            }
        };
        camLib.setCamCallback(new Handler() {
            public void handleMessage(Message msg) {
                String cameraId;

                switch (msg.what) {
                    // Message 1411 re-enumerates and reloads through refreshHandler.
                    case 1411:
                        refreshHandler.sendMessage(new Message());
                        return;
                    case 1412:
                        Bundle data = msg.getData();
                        // The bundle names the camera under "CameraID" and stores the image bytes
                        // under that id; previews for ids missing from camMap are dropped.
                        cameraId = data.getString("CameraID");
                        byte[] imageBytes = data.getByteArray(cameraId);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                        if (CameraListFragment.this.camMap == null) {
                            return;
                        }
                        CameraItem item = CameraListFragment.this.camMap.get(cameraId);

                        if (item == null) {
                            return;
                        }

                        item.setPreview(bitmap);
                        if (CameraListFragment.this.adapter == null) {
                            return;
                        }

                        CameraListFragment.this.adapter.notifyDataSetChanged();
                        return;
                }
            }
        });

        // The receiver is registered before the first enumeration and reload.
        registerWifiReceiver();
        enumCameras();
        reloadCameras();
    }

    private void setPolling(boolean enable) {
        // Starts a task only when none exists or the last was cancelled: first run after 2 s, then
        // every second.
        if (enable && (this.pollTask == null || this.pollTask.isCancelled())) {
            this.pollTask = BackgroundExecutor.scheduleAtFixedRate(this.pollRunnable, 2L, 1L, TimeUnit.SECONDS);
        }

        if (!enable && this.pollTask != null && !this.pollTask.isCancelled()) {
            this.pollTask.cancel(true);
            // Cleared so the next enable creates a new task.
            this.pollTask = null;
        }
    }

    private void bindListeners() {
        this.qrButton.setOnClickListener(this.qrClickListener);
        this.addButton.setOnClickListener(this.addClickListener);
        this.refreshLayout.setOnRefreshListener(this.refreshListener);
    }

    /**
     * Synchronized on the fragment so two reloads cannot interleave their edits of camList and
     * camMap.
     */
    private synchronized void reloadCameras() {
        this.camList.clear();
        ArrayList<CameraItem> items = new ArrayList<>();

        CameraItem item;
        for (int i = 0; i < this.camCount; i++) {
            String camId = camLib.GetCamID(i);
            String camName = camLib.GetCamName(i);
            boolean support_sta = camLib.GetSupportSTA(i);
            boolean support_preview = camLib.GetSupportPreview(i);
            // A known id reuses its item, keeping the preview bitmap, connection and open flag.
            if (this.camMap.containsKey(camId)) {
                item = this.camMap.get(camId);
                item.setIndex(i);
                item.setName(camName);
                item.setCamId(camId);
                item.setSupportSta(support_sta);
                item.setPreviewSupported(support_preview);
                this.camList.add(item);
            } else {
                item = new CameraItem(camName, null);
                item.setIndex(i);
                item.setName(camName);
                item.setCamId(camId);
                item.setPreview(null);
                item.setSupportSta(support_sta);
                item.setPreviewSupported(support_preview);
                items.add(item);

                // Only new items read the open flag, from preferences keyed by camera id,
                // defaulting to false.
                item.setOpen(MyApp.preferences.getPreferences().getBoolean(item.getCamId(), false));
            }
        }

        for (UsbDevice usbDevice : this.cameraManager.getDeviceList()) {
            int isSupport = camLib.isSupportCam(usbDevice.getVendorId(), usbDevice.getProductId());
            if (isSupport > 0) {
                // The positive support value becomes the item's maxSize; USB items are rebuilt on
                // every reload, so earlier sessions on them are not carried over.
                item = new CameraItem(usbDevice, camLib.getUsbCameraName(usbDevice.getVendorId(), usbDevice.getProductId()), isSupport);
                this.camList.add(item);
            }
        }

        // Rebuilt from the final list, so ids the library no longer reports drop out, and a later
        // item with the same id replaces an earlier one.
        this.camMap.clear();
        this.camList.addAll(items);
        for (CameraItem item2 : this.camList) {
            this.camMap.put(item2.getCamId(), item2);
        }
        // An empty list gets the demo entry so the grid is never blank.
        if (this.camList.size() == 0) {
            // Decoded once and kept in a static field for later reloads and fragment instances.
            if (demoBitmap == null) {
                demoBitmap = decodeDemoBitmap(
                        getResources().getIdentifier("demo", "drawable", getContext().getPackageName()),
                        getResources().getDisplayMetrics().widthPixels,
                        getResources().getDisplayMetrics().heightPixels);
            }

            Matrix matrix = new Matrix();
            // Scales each side to a tenth, e.g. 1920x1080 becomes 192x108.
            matrix.postScale(0.1f, 0.1f);
            Bitmap   camDemoBitmap = Bitmap.createBitmap(demoBitmap, 0, 0, demoBitmap.getWidth(), demoBitmap.getHeight(), matrix, true);
            item = new CameraItem("CameraDemo", camDemoBitmap);
            // Disabled so the adapter hides its settings button.
            item.setEnabled(false);
            item.setCamId("CameraDemo");
            this.camList.add(item);
        }
        this.adapter.notifyDataSetChanged();
    }

    private void enumCameras() {
        // Library camera count, read by reloadCameras and by the polling task.
        this.camCount = camLib.EnumCams();
    }

    private void registerWifiReceiver() {
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction("android.net.wifi.STATE_CHANGE");
        getContext().registerReceiver(this.wifiReceiver, wifiFilter);
    }

    public void onResume() {
        super.onResume();
        // Paired with unregisterListener in onPause.
        this.cameraManager.registerListener(this.usbListener);
        // A hidden fragment waits for onHiddenChanged(false) before showing.
        if (!isHidden()) {
            showCamList();
        }
    }

    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement CameraListener, otherwise attaching fails with a
            // ClassCastException.
            this.listener = (CameraListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.rootView = inflater.inflate(R.layout.lyt_cameralist, container, false);

        initViews();
        bindListeners();
        return this.rootView;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onDetach() {
        // Cleared so callbacks no longer reach the detached activity.
        this.listener = null;
        super.onDetach();
    }

    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            showCamList();
        } else {
            hideCamList();
        }
    }

    public void onPause() {
        super.onPause();
        // USB events stop first, then a visible list is hidden, stopping polling and the receiver.
        this.cameraManager.unregisterListener(this.usbListener);
        if (!isHidden()) {
            hideCamList();
        }
    }

    public interface CameraListener {
        void onSettingsClosed(CameraItem camItem);

        void openCamera(CameraItem camItem);

        void onQrRequested();
    }

}
