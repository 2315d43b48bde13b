/*
 * Shows two check boxes that flip the camera image horizontally and vertically. A click on either
 * row inverts its box and stores 1 or 0 in horizontalFlipParam or verticalFlipParam. It writes
 * that value with tpLib.SetValue, key 20 for horizontal and key 19 for vertical, then tells the
 * FlipListener the mode, 0 for horizontal and 1 for vertical. Messages 1413 and 1414 on the
 * inherited handler re-read the same params and sync the boxes. horizontalChecked and
 * verticalChecked shadow the boxes, so setCheckedState only touches a box whose state changed.
 */
package com.melmelor.toupview.popWindow;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.optika.mobileview.R;

public class FlipPanel extends BasePanelFragment
{
	/**
	 * Shadow the two boxes' states. setCheckedState compares against these, so code that sets a
	 * box directly must update its flag too, as refreshPanel does.
	 */
	private boolean horizontalChecked = false;
	private boolean verticalChecked = false;

	/**
	 * Stays null until setListener is called, and notifyListener skips the call while it is null.
	 */
	private FlipListener listener = null;

	private CheckBox horizontalCheck;
	private CheckBox verticalCheck;
	private ViewGroup horizontalRow;
	private ViewGroup verticalRow;
	private TextView horizontalLabel;
	private TextView verticalLabel;

	// Notify the listener when flip is selected
	private void notifyListener(int mode)
	{
		// Fires even when setCheckedState left the box unchanged.
		if (listener != null) listener.onFlipSelected(mode);
	}

	// Updates the checked state of the checkbox if it changed
	private void setCheckedState(int mode, boolean state)
	{
		// Modes other than 0 and 1 change nothing. A box is written only when the state differs
		// from its flag, so setCheckedState(0, true) with horizontalChecked already true does
		// nothing.
		switch (mode)
		{
		case 0:
			if (state != horizontalChecked)
			{
				horizontalCheck.setChecked(state);
				horizontalChecked = state;
			}
			break;
		case 1:
			if (state != verticalChecked)
			{
				verticalCheck.setChecked(state);
				verticalChecked = state;
			}
			break;
		}
	}

	public void setListener(FlipListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onPanelResized()
	{
		super.onPanelResized();

		horizontalLabel.setText(R.string.str_lbl_horizontal);
		verticalLabel.setText(R.string.str_lbl_vertical);
	}

	@Override
	protected void onPanelShown()
	{
		super.onPanelShown();
		// Rebuilding here points the inherited handler field at this panel's handler each time the
		// panel is shown.
		createHandler();
	}

	@Override
	protected void onPanelRefresh()
	{
		refreshPanel();
	}

	public void createHandler()
	{
		// Replaces the inherited handler on every call. Message 1413 drives the horizontal box
		// from horizontalFlipParam, and 1414 drives the vertical box from verticalFlipParam.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);

				switch (msg.what)
				{
				case 1413:
					// Only value 1 counts as flipped; 0 or any other value clears the box.
					boolean hFlip = (horizontalFlipParam.value == 1);
					setCheckedState(0, hFlip); // check for horizontal
					notifyListener(0);
					break;
				case 1414:
					boolean vFlip = (verticalFlipParam.value == 1);
					setCheckedState(1, vFlip); // check for vertical
					notifyListener(1);
					break;
				}

			}
		};
	}

	public void setClickListeners()
	{
		View.OnClickListener rowClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clicks from any view other than the two rows hit the default case and return
				// before anything is written or notified.
				int mode = -1;
				boolean checked = false;

				switch (v.getId())
				{
				case R.id.linear_horizontal:
					mode = 0;
					// The new state is the inverse of what the box shows. An unchecked horizontal
					// box gives checked true and value 1, and key 20 receives 1.
					checked = !horizontalCheck.isChecked();
					horizontalFlipParam.value = (checked ? 1 : 0);
					tpLib.SetValue(20, horizontalFlipParam.value);
					break;
				case R.id.linear_vertical:
					mode = 1;
					checked = !verticalCheck.isChecked();
					verticalFlipParam.value = (checked ? 1 : 0);
					tpLib.SetValue(19, verticalFlipParam.value);
					break;
				default:
					return;
				}

				setCheckedState(mode, checked);
				notifyListener(mode);
			}
		};
		// One listener serves both rows, and the view id tells them apart.
		horizontalRow.setOnClickListener(rowClickListener);
		verticalRow.setOnClickListener(rowClickListener);
	}

	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle bundle)
	{
		View view;

		view = inf.inflate(R.layout.panel_flip, container, false);

		horizontalCheck = (CheckBox) view.findViewById(R.id.cb_horizontal);
		verticalCheck = (CheckBox) view.findViewById(R.id.cb_vertical);
		horizontalRow = (ViewGroup) view.findViewById(R.id.linear_horizontal);
		verticalRow = (ViewGroup) view.findViewById(R.id.linear_vertical);
		horizontalLabel = (TextView) view.findViewById(R.id.text_hflip);
		verticalLabel = (TextView) view.findViewById(R.id.text_vflip);

		// The views must be found first, since setClickListeners and refreshPanel dereference
		// them.
		setClickListeners();
		createHandler();

		refreshPanel();

		return view;
	}

	@Override
	public void refreshPanel()
	{
		// Both rows are enabled only when the camera is alive and the vertical flip parameter is available
		if (isCameraAlive() && verticalFlipParam.enabled)
		{
			horizontalRow.setEnabled(true);
			setCheckedState(0, (horizontalFlipParam.value == 1));
			verticalRow.setEnabled(true);
			setCheckedState(1, (verticalFlipParam.value == 1));
		}
		else
		{
			// Boxes are cleared directly here, and the flags that track them with them.
			verticalCheck.setChecked(false);
			horizontalCheck.setChecked(false);
			horizontalChecked = verticalChecked = false;
			horizontalRow.setEnabled(false);
			verticalRow.setEnabled(false);
		}
	}

	// Listener for flip selection
	public interface FlipListener
	{
		void onFlipSelected(int mode);
	}
}
