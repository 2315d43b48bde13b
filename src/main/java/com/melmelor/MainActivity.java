/*
 * Main screen that hosts four pages (camera list, live camera preview, file browser and info) in
 * one container and switches between them from a tab bar, hiding fragments instead of destroying
 * them. The static currentPage records the shown page, and switchPage with hideCurrentPage keeps
 * it, the tabs' activated state and fragment visibility in step. Opening a different camera from
 * the list builds a new preview fragment, and a detach, retry or settings change removes it and
 * falls back to the list. At start it requests runtime permissions, and it also offers all-files
 * access, handles QR-code Wi-Fi setup and provides shared dialog helpers.
 */
package com.melmelor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.optika.mobileview.R;
import com.melmelor.activity.InfoFragment;
import com.melmelor.activity.ScanActivity;
import com.melmelor.camlist.CameraItem;
import com.melmelor.camlist.CameraListFragment;
import com.melmelor.camlist.CameraManager;
import com.melmelor.file.BrowserActivity;
import com.melmelor.file.FileFragment;
import com.melmelor.toupview.CameraFragment;
import com.melmelor.toupview.PageType;
import com.melmelor.toupview.TpLib;
import com.melmelor.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements CameraListFragment.CameraListener,
        View.OnClickListener, CameraFragment.PanelListener,
        FileFragment.FileSelectionListener {

    /**
     * Callbacks for the two dialog buttons; showAlertDialog only ever calls onConfirm because its
     * cancel button is hidden.
     */
    public interface DialogCallback {
        void onConfirm();
        void onCancel();
    }

    /**
     * Static, so it outlives an activity instance; onDestroy resets it to PAGE_NONE so that a new
     * instance's first switchPage is not skipped as already shown.
     */
    public static PageType currentPage = PageType.PAGE_NONE;
    /**
     * Camera library handle, fetched once per process; Init runs in every onCreate and Fini in
     * onDestroy.
     */
    public static TpLib tpLib = null;

    private FragmentManager fragmentManager;
    private ImageView camlistButton;
    private ImageView mainViewButton;
    private ImageView fileListButton;
    private ImageView infoButton;

    /**
     * Copy of the camera whose preview fragment exists, or null; openCamera compares against it
     * with equals to decide whether a new preview is needed.
     */
    private CameraItem currentCamera = null;
    private CameraFragment toupViewFragment = null;
    private FileFragment browserFragment = null;
    private CameraListFragment camlistFragment = null;
    private InfoFragment infoFragment = null;

    /**
     * Filled in onCreate from the display metrics; the dialog helpers read them to size their
     * windows, so they hold 0 until the first onCreate.
     */
    public static int screenShortSideDp;
    public static int screenShortSide;
    public static int screenLongSide;
    /**
     * Shows a one-button alert with a fixed title and the given message, and only while the
     * activity is not finishing. The window is then sized from the button dimension: its height is
     * four button sizes, and its width is a quarter of the long screen side above 500 dp,
     * otherwise 1.5 times the height. For example, a 48 px button gives a height of 192 and, on a
     * phone, a width of 288.
     */
    static public void showAlertDialog(final Activity activity, int messageId, final DialogCallback cb) {
        final View v = View.inflate(activity, R.layout.panel_edit, null);
        if(v == null) return;
        final Dialog dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOwnerActivity(activity);
        TextView titleText = (TextView) v.findViewById(R.id.editTitle_text);
        TextView noteText = (TextView) v.findViewById(R.id.editNote_text);
        Button okBtn = (Button) v.findViewById(R.id.btn_ok);
        Button cancelBtn = (Button) v.findViewById(R.id.btn_cancel);
        titleText.setText(activity.getResources().getString(R.string.str_alert));
        titleText.setMinHeight(activity.getResources().getDimensionPixelSize(R.dimen.popWindow_titleHeight));
        noteText.setText(messageId);
        noteText.setVisibility(View.VISIBLE);
        okBtn.setBackground(activity.getDrawable(R.drawable.dialog_mainbtn_background));
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb != null) {
                    cb.onConfirm();
                }
                dialog.dismiss();
            }
        });
        // With cancel hidden and outside touches ignored, OK is the only way to close the alert.
        cancelBtn.setVisibility(View.GONE);
        Activity ownerActivity = dialog.getOwnerActivity();
        if (ownerActivity != null && !ownerActivity.isFinishing()) {
            dialog.show();
        }

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        int btnsize = activity.getResources().getDimensionPixelSize(R.dimen.network_btn_size);
        lp.height = btnsize * 4;
        if (screenShortSideDp > 500) {
            lp.width = screenLongSide / 4;
        } else {
            lp.width = lp.height * 3 / 2;
        }
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Confirm dialog built from the same layout with its text field hidden. A null okStr or
     * cancelStr keeps that button's label from the layout. Each button calls its callback, when
     * one is given, before dismissing.
     */
    static public void showEditDialog(Context context, String title, String note,
            String okStr, String cancelStr, final DialogCallback cb) {
        final View v = View.inflate(context, R.layout.panel_edit, null);
        final Dialog dialog = new Dialog(context, R.style.dialog);
        EditText edt = (EditText) v.findViewById(R.id.edt_input);
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(false);
        TextView titleText = (TextView) v.findViewById(R.id.editTitle_text);
        TextView noteText = (TextView) v.findViewById(R.id.editNote_text);
        noteText.setText(note);
        titleText.setText(title);
        edt.setVisibility(View.GONE);
        noteText.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        Button okBtn = (Button) v.findViewById(R.id.btn_ok);
        Button cancelBtn = (Button) v.findViewById(R.id.btn_cancel);
        if (okStr != null) {
            okBtn.setText(okStr);
        }
        if (cancelStr != null) {
            cancelBtn.setText(cancelStr);
        }
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb != null) {
                    cb.onConfirm();
                }
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(view -> {
            if (cb != null) {
                cb.onCancel();
            }
            dialog.dismiss();
        });
        dialog.show();
        // The window is sized after show, by the same rule as showAlertDialog.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        int btnsize = context.getResources().getDimensionPixelSize(R.dimen.network_btn_size);
        lp.height = btnsize * 4;
        if (screenShortSideDp > 500) {
            lp.width = screenLongSide / 4;
        } else {
            lp.width = lp.height * 3 / 2;
        }
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * The preview tab starts disabled until openCamera enables it, and the camera list is the
     * first page shown.
     */
    private void initViews() {
        this.camlistButton = (ImageView)this.findViewById(R.id.btn_camlist);
        this.camlistButton.setOnClickListener(this);
        this.mainViewButton = (ImageView)this.findViewById(R.id.btn_mainview);
        this.mainViewButton.setEnabled(false);
        this.mainViewButton.setOnClickListener(this);
        this.mainViewButton.setOnLongClickListener(view -> onMainViewLongClick(view));
        this.fileListButton = (ImageView)this.findViewById(R.id.btn_filelist);
        this.fileListButton.setOnClickListener(this);
        this.fileListButton.setOnLongClickListener(view -> onFileListLongClick(view));
        this.infoButton = (ImageView)this.findViewById(R.id.btn_info);
        this.infoButton.setOnClickListener(this);
        this.fragmentManager = getSupportFragmentManager();
        this.switchPage(PageType.PAGE_CAMLIST);
    }

    /**
     * The flag key is built from the app name. The flag is also set when showManageStorageDialog
     * shows nothing, that is before Android 11 or when access is already granted, so the dialog
     * appears at most once from here.
     */
    private void checkFirstRunStorage() {
        SharedPreferences prefs = MyApp.preferences.getPreferences();
        String storageCheckKey = this.getString(R.string.str_app_name) + "_Manager_Storage";
        if (!prefs.getBoolean(storageCheckKey, false)) {
            if(!MyApp.fileStorage.hasUnwritableFiles()) {
                // The flag is written only after the dialog has been shown, so while no unwritable
                // files exist the check runs again on later calls.
                return;
            }
            showManageStorageDialog(this);
            prefs.edit().putBoolean(storageCheckKey, true).commit();
        }
    }

    private boolean hasCameraPermission() {
        // A result of 0 is PackageManager.PERMISSION_GRANTED.
        if (Build.VERSION.SDK_INT >= 23) {
            return this.checkSelfPermission("android.permission.CAMERA") == 0;
        } else
            return ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == 0;
    }

    private boolean hasLocationPermission() {
        int fineLocation = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
        return fineLocation == 0;
    }

    /**
     * Deactivates the current tab and hides its fragment in the caller's transaction, skipping a
     * fragment that was never created or is not added. It leaves currentPage for the caller to
     * change.
     */
    private void hideCurrentPage(FragmentTransaction transaction) {
        switch (currentPage) {
        case PAGE_CAMLIST:
            this.camlistButton.setActivated(false);
            if (this.camlistFragment != null && this.camlistFragment.isAdded()) {
                transaction.hide(this.camlistFragment);
            }
            break;
        case PAGE_TOUPVIEW:
            this.mainViewButton.setActivated(false);
            if (this.toupViewFragment != null && this.toupViewFragment.isAdded()) {
                transaction.hide(this.toupViewFragment);
            }
            break;
        case PAGE_BROWSER:
            this.fileListButton.setActivated(false);
            if (this.browserFragment != null && this.browserFragment.isAdded()) {
                transaction.hide(this.browserFragment);
            }
            break;
        case PAGE_INFO:
            this.infoButton.setActivated(false);
            if (this.infoFragment != null && this.infoFragment.isAdded()) {
                transaction.hide(this.infoFragment);
            }
        default:
        }
    }

    /**
     * Reached only while the tab is long-clickable, which setPreviewActive controls. It opens the
     * preview fragment's popup at an offset of the tab's width.
     */
    private boolean onMainViewLongClick(View v) {
        this.toupViewFragment.showPopupAt(this.mainViewButton.getWidth());
        return true;
    }

    private boolean onFileListLongClick(View v) {
        showManageStorageDialog(this);
        return true;
    }

    /**
     * Acts only on Android 11 and later, and only while all-files access is not granted;
     * confirming opens the system settings screen for that permission. Cancel does nothing.
     */
    static public void showManageStorageDialog(final Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            !Environment.isExternalStorageManager()) {
                showEditDialog(context,
                    context.getString(R.string.str_warn),
                    context.getString(R.string.str_manager_external_storage),
                    context.getString(R.string.str_btn_ok),
                    null,
                    new DialogCallback() {
                        @Override
                        public void onConfirm() {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            context.startActivity(intent);
                        }
                        @Override
                        public void onCancel() {}
                    }
                );
        }
    }

    /**
     * Collects every missing permission into one request with code 100, which
     * onRequestPermissionsResult matches, and sends nothing when all are held. When storage is
     * already granted, the first-run storage check runs here instead of after the result.
     */
    private void requestPermissions() {
        List<String> permList = new ArrayList<String>();
        if(!hasStoragePermission()) {
            permList.add("android.permission.READ_EXTERNAL_STORAGE");
            permList.add("android.permission.WRITE_EXTERNAL_STORAGE");
        } else {
            checkFirstRunStorage();
        }
        if(!this.hasCameraPermission()) {
            permList.add("android.permission.CAMERA");
        }
        if(!this.hasLocationPermission()) {
            permList.add("android.permission.ACCESS_FINE_LOCATION");
        }
        if(ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_WIFI_STATE") != 0) {
            permList.add("android.permission.ACCESS_WIFI_STATE");
        }
        if(ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_NETWORK_STATE") != 0) {
            permList.add("android.permission.ACCESS_NETWORK_STATE");
        }
        if(ContextCompat.checkSelfPermission(this, "android.permission.CHANGE_WIFI_STATE") != 0) {
            permList.add("android.permission.CHANGE_WIFI_STATE");
        }
        if(ContextCompat.checkSelfPermission(this, "android.permission.CHANGE_NETWORK_STATE") != 0) {
            permList.add("android.permission.CHANGE_NETWORK_STATE");
        }
        if(permList.size() > 0) {
            ActivityCompat.requestPermissions(this, permList.toArray(new String[permList.size()]), 100);
        }
    }

    /**
     * Hides the current page and shows the requested one in one transaction, creating the list,
     * browser and info fragments on first use. The preview fragment is never created here, so it
     * must already exist from openCamera. For example, a first move from the list to the browser
     * hides the list fragment, adds a FileFragment and hides the info button.
     */
    private void switchPage(PageType page) {
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        // Nothing to do when the page is already shown
        if (page == currentPage) {
            return;
        }
        this.hideCurrentPage(transaction);
        switch (page) {
        case PAGE_CAMLIST:
            if (this.camlistFragment == null) {
                this.camlistFragment = new CameraListFragment();
                transaction.add(R.id.main_container, this.camlistFragment);
            } else
                transaction.show(this.camlistFragment);
            this.camlistButton.setActivated(true);
            currentPage = page;
            break;
        case PAGE_TOUPVIEW:
            transaction.show(this.toupViewFragment);
            this.mainViewButton.setActivated(true);
            currentPage = page;
            break;
        case PAGE_BROWSER:
            if(this.browserFragment == null) {
                this.browserFragment = new FileFragment();
                transaction.add(R.id.main_container, this.browserFragment);
            } else {
                transaction.show(this.browserFragment);
            }
            this.fileListButton.setActivated(true);
            currentPage = page;
            break;
        case PAGE_INFO:
            if(this.infoFragment == null) {
                this.infoFragment = new InfoFragment();
                transaction.add(R.id.main_container, this.infoFragment);
            } else
                transaction.show(this.infoFragment);
            this.infoButton.setActivated(true);
            currentPage = page;
        default:
        }
        // Read after the switch, so it reflects the new page; the info button shows only on the
        // list and info pages.
        int infoVisibility = currentPage == PageType.PAGE_CAMLIST || currentPage == PageType.PAGE_INFO ? View.VISIBLE : View.GONE;
        this.infoButton.setVisibility(infoVisibility);
        transaction.commit();
    }

    /**
     * The selected state also sets long-clickability, so each tab's long-click action works only
     * while it is selected. Other pages are ignored.
     */
    private void setPageSelected(PageType page, boolean selected) {
        switch(page) {
        case PAGE_TOUPVIEW:
            this.mainViewButton.setSelected(selected);
            this.mainViewButton.setLongClickable(selected);
            break;
        case PAGE_BROWSER:
            this.fileListButton.setSelected(selected);
            this.fileListButton.setLongClickable(selected);
            break;
        default:
        }
    }

    /**
     * Only a detach of the open camera matters. When the preview is showing or the activity is
     * resumed, the preview fragment is removed now, unless the activity is stopped (its fragments
     * can't change then). Otherwise only currentCamera is cleared, and onResume moves away from the
     * preview page.
     */
    public void onDeviceDetached(UsbDevice device) {
        CameraItem camera = this.currentCamera;
        if(camera == null) return;
        // The stored CameraItem is compared with the UsbDevice through the item's equals.
        if(camera.equals(device)) {
            boolean resumed = this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
            if(!this.fragmentManager.isStateSaved() && (currentPage == PageType.PAGE_TOUPVIEW || resumed)) {
                Logger.getInstance().showMessage(this.getString(R.string.str_error_connect));
                FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
                transaction.remove(this.toupViewFragment);
                transaction.commit();
                this.toupViewFragment = null;
                if(currentPage == PageType.PAGE_TOUPVIEW) {
                    this.switchPage(PageType.PAGE_CAMLIST);
                }
            }
            this.currentCamera = null;
            // Disabling the tab prevents a return to a preview whose camera is gone.
            this.mainViewButton.setEnabled(false);
        }
    }

    /**
     * Both read and write storage must be granted for true.
     */
    boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            return (this.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0) &&
                    (this.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == 0);
        } else
            return ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0 &&
                    ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == 0;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While the preview page shows, touches go straight to the preview fragment when it
        // reports itself active or when more than one finger is down, as in a pinch. This bypasses
        // the normal view hierarchy, tab bar included.
        if(currentPage == PageType.PAGE_TOUPVIEW && (toupViewFragment.active || event.getPointerCount() > 1)) {
            return this.toupViewFragment.onTouch(this.toupViewFragment.getView(), event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Removes the preview and returns to the list. currentCamera is cleared so that the next
     * openCamera of the same camera builds a new preview.
     */
    @Override
    public void onRetry() {
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        transaction.remove(this.toupViewFragment);
        transaction.commit();
        this.mainViewButton.setEnabled(false);
        this.switchPage(PageType.PAGE_CAMLIST);
        this.currentCamera = null;
    }

    @Override
    public void setBarsVisible(boolean visible) {
        this.findViewById(R.id.tab_menu).setVisibility(visible? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemOpen(int index) {
        // The browser activity receives the chosen file's position as the index extra.
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra("index", index);
        this.startActivity(intent);
    }

    @Override
    public void onSettingsClosed(CameraItem camera) {
        // Settings closed for a camera other than the open one tear down the preview. Compared by
        // id: the settings change the item (its open flag), so equals no longer holds for it.
        if((this.currentCamera == null || !camera.getCamId().equals(this.currentCamera.getCamId())) && this.toupViewFragment != null) {
            FragmentTransaction transaction = this.fragmentManager.beginTransaction();
            transaction.remove(this.toupViewFragment);
            transaction.commit();
            this.mainViewButton.setEnabled(false);
            this.switchPage(PageType.PAGE_CAMLIST);
            this.currentCamera = null;
        }
    }

    @Override
    public void openCamera(CameraItem camera) {
        this.mainViewButton.setEnabled(true);
        // A null or different current camera leads here: any added preview is removed before one
        // is added for the new camera. A clone of the item is kept instead of the caller's object.
        if(!camera.equals(this.currentCamera)) {
            if(this.toupViewFragment != null && this.toupViewFragment.isAdded()) {
                FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
                transaction.remove(this.toupViewFragment);
                transaction.commit();
            }
            this.toupViewFragment = CameraFragment.newInstance(camera);
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.main_container, this.toupViewFragment);
            transaction.commit();
            this.currentCamera = camera.clone();
        }
        // The preview page is shown whether or not the camera changed.
        this.switchPage(PageType.PAGE_TOUPVIEW);
    }

    @Override
    public void onQrRequested() {
        boolean hasCameraPermission = this.hasCameraPermission();
        // Without camera permission the full permission request is rerun instead of scanning, and
        // the user must ask for the scan again once it is granted.
        if(!hasCameraPermission) {
            this.requestPermissions();
            return;
        }
        // Request code 1 is matched in onActivityResult.
        this.startActivityForResult(new Intent(this, ScanActivity.class), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The scanner returns SSID and Password extras. An empty SSID ends handling silently;
        // otherwise the user confirms a prompt such as the alert text followed by " ' " + ssid + "
        // ' ?" before WifiConnector joins the network.
        if(requestCode == 1) {
            if(resultCode == RESULT_OK) {
                String ssid = intent.getStringExtra("SSID");
                String password = intent.getStringExtra("Password");
                if(ssid.isEmpty()) {
                    return;
                }
                String prompt = this.getResources().getString(R.string.str_alert_connectwlan);
                prompt += " ' " + ssid + " ' ?";
                DialogCallback cb = new DialogCallback() {
                    @Override
                    public void onConfirm() {
                        new WifiConnector(MainActivity.this).connect(ssid, password);
                    }
                    @Override
                    public void onCancel() {}
                };
                showEditDialog(this, this.getResources().getString(R.string.str_warn), prompt, null, null, cb);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // On the browser page, back is consumed when clearSelectionIfActive returns false; in
        // every other case the app goes to the home screen.
        if(currentPage == PageType.PAGE_BROWSER) {
            if(!this.browserFragment.clearSelectionIfActive()) {
                return;
            }
        }
        // Send the app to the background instead of finishing it
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        this.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // A view id that matches no tab leaves the page unchanged.
        boolean switchPage = true;
        PageType page = PageType.PAGE_NONE;
        switch(view.getId()) {
        case R.id.btn_camlist:
            page = PageType.PAGE_CAMLIST;
            break;
        case R.id.btn_filelist:
            page = PageType.PAGE_BROWSER;
            break;
        case R.id.btn_info:
            page = PageType.PAGE_INFO;
            break;
        case R.id.btn_mainview:
            page = PageType.PAGE_TOUPVIEW;
            break;
        default:
            switchPage = false;
            break;
        }
        if(switchPage == true) {
            this.switchPage(page);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // Keep the screen on and draw an opaque, themed status bar
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(this.getResources().getColor(R.color.theme_background));
        this.setContentView(R.layout.lyt_main);
        // The long and short sides do not depend on orientation; for example, 1080x2340 at density
        // 2.75 gives a short side of 1080 px, which is 392 dp.
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        screenLongSide = Math.max(dm.widthPixels, dm.heightPixels);
        screenShortSide = Math.min(dm.widthPixels, dm.heightPixels);
        screenShortSideDp = (int)(screenShortSide / dm.density);
        // The library instance is reused by later activity instances in the same process.
        if(MainActivity.tpLib == null) {
            MainActivity.tpLib = TpLib.getInstance();
        }
        MainActivity.tpLib.Init();
        this.initViews();
        // Detach events from the shared camera manager are sent to onDeviceDetached.
        MyApp.cameraManager.setDeviceListener(new CameraManager.UsbDeviceListener() {
            @Override
            public void onDeviceDetached(UsbDevice device) {
                MainActivity.this.onDeviceDetached(device);
            }
        });
        this.requestPermissions();
    }

    @Override
    protected void onDestroy() {
        MainActivity.currentPage = PageType.PAGE_NONE;
        if(MainActivity.tpLib != null) {
            MainActivity.tpLib.Fini();
        }
        // The shared manager is started only in MyApp.onCreate.
        MyApp.cameraManager.stop();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any result for code 100 with storage now granted runs the first-run storage check,
        // whatever happened to the other permissions.
        if(requestCode == 100 && this.hasStoragePermission()) {
            this.checkFirstRunStorage();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        // A preview page whose camera was cleared while the activity was not resumed is replaced
        // by the list here, before the fragments resume.
        if(MainActivity.currentPage == PageType.PAGE_TOUPVIEW) {
            if(this.currentCamera == null) {
                this.switchPage(PageType.PAGE_CAMLIST);
            }
        }
        // The browser button is long-clickable, opening the storage dialog, only while unwritable
        // files exist.
        this.setPageSelected(PageType.PAGE_BROWSER, MyApp.fileStorage.hasUnwritableFiles());
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void setPreviewActive(boolean active) {
        // Called by the preview fragment, so the preview tab is selected and long-clickable only
        // while the preview is active.
        this.setPageSelected(PageType.PAGE_TOUPVIEW, active);
    }
}
