/*
 * Holds, as static fields shared by every panel, the camera parameters that panels read and edit,
 * and restores or stores them per camera in SharedPreferences under keys built from the camera's
 * unique key. loadParams reads each saved JSON value, sends it to the camera through TpLib when it
 * differs from the current one, and keeps the parameter object that TpLib returned. saveParams
 * writes the same ids back, but only when the camera item is valid. Panels share a static seeking
 * flag that slider callbacks set when a change starts or moves and clear when it stops. Each panel
 * reaches its own Handler through notifyHandler, and hiding the panel disconnects that Handler.
 * Names for saved photos and videos are also built here.
 */
package com.melmelor.toupview.popWindow;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.melmelor.camlist.CameraItem;
import com.melmelor.toupview.ParamValue;
import com.melmelor.toupview.TpLib;
import com.melmelor.util.JsonUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BasePanelFragment extends Fragment implements PanelSeekbar.ValueListener {
    /**
     * One TpLib instance serves every panel and all the static load and save helpers.
     */
    static TpLib tpLib = TpLib.getInstance();

    public static ParamValue sharpnessParam;
    public static ParamValue wbRed, wbGreen, wbBlue;
    public static ParamValue denoiseParam;
    public static ParamValue exposureTimeParam;
    public static ParamValue gainParam;
    public static ParamValue exposureTargetParam;
    public static ParamValue temperatureParam;
    public static ParamValue tintParam;
    public static ParamValue contrastParam;
    public static ParamValue hueParam;
    public static ParamValue saturationParam;
    public static ParamValue brightnessParam;
    public static ParamValue gammaParam;
    public static ParamValue horizontalFlipParam;
    public static ParamValue verticalFlipParam;
    public static ParamValue autoExposureParam;
    public static ParamValue wbModeParam;

    public static boolean saveWithBurn = false;
    public static boolean saveWithLayer = true;
    public static boolean compensationOn = false;
    public static int lightMode = 2;
    public static String photoPrefix = "IMG";
    public static String videoPrefix = "VIDEO";
    /**
     * Only formatted by buildPhotoName; nothing in this class advances it.
     */
    public static int photoCounter = 0;

    /**
     * Static, so every panel sees one flag. It is set by a slider start or move and cleared by a
     * slider stop, by a view creation, by clearSeeking, or by a subclass after handling a message.
     */
    static boolean seeking;

    /**
     * Subclasses install their Handler here and onHiddenChanged(true) clears it, so notifyHandler
     * drops messages while the panel is hidden.
     */
    Handler handler = null;

    /**
     * Writes one parameter under "<prefix>_Param<id>"; for example, prefix cam1 and id 6 give
     * cam1_Param6, the same key loadParamWithOptions reads. A Parcelable is stored as JSON, and a
     * String or Boolean as itself. A null or any other type writes nothing, so an older value
     * under that key stays.
     */
    private static <T> void putParam(SharedPreferences.Editor editor,
                                     String prefix, int subParamId, T param) {
        String key = prefix + "_Param" + subParamId;
        if (param instanceof Parcelable) {
            String value = JsonUtils.toJson((Parcelable) param);
            editor.putString(key, value);
        } else if (param instanceof String) {
            editor.putString(key, (String) param);
        } else if (param instanceof Boolean) {
            editor.putBoolean(key, (Boolean) param);
        }
    }

    /**
     * Pads the counter to at least four digits, so counter 7 gives IMG_0007.JPG with the default
     * prefix, while 12345 keeps all five digits. Repeated calls with the same counter give the
     * same name.
     */
    public static String buildPhotoName() {
        DecimalFormat decimalFormat = new DecimalFormat("0000");
        String counterText = decimalFormat.format(photoCounter);
        return String.format(Locale.getDefault(), "%s_%s.%s", photoPrefix, counterText, "JPG");
    }

    /**
     * Names the file by local time to the second: VIDEO_, then 14 digits, then .MP4. Two calls
     * within the same second give the same name.
     */
    public static String buildVideoName() {
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        return String.format(Locale.getDefault(), "%s_%s.%s", videoPrefix, timestamp, "MP4");
    }

    /**
     * Static, so code without a panel instance can drop a seek flag left set.
     */
    public static void clearSeeking() {
        seeking = false;
    }

    private static ParamValue loadParam(SharedPreferences preferences,
                                        String prefix, int subParamId) {
        return loadParamWithOptions(preferences, prefix, subParamId, true);
    }

    /**
     * Gets the camera's current parameter object for the id. Only when the saved JSON parses to a
     * non-null result with a different value is that value copied into the object and sent to the
     * camera. The returned object comes from TpLib, not the parsed copy, so later edits act on the
     * object TpLib handed out.
     */
    private static ParamValue loadParamWithOptions(SharedPreferences preferences,
                                                   String prefix, int subParamId, boolean create) {
        String json = preferences.getString(prefix + "_Param" + subParamId, "");
        ParamValue saved = JsonUtils.fromJson(json, ParamValue.CREATOR);
        ParamValue current = tpLib.getParam(subParamId, create);
        if (saved != null && saved.value != current.value) {
            current.value = saved.value;
            tpLib.SetValue(subParamId, saved.value);
        }
        return current;
    }

    /**
     * Ids 16 and 17 are loaded first and pass create as false; every other id passes true.
     * RgbwbPanelFragment dereferences wbRed, wbGreen and wbBlue without null checks, so this must
     * run before that panel is built or refreshed.
     */
    public static void loadParams(CameraItem cameraItem, SharedPreferences sharedPreferences) {
        String prefix = cameraItem.getUniqueKey();
        autoExposureParam = loadParamWithOptions(sharedPreferences, prefix, 16, false);
        wbModeParam = loadParamWithOptions(sharedPreferences, prefix, 17, false);
        exposureTimeParam = loadParam(sharedPreferences, prefix, 6);
        gainParam = loadParam(sharedPreferences, prefix, 7);
        exposureTargetParam = loadParam(sharedPreferences, prefix, 8);
        sharpnessParam = loadParam(sharedPreferences, prefix, 1);
        denoiseParam = loadParam(sharedPreferences, prefix, 5);
        wbRed = loadParam(sharedPreferences, prefix, 2);
        wbGreen = loadParam(sharedPreferences, prefix, 3);
        wbBlue = loadParam(sharedPreferences, prefix, 4);
        temperatureParam = loadParam(sharedPreferences, prefix, 9);
        tintParam = loadParam(sharedPreferences, prefix, 10);
        brightnessParam = loadParam(sharedPreferences, prefix, 14);
        saturationParam = loadParam(sharedPreferences, prefix, 13);
        hueParam = loadParam(sharedPreferences, prefix, 12);
        contrastParam = loadParam(sharedPreferences, prefix, 11);
        gammaParam = loadParam(sharedPreferences, prefix, 15);
        horizontalFlipParam = loadParam(sharedPreferences, prefix, 20);
        verticalFlipParam = loadParam(sharedPreferences, prefix, 19);
    }

    /**
     * Writes nothing for an invalid camera item. The ids match loadParams, so each value is read
     * back under the same key. The caller owns the editor and must commit or apply it.
     */
    public static void saveParams(CameraItem cameraItem, SharedPreferences.Editor editor) {
        if (cameraItem.isValid()) {
            String prefix = cameraItem.getUniqueKey();
            putParam(editor, prefix, 16, autoExposureParam);
            putParam(editor, prefix, 17, wbModeParam);
            putParam(editor, prefix, 6, exposureTimeParam);
            putParam(editor, prefix, 7, gainParam);
            putParam(editor, prefix, 8, exposureTargetParam);
            putParam(editor, prefix, 1, sharpnessParam);
            putParam(editor, prefix, 5, denoiseParam);
            putParam(editor, prefix, 2, wbRed);
            putParam(editor, prefix, 3, wbGreen);
            putParam(editor, prefix, 4, wbBlue);
            // The temperature value is read back from the camera before it is stored
            if (temperatureParam != null) {
                temperatureParam.value = tpLib.GetValue(9);
            }
            putParam(editor, prefix, 9, temperatureParam);
            putParam(editor, prefix, 10, tintParam);
            putParam(editor, prefix, 14, brightnessParam);
            putParam(editor, prefix, 13, saturationParam);
            putParam(editor, prefix, 12, hueParam);
            putParam(editor, prefix, 11, contrastParam);
            putParam(editor, prefix, 15, gammaParam);
            putParam(editor, prefix, 20, horizontalFlipParam);
            putParam(editor, prefix, 19, verticalFlipParam);
        }
    }

    /**
     * Copies the static into a local before the null check and the alive call.
     */
    boolean isCameraAlive() {
        TpLib tpLib = BasePanelFragment.tpLib;
        return tpLib != null && tpLib.IsAlive();
    }

    /**
     * Posts what and data to the current handler, with NOTIFY set to true and the value under
     * "DATA". The message is dropped when no handler is set, for example after onHiddenChanged(true).
     */
    public void notifyHandler(int what, int data) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = what;
            Bundle args = new Bundle();
            args.putBoolean("NOTIFY", true);
            args.putInt("DATA", data);
            msg.setData(args);
            handler.sendMessage(msg);
        }
    }

    protected void clearHandler() {
        handler = null;
    }

    /**
     * Empty hook, called after each configuration change; subclasses redraw size-dependent parts
     * here.
     */
    public void onPanelResized() {
    }

    /**
     * Refreshes only when the camera reports alive, so a dead camera leaves the panel showing its
     * last values.
     */
    protected void onPanelShown() {
        if (isCameraAlive()) {
            onPanelRefresh();
        }
    }

    protected void onPanelRefresh() {
    }

    void beginSeek() {
        seeking = true;
    }

    void endSeek() {
        seeking = false;
    }

    @Override
    public void onStartChange(int id, int value) {
        beginSeek();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** Setting the sliders while the view was made is no seek of the user: clear the flag it left. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        endSeek();
    }

    @Override
    public void onStopChange(int id, int value) {
        endSeek();
    }

    /**
     * Every value change also sets seeking, so a change without a start callback still counts as a
     * seek. Subclasses call this first and then test the flag.
     */
    @Override
    public void onValueChange(int id, int value) {
        beginSeek();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onPanelResized();
    }

    /**
     * Hiding disconnects the handler. Showing runs onPanelShown, which subclasses extend to
     * reinstall their handler.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            clearHandler();
        } else {
            onPanelShown();
        }
    }

    /**
     * Maps ids 1 to 15 to the static fields. Any other id returns null, including 16, 17, 19 and
     * 20, which loadParams also fills. A field that has not been loaded yet also gives null.
     */
    public ParamValue getParam(int paramId) {
        switch (paramId) {
            case 1:
                return sharpnessParam;
            case 2:
                return wbRed;
            case 3:
                return wbGreen;
            case 4:
                return wbBlue;
            case 5:
                return denoiseParam;
            case 6:
                return exposureTimeParam;
            case 7:
                return gainParam;
            case 8:
                return exposureTargetParam;
            case 9:
                return temperatureParam;
            case 10:
                return tintParam;
            case 11:
                return contrastParam;
            case 12:
                return hueParam;
            case 13:
                return saturationParam;
            case 14:
                return brightnessParam;
            case 15:
                return gammaParam;
        }
        return null;
    }

    public void refreshPanel() {
    }
}
