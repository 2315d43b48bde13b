package com.melmelor.file;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.LinkedList;

/**
 * One page per file: an ImagePageView for a picture, a VideoBrowserView for a video. Dropped
 * pages are released; the page shown is the current view.
 */
public class PageAdapter extends PagerAdapter {
    private final Context context;
    private final LinkedList<FileManager.FileItem> items;
    private ThumbnailView currentView;
    private int currentPosition = -1;

    public PageAdapter(Context context, LinkedList<FileManager.FileItem> items) {
        this.context = context;
        this.items = items;
    }

    public ThumbnailView getCurrentView() {
        return currentView;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FileManager.FileItem item = items.get(position);
        ThumbnailView page = item.getType() == FileManager.FileType.TYPE_VIDEO
                ? new VideoBrowserView(context) : new ImagePageView(context);
        container.addView(page);
        page.setItem(item);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ThumbnailView page = (ThumbnailView) object;
        if (page == currentView) currentView = null;
        page.release();
        container.removeView(page);
    }

    /** The page that stops being shown is reset. */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (object != currentView) {
            if (currentView != null) currentView.onReset();
            currentView = (ThumbnailView) object;
        }
        currentPosition = position;
    }

    /** Pages are rebuilt when the list changes, so deleted files disappear. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
