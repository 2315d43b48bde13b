/*
 * Shows the app's stored media as a four-column thumbnail grid, where a tap opens an item or, in
 * select mode, checks it for sharing or deletion. refreshFiles runs loadFiles on a background
 * executor, which asks FileManager for the files, marks each one locked when its URI can't be
 * opened for writing, sorts them by serial in descending order and hands the list to the UI
 * thread. There the shared files list behind ThumbnailAdapter is refilled and posted to
 * fileListLive. Select mode and the checked count live in the adapter, and the choose button's
 * activated state mirrors the mode. The host context must implement FileSelectionListener, which
 * receives taps made outside select mode.
 */
package com.melmelor.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.optika.mobileview.R;
import com.melmelor.MainActivity;
import com.melmelor.MyApp;
import com.melmelor.file.FileManager.FileItem;
import com.melmelor.toupview.TpLib;
import com.melmelor.util.BackgroundExecutor;
import com.melmelor.util.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;

public class FileFragment extends Fragment {
    /**
     * Implemented by the host context, as checked in onAttach; it gets the grid position of an
     * item tapped outside select mode, which is an index into files.
     */
    public interface FileSelectionListener {
        void onItemOpen(int position);
    }
    /**
     * The column count is fixed at four, and the item size computed in onCreateView splits the
     * screen's long side four ways to match it.
     */
    private void configureGrid() {
        gridView.setNumColumns(4);
        gridView.setGravity(Gravity.CENTER);
    }

    /**
     * Must run after rootView is inflated, since every lookup goes through it. thumbWidth and
     * thumbHeight are static, so the most recently created fragment sets the size that every
     * ThumbnailTask requests.
     */
    private void bindViews() {
        deleteButton = rootView.findViewById(R.id.btn_delete);
        shareButton = rootView.findViewById(R.id.btn_share);
        chooseButton = rootView.findViewById(R.id.btn_chose);
        gridView = rootView.findViewById(R.id.file_grid);
        thumbWidth = getResources().getDimensionPixelSize(R.dimen.img_width);
        thumbHeight = getResources().getDimensionPixelSize(R.dimen.img_height);
        fileManager = MyApp.fileStorage;
    }

    /**
     * Static and shared by all instances; after each load it receives the same files list object
     * through postValue.
     */
    public static final androidx.lifecycle.MutableLiveData<LinkedList<FileItem>> fileListLive = new androidx.lifecycle.MutableLiveData<>();
    /**
     * Backing list handed to ThumbnailAdapter by reference; publishFiles refills it on the UI
     * thread and deleteSelected trims it.
     */
    private final LinkedList<FileItem> files = new LinkedList<>();
    private GridView gridView; // init GridView

    public static boolean isPrivatePicture(String path) {
        return TpLib.getInstance().IsPrivatePicture(path);
    }

    /**
     * Serves as the listFiles filter. It first sets the item's locked flag from a write probe on
     * its URI, then keeps the item only if it is a video or TpLib reports a private picture. For
     * example, a writable "IMG_12.jpg" that is not private ends up unlocked but dropped.
     */
    private boolean updateItemState(FileItem item) {
        item.setLocked(!fileManager.canWriteUri(item.uri));
        return item.getType() == FileManager.FileType.TYPE_VIDEO || isPrivatePicture(item.getPath());
    }

    private FileSelectionListener listener;
    /**
     * Runs off the UI thread through refreshFiles, because the query and the per-item write probes
     * block. Serials 3, 12 and 7 come out ordered 12, 7, 3.
     */
    private void loadFiles() {
        ArrayList<FileItem> list = fileManager.listFiles(item -> updateItemState(item));
        Collections.sort(list, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem a, FileItem b) {
                // b minus a is positive when b has the larger serial, so b sorts first and the
                // order is descending.
                return b.getSerial() - a.getSerial();
            }
        });
        publishFiles(list);
    }

    /**
     * The button's activated state is the current mode, so negating it toggles the mode. A long
     * press reuses this path by clicking the button.
     */
    private void toggleSelectMode(View v) {
        boolean nowSelectMode = !v.isActivated();
        setSelectMode(nowSelectMode);
    }

    private void shareSelected(View v) {
        //获取分享目标的文件列表
        ArrayList<Uri> managedList = new ArrayList<>();
        for (FileItem item : files) {
            if (item.isChecked()) {
                managedList.add(item.getUri());
            }
        }
        //进行文件多选分享设置
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, managedList);
        intent.setType("*/*");
        startActivity(Intent.createChooser(intent, "文件分享到："));
    }

    /**
     * Callers may be on any thread, so the swap of files and the adapter notify are posted to the
     * UI thread. requireNonNull throws if the fragment is no longer attached when a background
     * load finishes.
     */
    private void publishFiles(ArrayList<FileItem> items) {
        Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                files.clear();
                files.addAll(items);
                adapter.notifyDataSetChanged();
                // postValue hands over the list object itself, so observers see later changes made
                // to files.
                fileListLive.postValue(files);
            }
        });
    }

    private void setButtonsEnabled(boolean enabled) {
        deleteButton.setEnabled(enabled);
        shareButton.setEnabled(enabled);
    }

    /**
     * Receives the result of the delete confirmation dialog opened by deleteClickListener.
     */
    private final MainActivity.DialogCallback selectionListener = new MainActivity.DialogCallback() {
        @Override
        public void onConfirm() {
            // Deletes first, then leaves select mode. That call makes the adapter notify the grid
            // and disables the buttons, which deleteSelected itself does not do.
            deleteSelected();
            setSelectMode(false);
        }
        @Override
        public void onCancel() {
            // Cancel unchecks every item and resets the count but stays in select mode.
            for (int i = 0; i < files.size(); i++) {
                files.get(i).setChecked(false);
            }
            adapter.setSelectedCount(0);
            setButtonsEnabled(false);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Must run after the adapter is created in onCreateView, because setAdapter receives it here.
     */
    private void bindListeners() {
        deleteButton.setOnClickListener(deleteClickListener); // delete button click listener
        gridView.setAdapter(adapter); // set adapter to gridview
        gridView.setOnItemClickListener(itemClickListener); // adding OnItemCLickListener
        gridView.setOnItemLongClickListener(itemLongClickListener); // adding OnItemLongClickListener
        chooseButton.setOnClickListener((view) -> toggleSelectMode(view));
        shareButton.setOnClickListener(view -> shareSelected(view));
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long rowID) {
            // In select mode a tap toggles the item's check instead of opening it, and a locked
            // item ignores the tap.
            if (adapter.isSelectMode()) {
                FileItem item = files.get(position);
                if (item.isLocked())
                    return;;
                boolean checked = !item.isChecked();
                item.setChecked(checked);
                // The count is adjusted step by step rather than recounted. Checking two items and
                // then unchecking one leaves 1, so the buttons stay enabled.
                int count = adapter.getSelectedCount();
                if (checked) {
                    count++;
                } else {
                    count--;
                }
                setButtonsEnabled(count > 0);
                adapter.setSelectedCount(count);
                adapter.notifyDataSetChanged();
            } else {
                // listener is set in onAttach and cleared in onDetach.
                listener.onItemOpen(position);
            }
        }
    };

    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowID) {
            // Toggles select mode through the choose button, so a long press enters the mode from
            // browsing or leaves it and clears the checks. Returning true consumes the event, so
            // no item click follows.
            chooseButton.callOnClick();
            return true;
        }
    };

    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Does nothing unless items are checked in select mode; the dialog's answer goes to
            // selectionListener.
            if(adapter.isSelectMode() && adapter.getSelectedCount() > 0) {
                MainActivity.showEditDialog(view.getContext(), getResources().getString(R.string.str_warn),
                        view.getResources().getString(R.string.str_browser_delete), null, null, selectionListener);
            }
        }
    };

    /**
     * Leaving select mode makes the adapter uncheck every item and zero the count, and then the
     * buttons are disabled. Entering the mode leaves the buttons as they are.
     */
    private void setSelectMode(boolean nowSelectMode) {
        chooseButton.setActivated(nowSelectMode);
        adapter.setSelectMode(nowSelectMode);
        adapter.notifyDataSetChanged();
        if(!nowSelectMode) {
            setButtonsEnabled(false);
        }
    }

    @Override
    public void onResume() {
        // Reloads from storage every time the fragment resumes, so the grid reflects changes made
        // while it was away.
        refreshFiles();
        super.onResume();
    }

    /**
     * Removing through the iterator lets checked items leave files during the walk. Each checked
     * item is removed from the list even if its storage delete fails, because deleteItem only logs
     * errors. JsonUtils.invalidate runs after the loop.
     */
    public void deleteSelected() {
        Iterator<FileItem> iterator = files.iterator();
        while(iterator.hasNext()) {
            FileItem item = iterator.next();
            if(item.isChecked()) {
                fileManager.deleteItem(item);
                iterator.remove();
            }
        }
        JsonUtils.invalidate();
    }

    /**
     * Returns false after leaving an active select mode and true when the mode was off, so the
     * caller knows whether anything was done here.
     */
    public boolean clearSelectionIfActive() {
        boolean active = adapter.isSelectMode();
        if(active) {
            chooseButton.callOnClick();
        }
        return !active;
    }

    public void refreshFiles() {
        // Loading runs on BackgroundExecutor, and the results reach the UI through publishFiles.
        BackgroundExecutor.execute(this::loadFiles);
    }

    public static int thumbWidth;
    public static int thumbHeight;
    private ImageButton deleteButton;
    private ImageButton shareButton;
    private ImageButton chooseButton;
    private ThumbnailAdapter adapter; // declaring adapter

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails fast if the host does not implement FileSelectionListener, rethrowing with the
            // context's text in the message.
            listener = (FileSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnArticleSelectedListener");
        }
    }
    private FileManager fileManager;
    private View rootView = null;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        context = getContext();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        rootView = inflater.inflate(R.layout.lyt_file, container, false);
        bindViews();
        configureGrid();
        setButtonsEnabled(false);
        adapter = new ThumbnailAdapter(context, files); // init thumbnail adapter
        // Cell width is the screen's long side, minus one button size and four large margins,
        // divided by four. For example, (2400 - 200 - 4*40) / 4 = 510 px, which the adapter turns
        // into an image height of 510*99/132 = 382 px.
        int itemSize = (MainActivity.screenLongSide - getResources().getDimensionPixelSize(R.dimen.network_btn_size) -
                getResources().getDimensionPixelSize(R.dimen.popWindow_marginLarge) * 4) / 4;
        adapter.setItemHeight(itemSize);
        bindListeners();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears both the memory and the disk thumbnails when the view goes away, so the next view
        // generates them again.
        adapter.clearCache();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Show and hide are routed through the resume and pause handlers, so showing the fragment
        // reloads the files and hiding it ends select mode.
        if (!hidden) {
            onResume();
        } else {
            onPause();
        }
    }

    @Override
    public void onPause() {
        // Leaving the screen always ends select mode and clears the checks.
        setSelectMode(false);
        super.onPause();
    }
}
