/*
 * Exercises MainActivity's camera list. Network cameras come from TpLib, whose count each test
 * sets through the tplib.cameras system property before the activity starts. USB cameras come from
 * devices registered with the shadow UsbManager. Each test calls start() once and then drives the
 * list by taps, broadcasts and reflection, so start() must run before any helper that reads the
 * shared activity, controller or grid. tearDown walks the activity down only through the lifecycle
 * states it actually reached.
 */
package com.melmelor.camlist;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melmelor.AppHost;
import com.melmelor.MainActivity;
import com.melmelor.MyApp;
import com.melmelor.toupview.CameraFragment;
import com.melmelor.toupview.TpLib;
import com.optika.mobileview.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraListFragmentTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * This is the list's GridView. names(), item() and tap() all read through its adapter or its
     * children.
     */
    private GridView grid;

    private void start(int networkCameras) {
        // Sets how many network cameras the list finds; start(2) lists "Camera 1" and "Camera 2".
        // tearDown clears the property so it does not carry into later tests.
        System.setProperty("tplib.cameras", String.valueOf(networkCameras));
        MainActivity.currentPage = com.melmelor.toupview.PageType.PAGE_NONE; // static, reset only by onDestroy
        controller = AppHost.start();
        activity = controller.get();
        grid = activity.findViewById(R.id.grid_camlist);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        System.clearProperty("tplib.cameras");
        // The state is read once, before any step, so an activity that is only started is stopped
        // but not paused. destroy runs in every case.
        Lifecycle.State state = activity.getLifecycle().getCurrentState();
        if (state.isAtLeast(Lifecycle.State.RESUMED)) controller.pause();
        if (state.isAtLeast(Lifecycle.State.STARTED)) controller.stop();
        controller.destroy();
    }

    private UsbDevice plug(boolean permitted) {
        // Builds a device whose product name "UsbCam" is what the list shows. The permitted flag
        // passed to the shadow manager decides whether the app already holds permission for it.
        UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0547, 0x1002, 0, 0, 0, "Maker", "UsbCam",
                "1.0", new UsbConfiguration[0], "SN1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // addOrUpdate lets the same device be registered again after a detach.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(dev, permitted);
        return dev;
    }

    private void usbEvent(String action, UsbDevice dev, boolean granted) {
        // On detach the device is removed from the manager before the broadcast goes out, so a
        // list reload caused by the broadcast no longer finds it.
        if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(dev);
        }
        // The broadcast is limited to the app's package and carries both the device and the grant
        // flag.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(UsbManager.EXTRA_DEVICE, dev)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Lets the broadcast be delivered and handled before the caller asserts.
        AppHost.idle();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((CameraItem) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private CameraItem item(int position) {
        return (CameraItem) grid.getAdapter().getItem(position);
    }

    /** Taps a list entry (or its settings button) once the adapter takes clicks again (500 ms after one). */
    private void tap(int position, int id) throws Exception {
        Field enabled = CameraListAdapter.class.getDeclaredField("clickEnabled");
        enabled.setAccessible(true);
        // Polls up to 250 times at 20 ms, about 5 s, and then taps whether or not clicks were
        // re-enabled.
        for (int i = 0; i < 250 && !enabled.getBoolean(grid.getAdapter()); i++) {
            Thread.sleep(20);
        }
        AppHost.idle();
        // getChildAt takes a child index, which equals the adapter position only while the grid
        // shows every entry from the top.
        View view = grid.getChildAt(position);
        (id == 0 ? view : view.findViewById(id)).performClick();
        AppHost.idle();
    }

    private Fragment page() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The page is the first added, visible, non-dialog fragment, so an open settings
            // dialog is not taken for it. The method returns null when there is no such fragment.
            if (f.isAdded() && !f.isHidden() && !(f instanceof DialogFragment)) return f;
        }
        return null;
    }

    private static Object tpLibField(String name) throws Exception {
        Field field = TpLib.class.getDeclaredField(name);
        field.setAccessible(true);
        // Reads a private field of the TpLib singleton by name, such as activeIndex.
        return field.get(TpLib.getInstance());
    }

    @Test
    public void listsKnownNetworkThenUsbThenNewNetworkCamerasAndRefreshesOnPull() throws Exception {
        plug(false);
        start(1);
        // Plugged before start, the USB camera leads the first listing. The refresh below puts the
        // network camera first.
        assertEquals(List.of("UsbCam", "Camera 1"), names());
        // Only network entries show the settings button.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.btn_setsta).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.btn_setsta).getVisibility());

        SwipeRefreshLayout refresh = activity.findViewById(R.id.lyt_refresh);
        // SwipeRefreshLayout keeps its listener private, so the refresh is fired by calling the
        // listener directly instead of by a drag.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        AppHost.idle();
        assertEquals(List.of("Camera 1", "UsbCam"), names());
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void demoEntryWhenNoCameraOpensTheDemoLiveView() throws Exception {
        start(0);
        // With no network camera and no USB device, the list holds one disabled demo entry that
        // still carries a preview image.
        assertEquals(List.of("CameraDemo"), names());
        assertFalse(item(0).isEnabled());
        assertNotNull(item(0).getPreview());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.btn_setsta).getVisibility());
        tap(0, 0);
        assertTrue(page() instanceof CameraFragment);
        // Opening a live view enables the main-view button.
        assertTrue(activity.findViewById(R.id.btn_mainview).isEnabled());
    }

    @Test
    public void refreshesOnWifiConnectOn1411AndOnUsbAttachAndDetach() throws Exception {
        start(1);
        UsbDevice dev = plug(true); // listed only once the list reloads
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        // A DISCONNECTED Wi-Fi state change does not reload the list, so UsbCam stays absent. The
        // same broadcast marked CONNECTED does reload it.
        app.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE").putExtra("networkInfo", info));
        AppHost.idle();
        assertEquals(List.of("Camera 1"), names());
        shadowOf(info).setConnectionStatus(NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE").putExtra("networkInfo", info));
        AppHost.idle();
        assertEquals(List.of("Camera 1", "UsbCam"), names());

        // With two network cameras the list reaches three entries without any further event from
        // the test, so it is polled instead of asserted after an idle.
        System.setProperty("tplib.cameras", "2");
        assertTrue(AppHost.waitFor(() -> names().size() == 3));

        usbEvent(UsbManager.ACTION_USB_DEVICE_DETACHED, dev, false);
        assertEquals(List.of("Camera 1", "Camera 2"), names());
        // The device is registered again before the attach broadcast, because usbEvent only
        // touches the manager on detach.
        plug(true);
        usbEvent(UsbManager.ACTION_USB_DEVICE_ATTACHED, dev, false);
        assertEquals(List.of("Camera 1", "Camera 2", "UsbCam"), names());
    }

    @Test
    public void showsEachCamerasLiveThumbnail() {
        start(2);
        View first = grid.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A down followed by a cancel touches the first entry without clicking it, so no page
        // opens.
        first.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        first.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        AppHost.idle();
        // Clearing the preview and waiting for a new one shows that live thumbnails keep coming
        // in. getView is then called by hand to rebind the row, so its ImageView shows the new
        // bitmap.
        item(0).setPreview(null);
        assertTrue(AppHost.waitFor(() -> item(0).getPreview() != null));
        grid.getAdapter().getView(0, grid.getChildAt(0), grid);
        assertNotNull(((android.widget.ImageView) grid.getChildAt(0).findViewById(R.id.img_camPre)).getDrawable());
    }

    @Test
    public void opensANetworkCameraInTheLiveViewReusingItForTheSameCamera() throws Exception {
        start(2);
        // Position 1 is "Camera 2", so TpLib's activeIndex becomes 1.
        tap(1, 0);
        Fragment live = page();
        assertTrue(live instanceof CameraFragment);
        assertEquals(1, (int) tpLibField("activeIndex"));
        activity.findViewById(R.id.btn_camlist).performClick();
        tap(1, 0);
        // Reopening the same camera from the list reuses the same fragment instance. Opening a
        // different camera replaces that fragment and removes it.
        assertSame(live, page());
        activity.findViewById(R.id.btn_camlist).performClick();
        tap(0, 0);
        assertNotSame(live, page());
        assertFalse(live.isAdded());
    }

    @Test
    public void usbCameraAsksPermissionFirstAndARefusalShowsTheAlert() throws Exception {
        UsbDevice dev = plug(false);
        start(1);
        assertEquals(List.of("UsbCam", "Camera 1"), names());
        // Without permission, tapping the USB entry does not open the live view.
        tap(0, 0);
        assertFalse(page() instanceof CameraFragment);
        // Meanwhile the network camera's thumbnail is still refreshed.
        item(1).setPreview(null);
        assertTrue(AppHost.waitFor(() -> item(1).getPreview() != null));

        // A refusal for the tapped device shows the alert with the deny text.
        usbEvent(CameraManager.ACTION_USB_PERMISSION, dev, false);
        TextView note = ShadowDialog.getLatestDialog().findViewById(R.id.editNote_text);
        assertEquals(activity.getString(R.string.str_usb_permission_deny), note.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        UsbDevice other = new UsbDevice.Builder("/dev/bus/usb/001/009", 1, 2, 0, 0, 0, "M", "Other", "1.0",
                new UsbConfiguration[0], "SN9", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // A grant for a device the list does not hold leaves the live view closed.
        usbEvent(CameraManager.ACTION_USB_PERMISSION, other, true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(page() instanceof CameraFragment);

        // The manager must also report the permission before the grant broadcast opens the camera.
        // Afterwards the USB entry holds a connection.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(dev, true);
        usbEvent(CameraManager.ACTION_USB_PERMISSION, dev, true);
        assertTrue(page() instanceof CameraFragment);
        assertNotNull(item(0).getConnection());
    }

    @Test
    public void detachedOpenUsbCameraClosesTheLiveView() throws Exception {
        UsbDevice dev = plug(true);
        start(1);
        tap(0, 0);
        assertTrue(page() instanceof CameraFragment);
        // Detaching the open USB camera shows a connect-error toast, returns to the list, disables
        // the main-view button and drops the entry.
        usbEvent(UsbManager.ACTION_USB_DEVICE_DETACHED, dev, false);
        assertEquals(activity.getString(R.string.str_error_connect), ShadowToast.getTextOfLatestToast());
        assertTrue(page() instanceof CameraListFragment);
        assertFalse(activity.findViewById(R.id.btn_mainview).isEnabled());
        assertEquals(List.of("Camera 1"), names());

        // unplugged while the app is in the background on the live view
        plug(true);
        usbEvent(UsbManager.ACTION_USB_DEVICE_ATTACHED, dev, false);
        // After reattaching, UsbCam is listed after "Camera 1", hence position 1.
        tap(1, 0);
        assertTrue(page() instanceof CameraFragment);
        // The detach arrives while the activity is stopped. The list page and the disabled button
        // are checked only after restart and resume.
        controller.pause().stop();
        usbEvent(UsbManager.ACTION_USB_DEVICE_DETACHED, dev, false);
        controller.restart().resume();
        AppHost.idle();
        assertTrue(page() instanceof CameraListFragment);
        assertFalse(activity.findViewById(R.id.btn_mainview).isEnabled());
    }

    @Test
    public void settingsDialogActivatesThatCameraStoresItsOpenFlagAndClosesAnotherLiveView() throws Exception {
        plug(false);
        start(2);
        // The unpermitted USB camera comes first, then the two network cameras.
        assertEquals(List.of("UsbCam", "Camera 1", "Camera 2"), names());
        tap(1, R.id.btn_setsta);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CamSettingDialogFragment");
        // Opening the settings of "Camera 1", at list position 1, makes TpLib's activeIndex 0.
        assertEquals(0, (int) tpLibField("activeIndex"));
        assertEquals("Camera 1", ((TextView) dialog.getView().findViewById(R.id.camset_name)).getText().toString());
        dialog.getView().findViewById(R.id.camset_open).performClick();
        // The open switch is stored under NETCAM0 as soon as it is clicked, before OK is pressed.
        assertTrue(MyApp.preferences.getPreferences().getBoolean("NETCAM0", false));
        assertTrue(item(1).isOpen());
        dialog.getView().findViewById(R.id.camset_ok).performClick();
        AppHost.idle();
        assertFalse(dialog.isAdded());

        // After "Camera 2" is opened in the live view and the list is shown again, both network
        // cameras are listed ahead of UsbCam.
        tap(2, 0);
        activity.findViewById(R.id.btn_camlist).performClick();
        AppHost.idle();
        assertEquals(List.of("Camera 1", "Camera 2", "UsbCam"), names());
        // Flipping the open switch of "Camera 2", now at position 1, keeps the main-view button
        // enabled. Confirming the settings of "Camera 1" without flipping disables the button and
        // leaves only the list fragment.
        closeSettings(1, true);
        assertTrue(activity.findViewById(R.id.btn_mainview).isEnabled());
        closeSettings(0, false);
        assertFalse(activity.findViewById(R.id.btn_mainview).isEnabled());
        assertTrue(page() instanceof CameraListFragment);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    /**
     * Opens the settings dialog of the entry at the given position, optionally flips its open
     * switch, and confirms with OK.
     */
    private void closeSettings(int position, boolean toggleOpen) throws Exception {
        tap(position, R.id.btn_setsta);
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("CamSettingDialogFragment").getView();
        if (toggleOpen) dialog.findViewById(R.id.camset_open).performClick();
        dialog.findViewById(R.id.camset_ok).performClick();
        AppHost.idle();
    }

    @Test
    public void addButtonJoinsTheWifiEnteredByHand() {
        start(1);
        activity.findViewById(R.id.btn_add).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        // Connecting with empty fields registers no network callback and keeps the popup open.
        // With an SSID and a password filled in, one callback is registered and the popup closes.
        content.findViewById(R.id.add_connect).performClick();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertTrue(popup.isShowing());
        ((EditText) content.findViewById(R.id.add_ssid)).setText("CamNet");
        ((EditText) content.findViewById(R.id.add_password)).setText("secret99");
        content.findViewById(R.id.add_connect).performClick();
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        assertFalse(popup.isShowing());
    }
}
