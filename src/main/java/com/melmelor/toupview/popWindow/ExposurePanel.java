/*
 * Controls camera exposure through three sliders, an auto-exposure toggle and a reset button,
 * sharing the param objects and tpLib with its CalibrationTool base. Drag values take the same
 * route as in ColorPanel: onValueChange stores them and posts an empty message. handleMessage
 * writes them with tpLib.SetValue while a seek is open, or applies clamped NOTIFY data otherwise.
 * The auto toggle writes key 16, switches which sliders are enabled, and shows or clears the line
 * on the graphic layer. onPanelShown and onPanelRefresh bring the toggle and sliders back in line
 * with the stored mode.
 */
package com.melmelor.toupview.popWindow;

import android.annotation.SuppressLint;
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
 * Three sliders: key 8, message 1386, exposureTargetParam, exposureSeekbar; key 6, 1387, exposureTimeParam,
 * exptimeSeekbar; key 7, 1388, gainParam, gainSeekbar. When autoExposureParam.value is 1 (auto), only
 * exposureSeekbar is enabled. Any other value enables only exptimeSeekbar and gainSeekbar.
 */
public class ExposurePanel extends CalibrationTool
{
	private PanelSeekbar		exposureSeekbar			= null;
	private PanelSeekbar		exptimeSeekbar			= null;
	private PanelSeekbar		gainSeekbar				= null;
	private ImageButton			autoExpButton			= null;
	private ImageButton			defaultExpButton		= null;
	/**
	 * Built once in initHandler and put back into the inherited handler field on later calls.
	 */
	private Handler 			handler4				= null;

	public ExposurePanel(GraphicLayer gl) {
		super(gl);
		// Set in the constructor, so it already holds before onCreateView runs or any handler
		// exists.
		roiType = 16;
	}

	@SuppressLint("HandlerLeak")
	private void initHandler()
	{
		if (null != handler4)
		{
			handler = handler4;
			return;
		}
		handler = handler4 = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle = new Bundle();
				bundle = msg.getData();
				switch (msg.what) {
				// While seeking, this writes the value onValueChange stored. Otherwise, only a
				// NOTIFY message replaces it with DATA clamped into the param's range; for
				// example, a max of 100 and DATA of 120 gives 100.
				case 1386:
					if(seeking){
                        tpLib.SetValue(8, exposureTargetParam.value);
                        break;
                    }
					if(bundle.getBoolean("NOTIFY")) {
						exposureTargetParam.value = bundle.getInt("DATA");
						if(exposureTargetParam.value > exposureTargetParam.maxValue)
							exposureTargetParam.value = exposureTargetParam.maxValue;
						if(exposureTargetParam.value < exposureTargetParam.minValue)
							exposureTargetParam.value = exposureTargetParam.minValue;
						exposureTargetParam.refresh();
						exposureSeekbar.setValue(exposureTargetParam.value);
					}
					break;
				case 1387:
					if(seeking){
                        tpLib.SetValue(6, exposureTimeParam.value);
                        break;
                    }
					if(bundle.getBoolean("NOTIFY")) {
						exposureTimeParam.value = bundle.getInt("DATA");
						if(exposureTimeParam.value >exposureTimeParam.maxValue)
							exposureTimeParam.value = exposureTimeParam.maxValue;
						if(exposureTimeParam.value<exposureTimeParam.minValue)
							exposureTimeParam.value=exposureTimeParam.minValue;
						exposureTimeParam.refresh();
						exptimeSeekbar.setValue(exposureTimeParam.value);
					}
					break;
				case 1388:
					if(seeking){
                        tpLib.SetValue(7, gainParam.value);
                        break;
                    }
					if(bundle.getBoolean("NOTIFY")) {
						gainParam.value = bundle.getInt("DATA");
						if(gainParam.value > gainParam.maxValue)
							gainParam.value = gainParam.maxValue;
						if(gainParam.value < gainParam.minValue)
							gainParam.value = gainParam.minValue;
						gainParam.refresh();
						gainSeekbar.setValue(gainParam.value);
					}
					break;
				// Copies the params' current values into the sliders as they are, with no clamping
				// and no camera write; onPanelShown asks for this after reading time and gain from
				// tpLib.
				case 1394:
					exposureSeekbar.setValue(exposureTargetParam.value);
					exptimeSeekbar.setValue(exposureTimeParam.value);
					gainSeekbar.setValue(gainParam.value);
					break;
				// The mode is read from autoExposureParam.value, not from DATA. The enable rules mirror
				// the auto button's click handler.
				case 1398:
					if (bundle.getBoolean("NOTIFY")) {
						boolean enabled;
						enabled = autoExposureParam.value == 1;
						autoExpButton.setActivated(enabled);
						exposureSeekbar.setEnabled(enabled);
						exptimeSeekbar.setEnabled(!enabled);
						gainSeekbar.setEnabled(!enabled);
					}
					break;
				}

				// Closes a seek that is still open once its message has been handled.
				if (seeking)
					endSeek();
			}

		};

	}

	private void initListeners()
	{
		autoExpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Key 16 is written as 1 for auto and 0 otherwise. Auto shows the line; manual
				// clears the layer instead.
				autoExpButton.setActivated(!autoExpButton.isActivated());
				boolean enabled = autoExpButton.isActivated();
				autoExposureParam.value = enabled ? 1 : 0;
				tpLib.SetValue(16, autoExposureParam.value);
				if (enabled)
					showLine();
				else
					clearLayer();

				exposureSeekbar.setEnabled(enabled);
				exptimeSeekbar.setEnabled(!enabled);
				gainSeekbar.setEnabled(!enabled);
			}
			
		});
		
		defaultExpButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A press opens a seek and a release closes it; returning false lets the click
				// listener below still run.
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					beginSeek();
				if(event.getAction() == MotionEvent.ACTION_UP)
					endSeek();
				return false;
			}
			
		});

		defaultExpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.DialogCallback dialogback = new MainActivity.DialogCallback(){
					@Override
					public void onConfirm() {
						// Only the sliders active in the current mode are reset: auto resets the
						// target alone, and any other mode resets exposure time and gain.
						boolean auto = autoExposureParam.value == 1;

						if(auto) {
							tpLib.SetValue(8, exposureTargetParam.defaultValue);
							exposureSeekbar.setValue(exposureTargetParam.defaultValue);
							return;
						}

						tpLib.SetValue(6, exposureTimeParam.defaultValue);
						exptimeSeekbar.setValue(exposureTimeParam.defaultValue);
						tpLib.SetValue(7, gainParam.defaultValue);
						gainSeekbar.setValue(gainParam.defaultValue);
					}

					@Override
					public void onCancel() {
					}
				};

				MainActivity.showEditDialog(v.getContext(), getResources().getString(R.string.str_warn),
						v.getResources().getString(R.string.str_alert_reset),
						v.getResources().getString(R.string.str_btn_confirm), null, dialogback);

		    }
		});
	}

	@Override
	protected void clearHandler() {
		super.clearHandler();
		// Also clears the graphic layer, so the auto-exposure line goes away along with the
		// handler.
		clearLayer();
	}

	@Override
	public void onPanelResized()
	{
		// Base-class resize handling runs before the slider titles are redrawn.
		super.onPanelResized();
		gainSeekbar.refreshTitle();
		exposureSeekbar.refreshTitle();
		exptimeSeekbar.refreshTitle();
	}

	@Override
	protected void onPanelShown()
	{
		super.onPanelShown();
		initHandler();

		// Nothing more is done until the auto-exposure param exists.
		if (null == autoExposureParam)
			return;
		boolean auto = autoExposureParam.value == 1;

		if (auto)
			showLine();
		else {
			// In manual mode, time and gain are read fresh from tpLib keys 6 and 7, then pushed to
			// the sliders through message 1394.
			exposureTimeParam.value = tpLib.GetValue(6);
			gainParam.value = tpLib.GetValue(7);
			notifyHandler(1394, 0);
		}
	}

	@Override
	protected void onPanelRefresh()
	{
        // When the stored mode and the button disagree, a synthetic click toggles the button,
        // which also writes key 16 and sets the line and slider states. For example, a value of 1
        // with an inactive button activates it and writes 1, while any value other than 1 with an
        // active button deactivates it and writes 0.
        if((autoExposureParam.value == 1) != autoExpButton.isActivated())
		    autoExpButton.callOnClick();

		// Only enabled params are re-read, so a disabled one keeps its last slider value.
		if(exposureTargetParam.enabled) {
			exposureTargetParam.refresh();
			exposureSeekbar.setValue(exposureTargetParam.value);
		}

		if(exposureTimeParam.enabled) {
			exposureTimeParam.refresh();
			exptimeSeekbar.setValue(exposureTimeParam.value);
		}

		if(gainParam.enabled) {
			gainParam.refresh();
			gainSeekbar.setValue(gainParam.value);
		}
	}

	@Override
	public void onValueChange(int key, int val) {
		super.onValueChange(key, val);
		// Values are taken only during a seek and only once handler4 exists.
		if(!seeking || null == handler4)
			return;

		switch(key) {
		case 6:
			// The handler reads the param back for its tpLib write, so it is stored before the
			// message is posted.
			exposureTimeParam.value = val;
			exposureTimeParam.refresh();
			handler4.sendEmptyMessage(1387);
			break;
		case 7:
			gainParam.value = val;
			gainParam.refresh();
			handler4.sendEmptyMessage(1388);
			break;
		case 8:
			exposureTargetParam.value = val;
			exposureTargetParam.refresh();
			handler4.sendEmptyMessage(1386);
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.panel_exp, container, false);

		exposureSeekbar = (PanelSeekbar) v.findViewById(R.id.sb_exposure);
		exptimeSeekbar = (PanelSeekbar) v.findViewById(R.id.sb_exptime);
		gainSeekbar = (PanelSeekbar) v.findViewById(R.id.sb_gain);
		autoExpButton = (ImageButton) v.findViewById(R.id.auto_exp);
		defaultExpButton = (ImageButton) v.findViewById(R.id.default_exp);

		// The line is made first and shown on the layer below when the panel opens in auto mode.
		attachLine();

		refreshPanel();

		initHandler();
		initListeners();

		// refreshPanel has already set the button, so only the line needs showing here; the null
		// check skips this when the param is absent.
		if(null != autoExposureParam && autoExposureParam.value == 1)
			showLine();

		return v;
	}

	@Override
	public void refreshPanel()
	{
		exposureSeekbar.setListener(this);
		exposureSeekbar.setKey(8);
		exptimeSeekbar.setListener(this);
		exptimeSeekbar.setKey(6);
		// Exposure time uses seekbar mode 2. It is set before the camera check, so it holds even
		// while the slider is disabled.
		exptimeSeekbar.setMode(2);
		gainSeekbar.setListener(this);
		gainSeekbar.setKey(7);

		if(this.isCameraAlive()) {
			// Uses the same enable split as the auto button's click handler. The button gets its
			// activated state directly, without a click, so no value is written here.
			boolean auto = autoExposureParam.value == 1;
			exposureSeekbar.setEnabled(auto);
			exptimeSeekbar.setEnabled(!auto);
			gainSeekbar.setEnabled(!auto);
			autoExpButton.setActivated(auto);
			autoExpButton.setEnabled(true);
			defaultExpButton.setEnabled(true);

			// Each enabled param is refreshed and its range and value copied; a disabled param
			// leaves its slider untouched.
			if(exposureTargetParam.enabled) {
				exposureTargetParam.refresh();
				exposureSeekbar.setMinValue(exposureTargetParam.minValue);
				exposureSeekbar.setMaxValue(exposureTargetParam.maxValue);
				exposureSeekbar.setValue(exposureTargetParam.value);
			}

			if(exposureTimeParam.enabled) {
				exposureTimeParam.refresh();
				exptimeSeekbar.setMaxValue(exposureTimeParam.maxValue);
				exptimeSeekbar.setMinValue(exposureTimeParam.minValue);
				exptimeSeekbar.setValue(exposureTimeParam.value);
			}

			if(gainParam.enabled) {
				gainParam.refresh();
				gainSeekbar.setMaxValue(gainParam.maxValue);
				gainSeekbar.setMinValue(gainParam.minValue);
				gainSeekbar.setValue(gainParam.value);
			}
		}
		else {
			// With no live camera, both buttons and all three sliders are disabled.
			autoExpButton.setEnabled(false);
			exposureSeekbar.setEnabled(false);
			exptimeSeekbar.setEnabled(false);
			gainSeekbar.setEnabled(false);
			defaultExpButton.setEnabled(false);
		}
	}

}
