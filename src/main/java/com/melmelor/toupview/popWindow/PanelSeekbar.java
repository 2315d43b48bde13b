/*
 * Compound control made of a title, a value text, a SeekBar and minus/plus buttons over an integer
 * range minValue..maxValue. The bar's progress holds value - minValue, so its max is the span
 * maxValue - minValue. Bar changes are reported to a ValueListener tagged with the key from
 * setKey. The buttons and setValue clamp the value and write the progress back, and the SeekBar's
 * progress callback then recomputes and reports the value. The mode chooses how the value text is
 * formatted.
 */
package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.optika.mobileview.R;

import java.util.Locale;

public class PanelSeekbar extends LinearLayout
{
	/**
	 * Callbacks are delivered only if the fragment passed to setListener implements this
	 * interface.
	 */
	interface ValueListener
	{
		void onStartChange(int key, int value);

		void onStopChange(int key, int value);

		void onValueChange(int key, int value);
	}

	private ImageButton minusButton;
	private ImageButton plusButton;
	private TextView titleView;
	private TextView valueView;
	private SeekBar bar;
	private int minValue = 0;
	private int maxValue = 100;
	private int value = 0;
	private int mode = 0;
	private int key = 0;
	/**
	 * Tracked apart from the View flag, because setEnabled below never calls super; isEnabled
	 * reports this field.
	 */
	private boolean enabledState = true;
	private ValueListener listener;
	private int titleResId = 0;

	public PanelSeekbar(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public PanelSeekbar(Context context, AttributeSet attrs, int defStyle)
	{
		this(context, attrs, defStyle, 0);
	}

	public PanelSeekbar(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
		LayoutInflater.from(context).inflate(R.layout.lyt_seekbar, this, true);
		titleView = (TextView) findViewById(R.id.seekbar_title);
		valueView = (TextView) findViewById(R.id.seekbar_value);
		bar = (SeekBar) findViewById(R.id.seekbar_bar);
		minusButton = (ImageButton) findViewById(R.id.seekbar_minus);
		plusButton = (ImageButton) findViewById(R.id.seekbar_plus);

		TypedArray typearray = context.obtainStyledAttributes(attrs,
				R.styleable.PanelSeekbar);
		if (typearray != null)
		{
			// The title is read both as text and as a resource id. The id is kept so refreshTitle
			// can reload the title from resources.
			String text = typearray.getString(R.styleable.PanelSeekbar_title);
			titleResId = typearray.getResourceId(R.styleable.PanelSeekbar_title, 0);
			if (!TextUtils.isEmpty(text))
			{
				titleView.setText(text);
			}
			typearray.recycle();
		}

		setupListeners();
	}

	private void setupListeners()
	{
		plusButton.setOnClickListener(clickListener);
		minusButton.setOnClickListener(clickListener);

		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				if (listener != null)
				{
					listener.onStopChange(key, value);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				if (listener != null)
				{
					listener.onStartChange(key, value);
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				// The value is rebuilt from progress, so with min 2000 a progress of 500 gives
				// 2500. It is reported for user and programmatic changes alike, since fromUser is
				// not checked.
				value = progress + minValue;
				updateValueText();
				if (listener != null)
				{
					listener.onValueChange(key, value);
				}
			}
		});
	}

	private View.OnClickListener clickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.seekbar_minus:
				{
					// Mode 2 shows exposure time and steps by 100
					if (mode == 2)
					{
						// Steps past a bound are clamped by setValue: in mode 2, a value of 50
						// with min 0 becomes -50 and then 0.
						value -= 100;
					}
					else
					{
						value--;
					}
					setValue(value);
					break;
				}
				case R.id.seekbar_plus:
				{
					if (mode == 2)
					{
						value += 100;
					}
					else
					{
						value++;
					}
					setValue(value);
					break;
				}
			}
		}
	};

	private void updateValueText()
	{
		String valueString;
		switch (mode)
		{
			case 1:
			{
				// Mode 1 shows 1234 as 12.34; mode 2 shows 2500 as 2.5 ms. The default locale can
				// change the decimal mark.
				valueString = String.format(Locale.getDefault(), "%.2f",
						value / 100.0f);
				break;
			}
			case 2:
			{
				valueString = String.format(Locale.getDefault(), "%.1f",
						value / 1000.0f) + " ms";
				break;
			}
			default:
			{
				valueString = String.valueOf(value);
				break;
			}

		}
		valueView.setText(valueString);
	}

	public int getCurrentValue()
	{
		return value;
	}

	public void setMaxValue(int max)
	{
		maxValue = max;
		// Both bound setters recompute the span, so their order does not matter, but the current
		// value is not re-clamped until setValue is called.
		bar.setMax(maxValue - minValue);
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public void setMinValue(int min)
	{
		minValue = min;
		bar.setMax(maxValue - minValue);
	}

	@Override
	public boolean isEnabled()
	{
		return enabledState;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// Child widgets are touched only on a real change of state.
		if (enabledState == enabled)
		{
			return;
		}
		minusButton.setEnabled(enabled);
		plusButton.setEnabled(enabled);
		bar.setEnabled(enabled);
		enabledState = enabled;
	}

	public void setTitle(String title)
	{
		titleView.setText(title);
	}

	public void refreshTitle()
	{
		if (titleResId != 0)
		{
			titleView.setText(titleResId);
		}
	}

	/**
	 * Stays unset, with no callbacks, unless the fragment implements ValueListener.
	 */
	public void setListener(BasePanelFragment listener)
	{
		if (listener instanceof ValueListener)
		{
			this.listener = (ValueListener) listener;
		}
	}

	public void setKey(int key)
	{
		this.key = key;
	}

	public void setValue(int value)
	{
		// With range 0..100, 120 becomes 100 and the progress is set to 100.
		if (value > maxValue)
		{
			value = maxValue;
		}
		if (value < minValue)
		{
			value = minValue;
		}
		this.value = value;
		bar.setProgress(value - minValue);
		updateValueText();
	}
}
