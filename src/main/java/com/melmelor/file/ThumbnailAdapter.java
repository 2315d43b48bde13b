/*
 * Fills the file grid: each cell shows an item's name, a thumbnail, a video badge, a lock curtain
 * and a checkbox for select mode. Thumbnails are looked up by file name in a static in-memory
 * LruCache. On a miss, a ThumbnailTask loads the thumbnail from the ThumbnailCache store or
 * creates it through JsonUtils.ThumbnailProvider in the background, then fills both caches. Each
 * ImageView's tag holds its pending task, so a recycled cell can cancel a stale load and a
 * finished task only paints a view still tagged with it. Select mode and the checked count are
 * kept here and set by FileFragment.
 */
package com.melmelor.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.optika.mobileview.R;
import com.melmelor.MyApp;
import com.melmelor.file.FileManager.FileItem;
import com.melmelor.util.JsonUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class ThumbnailAdapter extends BaseAdapter {
    /**
     * Static, recreated by each new adapter, keyed by file name and sized in KiB.
     */
    public static LruCache<String, Bitmap> thumbnailCache;
    /**
     * The same list object that FileFragment refills, stored in a static field by the constructor.
     */
    public static LinkedList<FileItem> fileList;
    public static ThumbnailCache thumbnailStore;

    // initializing the components of adapter

    private boolean selectMode = false;
    private int itemHeight = 0;
    private static class ItemHolder {
        TextView nameView;//文件名显示
        ImageView thumbView;//缩略图显示
        ImageView curtainView;//锁背景显示
        ImageView iconView;//视频标识显示
        CheckBox checkBox;//复选框显示
    }

    ThumbnailAdapter(Context context, LinkedList<FileItem> data) {
        this.fileList = data;
        inflater = LayoutInflater.from(context);
        //初始化缩略图缓存
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;// initializing the cache to retrieve the thumbnails faster later.
        thumbnailCache = new LruCache<String,Bitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap bitmap)
            {
                if (bitmap != null) {
                    return bitmap.getByteCount() / 1024;
                }
                return 0;
            }
        };
        thumbnailStore = new ThumbnailCache(getCacheDir());
        selectedCount = 0;
    }

    private void cacheBitmap(String cacheKey, final Bitmap bitmap) {
        // Keeps the first bitmap stored under a key. Null results are never cached, so a failed
        // load is retried on the next bind.
        if(getCachedBitmap(cacheKey) == null && bitmap != null) {
            thumbnailCache.put(cacheKey, bitmap);
        }
    }

    private Bitmap getCachedBitmap(String cacheKey) {
        return thumbnailCache.get(cacheKey);
    }

    /**
     * The tag holds the task currently loading into the view, or null once that view has been
     * filled.
     */
    private ThumbnailTask getLoadTask(ImageView img) {
        if(null != img) {
            return (ThumbnailTask) img.getTag();
        }
        return null;
    }

    public static File getCacheDir() {
        File dir = MyApp.getCacheDirectory();
        if(!dir.exists()){
            dir.mkdir();
        }
        return dir;
    }

    /**
     * Starts a load unless the view already has a task for the same file. A task whose path is
     * still unset because it hasn't begun, or that points at another file, is cancelled and
     * replaced. A running task for the same file is kept, so repeated getView calls don't restart
     * it.
     */
    private void loadThumbnail(FileItem item, ImageView imageView) {
        ThumbnailTask loadTask = getLoadTask(imageView);
        boolean update = false;
        if (loadTask != null) {
            String path = loadTask.getPath();
            if (path == null || !(path.equals(item.getPath()))) {
                loadTask.cancel(true);
                update = true;
            }
        } else {
            update = true;
        }
        if(update) {
            loadTask = new ThumbnailTask(imageView);
            imageView.setTag(loadTask);
            loadTask.execute(item);
        }
    }



    /**
     * Loads one thumbnail off the UI thread and paints it only if its view still expects it.
     */
    @SuppressLint("StaticFieldLeak")
    class ThumbnailTask extends AsyncTask<FileItem, String, Bitmap> {
        private final WeakReference<ImageView> viewRef;
        private String path;
        ThumbnailTask(ImageView holder) {
            // The image is cleared at once, so a recycled cell doesn't show the previous file
            // while loading.
            viewRef = new WeakReference<>(holder);
            viewRef.get().setImageBitmap(null);
        }

        /**
         * Returns the view only while it still exists and its tag is this task; a cell rebound to
         * another item holds a different task or null.
         */
        private ImageView getTargetView() {
            ImageView holder = viewRef.get();
            ThumbnailTask loadTask = ThumbnailAdapter.this.getLoadTask(holder);
            if (this == loadTask) {
                return holder;
            }
            return null;
        }

        @Override
        protected Bitmap doInBackground(FileItem... item) {
            // Looks in the disk-backed store under a key derived from the name, otherwise
            // generates a thumbnail at the fragment's static size. A new result is saved to the
            // store and, like any hit, to the memory cache.
            FileItem fileItem = item[0];
            String cacheKey = fileItem.getName();
            path = fileItem.getPath();
            String key = ThumbnailCache.toKey(cacheKey);
            Bitmap result = thumbnailStore.get(key);
            if (result == null) {
                result = JsonUtils.ThumbnailProvider.createThumbnail(fileItem,
                        new Size(FileFragment.thumbWidth, FileFragment.thumbHeight));
                if (result != null) {
                    thumbnailStore.put(key, result);
                }
            }
            cacheBitmap(cacheKey, result);
            return result;
        }

        /**
         * Null until doInBackground has started.
         */
        String getPath() {
            return this.path;
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            // AsyncTask skips this method for cancelled tasks. Resetting the tag marks the cell as
            // idle, so a later miss starts a fresh task.
            ImageView imageView = getTargetView();
            if (imageView != null) {
                imageView.setImageBitmap(bm);
                imageView.setTag(null);
            }
        }
    }

    private final LayoutInflater inflater; // declaring the layout inflater

    private int selectedCount;

    public int getSelectedCount() {
        return selectedCount;
    }

    @Override
    public int getCount() {
        return fileList.size();
    }
    @Override
    public Object getItem(int i) {
        return fileList.get(i);
    }
    @Override
    public long getItemId(int i) {
        return i;
    }
    @Override
    public View getView(int i, View view, ViewGroup parent) {
        ItemHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.picview_items, null);//获得List子项布局
            holder = new ItemHolder();//可变类引用：对视图匹配组件
            holder.nameView =view.findViewById(R.id.grid_name);
            holder.thumbView = view.findViewById(R.id.grid_img);
            holder.curtainView = view.findViewById(R.id.curtain);
            holder.checkBox = view.findViewById(R.id.grid_check);
            holder.iconView = view.findViewById(R.id.icon_video);
            view.setTag(holder);
        } else {
            holder = (ItemHolder) view.getTag();
        }
        // The thumbnail height is itemHeight scaled by 99/132, so 510 becomes 382. The curtain
        // gets the same params, so it covers the image exactly.
        final int cHeight = 99;
        final int cWidth = 132;
        if(itemHeight > 0) {
            ViewGroup.LayoutParams para =  holder.thumbView.getLayoutParams();
            para.height = itemHeight * cHeight/ cWidth;
            holder.thumbView.setLayoutParams(para);
            holder.curtainView.setLayoutParams(para);
        }

        FileItem item = fileList.get(i);
        holder.checkBox.setChecked(item.isChecked());
        holder.checkBox.setEnabled(!item.isLocked());
        // INVISIBLE keeps the checkbox's space, so the cell layout doesn't shift when select mode
        // toggles.
        holder.checkBox.setVisibility(selectMode ? View.VISIBLE: View.INVISIBLE);
        String cacheKey = item.getName();
        Bitmap cacheBitmap = getCachedBitmap(cacheKey);
        if (cacheBitmap != null) {
            // A load still pending for the cell's previous item must not paint over this one.
            if (getLoadTask(holder.thumbView) != null) getLoadTask(holder.thumbView).cancel(true);
            holder.thumbView.setTag(null);
            holder.thumbView.setImageBitmap(cacheBitmap);
        } else {
            loadThumbnail(item, holder.thumbView);
        }
        holder.nameView.setText(item.getName());
        // The badge is shown for any type other than image, which means video.
        holder.iconView.setVisibility(item.getType() == FileManager.FileType.TYPE_IMAGE ? View.INVISIBLE : View.VISIBLE);
        holder.curtainView.setVisibility(item.isLocked() ? View.VISIBLE : View.INVISIBLE);
        return view;
    }


    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Clears the memory cache along with the store's memory and disk copies; thumbnails are
     * regenerated when next bound.
     */
    void clearCache() {
        thumbnailCache.evictAll();
        thumbnailStore.clearMemory();
        thumbnailStore.clearDisk();
    }

    public void setSelectedCount(int count) {
        this.selectedCount = count;
    }

    public void setItemHeight(int height) {
        this.itemHeight = height;
    }

    /**
     * Leaving the mode with a nonzero count unchecks every item in the shared list and zeroes the
     * count; entering only sets the flag. The caller must still call notifyDataSetChanged.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        if(!selectMode && selectedCount > 0) {
            selectedCount = 0;
            if(fileList != null) {
                fileList.forEach(item -> {
                    if (item.isChecked()) {
                        item.setChecked(false);
                    }
                });
            }
        }
    }
}
