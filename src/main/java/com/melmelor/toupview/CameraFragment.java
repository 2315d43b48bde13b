/*
 * Hosts a live camera view: it opens a camera through TpLib on background threads, draws frames in
 * a GlPreviewView with a GraphicLayer for drawn graphics on top, and lets the user pan, zoom,
 * magnify, capture photos, record video and change camera settings through slide-in panels.
 * Startup is a chain driven by cameraStateLive: each background step posts the next CameraState,
 * and onStateChanged runs on the main thread and starts the following step, so the order OPEN_OK,
 * STREAM_OK, INIT_PARA must be kept. Panels report edits through onPanelValueChanged, which stores
 * each value and forwards a command through the owning panel. pausePreview and resumePreview
 * follow the fragment's visibility and also save and restore settings in shared preferences. The
 * static fields cameraItem, cameraName, magnifier, glViewContainer and magnifierShown are shared
 * by every instance.
 */
package com.melmelor.toupview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Size;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;

import com.optika.mobileview.R;
import com.melmelor.KeyboardHeightProvider;
import com.melmelor.MainActivity;
import com.melmelor.MyApp;
import com.melmelor.PanelContainer;
import com.melmelor.camlist.CameraItem;
import com.melmelor.camlist.CameraListFragment;
import com.melmelor.util.BackgroundExecutor;
import com.melmelor.util.JsonUtils;
import com.melmelor.util.Logger;
import com.melmelor.file.AnnotationExporter;
import com.melmelor.file.FileManager;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toolbar.MagnifierView;
import com.melmelor.toolbar.ToolButtonView;
import com.melmelor.toupview.popWindow.AddCalibrationFragment;
import com.melmelor.toupview.popWindow.AwbPanelFragment;
import com.melmelor.toupview.popWindow.BasePanelFragment;
import com.melmelor.toupview.popWindow.CalibrationListFragment;
import com.melmelor.toupview.popWindow.CalibrationTool;
import com.melmelor.toupview.popWindow.ColorPanel;
import com.melmelor.toupview.popWindow.ExposurePanel;
import com.melmelor.toupview.popWindow.FlipPanel;
import com.melmelor.toupview.popWindow.LightPanel;
import com.melmelor.toupview.popWindow.LlexPanel;
import com.melmelor.toupview.popWindow.MiscPanel;
import com.melmelor.toupview.popWindow.PropsetPanelFragment;
import com.melmelor.toupview.popWindow.ResolutionPopup;
import com.melmelor.toupview.popWindow.RgbwbPanelFragment;
import com.melmelor.toupview.popWindow.RoiWhiteBalancePanel;
import com.melmelor.toupview.popWindow.WhiteBalancePanel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Serves as its own 200 ms refresh task (run), its own pinch listener, the touch listener of the
 * root view, and the listener for both calibration panels.
 */
public class CameraFragment extends Fragment implements Runnable, ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener, CalibrationListFragment.CalibrationListener, AddCalibrationFragment.AddCalibrationListener
{
    /**
     * Set by newInstance from the camera ID. The value "CameraDemo" selects the demo camera in the
     * GL view's create callback and in checkCameraConnected.
     */
    public static String cameraName = "CameraDemo";
	/**
	 * Static, so each newInstance call replaces it for every instance; onCreateView,
	 * loadPreferences and initPanels all read it, so newInstance must run before them.
	 */
	private static CameraItem cameraItem;
	public static FrameLayout glViewContainer;
	public static MagnifierView magnifier;
	private Context context;
	private View rootView;
	/**
	 * Zoom bounds that onScale keeps to; 1 is the unzoomed view.
	 */
	private float minScale = 1.0F;
	private float maxScale = 4.0F;
	private PointF lastTouch = new PointF();
	/**
	 * Pointer ID that the current pan follows. -1 means none, so the next single-pointer move
	 * restarts the pan from that point instead of jumping.
	 */
	private int activePointer = -1;
	private boolean recording = false;
	/**
	 * True while the capture button is shown and false while the record button is shown;
	 * toggleCaptureRecordButtons flips it.
	 */
	private boolean captureMode = true;
	/**
	 * True from the start of a photo save until a 1443 or 1442 result arrives; onCaptureEvent
	 * ignores all events while it is false.
	 */
	private boolean saving = false;
	/**
	 * recordStartTime is a clock value chosen so that the current time minus it equals the
	 * recording time shown on the label.
	 */
	private long recordStartTime;
	private long recordElapsed = 0L;
	private FlingButton captureButton;
	private FlingButton recordButton;
	private PanelPicker toolScroller;
	private View processBar;

	private String photoName;
	private String videoName;
	private FileManager fileManager;
	private KeyboardHeightProvider keyboardHeightProvider = null;
	private GestureDetector gestureDetector = null;
	private Handler uiHandler = null;
	private Handler cameraHandler = new PreviewHandler(this);
	private ScaleGestureDetector scaleDetector;

	private ToolButtonView toolButtonView = null;
	private GlPreviewView glView = null;
	private GraphicLayer graphicLayer = null;

	private Fragment currentPanel = null;
	enum DisplayMode { HIDE, FPS, VIDEO }
	/**
	 * The declared order matters, because resumeLiveView compares ordinals against STREAM_OK.
	 */
	enum CameraState { OPEN_FAIL, STREAM_FAIL, OPEN_OK, STREAM_OK, INIT_PARA, DEMO };

	private BasePanelFragment whiteBalancePanel;
	private BasePanelFragment exposurePanel;
	private BasePanelFragment colorPanel;
	private BasePanelFragment miscPanel;
	private BasePanelFragment lightPanel;
	private BasePanelFragment flipPanel;

	private CalibrationListFragment calibrationListPanel;
	private AddCalibrationFragment addCalibrationPanel;

	private PropsetPanelFragment propPanel; // property view panel
	private ResolutionPopup popupWindow;

	private FrameLayout panelContainer;
	private FragmentManager fragmentManager;

    private ImageButton calibrationButton;
	private ImageButton propButton;
	private ImageButton hintUp;
	private ImageButton hintDown;
	private TextView modeText = null;
	private TpLib camera = null;

	private List<Size> previewSizes;
	/**
	 * Index into previewSizes, where -1 means none is stored. It is loaded per camera from
	 * preferences and written back unless it is still -1.
	 */
	private int liveSizeIndex = -1;
	private DisplayMode displayMode;
	/**
	 * The background startup step that is currently running; releaseCamera cancels it.
	 */
	private Future<?> initFuture = null;

	/**
	 * The display mode to return to after a recording ends or after the preview is paused and
	 * resumed.
	 */
	DisplayMode pendingDisplayMode;

	private PanelListener listener = null;
	private PanelContainer leftBar = null;
	private PanelContainer rightBar = null;

	/**
	 * Last frame size passed to onFrameSizeChanged. It starts at 0, so the first real frame always
	 * updates the size.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;

	public boolean active = false;
	/**
	 * Starts as neither shown nor hidden, so the guard in pausePreview and resumePreview does not
	 * skip whichever of them runs first.
	 */
	private PreviewState previewState = PreviewState.STATE_UNCERTAIN;
	/**
	 * Static and set by a long press. While it is true, finger moves drive the magnifier instead
	 * of panning, and ACTION_UP clears it.
	 */
	public static boolean magnifierShown;

	/**
	 * Startup state. Background threads post to it and bindListeners observes it, so
	 * onStateChanged always runs on the main thread; applyCameraParams and onPanelValueChanged
	 * read it and act only in INIT_PARA.
	 */
	private final MutableLiveData<CameraState> cameraStateLive = new MutableLiveData<>();
	private final View.OnClickListener captureClick = v -> {
		// The counter goes up before the name is built, so if the highest stored serial is 41 the
		// new photo is named from 42.
		BasePanelFragment.photoCounter++;
		photoName = BasePanelFragment.buildPhotoName();
		File imageFile = MyApp.getDefaultImageFile();

		// With a live camera, TakeSnapShot writes the frame, and the capture button stays disabled
		// until onCaptureEvent receives 1443 or 1442.
		if (isCameraAlive() && !saving) { // snapshot
		    glView.setVisibility(View.INVISIBLE);
			captureButton.setEnabled(false);
			camera.TakeSnapShot(imageFile.toString(), false);
			glView.setVisibility(View.VISIBLE);
		    saving = true;
        } else {
		    // saving must be true before onCaptureEvent(1441) below, because onCaptureEvent
		    // returns at once while saving is false.
		    saving = true;
			if (!(imageFile.exists()))
				imageFile.getParentFile().mkdir(); //If there isn't this directory then make it.
			try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imageFile))) {
				// Without a live camera, the demo bitmap is written to the default image file as a
				// JPEG at quality 80 and then goes through the same save path as a snapshot.
				CameraListFragment.demoBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				bos.flush();
			} catch (IOException e) {
				imageFile.delete(); // no file, so 1441 reports the failure (1442)
			}
			onCaptureEvent(1441);
		}
	};

	private final View.OnClickListener recordClick = v -> {
		if (isCameraAlive())
		{
			// Stopping restores the display mode that onRecordEvent saved when it received 1438.
			if (camera.IsRecording())
			{
				camera.StopRecord();
				applyDisplayMode(pendingDisplayMode);
			}
			else
			{
				// The recording goes to a temporary file; onRecordEvent copies it to the media
				// store on 1439 or deletes it on 1440.
				videoName = BasePanelFragment.buildVideoName();
				camera.StartRecord(MyApp.getFilePath(videoName));
			}
			// The progress bar shows and the button stays disabled until onRecordEvent reports the
			// outcome.
			setProcessBarVisible(true);
			recordButton.setEnabled(false);
		}
	};

	private final View.OnClickListener panelClick = view -> {
		// An activated button means its panel is showing, so a second click closes the panel.
		if (view.isActivated())
			hidePanel();
		else {
			switch (view.getId()) {
                case R.id.btn_calibration:
                    // If calibrations are stored, the list opens; if none are stored, the add form
                    // opens straight away.
                    showPanel(graphicLayer.calibrationStore.count > 0 ? calibrationListPanel : addCalibrationPanel);
                    calibrationButton.setActivated(true);
                    break;
				case R.id.btn_prop:
					showPanel(propPanel);
					propButton.setActivated(true);
					break;
			}
		}
	};

	// Keeps the panel container above the reported height
	KeyboardHeightProvider.HeightListener resizeListener = new KeyboardHeightProvider.HeightListener() {
		@Override
		public void onHeightChanged(int height) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) panelContainer.getLayoutParams();
			// For example, a reported height of 600 px plus a margin dimension of 24 px gives a
			// bottom margin of 624 px.
			layoutParams.bottomMargin = height + getResources().getDimensionPixelSize(R.dimen.popWindow_marginLarge);
			panelContainer.setLayoutParams(layoutParams);
		}
	};

	/**
	 * Runs on a background thread after OPEN_OK. The resolution is set before the stream starts,
	 * and the outcome is posted as STREAM_OK or STREAM_FAIL.
	 */
	private void startCameraStream() {
		setupPreviewSize();

		boolean succ = camera.startCameraStream();
		cameraStateLive.postValue(succ ? CameraState.STREAM_OK : CameraState.STREAM_FAIL);
	}

	/**
	 * Runs on a background thread after STREAM_OK. It sizes the GL view and graphic layer to the
	 * live frame, loads this camera's stored panel parameters, and then posts INIT_PARA so
	 * applyCameraParams can send them.
	 */
	private void onStreamReady() {
		Size size = camera.GetLiveSize();
		setPreviewSize(size.getWidth(), size.getHeight());

		BasePanelFragment.loadParams(cameraItem, MyApp.preferences.getPreferences());
		cameraStateLive.postValue(CameraState.INIT_PARA);
	}

	/**
	 * First background step of startup, started from onCreateView; onStateChanged handles its
	 * result.
	 */
	private void openCamera() {
        cameraStateLive.postValue(camera.OpenCamera(cameraItem) ? CameraState.OPEN_OK : CameraState.OPEN_FAIL);
    }

    /**
     * Confirming asks the host to retry through PanelListener.onRetry; cancelling does nothing.
     */
    private void showReplugError() {
		MainActivity.showAlertDialog(getActivity(), R.string.str_replug_usb, new MainActivity.DialogCallback(){
            @Override
            public void onConfirm() {
                if (listener != null) {
                    listener.onRetry();
                }
            }

            @Override
            public void onCancel() {

            }
        });

    }

    private void onResolutionSelected(View view) {
		// The tag of each popup item holds its size index.
		int sizeIndex = (int)view.getTag();
		// Choosing the current size does nothing and leaves the popup open.
		if (sizeIndex == liveSizeIndex) return;

		if (this.camera != null && this.camera.IsAlive())
			BackgroundExecutor.execute(() -> setLiveSize(sizeIndex));

		this.popupWindow.dismiss();
	}

	public CameraFragment() {
		displayMode = DisplayMode.FPS;
		pendingDisplayMode = DisplayMode.FPS;
	}

	/**
	 * Runs on the main thread for each posted state. OPEN_OK starts the stream, STREAM_OK adds the
	 * GL view and loads parameters, and INIT_PARA sends them. Only DEMO and INIT_PARA go on to
	 * setPanelsClickable(true); every other state returns before it.
	 */
	private void onStateChanged(CameraState state) {
		Logger.getInstance().log(state);

		switch (state) {
			case OPEN_OK:
				// initPanels runs on the main thread before any later state can be delivered
				// there, so the panels exist by the time INIT_PARA reads them.
				initFuture = BackgroundExecutor.submit(() -> startCameraStream());
				initPanels();
				return;
			case OPEN_FAIL:
			case STREAM_FAIL:
				showOpenFailure();
				return;
			case DEMO:
				initPanels();
				// The demo path has no stream, so the GL view is added at once and its create
				// callback loads the static bitmap.
				glViewContainer.addView(glView);
				break;
			case STREAM_OK:
				glViewContainer.addView(glView);
				popupWindow.setSelectedIndex(liveSizeIndex);
				// Rendering stays paused until INIT_PARA resumes the live view through
				// resumeLiveView.
				glView.onPause();
				initFuture = BackgroundExecutor.submit(() -> onStreamReady());
				return;
			case INIT_PARA:
				applyCameraParams();

				// The live view resumes here only if the fragment is showing; otherwise
				// resumePreview resumes it later.
				if (previewState == PreviewState.STATE_SHOW)
					resumeLiveView();
				break;
			default:
				return;
		}

		setPanelsClickable(true);
	}

	/**
	 * This method must be used to create the fragment, because onCreateView and loadPreferences
	 * read the static cameraItem it sets.
	 */
	public static CameraFragment newInstance(final CameraItem item)
	{
		CameraFragment fragment = new CameraFragment();
		cameraItem = item;
		cameraName = item.getCamId();
		return fragment;
	}
	/**
	 * Guarded by previewState, so repeated calls from onPause and onHiddenChanged do the work only
	 * once.
	 */
	private void pausePreview() {
		if (previewState == PreviewState.STATE_HIDE) return;
		previewState = PreviewState.STATE_HIDE;

		// Stops the 200 ms refresh loop that resumePreview starts.
		uiHandler.removeCallbacks(this);
		listener.setPreviewActive(false);
		glView.onPause();

		if (this.camera != null && this.camera.IsAlive()) {
			// A recording in progress is stopped and its temporary file is deleted; otherwise the
			// current display mode is kept for the resume.
			if (recording){
				camera.StopRecord();
				deleteTempVideo();
			}else {
				pendingDisplayMode = displayMode;
			}

			camera.PauseCamera();
			// Clearing the callback stops delivery of the 1411 and 1417 messages handled in
			// resumePreview.
			camera.setCamCallback(null);
		}

		hidePanel();
		toolScroller.clearSelection();
		// Settings, ROI points and the photo counter are written each time the preview is hidden.
		savePreferences();

		if (popupWindow.isShowing())
			popupWindow.dismiss();
	}

	/**
	 * Counterpart of pausePreview with the same kind of guard. It restarts the refresh loop and
	 * the camera, and installs a new callback for camera messages.
	 */
	private void resumePreview() {
		if (previewState == PreviewState.STATE_SHOW) return;
		previewState = PreviewState.STATE_SHOW;

		uiHandler.post(this);
		resumeLiveView();
		camera.setCamCallback(new Handler()
        {
            private void applyParams() {
                applyCameraParams();
            }

            @Override
            public void handleMessage(Message inputMessage)
            {
            switch (inputMessage.what) {
						// 1411 starts a check that the camera is still listed.
						case 1411:
							checkCameraConnected();
							break;
						// 1417 carries a Boolean success flag in obj after a resolution change.
						case 1417: {
							try {
								liveSizeIndex = camera.GetLiveSizeIndex();
								// A negative index from the camera means there is no valid size,
								// so the message is dropped.
								if (liveSizeIndex < 0) return;

								Size size = previewSizes.get(liveSizeIndex);
								if ((boolean) inputMessage.obj) {
									// On success, drawn graphics are cleared, the popup marks the
									// new size, and the parameters are sent again after 50 ms.
									graphicLayer.clearAll();
									popupWindow.setSelectedIndex(liveSizeIndex);
									BackgroundExecutor.runDelayed(() -> applyParams(), 50L);
								} else {
									Toast.makeText(getContext(), R.string.str_res_error, Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						}
					}
				}
			});

            refreshPreview();
            // Posted so it runs on a later pass of the main loop; the keyboard height tracker
            // starts only if the add-calibration form is visible.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    if (!addCalibrationPanel.isHidden())
                        keyboardHeightProvider.start();
                }
            });
            toolButtonView.attachLayer(graphicLayer, null);
            toolButtonView.refreshState();
        }

        private void initGestures() {
            // The fragment handles pinch scaling itself; onTouch passes every event to both
            // detectors.
            scaleDetector = new ScaleGestureDetector(context, this);

            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                public boolean onDoubleTap(MotionEvent event) {

                    // A double tap resets pan and zoom in the GL view and the graphic layer
                    // together, so the two stay aligned.
                    glView.resetTransform();
                    graphicLayer.resetMatrix();
                    return true;
                }

                public void onLongPress(MotionEvent e) {
                    float x = e.getX();
                    float y = e.getY();

                    updateMagnifier(x, y);
                    float[] displayPt = new float[]{x, y};
                    graphicLayer.mapToLocal(displayPt);
                    // Maps the press into the 0 to 1 range of the image bounds; with bounds 100 to
                    // 500 and a local x of 300, displayX is 0.5.
                    float displayX = (displayPt[0] - graphicLayer.getBoundLeft()) / (graphicLayer.getBoundRight() - graphicLayer.getBoundLeft());
                    float displayY = (displayPt[1] - graphicLayer.getBoundTop()) / (graphicLayer.getBoundBottom() - graphicLayer.getBoundTop());
                    camera.setPressPt(displayX, displayY);
                    // From here on, onTouch moves the magnifier with the finger until ACTION_UP.
                    magnifier.setVisibility(View.VISIBLE);

                    magnifierShown = true;
                    refreshPreview();
                }

                public boolean onSingleTapConfirmed(MotionEvent e) {
                    GraphicType mode = graphicLayer.getSelectedType();

                    // When no tool or the focus tool is active, a tap toggles both side bars; when
                    // another tool is active, the tap only clears the selection.
                    if (mode == GraphicType.TYPE_NONE || mode == GraphicType.TYPE_FOUCSGRAPHIC) {
                        // Each bar is toggled from its own current state.
                        leftBar.setVisibility(View.GONE == leftBar.getVisibility() ? View.VISIBLE : View.GONE);
                        rightBar.setVisibility(View.GONE == rightBar.getVisibility() ? View.VISIBLE : View.GONE);
                        // The host is told the left bar's new state.
                        if (listener != null)
                            listener.setBarsVisible(leftBar.getVisibility() == View.VISIBLE);
                    } else {
                        graphicLayer.clearSelection();
                    }

                    return true;
                }
            });
        }

        private void loadPreferences() {
            // These keys must match the ones written in savePreferences.
            SharedPreferences sp = MyApp.preferences.getPreferences();
            BasePanelFragment.photoPrefix = sp.getString("Config_Prefx", BasePanelFragment.photoPrefix);
            BasePanelFragment.lightMode = sp.getInt("Config_fe", BasePanelFragment.lightMode);

            BasePanelFragment.saveWithLayer = sp.getBoolean("Config_SaveWithLayer", BasePanelFragment.saveWithLayer);
            BasePanelFragment.saveWithBurn = sp.getBoolean("Config_SaveWithBurn", BasePanelFragment.saveWithBurn);
            // The resolution index is stored per camera, under the item's unique key.
            this.liveSizeIndex = sp.getInt(cameraItem.getUniqueKey(), -1);
            loadImageIndex(sp);
        }

        /**
         * Restores the saved display mode. Once streaming has been reached, it also resumes GL
         * rendering and restarts the camera.
         */
        private void resumeLiveView() {
            applyDisplayMode(pendingDisplayMode);

            // Relies on the declared order of CameraState: STREAM_OK, INIT_PARA and DEMO are the
            // states at or above STREAM_OK, so reordering or adding states changes which ones
            // resume the camera.
            if (this.cameraStateLive.getValue() != null && this.cameraStateLive.getValue().ordinal() >= CameraState.STREAM_OK.ordinal()) {
                glView.onResume();

                // If the restart fails on a USB-backed camera, a dialog asks the user to replug
                // it; the dialog must be shown on the UI thread.
                if (!camera.RestartCamera() &&
                        cameraItem.isUsbBacked()) BackgroundExecutor.runOnUiThread(() -> showReplugError());
            }
        }

        private void savePreferences() {
            SharedPreferences.Editor editor = MyApp.preferences.getEditor();

            editor.putString("Config_Prefx", BasePanelFragment.photoPrefix)
                    .putBoolean("Config_SaveWithLayer", BasePanelFragment.saveWithLayer)
                    .putBoolean("Config_SaveWithBurn", BasePanelFragment.saveWithBurn)
                    .putInt("Config_fe", BasePanelFragment.lightMode)
                    .putInt("image_index", BasePanelFragment.photoCounter);

            // -1 means no size was ever chosen, so nothing is stored and the next start takes the
            // camera's own current index.
            if (this.liveSizeIndex != -1)
                editor.putInt(cameraItem.getUniqueKey(), liveSizeIndex);

            // ROI points are stored only for panels that are calibration tools; initPanels reads
            // them back under the same keys.
            if (this.exposurePanel instanceof CalibrationTool)
                editor.putString(cameraItem.getUniqueKey() + "roi_exp", ((CalibrationTool)exposurePanel).pointsToJson());
            if (this.whiteBalancePanel instanceof CalibrationTool)
                editor.putString(cameraItem.getUniqueKey() + "roi_wb", ((CalibrationTool)whiteBalancePanel).pointsToJson());

            BasePanelFragment.saveParams(cameraItem, editor);

            editor.apply();
        }

        private void applyCameraParams() {
            // Does nothing before INIT_PARA, so a delayed call after a resolution change is
            // dropped if startup has not finished.
            if (this.cameraStateLive.getValue() != CameraState.INIT_PARA) return;

            // Flip values go out under ids 20 and 19, the same ids that onPanelValueChanged uses
            // for horizontal and vertical flip.
            camera.SetValue(20, BasePanelFragment.horizontalFlipParam.value);
            camera.SetValue(19, BasePanelFragment.verticalFlipParam.value);

            if (null != this.whiteBalancePanel) {
                // Params 6 and 7 of the white balance panel are sent under those same numbers.
                camera.SetValue(6, this.whiteBalancePanel.getParam(6).value);
                camera.SetValue(7, this.whiteBalancePanel.getParam(7).value);
            }

            if (this.whiteBalancePanel instanceof CalibrationTool)
                ((CalibrationTool) whiteBalancePanel).updateRoi();

            if (this.exposurePanel instanceof CalibrationTool)
                ((CalibrationTool) exposurePanel).updateRoi();
        }

        /**
         * Needs the views and panels created by initViews and the keyboard height provider created
         * just before this call.
         */
        private void bindListeners() {
            captureButton.setOnClickListener(captureClick);

            FlingButton.OnFlingListener flingListener = new FlingButton.OnFlingListener() {
                @Override
                public void onFling() {
                    toggleCaptureRecordButtons();
                }
            };
            captureButton.setOnFlingListener(flingListener);
            // The two buttons take different fling directions, 0 and 1, and a fling on either one
            // swaps which button is shown.
            captureButton.setFlingDirect(0);
            recordButton.setOnClickListener(recordClick);
            recordButton.setOnFlingListener(new FlingButton.OnFlingListener() {
                @Override
                public void onFling() {
                    toggleCaptureRecordButtons();
                }
            });
            recordButton.setFlingDirect(1);
            calibrationButton.setOnClickListener(panelClick);
            propButton.setOnClickListener(panelClick);
            keyboardHeightProvider.setHeightListener(resizeListener);
            popupWindow.setItemClickListener(view -> onResolutionSelected(view));
            ((FlipPanel) flipPanel).setListener(new FlipPanel.FlipListener() {
                @Override
                public void onFlipSelected(int flip) {
                    // A flip is applied to the graphics and to the ROI points of any
                    // calibration-tool panel, so all of them keep matching the image.
                    graphicLayer.flip(flip);

                    if (whiteBalancePanel instanceof CalibrationTool) {
                        ((CalibrationTool) whiteBalancePanel).flip(flip);
                    }

                    if (exposurePanel instanceof CalibrationTool) {
                        ((CalibrationTool) exposurePanel).flip(flip);
                    }
                }
            });

            // Observed with the fragment as lifecycle owner, so states are delivered only while it
            // is at least started; a DEMO posted in onCreateView waits until then.
            this.cameraStateLive.observe(this, state -> onStateChanged(state));
        }

        private void setProcessBarVisible(boolean visible)
        {
            processBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Only one panel shows at a time: the current one is hidden first, and the new one is
         * recorded in currentPanel for hidePanel.
         */
        private void showPanel(Fragment panel) {
		hidePanel();

		// Panels that are not scroller panels, such as calibration and properties, clear the
		// scroller's highlighted entry.
		if (!(panel instanceof BasePanelFragment))
		    toolScroller.clearSelection();

		FragmentManager fm = fragmentManager;
		FragmentTransaction ft = fm.beginTransaction();

		ft.setCustomAnimations(R.anim.in_lefttoright, R.anim.out_righttoleft);

		// A panel is added the first time it is shown and only shown after that, so each panel
		// instance keeps its state.
		if (!panel.isAdded())
			ft.add(R.id.panelContainer, panel);
		else
			ft.show(panel);

		ft.commit();

		// The add-calibration form hides the tool buttons.
		if (panel instanceof AddCalibrationFragment)
		    toolButtonView.hideButtons();

		currentPanel = panel;
	}

	private void updateRecordElapsed()
	{
		// Moves the start back by the time already counted; with recordElapsed at 0, the start is
		// simply the current time.
		recordStartTime = (new Date()).getTime() - recordElapsed;		
	}

	/**
	 * Sets the mode label and the host's preview flag; run() then refreshes the chosen mode every
	 * 200 ms.
	 */
	private void applyDisplayMode(DisplayMode mode) {
		this.displayMode = mode;

		switch (this.displayMode) {
			case VIDEO: {
				modeText.setVisibility(View.VISIBLE);
				modeText.setTextColor(context.getResources().getColor(R.color.clock));
				// The host is told the preview is inactive while the clock is showing.
				listener.setPreviewActive(false);

				// For example, with a start at t and the current time at t plus 65000 ms, the
				// label reads 00:01:05.
				recordElapsed = (new Date()).getTime() - recordStartTime;
				modeText.setText(formatDuration(recordElapsed));
				break;
			}
			case FPS: {
				modeText.setVisibility(View.INVISIBLE);
				// In FPS and HIDE modes, the preview counts as active only when preview sizes
				// exist and the list is not empty.
				if (this.previewSizes == null) listener.setPreviewActive(false);
				else listener.setPreviewActive(previewSizes.size() > 0);
				popupWindow.setInfo(buildFpsText());
				break;
			}
			case HIDE:
				modeText.setVisibility(View.INVISIBLE);

				if (this.previewSizes == null) listener.setPreviewActive(false);
				else listener.setPreviewActive(previewSizes.size() > 0);

				break;
		}
	}

	private void showMessage(int stringId) {
		MainActivity.showAlertDialog(getActivity(), stringId, new MainActivity.DialogCallback(){
            @Override
            public void onConfirm() {
                if (listener != null) {
                    listener.onRetry();
                }
            }

            @Override
            public void onCancel() {

            }
        });
	}

	/**
	 * Setup preview sizes
	 */
	private void setupPreviewSize()
	{
		// Called on a background thread from startCameraStream.
		previewSizes = camera.GetSupportPreviewSize();
		popupWindow.setResolutions(previewSizes);

		// A stored index outside the list is replaced by the camera's own index; with 3 sizes, a
		// stored 5 or -1 becomes GetLiveSizeIndex().
		if (previewSizes.size() > 0 && (liveSizeIndex < 0 || liveSizeIndex >= previewSizes.size()))
			liveSizeIndex = camera.GetLiveSizeIndex();

		if (liveSizeIndex >= 0)
			camera.SetLiveSize(liveSizeIndex);
	}
	/**
	 * Update graphics transformation
	 */	
	private void updateGraphicTransform()
	{
		// The matrix is updated before its scale and translation are read, so the graphic layer
		// follows the same transform.
		glView.updateMatrix();
		graphicLayer.zoomAt(glView.getScale(), glView.getTranslation());
	}

	private void deleteTempVideo()
	{
		// Does nothing if the file is not there.
		File videoFile = MyApp.getFileInFilesDir(videoName);

		if (videoFile.exists())
		{
			videoFile.delete();
		}		
	}

	/**
	 * Switch capture/record button
	 */
	private void toggleCaptureRecordButtons()
	{
		// Switching modes is blocked while recording or when there is no live camera.
		if (isCameraAlive() && !recording)
		{
			if (captureMode)
			{
				captureButton.setVisibility(View.GONE);
				recordButton.setVisibility(View.VISIBLE);
				// The hint arrows show which way to fling to switch back.
				hintDown.setVisibility(View.VISIBLE);
				hintUp.setVisibility(View.INVISIBLE);
			}
			else
			{
				recordButton.setVisibility(View.GONE);
				captureButton.setVisibility(View.VISIBLE);
				hintDown.setVisibility(View.INVISIBLE);
				hintUp.setVisibility(View.VISIBLE);
			}

			captureMode = !captureMode;
		}
	}

    private void setPanelsClickable(boolean clickable)
    {
        // The progress bar shows whenever panels are not clickable, for example while the camera
        // is opening.
        toolButtonView.setClickable(clickable);
        toolScroller.setClickable(clickable);
        setProcessBarVisible(!clickable);
    }

    /**
     * Creates the panels that do not depend on the camera; the white balance and exposure panels
     * are created later by initPanels.
     */
    private void initViews() {
        graphicLayer = (GraphicLayer) rootView.findViewById(R.id.videographicview);

        miscPanel = new MiscPanel();
        colorPanel = new ColorPanel();
        lightPanel = new LightPanel();
        flipPanel = new FlipPanel();

        calibrationListPanel = new CalibrationListFragment();
        propPanel = new PropsetPanelFragment();
        popupWindow = new ResolutionPopup(context);
        popupWindow.setAnimationStyle(R.style.LeftInLeftOutAnim);
        popupWindow.setWidth(getResources().getDimensionPixelSize(R.dimen.camera_height));
        uiHandler = new Handler();
        // The add-calibration panel, the property panel and the calibration list all work on the
        // same graphic layer.
        addCalibrationPanel = AddCalibrationFragment.newInstance(graphicLayer);
        propPanel.setGraphicLayer(graphicLayer);
        calibrationListPanel.setCallbacks(this, graphicLayer);
        addCalibrationPanel.setListener(this);

        magnifier = (MagnifierView) rootView.findViewById(R.id.magnifier);
        glViewContainer = (FrameLayout) rootView.findViewById(R.id.gl_view_container);

        glView = new GlPreviewView(this.getContext());
        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        glView.setLayoutParams(previewParams);
        glView.setOnCreateListener(new GlPreviewView.OnCreateListener() {
            @Override
            public void onCreated() {
                // Only the demo camera shows the static demo bitmap, and the view is sized to that
                // bitmap.
                if ((CameraListFragment.demoBitmap != null) && (cameraName.equals("CameraDemo"))){
                    camera.setStaticBitmap(CameraListFragment.demoBitmap);

                    setPreviewSize(CameraListFragment.demoBitmap.getWidth(), CameraListFragment.demoBitmap.getHeight());
                }
            }
        });
        modeText = (TextView) rootView.findViewById(R.id.text_mode);
        toolButtonView = (ToolButtonView) rootView.findViewById(R.id.toolButtonView);
        // Message 0 hides the property panel if it is visible; any other message refreshes it.
        // Messages are ignored while the panel is not added or is hidden.
        toolButtonView.setPanelPropHandler(new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);

                if (!propPanel.isAdded())
                    return;

                if(propPanel.isHidden() == false)
                {
                    if (msg.what == 0) {
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.hide(propPanel);
                        ft.commit();
                    } else {
                        propPanel.refreshUi();
                    }
                }
            }
        });
        toolButtonView.setExpanded(true);

        leftBar = (PanelContainer) rootView.findViewById(R.id.leftBar);
        rightBar = (PanelContainer) rootView.findViewById(R.id.rightBar);

        panelContainer = (FrameLayout) rootView.findViewById(R.id.panelContainer);
        ((RelativeLayout.LayoutParams)panelContainer.getLayoutParams()).alignWithParent = true;
        fragmentManager = getActivity().getSupportFragmentManager();
        toolScroller = (PanelPicker) rootView.findViewById(R.id.toolScroller);
        RelativeLayout.LayoutParams scrollerParams = (RelativeLayout.LayoutParams)toolScroller.getLayoutParams();
        // The scroller is made three button sizes tall.
        scrollerParams.height = getResources().getDimensionPixelSize(R.dimen.network_btn_size) * 3;
        toolScroller.setLayoutParams(scrollerParams);

        captureButton = (FlingButton) rootView.findViewById(R.id.btn_capture);
        recordButton = (FlingButton) rootView.findViewById(R.id.btn_record);
        calibrationButton = (ImageButton) toolButtonView.findViewById(R.id.btn_calibration);
        propButton = (ImageButton) toolButtonView.findViewById(R.id.btn_prop);
        hintUp = (ImageButton) rootView.findViewById(R.id.hint_up);
        hintDown = (ImageButton) rootView.findViewById(R.id.hint_down);

        // The scroller reports a panel_index and a selected flag. Indexes 0 to 5 map to the six
        // settings panels, any other index is ignored, and a deselect hides the current panel.
        toolScroller.setHandler(new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);

                Bundle bundle = msg.getData();
                int panelIndex = bundle.getInt("panel_index");

                if (bundle.getBoolean("selected")) {
                    BasePanelFragment panel = null;
                    switch (panelIndex) {
                        case 0: {
                            panel = whiteBalancePanel;
                            break;
                        }
                        case 1: {
                            panel = exposurePanel;
                            break;
                        }
                        case 2: {
                            panel = colorPanel;
                            break;
                        }
                        case 3: {
                            panel = miscPanel;
                            break;
                        }
                        case 4: {
                            panel = lightPanel;
                            break;
                        }
                        case 5: {
                            panel = flipPanel;
                            break;
                        }
                        default:
                            return;
                    }

                    showPanel(panel);
                } else {
                    hidePanel();
                }
            }
        });

        processBar = rootView.findViewById(R.id.process_bar);
    }

    /**
     * Empty without a live camera; otherwise a text such as "FPS:29.9", formatted with the default
     * locale, so the decimal mark can differ.
     */
    private String buildFpsText() {
        String fpsText = "";

        if (isCameraAlive()) {
            double fps = camera.GetFps();
            fpsText = String.format(Locale.getDefault(), "FPS:%.1f", fps);
        }

        return fpsText;
    }

    private String formatDuration(long duration) {
		// Splits milliseconds into hours, minutes and seconds: 3725000 ms is 3725 s, which gives 5
		// s, 2 min and 1 h, shown as 01:02:05.
		long ts = duration / 1000;
		long second = ts % 60;
		ts = ts / 60;
		long minute = ts % 60;
		ts = ts / 60;
		long hour = ts;

		// Prefixing "00" and keeping the last two characters pads each part to two digits; hours
		// of 100 or more show only their last two digits.
		String strSecond = ("00" + second).substring(("00" + second).length() - 2); // two digits for sec.
		String strMinute = ("00" + minute).substring(("00" + minute).length() - 2); // digits for min.
		String strHour = ("00" + hour).substring(("00" + hour).length() - 2); // digits for hour		

		return strHour + ":" + strMinute + ":" + strSecond;	
    }

    /**
     * Called on OPEN_OK or DEMO. The camera's panel type chooses the panel classes: the low four
     * bits pick the white balance panel and bits 4 to 7 pick the exposure panel. For 0x21, the low
     * bits are 1 (ROI white balance on the layer) and the high bits are 0x20 = 32 (exposure panel
     * on the layer).
     */
    private void initPanels() {
        int panelType = this.camera.GetPanelType();
        // Stored ROI points are loaded only into panels that are built on the graphic layer.
        String valueString = MyApp.preferences.getPreferences().getString(cameraItem.getUniqueKey() + "roi_wb", "");

        switch (panelType & 0xf) {
            case 1:
                this.whiteBalancePanel = new RoiWhiteBalancePanel(graphicLayer, false);
                ((CalibrationTool) whiteBalancePanel).loadPoints(valueString);
                break;
            case 2:
                this.whiteBalancePanel = new RoiWhiteBalancePanel();
                break;
            case 3:
                this.whiteBalancePanel = new RgbwbPanelFragment();
                break;
            case 4:
                this.whiteBalancePanel = new AwbPanelFragment();
                break;
            case 6:
                this.whiteBalancePanel = new WhiteBalancePanel(graphicLayer);
                ((CalibrationTool)whiteBalancePanel).loadPoints(valueString);
                break;
            case 7:
                this.whiteBalancePanel = new RoiWhiteBalancePanel(graphicLayer, true);
                ((CalibrationTool)whiteBalancePanel).loadPoints(valueString);
                break;
            default:
                this.whiteBalancePanel = new WhiteBalancePanel(null);
                break;
        }

        valueString = MyApp.preferences.getPreferences().getString(cameraItem.getUniqueKey() + "roi_exp", "");
        // The mask leaves the high bits unshifted, so case 32 is 0x20 and case 48 is 0x30.
        switch (panelType & 0xf0) {
            case 32:
                this.exposurePanel = new ExposurePanel(graphicLayer);
                ((CalibrationTool)exposurePanel).loadPoints(valueString);
                break;
            case 48:
                this.exposurePanel = new LlexPanel();
                break;
            default:
                this.exposurePanel = new ExposurePanel(null);
                break;
        }
    }

	private void hidePanel()
	{
		// Returns early when no panel is showing.
		if (null == currentPanel)
			return;
		
		if (currentPanel.isAdded())
		{
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.hide(currentPanel);
			ft.commit();
		}
		
		currentPanel = null;
		// Both buttons are cleared, whichever panel was open.
		propButton.setActivated(false);
		calibrationButton.setActivated(false);
	}

	private void loadImageIndex(SharedPreferences sp)
    {
        // -1 means no counter is stored. The counter is then rebuilt from the highest serial among
        // image files, and it stays -1 if there are none, so the first capture uses 0.
        BasePanelFragment.photoCounter = sp.getInt("image_index", -1);

        if (BasePanelFragment.photoCounter == -1)
        {
            fileManager.listFiles(mediaFile -> {
                if((mediaFile.getType() == FileManager.FileType.TYPE_IMAGE) &&
						(mediaFile.getSerial() > BasePanelFragment.photoCounter))
                    BasePanelFragment.photoCounter = mediaFile.getSerial();

                return false;
            });
        }

    }

    /**
     * Runs on a background thread, started from onResolutionSelected.
     */
    private void setLiveSize(int liveSizeIndex)
    {
        camera.SetLiveSize(liveSizeIndex);
    }

	@Override
	public void onResume() 
	{		
		// A hidden fragment stays paused; onHiddenChanged resumes it when it is shown.
		if (!isHidden()) 
			resumePreview();
		
		super.onResume();
	}


    /**
     * Entry point for all panel edits. Each param number maps to a camera command id and an owning
     * panel: the value is stored in that panel's param or in a shared static param, then
     * notifyHandler sends the command. Edits are dropped before INIT_PARA.
     */
    public void onPanelValueChanged(int param, int value) {
	    if (cameraStateLive.getValue() != CameraState.INIT_PARA) return;

		BasePanelFragment selPanel;
		int cmdId;

		switch (param) {
			case 0:
				// Param 0 is ignored while param 10 of the white balance panel is in auto mode.
				if (!this.whiteBalancePanel.getParam(10).auto) {
					BasePanelFragment.compensationOn = value != 0;
					cmdId = 1404; selPanel = exposurePanel; break;
				}
				return;
			case 1:
				miscPanel.getParam(param).value = value;
				cmdId = 1405; selPanel = miscPanel; break;
			case 2:
				this.whiteBalancePanel.getParam(param).value = value;
				cmdId = 1407; selPanel = this.whiteBalancePanel; break;
			case 3:
				this.whiteBalancePanel.getParam(param).value = value;
				cmdId = 1408; selPanel = this.whiteBalancePanel; break;
			case 4:
				this.whiteBalancePanel.getParam(param).value = value;
				cmdId = 1409; selPanel = this.whiteBalancePanel; break;
			case 5:
				miscPanel.getParam(param).value = value;
				cmdId = 1406; selPanel = miscPanel; break;
			case 6:
				exposurePanel.getParam(6).value=value;
				cmdId = 1387; selPanel=exposurePanel; break;
			case 7:
				exposurePanel.getParam(7).value=value;
				cmdId = 1388; selPanel=exposurePanel; break;
			case 8:
                exposurePanel.getParam(8).value=value;
                cmdId = 1386; selPanel=exposurePanel; break;
			case 9:
				this.whiteBalancePanel.getParam(9).value = value;
                cmdId = 1384; selPanel = this.whiteBalancePanel; break;
			case 10:
				this.whiteBalancePanel.getParam(10).value = value;
                cmdId = 1385; selPanel = this.whiteBalancePanel; break;
			case 11:
			    colorPanel.getParam(11).value = value;
			    cmdId = 1392; selPanel = colorPanel; break;
			case 12:
				colorPanel.getParam(12).value = value;
                cmdId = 1389; selPanel = colorPanel; break;
			case 13:
				 colorPanel.getParam(13).value = value;
				 cmdId = 1390; selPanel = colorPanel; break;													
			case 14:
				colorPanel.getParam(14).value = value;
                cmdId = 1391; selPanel = colorPanel; break;
			case 15:
				colorPanel.getParam(15).value = value;
                cmdId = 1393; selPanel = colorPanel; break;
		    case 16:
		        BasePanelFragment.autoExposureParam.value = value;
				cmdId = 1398; selPanel = exposurePanel; break;
			case 17:
			    BasePanelFragment.wbModeParam.value = value;
                cmdId = 1397; selPanel = this.whiteBalancePanel; break;
			case 18:
				// The light mode uses one id per value, so value 2 gives 1401.
				cmdId = value + 1399;
                selPanel = lightPanel; break;
			case 19:
                BasePanelFragment.verticalFlipParam.value = value;
				cmdId = 1414; selPanel = flipPanel; break;
			case 20:
                BasePanelFragment.horizontalFlipParam.value = value;
				cmdId = 1413; selPanel = flipPanel; break;
		    default:
				return;
		}

		selPanel.notifyHandler(cmdId, value);		
	}

	public void releaseCamera() {
        // Interrupts a startup step that is still running before the camera is released.
        if (this.initFuture != null && !this.initFuture.isCancelled()) {
            this.initFuture.cancel(true);
            this.initFuture = null;
        }

        if (this.camera != null)
        {
            this.camera.ReleaseCamera();
            this.camera.setPreviewHandler(null);
        }

        // Afterwards isCameraAlive returns false, and refreshPreview skips the camera.
        this.camera = null;
    }

	/**
	 * Places the magnifier on screen and tells the camera which region of the frame to draw it in,
	 * using coordinates from -1 to 1 along each screen side.
	 */
	public void updateMagnifier(float x, float y)
	{
		// Magnifier size as a share of the 2-unit screen span; 480 px of a 1920 px side is 0.5.
		float magnifierWidth = (float)magnifier.getWidth() / MainActivity.screenLongSide * 2;
		float magnifierHeight = (float)magnifier.getHeight() / MainActivity.screenShortSide * 2;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)magnifier.getLayoutParams();

		float px0 = 1 - magnifierWidth;
		float px1 = 1f;
		float py0;
		float py1 = 1 - magnifierHeight;

		if(leftBar.getVisibility() == View.VISIBLE){
			// While the left bar is shown, touch x is shifted by the bar's width to get screen
			// coordinates.
			x += leftBar.getWidth();
		}

		// A touch inside the magnifier's top-right area moves the magnifier and its region to the
		// bottom edge; a touch anywhere else places them at the top.
		if (x < MainActivity.screenLongSide && x > (MainActivity.screenLongSide - magnifier.getWidth()) && y >= 0 && y < magnifier.getHeight()) {

			px0 = 1 - (float)magnifier.getWidth()/MainActivity.screenLongSide*2;
			py0 = -1 + (float)magnifier.getHeight()/MainActivity.screenShortSide*2;

			if (params != null) {
				params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			py1 = -1;
		}
		else {
			if (params != null) {
				params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			py0 = 1;
		}

		if(leftBar.getVisibility() == View.VISIBLE){
			// While the bars are shown, the left edge of the region moves in by the left bar's
			// width and the right edge by the right bar's width.
			px0 = px0 - (float)leftBar.getWidth()/MainActivity.screenLongSide*2;
			px1 = 1 - (float)rightBar.getWidth()/MainActivity.screenLongSide*2;
		}

		if(leftBar.getVisibility() == View.VISIBLE){
			params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}else {
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		magnifier.setLayoutParams(params);
		// The arguments are left, right, then the two vertical edges.
		camera.setMagnifierRect(px0, px1, py0, py1);

	}

	@Override
	public void onDone() {
		this.hidePanel();
	}

    /**
     * The popup is anchored under the left bar and offset by the same margin horizontally and
     * vertically.
     */
    public void showPopupAt(int leftMargin) {
	    this.popupWindow.showAsDropDown(leftBar, leftMargin, leftMargin);
    }


    @Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		try{
			// The host activity must implement PanelListener; any other host fails the attach with
			// an exception.
			listener = (PanelListener)context;
		}
		catch(ClassCastException e){
			throw new ClassCastException(context.toString() + " must implement OnArticleSelectedListener");
		}
	}

	/**
	 * Receives recording outcomes: 1438 marks the start, 1439 saves the file, and 1440 reports
	 * failure. Every event re-enables the record button and hides the progress bar that
	 * recordClick showed.
	 */
	public void onRecordEvent(final int event)
	{
		recordButton.setEnabled(true);
		setProcessBarVisible(false);

		switch (event)
		{
			case 1438:
				updateRecordElapsed();
				recordButton.setActivated(true);
				// The current mode is saved so that stopping the recording can restore it.
				pendingDisplayMode = this.displayMode;
				applyDisplayMode(DisplayMode.VIDEO);
				recording = true;
				break;
			case 1439:
				recordButton.setActivated(false);
				recording = false;

				BackgroundExecutor.submit(new Runnable() {
				    private void showSaved(boolean saved) {
                        Toast.makeText(getContext(), getContext().getString(saved ? R.string.str_recordsave_success : R.string.str_recordsave_failed), Toast.LENGTH_SHORT).show();
                    }

				    @Override
                    public void run() {
                            // Runs off the main thread: the temporary video is copied to the
                            // shared video collection and deleted, and the result is shown back on
                            // the UI thread. No toast appears if the temporary file is missing.
                            File videoFile = MyApp.getFileInFilesDir(videoName);

                            if (videoFile.exists())
                            {
                                boolean saved = fileManager.saveFile(videoFile, videoName, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                                videoFile.delete();
                                JsonUtils.invalidate();

                                BackgroundExecutor.runOnUiThread(() -> showSaved(saved));
                            }
                        }
                    });

				break;
			case 1440:
				recordButton.setActivated(false);
				recording = false;
				Toast.makeText(getContext(), getContext().getString(R.string.str_recordsave_failed), Toast.LENGTH_SHORT).show();
				deleteTempVideo();				
				break;
		}

		// Reset so the clock of the next recording starts at zero.
		recordElapsed = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{				
		super.onCreate(savedInstanceState);

		// An existing camera object is reused.
		if (this.camera == null)
			this.camera = TpLib.getInstance();

		// Camera events go to cameraHandler; releaseCamera detaches it again.
		this.camera.setPreviewHandler(this.cameraHandler);
	}

	public void refreshPreview() {
	    // Passes the static magnifier flag to the camera before each render request.
	    if (this.camera != null)
		    this.camera.setMagnifierShow(magnifierShown);

        glView.requestRender();
    }

    public void onFrameSizeChanged(int newWidth, int newHeight) {
        // Only a real size change resizes the layer and shows a toast such as 1920x1080; every
        // call requests a render.
        if (frameWidth != newWidth || frameHeight != newHeight) {
            setPreviewSize(newWidth, newHeight);
            frameWidth = newWidth;
            frameHeight = newHeight;
            Toast.makeText(getContext(), frameWidth + "x" + frameHeight, Toast.LENGTH_SHORT).show();
        }

		refreshPreview();
    }

	@Override
	public void onAddRequested() {
        // hidePanel clears the calibration button, so it is marked active again before the add
        // form opens.
        hidePanel();
		calibrationButton.setActivated(true);
		showPanel(addCalibrationPanel);		
	}

    public void showOpenFailure() {
        showMessage(R.string.str_open_cam_fail);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.lyt_toupview, container, false);
        rootView.setOnTouchListener(this);
        context = this.getContext();
        fileManager = MyApp.fileStorage;
        // Order matters: loadPreferences needs fileManager and cameraItem, and bindListeners needs
        // the views from initViews and the keyboardHeightProvider created just below.
        loadPreferences();
        initViews();

        keyboardHeightProvider = new KeyboardHeightProvider(getActivity());
        bindListeners();
        initGestures();

        // Runs once: after the first layout, the magnifier's screen area in -1 to 1 units is
        // passed to the GL view, and the listener removes itself.
        magnifier.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                magnifier.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float left = 1 - (float) magnifier.getWidth() / MainActivity.screenLongSide * 2;
                float top = 1 - (float) magnifier.getHeight() / MainActivity.screenShortSide * 2;
                float right = 1;
                float bottom = 1;
                glView.setMagnifierRegion(left, right, bottom, top);
            }
        });

        // An enabled item opens the camera in the background and blocks the panels until startup
        // ends; otherwise the demo state is posted.
        if (cameraItem.isEnabled())
		{
            initFuture = BackgroundExecutor.submit(() -> openCamera());
            this.setPanelsClickable(false);
        } else {
			cameraStateLive.postValue(CameraState.DEMO);
		}

        return rootView;
    }

    @Override
	public void onDestroy() {
		// Releases the camera, saves calibration data, empties the shared undo and redo stacks,
		// and restores the host's bars.
		releaseCamera();

        BasePanelFragment.clearSeeking();
		graphicLayer.persistCalibration();
		GraphicLayer.commandManager.clearUndo();
		GraphicLayer.commandManager.clearRedo();

		keyboardHeightProvider.close();
		keyboardHeightProvider.release();

		if (null != listener)
			listener.setBarsVisible(true);

		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (null != graphicLayer) {
			graphicLayer.reloadGraphics();
		}
	}


	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scale = glView.getScale();

		// Converts the pinch focus to the -1 to 1 range with y pointing up; a focus at x 960 on a
		// 1920 px side gives 0.
		float centerX = detector.getFocusX() * 2 / MainActivity.screenLongSide - 1;
		float centerY = 1 - detector.getFocusY() * 2 / MainActivity.screenShortSide;

		float detscale= detector.getScaleFactor();

		// Zooming in at the maximum or zooming out at the minimum is refused.
		if(!((scale < maxScale && detscale > 1) || (scale > minScale && detscale < 1))) {
			return false;
		}

		// Caps the step: at scale 3.5, a factor of 1.2 would give 4.2, so the factor becomes
		// 4/3.5, about 1.14.
		if(scale * detscale > maxScale){
			detscale = maxScale / scale;
		}
		scale = scale * detscale;
		// Floors the step: at scale 1.1, a factor of 0.8 gives 0.88, so the factor becomes 1/1.1,
		// about 0.91, and the scale ends at 1.
		if(scale < minScale){
			detscale = minScale / (scale / detscale);
		}
		glView.scaleAt(detscale, centerX, centerY);

		// Translation is clamped after scaling, and then the graphic layer copies the new
		// transform.
		glView.clampTranslation();
		updateGraphicTransform();
		graphicLayer.postInvalidate();
		refreshPreview();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

	    // Both detectors see every event before the pan logic below runs.
	    gestureDetector.onTouchEvent(event);
	    scaleDetector.onTouchEvent(event);

		final int action = event.getAction();
		
		float transX, transY;
		// Only the first pointer is mapped into layer coordinates, and only the magnifier path
		// uses the result.
		float[] tmp = new float[]{event.getX(0), event.getY(0)};
		graphicLayer.mapToLocal(tmp);
		transX = tmp[0];
		transY = tmp[1];
		
		// getAction keeps the pointer index bits, so multi-touch down and up events fall to
		// default and return without a render.
		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				lastTouch.set(event.getX(), event.getY());
				activePointer = event.getPointerId(0);
				return true;
			}
			case MotionEvent.ACTION_MOVE: {
                if (magnifierShown) {
                    updateMagnifier(event.getX(), event.getY());
                    float displayX = (transX - graphicLayer.getBoundLeft()) / (graphicLayer.getBoundRight() - graphicLayer.getBoundLeft());
                    float displayY = (transY - graphicLayer.getBoundTop()) / (graphicLayer.getBoundBottom() - graphicLayer.getBoundTop());
                    camera.setPressPt(displayX, displayY);
                } else {
                    // Two or more fingers belong to the pinch, so the pan pointer is reset and
                    // panning restarts cleanly afterwards.
                    if (event.getPointerCount() > 1) {
                        activePointer = -1;
                        return true;
                    }
                    // A different first pointer restarts the pan from its own position instead of
                    // jumping.
                    if (event.getPointerId(0) != activePointer) {
                        activePointer = event.getPointerId(0);
                        lastTouch.set(event.getX(), event.getY());
                        return true;
                    }
                    final float dx = event.getX() - lastTouch.x;
                    // dy is negated, so a downward drag gives a negative value.
                    final float dy = lastTouch.y - event.getY();

                    glView.translate(dx, dy);
                    lastTouch.set(event.getX(), event.getY());

                    updateGraphicTransform();
                }
                break;
			}
            case MotionEvent.ACTION_UP: {
                magnifierShown = false;
                magnifier.setVisibility(View.INVISIBLE);
                activePointer = -1;
                break;
            }
            default:
                return true;
		}

		refreshPreview();

		return true;
	}

	@Override
	public void onHiddenChanged(boolean hidden) 
	{
		if(hidden)
			pausePreview();
		else
			resumePreview();
		
		super.onHiddenChanged(hidden);
	}

	/** OnCaptureEvent */
	public void onCaptureEvent(final int event)
	{
	    // Events are dropped unless a save is in progress.
	    if (!saving) return;

		Runnable run = null;
		switch (event)
		{
			case 1441: {
				run = new Runnable() {
					@Override
					public void run() {
					// Saves photo
					File imageFile = MyApp.getDefaultImageFile();
						if (imageFile.exists()) {
							// Config_SaveWithLayer (saveWithLayer) adds the graphics.
							// Config_SaveWithBurn (saveWithBurn) draws them into the pixels; without
							// it, they go into EXIF only. With the layer off, EXIF gets an empty
							// list and zero sizes.
							if (BasePanelFragment.saveWithLayer) {
								//extra picture data
								int imageWidth = glView.getCurrentVideoSize().x;
								int imageHeight = glView.getCurrentVideoSize().y;
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inMutable = true;
								// The live video size from the GL view is passed along with the
								// decoded mutable bitmap.
								Bitmap resultBitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);
								if (BasePanelFragment.saveWithBurn) {
									AnnotationExporter.saveAnnotatedImage(resultBitmap, imageWidth, imageHeight, imageFile,
											graphicLayer.getGraphicList(), graphicLayer.getScale(), graphicLayer.getUnit());
								} else {
									AnnotationExporter.writeExif(resultBitmap.getWidth(), resultBitmap.getHeight(), imageWidth, imageHeight, imageFile.getPath(),
											graphicLayer.getGraphicList(), graphicLayer.getScale(), graphicLayer.getUnit());
								}
							} else {
								AnnotationExporter.writeExif(0, 0, 0, 0, imageFile.getPath(),
                                        new ArrayList<>(), graphicLayer.getScale(), graphicLayer.getUnit());
							}
							// The result goes back through cameraHandler to this method.
							cameraHandler.sendEmptyMessage(fileManager.saveFile(imageFile, photoName, MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? 1443 : 1442);
						} else {
							cameraHandler.sendEmptyMessage(1442);
						}
					}

				};

                    // Decoding and saving run on a new single-thread executor, whose thread ends
                    // once the save is done. The result comes back as 1443 (saved) or 1442 (file
                    // missing or not saved) through cameraHandler.
                    ExecutorService saver = Executors.newSingleThreadExecutor();
                    saver.execute(run);
                    saver.shutdown();
			    // Returns without enabling the capture button, which stays disabled until 1443 or
			    // 1442 arrives.
			    return;
		    }
			case 1443:
                Toast.makeText(context.getApplicationContext(), getString(R.string.str_picsave_success), Toast.LENGTH_SHORT).show();

				saving = false;
			    break;
			case 1442:
                Toast.makeText(context.getApplicationContext(), getString(R.string.str_picsave_failed), Toast.LENGTH_SHORT).show();

				saving = false;
			    break;
		}

		captureButton.setEnabled(true);
    }

	/**
	 * Repeats every 200 ms, from the post in resumePreview until pausePreview removes it. The next
	 * run is scheduled first, then the label for the current mode is refreshed; HIDE updates
	 * nothing.
	 */
	@Override  
    public void run()   
    {  
		uiHandler.postDelayed(this, 200);
		switch (displayMode)
		{
			case VIDEO:
				recordElapsed = (new Date()).getTime() - recordStartTime;
				modeText.setText(formatDuration(recordElapsed));
				break;
			case FPS:
			    popupWindow.setInfo(buildFpsText());
				break;
		}
    } 

	/**
	 * Returns quietly for the demo camera when no cameras are found, and for USB-backed items.
	 * Otherwise the camera name must be among the enumerated IDs; if it is not, callbacks stop and
	 * an error dialog offers a retry.
	 */
	public void checkCameraConnected()
	{
		int cams = camera.EnumCams();
		if (((cams == 0) && (cameraName.equals("CameraDemo"))) || cameraItem.isUsbBacked())
			return;

		for (int i = 0; i < cams; i++) {
			if (camera.GetCamID(i).equals(cameraName))
				return;
		}

		camera.setCamCallback(null);
		showMessage(R.string.str_error_connect);
	}	

	/**
	 * Implemented by the host activity, which onAttach checks.
	 */
	public interface PanelListener
	{
		void setBarsVisible(boolean visibility);
		void setPreviewActive(boolean active);
		void onRetry();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
	    // Pauses only when the fragment is visible, matching onResume.
	    if(!isHidden()) 
			pausePreview();
	}

	/**
	 * A capture width of 0 falls back to the preview width for the graphic layer's image size.
	 */
	public void setPreviewSize(int width, final int height) {
		if (graphicLayer != null) {
            Point captureSize = camera.GetCaptureSize();
            graphicLayer.setImageSize(width, height, captureSize.x == 0 ? width : captureSize.x);
        }

		if (glView != null)
        	this.glView.setVideoSize(width, height);
	}


	public boolean isCameraAlive() {
		return camera != null && camera.IsAlive();
	}
}
