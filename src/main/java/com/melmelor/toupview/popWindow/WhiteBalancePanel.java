/*
 * Drives a colour temperature and tint panel, keeping its two seekbars, the camera values and the
 * graphic layer in step. When the camera is alive, refreshPanel loads ranges and values from
 * temperatureParam and tintParam; otherwise it disables every control. A seekbar drag stores the
 * value and posts a message, which the shared Handler forwards to the camera. Camera notifications
 * flow the other way: they are clamped into range and copied into the params and seekbars. The
 * auto button sends a fixed value, and the default button asks for confirmation before resetting
 * the values.
 */
package com.melmelor.toupview.popWindow;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.optika.mobileview.R;
import com.melmelor.MainActivity;
import com.melmelor.toolbar.GraphicLayer;

/**
 * Panel with two seekbars: tempSeekbar carries temperatureParam with key 9, and tintSeekbar carries
 * tintParam with key 10.
 */
public class WhiteBalancePanel extends CalibrationTool {

	private ImageButton autoWbButton = null;
	private ImageButton defaultWbButton = null;
	private Handler handler9 = null;
	private PanelSeekbar tempSeekbar = null;
	private PanelSeekbar tintSeekbar = null;

	public WhiteBalancePanel(GraphicLayer gl) {
		super(gl);
	}

	/**
	 * Builds the handler once and keeps it in handler9, so each show reinstalls the same instance
	 * into the inherited handler field.
	 */
	private void createHandler() {
		if (this.handler9 != null) {
			this.handler = this.handler9;
		} else {
			android.os.Handler handler3 = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					Bundle data = new Bundle();
					data = msg.getData();
					switch (msg.what) {
					// While seeking, this forwards the temperature that onValueChange stored.
					// Otherwise it acts only when NOTIFY is set: the notified value is clamped, so
					// anything above maxValue becomes maxValue, and then it is pushed to the
					// seekbar. Empty messages carry no NOTIFY, so outside a drag they change
					// nothing.
					case 1384:
						if (seeking) {
							tpLib.SetValue(9, temperatureParam.value);
						} else if (data.getBoolean("NOTIFY")) {
							temperatureParam.value = data.getInt("DATA");
							if (temperatureParam.value > temperatureParam.maxValue) {
								temperatureParam.value = temperatureParam.maxValue;
							}
							if (temperatureParam.value < temperatureParam.minValue) {
								temperatureParam.value = temperatureParam.minValue;
							}
							temperatureParam.refresh();
							tempSeekbar.setValue(temperatureParam.value);
						}
						break;
					case 1385:
						if (seeking) {
							tpLib.SetValue(10, tintParam.value);
						} else if (data.getBoolean("NOTIFY")) {
							tintParam.value = data.getInt("DATA");
							if (tintParam.value > tintParam.maxValue) {
								tintParam.value = tintParam.maxValue;
							}
							if (tintParam.value < tintParam.minValue) {
								tintParam.value = tintParam.minValue;
							}
							tintParam.refresh();
							tintSeekbar.setValue(tintParam.value);
						}
						break;
					}
					// Seeking ends after the value is forwarded, including for message codes the
					// switch ignores.
					if (seeking) {
						endSeek();
					}
				}
			};
			this.handler9 = handler3;
			this.handler = handler3;
		}
	}

	private void bindClickListeners() {
		// Brackets the press with beginSeek and endSeek. Returning false leaves the event to the
		// button, so its click listener still runs.
		this.autoWbButton.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					beginSeek();
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					endSeek();
				}
				return false;
			}
		});
		this.autoWbButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends key 17 with value 1. The seekbars are not updated here.
				tpLib.SetValue(17, 1);
			}
		});
		this.defaultWbButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					beginSeek();
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					endSeek();
				}
				return false;
			}
		});
		this.defaultWbButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.DialogCallback callback = new MainActivity.DialogCallback() {
					
					@Override
					public void onCancel() {}
					
					@Override
					public void onConfirm() {
						// Only enabled seekbars are reset, each by sending its default to the
						// camera and then moving the seekbar to it. A disabled seekbar keeps its
						// value.
						if (tempSeekbar.isEnabled()) {
							tpLib.SetValue(9, temperatureParam.defaultValue);
							tempSeekbar.setValue(temperatureParam.defaultValue);
						}
						if (tintSeekbar.isEnabled()) {
							tpLib.SetValue(10, tintParam.defaultValue);
							tintSeekbar.setValue(tintParam.defaultValue);
						}
					}
				};
				// Nothing is reset unless the dialog is confirmed, because onCancel is empty.
				MainActivity.showEditDialog(v.getContext(), WhiteBalancePanel.this.getResources().getString(R.string.str_warn),v.getResources().getString(R.string.str_alert_reset),v.getResources().getString(R.string.str_btn_confirm),null, callback);
			}
		});
	}

	@Override
	protected void clearHandler() {
		super.clearHandler();
		clearLayer();
	}

	@Override
	public void onPanelResized() {
		super.onPanelResized();
		this.tempSeekbar.refreshTitle();
		this.tintSeekbar.refreshTitle();
	}

	@Override
	protected void onPanelShown() {
		super.onPanelShown();
		createHandler();
		// The line is displayed on every show whatever the camera state, unlike the ROI panel,
		// which shows it only in mode 2.
		showLine();
	}

	@Override
	protected void onPanelRefresh() {
		// Reloads only the enabled params and leaves the seekbar ranges untouched. Only
		// refreshPanel sets the ranges.
		if (temperatureParam.enabled) {
			temperatureParam.refresh();
			this.tempSeekbar.setValue(temperatureParam.value);
		}
		if (tintParam.enabled) {
			tintParam.refresh();
			this.tintSeekbar.setValue(tintParam.value);
		}

	}

	@Override
	public void onValueChange(int key, int value) {
		super.onValueChange(key, value);
		// While dragging with a built handler, the new value is stored and an empty message is
		// posted. For example, tint moved to 5 sets tintParam.value to 5 and posts 1385, which the
		// handler then sends with key 10.
		if (seeking && this.handler9 != null) {
			switch (key) {
			case 9:
				temperatureParam.value = value;
				temperatureParam.refresh();
				this.handler9.sendEmptyMessage(1384);
				break;
			case 10:
				tintParam.value = value;
				tintParam.refresh();
				this.handler9.sendEmptyMessage(1385);
				break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are found before refreshPanel, which reads all four. The handler and click
		// listeners come after it, so the panel state is loaded first.
		View view = inflater.inflate(R.layout.panel_wb, container, false);
		this.autoWbButton = (ImageButton) view.findViewById(R.id.auto_wb);
		this.defaultWbButton = (ImageButton) view.findViewById(R.id.default_wb);
		this.tempSeekbar = (PanelSeekbar) view.findViewById(R.id.sb_wbtemp);
		this.tintSeekbar = (PanelSeekbar) view.findViewById(R.id.sb_wbtint);
		attachLine();
		refreshPanel();
		createHandler();
		bindClickListeners();
		// showLine runs after attachLine here and again on every show.
		showLine();
		return view;
	}

	/**
	 * 刷新数据
	 */
	@Override
	public void refreshPanel() {
		// Listeners and keys are reattached on each refresh, so drags report keys 9 and 10 to
		// onValueChange.
		this.tempSeekbar.setListener(this);
		this.tempSeekbar.setKey(9);
		this.tintSeekbar.setListener(this);
		this.tintSeekbar.setKey(10);
		if (isCameraAlive()) {
			// Enablement follows each param's flag, and the range and value are loaded only for
			// enabled params.
			this.tempSeekbar.setEnabled(temperatureParam.enabled);
			this.tintSeekbar.setEnabled(tintParam.enabled);
			if (temperatureParam.enabled) {
				temperatureParam.refresh();
				this.tempSeekbar.setMaxValue(temperatureParam.maxValue);
				this.tempSeekbar.setMinValue(temperatureParam.minValue);
				this.tempSeekbar.setValue(temperatureParam.value);
			}
			if (tintParam.enabled) {
				tintParam.refresh();
				this.tintSeekbar.setMaxValue(tintParam.maxValue);
				this.tintSeekbar.setMinValue(tintParam.minValue);
				this.tintSeekbar.setValue(tintParam.value);
			}
			// The auto button follows tintParam's enabled flag, not temperatureParam's.
			this.autoWbButton.setEnabled(tintParam.enabled);
			this.defaultWbButton.setEnabled(true);
		} else {
			// With no live camera, all four controls are disabled. Only a later refreshPanel with
			// the camera alive enables them again.
			this.tempSeekbar.setEnabled(false);
			this.tintSeekbar.setEnabled(false);
			this.autoWbButton.setEnabled(false);
			this.defaultWbButton.setEnabled(false);
		}
	}
}
