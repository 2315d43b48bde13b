/*
 * Robolectric tests that drive MainActivity through its tab bar, permission requests, QR-code
 * Wi-Fi join, all-files-access prompt, back handling and file grid. Each test calls start, which
 * boots the activity through AppHost and drains the started-activity queue. tearDown then walks
 * the lifecycle down from whatever state the test left. Views are found by id and clicked, and the
 * main looper is idled after each click so that posted work runs before the asserts.
 */
package com.melmelor;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.melmelor.activity.InfoFragment;
import com.melmelor.activity.ScanActivity;
import com.melmelor.camlist.CameraListFragment;
import com.melmelor.file.BrowserActivity;
import com.melmelor.file.FileFragment;
import com.melmelor.toupview.CameraFragment;
import com.optika.mobileview.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start() {
        MainActivity.currentPage = com.melmelor.toupview.PageType.PAGE_NONE; // static, reset only by onDestroy
        controller = AppHost.start();
        activity = controller.get();
        // Drains every started activity so that later getNextStartedActivity calls see only what
        // the test itself causes.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the permission request
        }
    }

    @After
    public void tearDown() {
        // The state is read once; pause and stop then run only if the activity reached them, so
        // each step precedes destroy in order.
        Lifecycle.State state = activity.getLifecycle().getCurrentState();
        if (state.isAtLeast(Lifecycle.State.RESUMED)) controller.pause();
        if (state.isAtLeast(Lifecycle.State.STARTED)) controller.stop();
        controller.destroy();
    }

    /**
     * The visible page is the first added fragment that is not hidden, which works because
     * inactive pages stay added but hidden.
     */
    private Fragment page() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) return f;
        }
        return null;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        AppHost.idle();
    }

    @Test
    public void appStartsOnTheCameraListAndAsksForMissingPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        // CAMERA is granted up front, so the request at start must list exactly the other seven
        // permissions, in this order, with request code 100.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        start();
        assertSame(app, MyApp.appContext);
        assertNotNull(MyApp.cameraManager);
        assertNotNull(MyApp.preferences);
        assertNotNull(MyApp.fileStorage);
        assertTrue(page() instanceof CameraListFragment);
        assertTrue(activity.findViewById(R.id.btn_camlist).isActivated());
        // btn_mainview stays disabled until a camera has been opened from the list; the next test
        // enables it that way.
        assertFalse(activity.findViewById(R.id.btn_mainview).isEnabled());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE), Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void tabBarSwitchesPagesAndShowsInfoButtonOnListAndInfoOnly() {
        start();
        View info = activity.findViewById(R.id.btn_info);
        click(R.id.btn_info);
        assertTrue(page() instanceof InfoFragment);
        assertTrue(info.isActivated());
        assertFalse(activity.findViewById(R.id.btn_camlist).isActivated());
        assertEquals(View.VISIBLE, info.getVisibility());
        // Only the ending of the version text is checked, so any label before it passes.
        assertTrue(((TextView) activity.findViewById(R.id.info_version)).getText().toString().endsWith("1.0"));
        click(R.id.btn_filelist);
        assertTrue(page() instanceof FileFragment);
        assertEquals(View.GONE, info.getVisibility());
        click(R.id.btn_camlist);
        assertTrue(page() instanceof CameraListFragment);
        assertEquals(View.VISIBLE, info.getVisibility());
        // Three pages visited leave three fragments, so returning to the list reuses its fragment
        // rather than adding one.
        assertEquals(3, activity.getSupportFragmentManager().getFragments().size());

        GridView grid = activity.findViewById(R.id.grid_camlist);
        // Clicking the first camera cell opens the camera page, after which btn_mainview is
        // enabled and leads back to it.
        grid.getChildAt(0).performClick();
        AppHost.idle();
        assertTrue(page() instanceof CameraFragment);
        assertEquals(View.GONE, info.getVisibility());
        click(R.id.btn_camlist);
        assertTrue(activity.findViewById(R.id.btn_mainview).isEnabled());
        click(R.id.btn_mainview);
        assertTrue(page() instanceof CameraFragment);
        assertTrue(activity.findViewById(R.id.btn_mainview).isActivated());
    }

    @Test
    public void qrCodeConfirmedJoinsThatWifi() {
        start();
        click(R.id.btn_qr);
        // Without CAMERA, the QR button starts nothing and requests that permission instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.btn_qr);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        Dialog before = ShadowDialog.getLatestDialog();
        // A cancelled scan and a result with an empty SSID must show no dialog, which is checked
        // by the latest dialog staying the same object.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SSID", "").putExtra("Password", "x"));
        assertSame(before, ShadowDialog.getLatestDialog());

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SSID", "CamNet").putExtra("Password", "secret99"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The confirm text ends with the quoted SSID; the part before it comes from resources.
        assertTrue(((TextView) dialog.findViewById(R.id.editNote_text)).getText().toString().endsWith(" ' CamNet ' ?"));
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // No network request exists before OK. After OK exactly one callback is registered, and
        // its onAvailable binds the process to that network.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        dialog.findViewById(R.id.btn_ok).performClick();
        List<ConnectivityManager.NetworkCallback> callbacks = new java.util.ArrayList<>(shadowOf(cm).getNetworkCallbacks());
        assertEquals(1, callbacks.size());
        // The id only has to make a Network object that can be compared after binding.
        Network network = org.robolectric.shadows.ShadowNetwork.newInstance(7);
        callbacks.get(0).onAvailable(network);
        assertEquals(network, cm.getBoundNetworkForProcess());
    }

    @Test
    public void longPressOnFilesTabAsksForAllFilesAccessWhenMissing() {
        Application app = RuntimeEnvironment.getApplication();
        // MODE_DEFAULT leaves all-files access not granted for this app, so the long press must
        // prompt.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        start();
        assertFalse(activity.findViewById(R.id.btn_filelist).isLongClickable());
        // performLongClick invokes the listener directly, so the prompt is tested even though the
        // button reports that it is not long-clickable.
        activity.findViewById(R.id.btn_filelist).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.str_manager_external_storage),
                ((TextView) dialog.findViewById(R.id.editNote_text)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

        // Once access is granted, a long press shows no new dialog: the latest dialog is still the
        // earlier one.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.btn_filelist).performLongClick();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backLeavesFileSelectionFirstThenSendsAppHome() {
        start();
        // On the list page, back starts the home screen rather than finishing the activity.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        click(R.id.btn_filelist);
        View choose = activity.findViewById(R.id.btn_chose);
        // Selection mode on the files page: the first back only leaves it and starts nothing, and
        // the second goes home.
        choose.performClick();
        assertTrue(choose.isActivated());
        activity.onBackPressed();
        assertFalse(choose.isActivated());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // The activity stays alive, because back moves the app behind home rather than closing it.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fileOpensInBrowserActivity() throws Exception {
        start();
        // The same small file is saved twice as videos, which gives the grid two entries.
        File src = new File(activity.getCacheDir(), "src.mp4");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(src))) {
            out.writeBytes("TPV1");
            out.writeInt(100);
        }
        MyApp.fileStorage.saveFile(src, "001.mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        MyApp.fileStorage.saveFile(src, "002.mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        click(R.id.btn_filelist);
        GridView grid = activity.findViewById(R.id.file_grid);
        // The grid fills from background threads, so the test polls through waitFor, up to 200
        // rounds of 25 ms, until both items are shown.
        assertTrue(AppHost.waitFor(() -> grid.getChildCount() == 2));
        // Clicking position 1 must start BrowserActivity with the extra index set to that
        // position.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("index", -1));
    }
}
