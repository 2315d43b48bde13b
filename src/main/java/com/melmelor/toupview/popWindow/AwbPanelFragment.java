/*
 * Drives a white-balance panel made of an auto toggle, a default button and a temperature seekbar,
 * all mirroring the wbModeParam and temperatureParam fields inherited from BasePanelFragment. User
 * actions write those fields and push them through tpLib.SetValue, with key 17 for the mode and
 * key 9 for the temperature. Changes from the camera side arrive as messages 1397 and 1384 on a
 * Handler kept across panel shows. Seekbar movement reaches onValueChange, which stores the value
 * and posts 1384 so the send happens from the handler. onCreateView must run first, because the
 * listeners, the refresh methods and the handler all use the three views it looks up.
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

public class AwbPanelFragment extends BasePanelFragment
{
	private ImageButton defaultButton = null;
	private ImageButton autoButton = null;
	private PanelSeekbar seekbar = null;
	/**
	 * Holds the one Handler this panel creates, so a later initHandler call reuses it instead of
	 * building another.
	 */
	private Handler handler2;

	private void initHandler()
	{
		// Runs from both onCreateView and onPanelShown; once the Handler exists, only the
		// inherited handler field is pointed back at it.
		if (handler2 != null)
		{
			this.handler = handler2;
			return;
		}
		handler = handler2 = new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				Bundle bundle = new Bundle();
				bundle = msg.getData();
				switch (msg.what)
				{
					// Here the button and seekbar follow wbModeParam. The message payload is
					// checked only for NOTIFY.
					case 1397:
					{
						if (bundle.getBoolean("NOTIFY"))
						{
							// Any nonzero mode value counts as auto here, and the seekbar stays
							// locked even when the temperature is available.
							boolean autoWb = wbModeParam.value != 0;
							autoButton.setActivated(autoWb);
							seekbar.setEnabled(temperatureParam.enabled && !autoWb);
						}
						break;
					}
					case 1384:
					{
						// While seeking, the value already stored in temperatureParam is sent to key 9.
						// Otherwise a notified DATA value is clamped into min..max and shown.
						if (seeking)
						{
							tpLib.SetValue(9,
									temperatureParam.value);
						}
						else
						{
							if (bundle.getBoolean("NOTIFY"))
							{
								// For example, with min 2000 and max 15000, a DATA of 20000 is
								// stored and shown as 15000.
								temperatureParam.value = bundle.getInt("DATA");
								if (temperatureParam.value > temperatureParam.maxValue)
								{
									temperatureParam.value = temperatureParam.maxValue;
								}
								if (temperatureParam.value < temperatureParam.minValue)
								{
									temperatureParam.value = temperatureParam.minValue;
								}
								temperatureParam.refresh();
								seekbar.setValue(temperatureParam.value);
							}
						}
						break;
					}
				}
				// This runs after either case and after any other code, so every message that
				// arrives while seeking calls endSeek.
				if (seeking)
				{
					endSeek();
				}
			}
		};
	}

	private void setupClickListeners()
	{
		autoButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				autoButton.setActivated(!autoButton.isActivated());
				// Key 17 receives 1 when the button is active and 0 when not. The seekbar is
				// usable only when inactive and the temperature is available.
				int activated = autoButton.isActivated() ? 1 : 0;
				wbModeParam.value = activated;
				seekbar.setEnabled(activated == 0 && temperatureParam.enabled);
				tpLib.SetValue(17, wbModeParam.value);
			}
		});

		defaultButton.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning false lets the click listener below still receive the tap.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					beginSeek();
				}
				if (event.getAction() == MotionEvent.ACTION_UP)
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
				MainActivity.DialogCallback dialogCallback = new MainActivity.DialogCallback()
				{
					@Override
					public void onConfirm()
					{
						// The default temperature is sent only while the seekbar was enabled. The panel
						// then activates the button, sends key 17 = 1, and locks the seekbar.
						if (seekbar.isEnabled())
						{
							tpLib.SetValue(9,
									temperatureParam.defaultValue);
						}
						autoButton.setActivated(true);
						// PanelSeekbar.setValue clamps into its current range, so a default
						// outside min..max is shown at the nearest bound.
						seekbar.setValue(temperatureParam.defaultValue);
						BasePanelFragment.wbModeParam.value = 1;
						seekbar.setEnabled(false);
						tpLib.SetValue(17, 1);
					}

					@Override
					public void onCancel()
					{
					}
				};
				String title = getResources().getString(R.string.str_warn);
				String message = v.getResources().getString(
						R.string.str_alert_reset);
				String confirm = v.getResources().getString(
						R.string.str_btn_confirm);
				MainActivity.showEditDialog(v.getContext(), title,
						message, confirm, null, dialogCallback);
			}
		});
	}

	@Override
	public void onPanelResized()
	{
		super.onPanelResized();
		// Reloads the seekbar title from its stored resource id, if the layout gave one.
		seekbar.refreshTitle();
	}

	@Override
	protected void onPanelShown()
	{
		super.onPanelShown();
		initHandler();
	}

	@Override
	protected void onPanelRefresh()
	{
		// Unlike refreshPanel, this neither checks isCameraAlive nor resets the range, listener or
		// key; it only syncs state.
		boolean autoWb = wbModeParam.value != 0;
		autoButton.setActivated(autoWb);
		seekbar.setEnabled(temperatureParam.enabled && !autoWb);
		if (temperatureParam.enabled)
		{
			seekbar.setValue(temperatureParam.value);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onValueChange(int key, int value)
	{
		super.onValueChange(key, value);
		// The posted message has no NOTIFY data, so case 1384 takes its seeking branch and sends
		// the value stored here.
		if (seeking && handler2 != null)
		{
			temperatureParam.value = value;
			temperatureParam.refresh();
			handler2.sendEmptyMessage(1384);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.panel_awb, container, false);
		autoButton = (ImageButton) view.findViewById(R.id.auto_awb);
		defaultButton = (ImageButton) view.findViewById(R.id.default_awb);
		seekbar = (PanelSeekbar) view.findViewById(R.id.awb_temp_seekbar);
		// refreshPanel runs before initHandler, so seekbar progress changes it causes can reach
		// onValueChange while handler2 is still null.
		refreshPanel();
		initHandler();
		setupClickListeners();
		return view;
	}

	@Override
	public void refreshPanel()
	{
		// When the camera is not alive, all three controls are disabled and the seekbar's
		// listener, key and range are left unchanged.
		if (isCameraAlive())
		{
			boolean autoWb = wbModeParam.value != 0;
			autoButton.setActivated(autoWb);
			autoButton.setEnabled(true);
			defaultButton.setEnabled(true);
			seekbar.setListener(this);
			seekbar.setValue(temperatureParam.value);
			// Key 9 is the same key passed to tpLib.SetValue for the temperature.
			seekbar.setKey(9);
			//Only enable seekbar if autoWb is false & temperatureParam.enabled is true.
			seekbar.setEnabled(temperatureParam.enabled && !autoWb ? true : false);

			// The first setValue above was clamped to the old range, so the value is set again
			// after min and max change; with no temperature the seekbar keeps its earlier bounds.
			if (temperatureParam.enabled)
			{
				seekbar.setMaxValue(temperatureParam.maxValue);
				seekbar.setMinValue(temperatureParam.minValue);
				temperatureParam.refresh();
				seekbar.setValue(temperatureParam.value);
			}
		}
		else
		{
			autoButton.setEnabled(false);
			seekbar.setEnabled(false);
			defaultButton.setEnabled(false);
		}
	}
}
