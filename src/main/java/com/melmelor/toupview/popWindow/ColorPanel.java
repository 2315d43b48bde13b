/*
 * Shows five image-color sliders and keeps them in step with camera values stored through tpLib. A
 * slider drag reaches onValueChange, which acts only while seeking: it stores the value in the
 * param and posts an empty message. handleMessage then writes that value with tpLib.SetValue and
 * ends the seek. Messages carrying NOTIFY and DATA go the other way, clamping the reported value
 * into the param's range and moving the slider. refreshPanel binds keys, ranges and enabled
 * states, and must run after onCreateView has found the views; the reset button writes defaults
 * only after a confirm dialog.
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

/**
 * Five sliders, each paired with one tpLib key and one message code: key 12, message 1389,
 * hueParam, hueSeekbar; key 13, 1390, saturationParam, saturationSeekbar; key 14, 1391,
 * brightnessParam, brightnessSeekbar; key 11, 1392, contrastParam, contrastSeekbar; key 15, 1393,
 * gammaParam, gammaSeekbar. refreshPanel, onValueChange and the handler must all keep this same
 * pairing.
 */
public class ColorPanel extends BasePanelFragment
{
	private PanelSeekbar		brightnessSeekbar		= null;  //亮度
	private PanelSeekbar		contrastSeekbar			= null;
	private PanelSeekbar		saturationSeekbar		= null;  //饱和度
	private PanelSeekbar		gammaSeekbar			= null;
	private PanelSeekbar		hueSeekbar				= null;
	private ImageButton			defaultColorButton		= null;
	/**
	 * The only Handler this panel builds. It is kept so later calls to initHandler can give the
	 * same object back to the inherited handler field instead of creating another.
	 */
	private Handler			handler3 = null;

	@SuppressLint("HandlerLeak")
	private void initHandler()
	{
		// On a repeat call, such as from onPanelShown, the existing handler is put back rather
		// than replaced, so handler and handler3 name the same object.
		if (null != handler3)
		{
			handler = handler3;
			return;
		}
		// The no-argument Handler constructor binds it to the Looper of the thread that first
		// calls initHandler.
		handler = handler3 = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle = new Bundle();
				// Message.getData creates an empty Bundle when none was attached, so for the empty
				// messages posted by onValueChange, NOTIFY reads as false.
				bundle = msg.getData();
				switch (msg.what) {
				// Each slider case has two paths. While seeking, the value that onValueChange
				// already stored in the param is written to the camera and nothing else happens.
				// Otherwise, only a NOTIFY message updates the param from DATA.
				case 1389:
					if(seeking) {
						tpLib.SetValue(12, hueParam.value);
						break;
					}
					if(bundle.getBoolean("NOTIFY")) {
						hueParam.value = bundle.getInt("DATA");
						// DATA is clamped into the param's range before it reaches the slider; for
						// example, with a range of -180 to 180, a reported 200 becomes 180 and
						// -200 becomes -180.
						if(hueParam.value > hueParam.maxValue)
							hueParam.value = hueParam.maxValue;
						if(hueParam.value < hueParam.minValue)
							hueParam.value = hueParam.minValue;
						hueParam.refresh();
						hueSeekbar.setValue(hueParam.value);
					}
					break;
				case 1390:
					if(seeking){
						tpLib.SetValue(13, saturationParam.value);
                        break;
                    }
					if(bundle.getBoolean("NOTIFY")) {
						saturationParam.value = bundle.getInt("DATA");
						if(saturationParam.value > saturationParam.maxValue)
							saturationParam.value = saturationParam.maxValue;
						if(saturationParam.value < saturationParam.minValue)
							saturationParam.value = saturationParam.minValue;
						saturationParam.refresh();
						saturationSeekbar.setValue(saturationParam.value);
					}
					break;
				case 1391:
					if(seeking){
                        tpLib.SetValue(14, brightnessParam.value);
                        break;
                    }
					if(bundle.getBoolean("NOTIFY")) {
						brightnessParam.value = bundle.getInt("DATA");
						if(brightnessParam.value > brightnessParam.maxValue)
							brightnessParam.value = brightnessParam.maxValue;
						if(brightnessParam.value < brightnessParam.minValue)
							brightnessParam.value = brightnessParam.minValue;
						brightnessParam.refresh();
						brightnessSeekbar.setValue(brightnessParam.value);
					}
					break;
				case 1392:
					if(seeking){
                        tpLib.SetValue(11, contrastParam.value);
                        break;
                    }
					if(bundle.getBoolean("NOTIFY")) {
						contrastParam.value = bundle.getInt("DATA");
						if(contrastParam.value > contrastParam.maxValue)
							contrastParam.value = contrastParam.maxValue;
						if(contrastParam.value < contrastParam.minValue)
							contrastParam.value = contrastParam.minValue;
						contrastParam.refresh();
						contrastSeekbar.setValue(contrastParam.value);
					}
					break;
				case 1393:
					if(seeking){
                        tpLib.SetValue(15, gammaParam.value);
                        break;
                    }
					if(bundle.getBoolean("NOTIFY")) {
						gammaParam.value = bundle.getInt("DATA");
						if(gammaParam.value > gammaParam.maxValue)
							gammaParam.value = gammaParam.maxValue;
						if(gammaParam.value < gammaParam.minValue)
							gammaParam.value = gammaParam.minValue;
						gammaParam.refresh();
						gammaSeekbar.setValue(gammaParam.value);
					}
					break;
				// Moves every slider to its default without calling tpLib.SetValue, so only what
				// is shown changes.
				case 1396:
					hueSeekbar.setValue(hueParam.defaultValue);
					contrastSeekbar.setValue(contrastParam.defaultValue);
					brightnessSeekbar.setValue(brightnessParam.defaultValue);
					gammaSeekbar.setValue(gammaParam.defaultValue);
					saturationSeekbar.setValue(saturationParam.defaultValue);
					break;
				}
				// A seek still open when a message is handled is closed here, after its value was
				// written. A drag message handled after its seek has closed takes the NOTIFY path,
				// where an empty message does nothing.
				if (seeking)
					endSeek();
			}

		};

	}

	private void initListeners()
	{
		defaultColorButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pressing the reset button opens a seek and releasing it closes one. Returning
				// false leaves the event unconsumed, so the click listener below still fires.
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					beginSeek();
				if(event.getAction() == MotionEvent.ACTION_UP)
					endSeek();
				return false;
			}
			
		});

		defaultColorButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MainActivity.DialogCallback dialogback = new MainActivity.DialogCallback(){
						@Override
						public void onConfirm() {
							// Only sliders left enabled by refreshPanel are reset. Each one writes
							// its default to the camera first, then moves the slider.
							if (hueSeekbar.isEnabled()) {
								tpLib.SetValue(12, hueParam.defaultValue);
								hueSeekbar.setValue(hueParam.defaultValue);
							}

							if (saturationSeekbar.isEnabled()) {
								tpLib.SetValue(13, saturationParam.defaultValue);
								saturationSeekbar.setValue(saturationParam.defaultValue);
							}

							if (contrastSeekbar.isEnabled()) {
								tpLib.SetValue(11, contrastParam.defaultValue);
								contrastSeekbar.setValue(contrastParam.defaultValue);
							}

							if (brightnessSeekbar.isEnabled()) {
								tpLib.SetValue(14, brightnessParam.defaultValue);
								brightnessSeekbar.setValue(brightnessParam.defaultValue);
							}

							if (gammaSeekbar.isEnabled()) {
								tpLib.SetValue(15, gammaParam.defaultValue);
								gammaSeekbar.setValue(gammaParam.defaultValue);
							}
						}

						@Override
						public void onCancel() {
						}
					};

					// The reset runs only from onConfirm; cancelling leaves every value as it was.
					MainActivity.showEditDialog(v.getContext(), getResources().getString(R.string.str_warn),
							v.getResources().getString(R.string.str_alert_reset),
							v.getResources().getString(R.string.str_btn_confirm), null, dialogback);

				}
		});
	}

	@Override
	public void onPanelResized()
	{
		// Only slider titles are redrawn; values, ranges and enabled states are left alone.
		brightnessSeekbar.refreshTitle();
		contrastSeekbar.refreshTitle();
		gammaSeekbar.refreshTitle();
		saturationSeekbar.refreshTitle();
		hueSeekbar.refreshTitle();
	}

	@Override
	protected void onPanelShown()
	{
		super.onPanelShown();
		// Puts this panel's handler back into the inherited field each time the panel is shown,
		// reusing it if one already exists.
		initHandler();
	}

	@Override
	protected void onPanelRefresh()
	{
		// Re-reads each value and moves its slider. Unlike refreshPanel, it does not touch ranges,
		// enabled states, keys or listeners.
		hueParam.refresh();
		hueSeekbar.setValue(hueParam.value);
		saturationParam.refresh();
		saturationSeekbar.setValue(saturationParam.value);
		brightnessParam.refresh();
		brightnessSeekbar.setValue(brightnessParam.value);
		contrastParam.refresh();
		contrastSeekbar.setValue(contrastParam.value);
		gammaParam.refresh();
		gammaSeekbar.setValue(gammaParam.value);
	}

	@Override
	public void onValueChange(int key, int val) {
		super.onValueChange(key, val);
		// Drag values are taken only during a seek and only once the handler exists; other calls
		// just pass through to the superclass.
		if(!seeking || null == handler3)
			return;

		switch(key) {
		case 11:
			contrastParam.value = val;
			contrastParam.refresh();
			// The handler reads contrastParam.value back for its tpLib write, so the value must be
			// stored before the message is sent.
			handler3.sendEmptyMessage(1392);
			break;
		case 12:
			hueParam.value = val;
			hueParam.refresh();
			handler3.sendEmptyMessage(1389);
			break;
		case 13:
			saturationParam.value = val;
			saturationParam.refresh();
			handler3.sendEmptyMessage(1390);
			break;
		case 14:
			brightnessParam.value = val;
			brightnessParam.refresh();
			handler3.sendEmptyMessage(1391);
			break;
		case 15:
			gammaParam.value = val;
			gammaParam.refresh();
			handler3.sendEmptyMessage(1393);
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.panel_color, container, false);

		brightnessSeekbar = (PanelSeekbar) v.findViewById(R.id.sb_brightness);
		hueSeekbar = (PanelSeekbar) v.findViewById(R.id.sb_hue);
		contrastSeekbar = (PanelSeekbar) v.findViewById(R.id.sb_contrast);
		saturationSeekbar = (PanelSeekbar) v.findViewById(R.id.sb_saturation);
		gammaSeekbar = (PanelSeekbar) v.findViewById(R.id.sb_gamma);
		defaultColorButton = (ImageButton) v.findViewById(R.id.default_color);

		// refreshPanel needs the seekbars and button found above, and initListeners needs
		// defaultColorButton, so these calls must follow the lookups.
		refreshPanel();
		initHandler();
		initListeners();

		return v;
	}

	@Override
	public void refreshPanel()
	{
		// Each slider reports to onValueChange with its key, which must match the case there that
		// posts the right message.
		brightnessSeekbar.setListener(this);
		brightnessSeekbar.setKey(14);
		gammaSeekbar.setListener(this);
		gammaSeekbar.setKey(15);
		saturationSeekbar.setListener(this);
		saturationSeekbar.setKey(13);
		contrastSeekbar.setListener(this);
		contrastSeekbar.setKey(11);
		hueSeekbar.setListener(this);
		hueSeekbar.setKey(12);

		if (this.isCameraAlive()) {
			// Gamma is switched to mode 1 only when its param is enabled; the other sliders keep
			// their mode.
			if(gammaParam.enabled)
				gammaSeekbar.setMode(1);

			// Each param is refreshed before its range and value are copied, so the slider shows
			// the camera's current state. Its enabled state follows the param's.
			hueParam.refresh();
			hueSeekbar.setMinValue(hueParam.minValue);
			hueSeekbar.setMaxValue(hueParam.maxValue);
			hueSeekbar.setValue(hueParam.value);
			hueSeekbar.setEnabled(hueParam.enabled);

			saturationParam.refresh();
			saturationSeekbar.setMinValue(saturationParam.minValue);
			saturationSeekbar.setMaxValue(saturationParam.maxValue);
			saturationSeekbar.setValue(saturationParam.value);
			saturationSeekbar.setEnabled(saturationParam.enabled);

			brightnessParam.refresh();
			brightnessSeekbar.setMinValue(brightnessParam.minValue);
			brightnessSeekbar.setMaxValue(brightnessParam.maxValue);
			brightnessSeekbar.setValue(brightnessParam.value);
			brightnessSeekbar.setEnabled(brightnessParam.enabled);

			contrastParam.refresh();
			contrastSeekbar.setMinValue(contrastParam.minValue);
			contrastSeekbar.setMaxValue(contrastParam.maxValue);
			contrastSeekbar.setValue(contrastParam.value);
			contrastSeekbar.setEnabled(contrastParam.enabled);

			gammaParam.refresh();
			gammaSeekbar.setMinValue(gammaParam.minValue);
			gammaSeekbar.setMaxValue(gammaParam.maxValue);
			gammaSeekbar.setValue(gammaParam.value);
			gammaSeekbar.setEnabled(gammaParam.enabled);
			defaultColorButton.setEnabled(true);
		} else {
			// With no live camera every control is disabled, and ranges and values keep whatever
			// they last held.
			hueSeekbar.setEnabled(false);
			saturationSeekbar.setEnabled(false);
			brightnessSeekbar.setEnabled(false);
			contrastSeekbar.setEnabled(false);
			gammaSeekbar.setEnabled(false);
			defaultColorButton.setEnabled(false);
		}
	}

}
