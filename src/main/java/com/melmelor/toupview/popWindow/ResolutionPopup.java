/*
 * Shows a focusable popup that lists camera resolutions as one button per Size, marks the selected
 * row as activated, and has a text line for extra info. The caller fills it through the setters.
 * setResolutions supplies the list the adapter reads directly, setItemClickListener supplies the
 * one listener every row button shares, and setSelectedIndex marks a row and rebinds the list.
 * Each button's tag holds its row position as an Integer, so the shared listener can tell which
 * resolution was clicked.
 */
package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.optika.mobileview.R;

import java.util.List;

public class ResolutionPopup extends PopupWindow {
	private ResolutionAdapter adapter;
	private Context context;
	private View contentView;
	private TextView infoView;
	private View.OnClickListener itemClickListener;
	/**
	 * Held by reference and read on every bind and item count, so it must be set before the list
	 * lays out. Replacing it does not redraw rows by itself.
	 */
	private List<Size> resolutions;
	private int selectedIndex;

	private class ResolutionAdapter extends RecyclerView.Adapter<ResolutionViewHolder> {
		@Override
		public ResolutionViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.panel_resolution_item, parent, false);
			return new ResolutionViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ResolutionViewHolder holder, int position) {
			// Reassigned on each bind because holders are recycled. A listener set after a row was
			// bound reaches that row only when the row is bound again.
			holder.button.setOnClickListener(ResolutionPopup.this.itemClickListener);
			// Only the row whose position equals selectedIndex is activated. selectedIndex starts
			// at 0, so the first row is marked until a caller sets another index.
			holder.button.setActivated(ResolutionPopup.this.selectedIndex == position);
			holder.bind(position, ((Size) ResolutionPopup.this.resolutions.get(position)).toString());
		}

		@Override
		public int getItemCount() {
			return ResolutionPopup.this.resolutions.size();
		}
	}

	private class ResolutionViewHolder extends RecyclerView.ViewHolder {
		public final Button button;

		public ResolutionViewHolder(View main) {
			super(main);
			this.button = (Button) main.findViewById(R.id.content);
		}

		public void bind(int index, String text) {
			this.button.setText(text);
			// Stores the row position so the shared listener can read which row was clicked. For
			// example, the third row tags its button with 2.
			this.button.setTag(Integer.valueOf(index));
		}
	}

	public ResolutionPopup(Context context) {
		super(context);
		this.context = context;
		this.contentView = LayoutInflater.from(context).inflate(R.layout.panel_resolution_list, null, false);

		setContentView(this.contentView);
		setFocusable(true);
		initViews();
	}

	private void initViews() {
		RecyclerView list = (RecyclerView) this.contentView.findViewById(R.id.list);
		this.infoView = (TextView) this.contentView.findViewById(R.id.tv_info);
		list.setLayoutManager(new LinearLayoutManager(this.context));
		// Vertical, which matches the LinearLayoutManager default.
		list.addItemDecoration(new DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL));
		this.adapter = new ResolutionAdapter();
		list.setAdapter(this.adapter);
	}

	public void setSelectedIndex(int index) {
		// Rebinds every row, so the old selection loses its activated state and the new one gains
		// it.
		this.selectedIndex = index;
		ResolutionAdapter resolutionAdapter = this.adapter;
		if (resolutionAdapter != null) {
			resolutionAdapter.notifyDataSetChanged();
		}
	}

	public void setInfo(String info) {
		this.infoView.setText(info);
	}

	public void setItemClickListener(View.OnClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setResolutions(List<Size> resolutions) {
		this.resolutions = resolutions;
	}
}
