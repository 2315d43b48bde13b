/*
 * Binds the fragment's camera list to grid cells and turns touches and clicks into Handler
 * messages for the fragment. getView reuses cells through ViewHolder tags and sizes each cell
 * square from the itemSize and margin the fragment sets. It then shows either the preview layout
 * or a name-only label. Clicks send what 1 for the settings button or 2 for the cell, with the
 * position in arg1. A shared clickEnabled flag drops further clicks for 500 ms after one is
 * accepted.
 */
package com.melmelor.camlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.optika.mobileview.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CameraListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * The fragment's own list, not a copy; the fragment clears and refills it and then calls
     * notifyDataSetChanged.
     */
    private final ArrayList<CameraItem> items;
    private final Handler handler;
    private boolean clickEnabled = true;
    /**
     * Starts at the camera_width dimension until the fragment's grid layout pass overrides it.
     */
    private int itemSize;
    /**
     * Space above and below each cell; stays 0 unless setMargin is called.
     */
    private int margin;

    CameraListAdapter(Context context, ArrayList<CameraItem> arrayList, Handler handler) {
        this.inflater = LayoutInflater.from(context);
        this.items = arrayList;
        this.handler = handler;
        this.itemSize = context.getResources().getDimensionPixelSize(R.dimen.camera_width);
    }

    public void setItemSize(int configSize) {
        this.itemSize = configSize;
    }

    public void setMargin(int space) {
        this.margin = space;
    }

    public int getCount() { return this.items.size(); }
    public Object getItem(int position) { return this.items.get(position); }
    /**
     * Positions double as ids.
     */
    public long getItemId(int i) { return (long) i; }

    public static class ViewHolder {
        TextView nameView;
        ImageView previewImage;
        LinearLayout previewLayout;
        TextView noPreviewName;
        View itemView;
        View staButton;
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = this.inflater.inflate(R.layout.camera_items, null);
            holder = new ViewHolder();
            holder.nameView = view.findViewById(R.id.txt_camName);
            holder.previewImage = view.findViewById(R.id.img_camPre);
            holder.noPreviewName = view.findViewById(R.id.nopreview_camName);
            holder.previewLayout = view.findViewById(R.id.preview_layout);
            holder.staButton = view.findViewById(R.id.btn_setsta);
            holder.itemView = view.findViewById(R.id.camera_item);
            view.setTag(holder);
        } else {
            // A recycled cell carries its holder in the tag, so the lookups above run only once
            // per cell.
            holder = (ViewHolder) view.getTag();
        }

        // The cast requires the cell's parent in the layout to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemView.getLayoutParams();
        params.height = this.itemSize;
        params.width = this.itemSize;
        // Only top and bottom margins are set; horizontal spacing comes from the grid.
        params.setMargins(0, this.margin, 0, this.margin);
        holder.itemView.setLayoutParams(params);

        CameraItem item = this.items.get(position);
        // The demo entry (disabled) and USB cameras get no settings button.
        boolean showSta = item.isEnabled() && !item.isUsbBacked();
        
        if (showSta) {
            holder.staButton.setVisibility(View.VISIBLE);
            // A fresh listener on every bind makes a recycled cell report its current position,
            // not the one it was created for.
            holder.staButton.setOnClickListener(new ItemClickListener(1, position));
        } else {
            holder.staButton.setVisibility(View.GONE);
        }

        // The bitmap may still be null before the first capture arrives, leaving the image empty.
        if (item.isPreviewSupported()) {
            holder.previewLayout.setVisibility(View.VISIBLE);
            holder.noPreviewName.setVisibility(View.GONE);
            holder.nameView.setText(item.getName());
            holder.previewImage.setImageBitmap(item.getPreview());
        } else {
            holder.previewLayout.setVisibility(View.GONE);
            holder.noPreviewName.setText(item.getName());
            holder.noPreviewName.setVisibility(View.VISIBLE);
        }

        // The whole cell sends what 2 with its position.
        view.setOnClickListener(new ItemClickListener(2, position));
        
        // Touch down sends arg1 0 and touch up or cancel (the grid took the gesture) sends arg1 1,
        // which the fragment turns into pausing and resuming preview capture. Returning false lets
        // the click listener still fire.
        view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint({"ClickableViewAccessibility"})
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Message msg = CameraListAdapter.this.handler.obtainMessage();
                    msg.what = 0;
                    msg.arg1 = 0;
                    CameraListAdapter.this.handler.sendMessage(msg);
                    return false;
                } else if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                    return false;
                } else {
                    Message msgUp = CameraListAdapter.this.handler.obtainMessage();
                    msgUp.what = 0;
                    msgUp.arg1 = 1;
                    CameraListAdapter.this.handler.sendMessage(msgUp);
                    return false;
                }
            }
        });
        return view;
    }

    private class ItemClickListener implements View.OnClickListener {
        private final int messageWhat;
        private final int position;

        private ItemClickListener(int messageWhat, int position) {
            this.messageWhat = messageWhat;
            this.position = position;
        }

        public void onClick(View view) {
            // Debounce shared by all cells and buttons: once a click is accepted, none is handled
            // until the timer resets the flag.
            if (!CameraListAdapter.this.clickEnabled) {
                return;
            }

            CameraListAdapter.this.clickEnabled = false;
            // Runs on the Timer's thread; example: taps at 0 ms and 200 ms send one message, and a
            // tap at 600 ms sends another.
            new Timer().schedule(new TimerTask() {
                public void run() {
                    CameraListAdapter.this.clickEnabled = true;
                }
            }, 500);

            Message msg = CameraListAdapter.this.handler.obtainMessage();
            msg.what = this.messageWhat;
            msg.arg1 = this.position;
            CameraListAdapter.this.handler.sendMessage(msg);
        }
    }
}
