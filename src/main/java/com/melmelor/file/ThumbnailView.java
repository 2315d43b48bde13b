/*
 * Abstract page view that shows one file item and loads its bitmap off the main thread. setItem
 * starts a ThumbnailTask and keeps it in the view's tag, so cancelLoad and release can reach it.
 * The task shows a cached bitmap first, then decodes the file, caches the result and hands it to
 * setThumbnail. loadThumbnail(true) also regenerates the stored thumbnail first, on the calling
 * thread. The other hooks are empty or return fixed defaults, so callers can treat any subclass
 * alike.
 */
package com.melmelor.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Size;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.melmelor.util.JsonUtils;

/**
 * 抽像类，声明显示的封装, 用来显示缩图，图像或视频等媒体文件
 * 继承自 FrameLayout
 */
public abstract class ThumbnailView extends FrameLayout {
/**
 * Compared by reference in setItem to decide whether a reload is needed.
 */
protected FileManager.FileItem item ;
private boolean editing = false ;

public ThumbnailView(Context context) {
    this(context, null);
}

public ThumbnailView(Context context, AttributeSet attrs) {
    this(context, attrs, 0) ;        
}

public ThumbnailView(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
}

public ThumbnailView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
}

public boolean isEditing() {
    return editing ;
}

/**
 * cancel the loading task and drop it from the tag, then release the page's own resources.
 */
public void release () {
    // The task is read from the tag, so it must be cancelled before the tag is cleared.
    cancelLoad();
    setTag(null) ;
    onRelease();
}

protected void onReset() {
    }

protected void onRelease () {
    }

public void setItem (FileManager.FileItem item) {        

    // Only a different object triggers a reload; setting the same item again keeps the running
    // task.
    if (item != this.item) {
        this.item = item;
        cancelLoad();
        loadThumbnail (false);
        }
    }

abstract public void setThumbnail (Bitmap bmp) ;
abstract public boolean handleHorizontalDrag(float dx, MotionEvent event) ;

public void setEdit (boolean e) {
    editing = e ;
}

/**
 * Defaults for pages without editing: nothing unsaved, and bars may always be toggled.
 */
public boolean hasUnsavedChanges () {
    return false ;
}

public void onPageSelected() {
    }

public boolean canToggleBars() {
    return true;
    }

public void onScale(float scale, float px, float py) {
    }

public void onScroll(float dx, float dy) {
    }

public void onDoubleTap() {
    }

public void onPanelVisibilityChanged(int visibility) {
    }

public void onDecoded(Object ... args) {
    }

/**
 * AsyncTask for loading the image: a cached bitmap is shown first as progress,
 * then the decoded bitmap is cached and shown.
 */
class ThumbnailTask extends AsyncTask<FileManager.FileItem, Bitmap, Bitmap> {
private String path = null ;

@Override
protected void onProgressUpdate(Bitmap... values) {
    setThumbnail(values[0]);
    }

@Override
protected Bitmap doInBackground(FileManager.FileItem... args) {
final FileManager.FileItem f = args[0];
path = f.getPath() ;
    f.getName();
    String key = ThumbnailCache.toKey(path) ;
    // The cache is looked up by the key derived from the path. A hit is published at once, so the
    // page shows something while the full decode runs.
    Bitmap result = ThumbnailAdapter.thumbnailCache.get(key) ;
    if (result != null) {
        publishProgress(result);
        }
    // A cancelled task skips the decode, so result stays the cached bitmap or null. onDecoded
    // still runs, on the background thread, with that value.
    if (! isCancelled() ) {
        // The null size decodes without a target size, unlike cacheThumbnail, which asks for the
        // thumbnail dimensions.
        result = JsonUtils.ThumbnailProvider.decodeBitmap(f, null);
        if (result != null ) {
            ThumbnailAdapter.thumbnailCache.put(key, result);
            }
        }
    onDecoded(result) ;
    return result;
    }

@Override
protected void onPostExecute(Bitmap bitmap) {
    // AsyncTask does not call onPostExecute for a cancelled task, so a cancelled load never sets
    // the final bitmap.
    setThumbnail(bitmap) ;
    }
}

/**
 * just cancel the loading, no any release action.
 */
private boolean cancelLoad() {
    // The tag is expected to hold a ThumbnailTask or null; with no task, true is returned.
    ThumbnailTask task = (ThumbnailTask) getTag();
    if (task != null) {
        boolean ret = task.cancel(true);
        return ret;                
        }
    return true;
}

// 制作缩图，将它放进本地的缓存
private void cacheThumbnail (FileManager.FileItem file) {
Runnable generator = new Runnable() {
    @Override
    public void run() {
        String name = file.getName() ;
        // The thumbnail cache is keyed here by the plain name and is updated only if it already
        // holds an entry, while the store always receives the new bitmap under the converted key.
        String key =  ThumbnailCache.toKey(name);
        Bitmap result = JsonUtils.ThumbnailProvider
            .decodeBitmap(file, new Size(FileFragment.thumbWidth,FileFragment.thumbHeight) );
        Bitmap cachedImage = ThumbnailAdapter.thumbnailCache.get(name) ;
        if (cachedImage != null) {
            ThumbnailAdapter.thumbnailCache.remove(name);
            if (result != null) ThumbnailAdapter.thumbnailCache.put(name, result);
            }
        ThumbnailAdapter.thumbnailStore.put(key,result) ;
        }
    };
// run() is called directly, so the decode finishes on the calling thread before loadThumbnail
// starts its task.
generator.run();
}

// 异步执行加载图片缩图，同时添加这个任务去
// ThumbnailView 上，以备后面释放时使用
public void loadThumbnail (boolean hurryUp) {
if (hurryUp)    cacheThumbnail (item) ;
ThumbnailTask thumbnailTask = new ThumbnailView.ThumbnailTask() ;
// The task is stored before it starts, so a later cancelLoad or release can find it.
this.setTag(thumbnailTask);
thumbnailTask.execute(item);
}
}
