/*
 * Controls auto exposure, compensation and the exposure time and gain bars. The auto button writes
 * key 16 and sets autoExposureParam, which decides what is usable: the two bars in manual mode
 * (value 0), or the compensation button in auto mode (value 1). A bar move arrives in
 * onValueChange while seeking. The value is stored in its param and message 1387 or 1388 is posted
 * to handler5, which writes it to the camera and ends the seek. Outside a seek, those messages
 * with NOTIFY set carry a camera value in DATA that is clamped to the param's range and shown.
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

/**
 * Panel for auto mode, compensation, reset to defaults and two seek bars. exposureTimeBar writes
 * key 6 through exposureTimeParam, and gainBar writes key 7 through gainParam.
 */
public class LlexPanel extends BasePanelFragment
{
	private View panelView = null;
	private ImageButton autoButton = null;
	private ImageButton defaultButton = null;
	private ImageButton compensationButton = null;
	private PanelSeekbar exposureTimeBar = null;
	private PanelSeekbar gainBar = null;

	/**
	 * Built once by createHandler and reused, and onValueChange posts to it directly.
	 */
	private Handler handler5 = null;

	private void createHandler()
	{
		if (null != handler5)
		{
			handler = handler5;
			return;
		}

		handler5 = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);

				Bundle b = new Bundle();
				// For a message sent with sendEmptyMessage, getData returns an empty Bundle.
				// getBoolean("NOTIFY") is then false, so only the seeking branches act.
				b = msg.getData();

				switch (msg.what)
				{
				case 1404:
					if (b.getBoolean("NOTIFY"))
					{
						compensationButton.setActivated(compensationOn);
					}
					break;
				case 1398:
					if (b.getBoolean("NOTIFY"))
					{
						// Auto mode (autoExposureParam 1) enables compensation and locks both bars;
						// manual mode does the reverse.
						boolean isActivate = (autoExposureParam.value == 1) ? true : false;
						autoButton.setActivated(isActivate);
						compensationButton.setEnabled(isActivate);
						gainBar.setEnabled(!isActivate);
						exposureTimeBar.setEnabled(!isActivate);
					}
					break;
				case 1394:
					// Copies both params into the bars. onPanelShown calls notifyHandler with 1394
					// after re-reading keys 6 and 7.
					exposureTimeBar.setValue(exposureTimeParam.value);
					gainBar.setValue(gainParam.value);
					break;
				case 1387:
					// While seeking, the message came from onValueChange, and the value it stored
					// goes to key 6; otherwise the message is a camera report.
					if (!seeking)
					{
						if (b.getBoolean("NOTIFY"))
						{
							exposureTimeParam.value = b.getInt("DATA");

							// Clamps the value into range: with maxValue 100, a reported 120
							// becomes 100.
							if (exposureTimeParam.value > exposureTimeParam.maxValue)
								exposureTimeParam.value = exposureTimeParam.maxValue;

							if (exposureTimeParam.value < exposureTimeParam.minValue)
								exposureTimeParam.value = exposureTimeParam.minValue;

							exposureTimeParam.refresh();

							exposureTimeBar.setValue(exposureTimeParam.value);
						}
					}
					else
					{
						tpLib.SetValue(6, exposureTimeParam.value);
					}
					break;
				case 1388:
					if (seeking)
					{
						tpLib.SetValue(7, gainParam.value);
					}
					else
					{
						if (b.getBoolean("NOTIFY"))
						{
							gainParam.value = b.getInt("DATA");
							if (gainParam.value > gainParam.maxValue)
							{
								gainParam.value = gainParam.maxValue;
							}
							if (gainParam.value < gainParam.minValue)
							{
								gainParam.value = gainParam.minValue;
							}
							gainParam.refresh();
							gainBar.setValue(gainParam.value);
						}
					}
					break;
				}
				// Any message handled during a seek ends it, including 1394 and 1398.
				if (seeking)
				{
					endSeek();
				}
			}
		};
		handler = handler5;

	}

	private void setClickListeners()
	{
		autoButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The button is toggled first, and its new state decides the value written to key
				// 16.
				autoButton.setActivated(!autoButton.isActivated());
				if (autoButton.isActivated())
				{
					tpLib.SetValue(16, 1);
				}
				else
				{
					tpLib.SetValue(16, 0);
				}

				// autoExposureParam follows the button so refreshPanel and the 1398 handler agree. The
				// bars are editable only in manual mode, compensation only in auto.
				autoExposureParam.value = autoButton.isActivated() ? 1 : 0;
				tpLib.SetValue(16, autoExposureParam.value);
				exposureTimeBar.setEnabled(autoExposureParam.value == 0);
				gainBar.setEnabled(autoExposureParam.value == 0);
				compensationButton.setEnabled(autoExposureParam.value == 1);
			}
		});
		compensationButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// Uses the same toggle-then-write pattern: key 0 gets 1 when the button is
				// activated and 0 otherwise.
				compensationButton.setActivated(!compensationButton.isActivated());

				tpLib.SetValue(0, compensationButton.isActivated() ? 1 : 0);
			}
		});
		// Press and release bracket a seek. Returning false leaves the event unconsumed, so the
		// click listener still runs.
		defaultButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				{
					beginSeek();
				}
				if (motionEvent.getAction() == MotionEvent.ACTION_UP)
				{
					endSeek();
				}
				return false;
			}
		});

		defaultButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MainActivity.DialogCallback mCallBack = new MainActivity.DialogCallback()
				{
					@Override
					public void onConfirm()
					{
						// Defaults go to keys 6 and 7 and into the bars, but
						// exposureTimeParam.value and gainParam.value are not changed here.
						tpLib.SetValue(6, exposureTimeParam.defaultValue);
						tpLib.SetValue(7, gainParam.defaultValue);
						gainBar.setValue(gainParam.defaultValue);
						exposureTimeBar.setValue(exposureTimeParam.defaultValue);
					}

					@Override
					public void onCancel()
					{

					}
				};
				// The dialog's cancel path does nothing.
				MainActivity.showEditDialog(v.getContext(), getResources().getString(R.string.str_warn), v.getResources().getString(R.string.str_alert_reset),
						v.getResources().getString(R.string.str_btn_confirm), null, mCallBack);
			}
		});
	}

	@Override
	public void onPanelResized()
	{
		super.onPanelResized();

		gainBar.refreshTitle();
		exposureTimeBar.refreshTitle();
	}

	@Override
	protected void onPanelShown()
	{
		super.onPanelShown();

		createHandler();
		// With no autoExposureParam, only the handler is installed.
		if (null == autoExposureParam)
			return;
		boolean isActivate = (autoExposureParam.value == 1) ? true : false;
		if (!isActivate)
		{
			// In manual mode the bars are refreshed from the camera's current keys 6 and 7.
			exposureTimeParam.value = (tpLib.GetValue(6));
			gainParam.value = (tpLib.GetValue(7));
			notifyHandler(1394, 0);
		}
	}

	@Override
	protected void onPanelRefresh()
	{
		boolean isActivate = (autoExposureParam.value == 1) ? true : false;
		// callOnClick toggles the button, so this also writes key 16 and updates autoExposureParam and
		// the bars.
		if (isActivate != autoButton.isActivated())
			autoButton.callOnClick();
		// Only enabled params are refreshed and pushed into their bars; ranges stay as
		// refreshPanel set them.
		if (exposureTimeParam.enabled)
		{
			exposureTimeParam.refresh();
			exposureTimeBar.setValue(exposureTimeParam.value);
		}
		if (gainParam.enabled)
		{
			gainParam.refresh();
			gainBar.setValue(gainParam.value);
		}
	}

	@Override
	public void onValueChange(int key, int value)
	{
		super.onValueChange(key, value);
		if (seeking)
		{
			// Without a handler the change is dropped.
			if (handler5 == null)
				return;
			switch (key)
			{
			case 7:
				// The value is stored before posting so the 1388 handler sends it: dragging gain
				// to 40 ends in SetValue(7, 40).
				gainParam.value = value;
				gainParam.refresh();
				handler5.sendEmptyMessage(1388);
				break;
			case 6:
				exposureTimeParam.value = value;
				exposureTimeParam.refresh();
				handler5.sendEmptyMessage(1387);
				break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle bundle)
	{
		panelView = inf.inflate(R.layout.panel_llexp, container, false);
		autoButton = panelView.findViewById(R.id.auto_llex);
		defaultButton = panelView.findViewById(R.id.default_llex);
		compensationButton = panelView.findViewById(R.id.conpensation_llex);
		exposureTimeBar = panelView.findViewById(R.id.sb_llextime);
		gainBar = panelView.findViewById(R.id.sb_llexgain);

		// refreshPanel also sets the bars' listener and keys, which routes their changes to
		// onValueChange.
		refreshPanel();
		createHandler();
		setClickListeners();
		return panelView;
	}

	@Override
	public void refreshPanel()
	{
		// The keys set here must match the cases in onValueChange: 7 for gain, 6 for exposure
		// time.
		gainBar.setListener(this);
		gainBar.setKey(7);
		exposureTimeBar.setListener(this);
		exposureTimeBar.setKey(6);
		exposureTimeBar.setMode(2);
		if (isCameraAlive())
		{
			boolean isActivate = (autoExposureParam.value == 1) ? true : false;
			autoButton.setActivated(isActivate);
			autoButton.setEnabled(true);
			defaultButton.setEnabled(true);

			compensationButton.setEnabled(isActivate);
			compensationButton.setActivated(compensationOn);

			exposureTimeBar.setEnabled(!isActivate);
			gainBar.setEnabled(!isActivate);

			if (exposureTimeParam.enabled)
			{
				exposureTimeParam.refresh();
				exposureTimeBar.setMaxValue(exposureTimeParam.maxValue);
				exposureTimeBar.setMinValue(exposureTimeParam.minValue);
				exposureTimeBar.setValue(exposureTimeParam.value);
			}
			if (gainParam.enabled)
			{
				gainParam.refresh();
				gainBar.setMaxValue(gainParam.maxValue);
				gainBar.setMinValue(gainParam.minValue);
				gainBar.setValue(gainParam.value);
			}
		}
		else
		{
			// Without a live camera every control is disabled, and activated states are left as
			// they were.
			autoButton.setEnabled(false);
			defaultButton.setEnabled(false);
			compensationButton.setEnabled(false);

			gainBar.setEnabled(false);
			exposureTimeBar.setEnabled(false);
		}
	}

}
