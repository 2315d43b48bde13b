/*
 * Edits sharpness and denoise from two seek bars and resets both to their defaults. A bar move
 * arrives in onValueChange while seeking. The value is stored in its param and message 1405 or
 * 1406 is posted to handler7, which writes it to the camera and ends the seek. Outside a seek,
 * those messages with NOTIFY set carry a camera value in DATA that is clamped to range and shown.
 * refreshPanel enables each bar by its own param's enabled flag, and enables the reset button when
 * at least one is enabled.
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
 * Panel with a reset button and two seek bars. sharpnessBar writes key 1 through sharpnessParam,
 * and denoiseBar writes key 5 through denoiseParam.
 */
public class MiscPanel extends BasePanelFragment
{
	private View panelView;
	private ImageButton defaultButton;
	private PanelSeekbar sharpnessBar;
	private PanelSeekbar denoiseBar;

	/**
	 * Created once by createHandler, reused on later calls, and posted to directly by
	 * onValueChange.
	 */
	private Handler handler7 = null;

	private void createHandler()
	{
		if (null != handler7)
		{
			handler = handler7;
			return;
		}

		handler7 = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);

				Bundle b = new Bundle();
				// Empty messages get an empty Bundle here, so NOTIFY reads false and only the
				// seeking branches act.
				b = msg.getData();

				switch (msg.what)
				{

				case 1405:
					if (!seeking)
					{
						if (b.getBoolean("NOTIFY"))
						{
							sharpnessParam.value = b.getInt("DATA");

							// Clamps the value into range: with maxValue 100, a reported 120
							// becomes 100.
							if (sharpnessParam.value > sharpnessParam.maxValue)
								sharpnessParam.value = sharpnessParam.maxValue;

							if (sharpnessParam.value < sharpnessParam.minValue)
								sharpnessParam.value = sharpnessParam.minValue;

							sharpnessParam.refresh();
							sharpnessBar.setValue(sharpnessParam.value);
						}
					}
					else
					{
						tpLib.SetValue(1, sharpnessParam.value);
					}
					break;
				case 1406:
					if (!seeking)
					{
						if (b.getBoolean("NOTIFY"))
						{
							denoiseParam.value = b.getInt("DATA");
							if (denoiseParam.value > denoiseParam.maxValue)
							{
								denoiseParam.value = (denoiseParam.maxValue);
							}
							if (denoiseParam.value < denoiseParam.minValue)
							{
								denoiseParam.value = (denoiseParam.minValue);
							}
							denoiseParam.refresh();
							denoiseBar.setValue(denoiseParam.value);
						}
					}
					else
					{
						tpLib.SetValue(5, denoiseParam.value);
					}
					break;
				}

				// Any message handled during a seek ends it.
				if (seeking)
				{
					endSeek();
				}
			}
		};
		handler = handler7;
	}

	private void setClickListeners()
	{
		defaultButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Press and release bracket a seek. Returning false lets the click listener still
				// run.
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
			public void onClick(final View v)
			{
				MainActivity.DialogCallback mCallBack = new MainActivity.DialogCallback()
				{
					@Override
					public void onConfirm()
					{
						// Only enabled bars are reset: with sharpness disabled and denoise
						// enabled, only key 5 is written.
						if (sharpnessBar.isEnabled())
						{
							tpLib.SetValue(1, sharpnessParam.defaultValue);
							sharpnessBar.setValue(sharpnessParam.defaultValue);
						}
						if (denoiseBar.isEnabled())
						{
							tpLib.SetValue(5, denoiseParam.defaultValue);
							denoiseBar.setValue(denoiseParam.defaultValue);
						}
					}

					@Override
					public void onCancel()
					{

					}
				};
				MainActivity.showEditDialog(v.getContext(), getResources().getString(R.string.str_warn), v.getResources().getString(R.string.str_alert_reset),
						v.getResources().getString(R.string.str_btn_confirm), null, mCallBack);
			}
		});
	}

	@Override
	public void onPanelResized()
	{
		super.onPanelResized();
		denoiseBar.refreshTitle();
		sharpnessBar.refreshTitle();
	}

	@Override
	protected void onPanelShown()
	{
		super.onPanelShown();

		// Reattaches handler7 as the active handler each time the panel is shown.
		createHandler();
	}

	@Override
	protected void onPanelRefresh()
	{
		// Refreshes values only; bar ranges stay as refreshPanel set them.
		if (sharpnessParam.enabled)
		{
			sharpnessParam.refresh();
			sharpnessBar.setValue(sharpnessParam.value);
		}
		if (denoiseParam.enabled)
		{
			denoiseParam.refresh();
			denoiseBar.setValue(denoiseParam.value);
		}
	}

	@Override
	public void onValueChange(int key, int value)
	{
		super.onValueChange(key, value);
		if (seeking)
		{
			// Without a handler the change is dropped.
			if (handler7 == null)
				return;
			switch (key)
			{
			case 1:
				// The value is stored before posting so the 1405 handler sends it: a sharpness
				// drag to 3 ends in SetValue(1, 3).
				sharpnessParam.value = value;
				sharpnessParam.refresh();
				handler7.sendEmptyMessage(1405);
				break;
			case 5:
				denoiseParam.value = value;
				denoiseParam.refresh();
				handler7.sendEmptyMessage(1406);
				break;
			}
		}
	}

	/**
	 * when create panel this function will be invoke
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		panelView = inflater.inflate(R.layout.panel_misc, container, false);
		defaultButton = panelView.findViewById(R.id.default_misc);
		sharpnessBar = panelView.findViewById(R.id.sb_sharpness);
		denoiseBar = panelView.findViewById(R.id.sb_denoise);

		// refreshPanel also wires the bars' listener and keys that feed onValueChange.
		refreshPanel();
		createHandler();
		setClickListeners();

		return panelView;
	}

	@Override
	public void refreshPanel()
	{
		sharpnessBar.setListener(this);
		// The keys must match the cases in onValueChange: 1 for sharpness, 5 for denoise.
		sharpnessBar.setKey(1);
		denoiseBar.setListener(this);
		denoiseBar.setKey(5);

		if (isCameraAlive())
		{
			sharpnessBar.setEnabled(sharpnessParam.enabled);
			denoiseBar.setEnabled(denoiseParam.enabled);

			if (sharpnessParam.enabled)
			{
				sharpnessParam.refresh();
				sharpnessBar.setMinValue(sharpnessParam.minValue);
				sharpnessBar.setMaxValue(sharpnessParam.maxValue);
				sharpnessBar.setValue(sharpnessParam.value);
			}
			if (denoiseParam.enabled)
			{
				denoiseParam.refresh();
				denoiseBar.setMaxValue(denoiseParam.maxValue);
				denoiseBar.setMinValue(denoiseParam.minValue);
				denoiseBar.setValue(denoiseParam.value);
			}

			defaultButton.setEnabled(sharpnessParam.enabled || denoiseParam.enabled);
		}
		else
		{
			// Without a live camera, both bars and the reset button are disabled.
			sharpnessBar.setEnabled(false);
			denoiseBar.setEnabled(false);
			defaultButton.setEnabled(false);
		}
	}
}
