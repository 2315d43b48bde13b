/*
 * Lets the user pick one of three light modes, marked by a check image on the AC 60, AC 50 or DC
 * row. The inherited lightMode holds the choice as 0 for AC 60, 1 for AC 50 and 2 for DC. A row
 * click sets lightMode, writes it to key 18 with tpLib.SetValue and redraws through refreshPanel.
 * Camera messages 1399, 1400 and 1401 set the check and lightMode directly. handler6 is built once
 * and reassigned to the inherited handler field each time the panel is shown.
 */
package com.melmelor.toupview.popWindow;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.optika.mobileview.R;

public class LightPanel extends BasePanelFragment
{
	private View panelView;

	private LinearLayout ac50Row;
	private LinearLayout ac60Row;
	private LinearLayout dcRow;

	private TextView ac50Label;
	private TextView ac60Label;
	private TextView dcLabel;

	private ImageButton ac50Check;
	private ImageButton ac60Check;
	private ImageButton dcCheck;

	/**
	 * Cached by the first createHandler call, so later calls reuse the same Handler.
	 */
	private Handler handler6 = null;

	private void createHandler()
	{
		if (null != handler6)
		{
			handler = handler6;
			return;
		}

		handler6 = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);

				// All three checks are hidden first, so after messages 1399 to 1401 exactly one is
				// visible.
				ac60Check.setVisibility(View.INVISIBLE);
				ac50Check.setVisibility(View.INVISIBLE);
				dcCheck.setVisibility(View.INVISIBLE);

				int defMode = -1;
				switch (msg.what)
				{
				case 1399:
					ac60Check.setVisibility(View.VISIBLE);
					defMode = 0;
					break;
				case 1400:
					ac50Check.setVisibility(View.VISIBLE);
					defMode = 1;
					break;
				case 1401:
					dcCheck.setVisibility(View.VISIBLE);
					defMode = 2;
					break;
				// Any other message only redraws from lightMode, which it leaves unchanged.
				default:
					refreshPanel();
					return;
				}
				// Remember the mode reported by the camera
				lightMode = defMode;
			}
		};
		handler = handler6;
	}

	private void setClickListeners()
	{
		ac50Row.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clicking the row that is already selected returns without writing to the camera.
				if (ac50Check.getVisibility() == View.VISIBLE)
					return;

				// lightMode is set before refreshPanel so the check moves at once, without
				// waiting for the camera's message.
				lightMode = 1;
				// Key 18 uses the same numbering as lightMode: 0 for AC 60, 1 for AC 50, 2 for DC.
				tpLib.SetValue(18, 1);
				refreshPanel();
			}
		});
		ac60Row.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (ac60Check.getVisibility() == View.VISIBLE)
					return;

				lightMode = 0;
				tpLib.SetValue(18, 0);
				refreshPanel();
			}
		});
		dcRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (dcCheck.getVisibility() == View.VISIBLE)
					return;

				lightMode = 2;
				tpLib.SetValue(18, 2);
				refreshPanel();
			}
		});
	}

	@Override
	public void onPanelResized()
	{
		super.onPanelResized();

		ac60Label.setText(R.string.str_lbl_ac60);
		ac50Label.setText(R.string.str_lbl_ac50);
		dcLabel.setText(R.string.str_lbl_dc);
	}

	@Override
	protected void onPanelShown()
	{
		createHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		panelView = inflater.inflate(R.layout.panel_light, container, false);

		ac50Row = panelView.findViewById(R.id.btn_AC50);
		ac60Row = panelView.findViewById(R.id.btn_AC60);
		dcRow = panelView.findViewById(R.id.btn_DC);

		ac50Check = panelView.findViewById(R.id.check_ac50);
		ac60Check = panelView.findViewById(R.id.check_ac60);
		dcCheck = panelView.findViewById(R.id.check_dc);

		ac50Label = panelView.findViewById(R.id.text_ac50);
		ac60Label = panelView.findViewById(R.id.text_ac60);
		dcLabel = panelView.findViewById(R.id.text_dc);

		// refreshPanel needs only the views found above, and the handler and click listeners are
		// installed after it.
		refreshPanel();
		createHandler();
		setClickListeners();

		return panelView;
	}

	@Override
	public void refreshPanel()
	{
		// If the camera is not alive, or lightMode is outside 0 to 2, every check stays hidden.
		dcCheck.setVisibility(View.INVISIBLE);
		ac60Check.setVisibility(View.INVISIBLE);
		ac50Check.setVisibility(View.INVISIBLE);

		if (isCameraAlive())
		{
			ac60Row.setEnabled(true);
			ac50Row.setEnabled(true);
			dcRow.setEnabled(true);
			switch (lightMode)
			{
			case 0:
				ac60Check.setVisibility(View.VISIBLE);
				break;
			case 1:
				ac50Check.setVisibility(View.VISIBLE);
				break;
			case 2:
				dcCheck.setVisibility(View.VISIBLE);
				break;
			}
		}
		else
		{
			ac60Row.setEnabled(false);
			ac50Row.setEnabled(false);
			dcRow.setEnabled(false);
		}
	}

}
