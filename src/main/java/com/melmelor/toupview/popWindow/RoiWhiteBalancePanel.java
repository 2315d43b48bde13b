/*
 * Drives a white balance panel with auto, ROI and one-push buttons and three gain seekbars,
 * keeping the buttons, the seekbars, wbModeParam and the camera in step. applyWbMode is the one
 * place that maps a mode of 0, 1 or 2 onto button states and seekbar enablement. refreshPanel and
 * onPanelRefresh feed it the stored mode, and the buttons feed it the clicked mode after sending
 * that mode to the camera. Drags and camera notifications share one Handler: a drag stores the
 * gain and posts a message, and the handler either forwards the stored value while seeking or
 * copies a notified value back into the gain and its seekbar.
 */
package com.melmelor.toupview.popWindow;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.optika.mobileview.R;
import com.melmelor.toolbar.GraphicLayer;

/**
 * Panel for white balance modes and three gain seekbars. redSeekbar is bound to wbRed and key 2,
 * greenSeekbar to wbGreen and key 3, and blueSeekbar to wbBlue and key 4. Keep each pair together
 * when editing.
 */
public class RoiWhiteBalancePanel extends CalibrationTool {

	private ImageButton autoWbButton;
	private PanelSeekbar redSeekbar;
	private Handler handler8;
	private PanelSeekbar greenSeekbar;
	private ImageButton onePushWbButton;
	private PanelSeekbar blueSeekbar;
	private ImageButton roiWbButton;

	private boolean roiMode = true;
	/**
	 * -1 matches no mode, so the first applyWbMode call with 0, 1 or 2 is never skipped by its
	 * equality check.
	 */
	private int wbMode = -1;
	private boolean showRoiButton = true;

	/**
	 * Has no graphic layer and turns off both ROI mode and the ROI button. onCreateView then makes
	 * that button INVISIBLE rather than GONE.
	 */
	public RoiWhiteBalancePanel() {
		super(null);
		this.roiMode = false;
		this.showRoiButton = false;
	}

	public RoiWhiteBalancePanel(GraphicLayer gl, boolean roiMode) {
		super(gl);
		this.roiMode = roiMode;
	}

	/**
	 * Does nothing when mode equals wbMode or lies outside 0 to 2, so unknown values leave the
	 * panel and wbMode untouched.
	 */
	private void applyWbMode(int mode) {
		if (this.wbMode != mode) {
			// Manual mode. In ROI mode with the button shown, the ROI button becomes GONE, so a
			// later mode 2 request is refused until mode 1 makes it visible again.
			if (mode == 0) {
				this.autoWbButton.setActivated(false);
				if (this.showRoiButton && this.roiMode) {
					this.roiWbButton.setVisibility(View.GONE);
					this.roiWbButton.setActivated(false);
				}
			} else if (mode == 1) {
				this.autoWbButton.setActivated(true);
				if (this.showRoiButton) {
					this.roiWbButton.setVisibility(View.VISIBLE);
					this.roiWbButton.setActivated(false);
					this.onePushWbButton.setVisibility(View.GONE);
					this.autoWbButton.setVisibility(View.VISIBLE);
				}
			} else if (mode == 2) {
				// Mode 2 is accepted only while the ROI button is not GONE.
				// Otherwise wbMode stays unchanged.
				if (this.roiWbButton.getVisibility() != View.GONE) {
					this.roiWbButton.setActivated(true);
					this.autoWbButton.setActivated(true);
					// Outside ROI mode, the one-push button takes the auto button's place while
					// mode 2 is active.
					if (!this.roiMode) {
						this.onePushWbButton.setVisibility(View.VISIBLE);
						this.autoWbButton.setVisibility(View.GONE);
					}
					showLine();
				} else {
					return;
				}
			} else {
				return;
			}
			// Gains can be adjusted only in mode 0, and only where the matching param is enabled.
			// For example, mode 1 disables all three seekbars whatever the params say.
			this.redSeekbar.setEnabled(mode == 0 ? wbRed.enabled : false);
			this.greenSeekbar.setEnabled(mode == 0 ? wbGreen.enabled : false);
			this.blueSeekbar.setEnabled(mode == 0 ? wbBlue.enabled : false);
			// Mode 2 keeps the layer that showLine just displayed, while modes 0 and 1 clear it.
			if(mode != 2)clearLayer();
			this.wbMode = mode;
		}
	}

	/**
	 * Builds the handler once and keeps it in handler8, so each later call, such as the one on
	 * every show, reinstalls the same instance into the inherited handler field. new Handler()
	 * binds to the looper of the thread that first calls this.
	 */
	private void createHandler() {
		if (this.handler8 != null) {
			this.handler = this.handler8;
		} else {
			Handler handler2 = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					Bundle data = new Bundle();
					data = msg.getData();
					switch (msg.what) {
					// Acts only when the bundle's NOTIFY flag is true. Messages posted with
					// sendEmptyMessage carry an empty bundle, so they never change the mode here.
					case 1397:
						if (data.getBoolean("NOTIFY")) {
							applyWbMode(data.getInt("DATA"));
						}
						break;
					case 1407:
						// During a drag this only forwards the gain that onValueChange already
						// stored. Otherwise a notified value is clamped into the param's range
						// before it reaches the seekbar, e.g. with bounds 0 to 100, a DATA of 130
						// becomes 100.
						if (seeking) {
							tpLib.SetValue(2, wbRed.value);
						} else if (data.getBoolean("NOTIFY")) {
							wbRed.value = data.getInt("DATA");
							if (wbRed.value > wbRed.maxValue) {
								wbRed.value = wbRed.maxValue;
							}
							if (wbRed.value < wbRed.minValue) {
								wbRed.value = wbRed.minValue;
							}
							wbRed.refresh();
							redSeekbar.setValue(wbRed.value);
						}
						break;
					case 1408:
						if (seeking) {
							tpLib.SetValue(3, wbGreen.value);
						} else if (data.getBoolean("NOTIFY")) {
							wbGreen.value = data.getInt("DATA");
							if (wbGreen.value > wbGreen.maxValue) {
								wbGreen.value = wbGreen.maxValue;
							}
							if (wbGreen.value < wbGreen.minValue) {
								wbGreen.value = wbGreen.minValue;
							}
							wbGreen.refresh();
							greenSeekbar.setValue(wbGreen.value);
						}
						break;
					case 1409:
						if (seeking) {
							tpLib.SetValue(4, wbBlue.value);
						} else if (data.getBoolean("NOTIFY")) {
							wbBlue.value = data.getInt("DATA");
							if (wbBlue.value > wbBlue.maxValue) {
								wbBlue.value = wbBlue.maxValue;
							}
							if (wbBlue.value < wbBlue.minValue) {
								wbBlue.value = wbBlue.minValue;
							}
							wbBlue.refresh();
							blueSeekbar.setValue(wbBlue.value);
						}
						break;
					default:
						break;
					}
					// Any message handled while seeking ends the seek, including codes the switch
					// ignores.
					if (seeking) {
						endSeek();
					}
				}
			};
			this.handler8 = handler2;
			this.handler = handler2;
		}
	}

	private void bindClickListeners() {
		this.roiWbButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int wb_mode;
				// An activated ROI button toggles back to mode 1, otherwise to 2. The camera is
				// set before the panel. wbModeParam takes wbMode afterwards, so a refused mode 2
				// stores the previous mode.
				if (v.isActivated()) {
					wb_mode = 1;
				} else {
					wb_mode = 2;
				}
				tpLib.SetValue(17, wb_mode);
				applyWbMode(wb_mode);
				wbModeParam.value = wbMode;
			}
		});
		this.autoWbButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int wb_mode;
				// An activated auto button switches to manual mode 0, otherwise to mode 1. As with
				// the ROI button, wbModeParam takes whatever mode applyWbMode kept.
				if (v.isActivated()) {
					wb_mode = 0;
				} else {
					wb_mode = 1;
				}
				tpLib.SetValue(17, wb_mode);
				applyWbMode(wb_mode);
				wbModeParam.value = wbMode;
			}
		});
		this.onePushWbButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Value 3 goes only to the camera. Panel state and wbModeParam are left as they
				// are.
				tpLib.SetValue(17, 3);
			}
		});
	}

	@Override
	protected void clearHandler() {
		super.clearHandler();
		// Also clears the graphic layer after the base cleanup.
		clearLayer();
	}

	@Override
	protected void onPanelShown() {
		super.onPanelShown();
		// The layer is shown again on each show in mode 2, because applyWbMode does not rerun for
		// an unchanged mode.
		if (this.wbMode == 2) {
			showLine();
		}
		createHandler();
	}

	@Override
	protected void onPanelRefresh() {
		// Reapplies the stored mode, then reloads each enabled gain. Unlike refreshPanel, this
		// leaves the seekbar ranges as they were.
		applyWbMode(wbModeParam.value);
		if (wbRed.enabled) {
			wbRed.refresh();
			this.redSeekbar.setValue(wbRed.value);
		}
		if (wbGreen.enabled) {
			wbGreen.refresh();
			this.greenSeekbar.setValue(wbGreen.value);
		}
		if (wbBlue.enabled) {
			wbBlue.refresh();
			this.blueSeekbar.setValue(wbBlue.value);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onValueChange(int key, int value) {
		super.onValueChange(key, value);
		// Acts only on drags once the handler exists. The new gain is stored, then an empty
		// message is posted so the handler's seeking branch sends it to the camera, e.g. red moved
		// to 80 stores 80 in wbRed and posts 1407.
		if (seeking && this.handler8 != null) {
			switch (key) {
			case 2:
				wbRed.value = value;
				wbRed.refresh();
				this.handler8.sendEmptyMessage(1407);
				break;
			case 3:
				wbGreen.value = value;
				wbGreen.refresh();
				this.handler8.sendEmptyMessage(1408);
				break;
			case 4:
				wbBlue.value = value;
				wbBlue.refresh();
				this.handler8.sendEmptyMessage(1409);
				break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are looked up before refreshPanel, which uses every button and seekbar. The layer
		// is attached first because refreshPanel may reach showLine or clearLayer through
		// applyWbMode.
		View view = inflater.inflate(R.layout.panel_roiwb, container, false);
		this.autoWbButton = (ImageButton) view.findViewById(R.id.btn_autowb);
		this.onePushWbButton = (ImageButton) view
				.findViewById(R.id.btn_onepush_wb);
		this.roiWbButton = (ImageButton) view.findViewById(R.id.btn_roiwb);
		if (!this.showRoiButton) {
			this.roiWbButton.setVisibility(View.INVISIBLE);
		}
		this.blueSeekbar = view.findViewById(R.id.sb_wbb);
		this.greenSeekbar = view.findViewById(R.id.sb_wbg);
		this.redSeekbar = view.findViewById(R.id.sb_wbr);
		// One-push starts hidden, and only mode 2 outside ROI mode shows it.
		this.onePushWbButton.setVisibility(View.GONE);
		attachLine();
		refreshPanel();
		createHandler();
		bindClickListeners();
		return view;
	}

	/**
	 * 刷新控制面板数据
	 */
	@Override
	public void refreshPanel() {
		super.refreshPanel();
		// Keys and listeners are set on every refresh, so seekbar callbacks reach onValueChange
		// with 2, 3 or 4.
		this.redSeekbar.setKey(2);
		this.greenSeekbar.setKey(3);
		this.blueSeekbar.setKey(4);
		this.redSeekbar.setListener(this);
		this.greenSeekbar.setListener(this);
		this.blueSeekbar.setListener(this);
		if (isCameraAlive()) {
			this.roiWbButton.setEnabled(true);
			this.autoWbButton.setEnabled(true);
			// Restores the mode saved in wbModeParam.
			applyWbMode(wbModeParam.value);
			if (wbRed.enabled) {
				// The range is set before the value, so each seekbar gets the gain's current
				// bounds first.
				this.redSeekbar.setMaxValue(wbRed.maxValue);
				this.redSeekbar.setMinValue(wbRed.minValue);
				wbRed.refresh();
				this.redSeekbar.setValue(wbRed.value);
			}
			if (wbGreen.enabled) {
				this.greenSeekbar.setMaxValue(wbGreen.maxValue);
				this.greenSeekbar.setMinValue(wbGreen.minValue);
				wbGreen.refresh();
				this.greenSeekbar.setValue(wbGreen.value);
			}
			if (wbBlue.enabled) {
				this.blueSeekbar.setMaxValue(wbBlue.maxValue);
				this.blueSeekbar.setMinValue(wbBlue.minValue);
				wbBlue.refresh();
				this.blueSeekbar.setValue(wbBlue.value);
			}
		} else {
			// Without a live camera, every control except the one-push button is disabled, and the
			// mode is applied in full again once the camera is back.
			this.redSeekbar.setEnabled(false);
			this.greenSeekbar.setEnabled(false);
			this.blueSeekbar.setEnabled(false);
			this.roiWbButton.setEnabled(false);
			this.autoWbButton.setEnabled(false);
			// Consider mode 0 both before the camera is lost and after it returns. Without -1, the
			// equality check would skip the mode and the three seekbars would stay disabled.
			this.wbMode = -1;
		}
	}
}
