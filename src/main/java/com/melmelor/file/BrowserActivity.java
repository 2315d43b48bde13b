/*
 * Full-screen browser that pages through the shared file list and routes touch input either to the
 * pager or to the current page. It reads the list from FileFragment.fileListLive, observes it for
 * changes, opens at the intent's "index" extra, and tracks the visible page in currentView.
 * dispatchTouchEvent sees every touch first and turns paging on only when the current page lets a
 * horizontal drag go. Taps, scrolls, double taps and pinches are forwarded to that page. The
 * measure button enters an edit mode with tool buttons, a burn toggle and a property panel.
 * Confirming or returning asks to save unsaved changes, then saves the layer or burns it into the
 * image.
 */
package com.melmelor.file;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import androidx.viewpager.widget.ViewPager;

import com.optika.mobileview.R;
import com.melmelor.MainActivity;
import com.melmelor.PanelContainer;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toolbar.ToolButtonView;
import com.melmelor.toupview.popWindow.PropsetPanelFragment;

import java.util.LinkedList;

public class BrowserActivity extends FragmentActivity implements ScaleGestureDetector.OnScaleGestureListener {
private GestureDetector gestureDetector = null;
private ScaleGestureDetector scaleDetector = null;
private TpPageView pager ;
private LinkedList<FileManager.FileItem> pages ;
private PageAdapter adapter ;
private ToolButtonView toolButtonView = null ;
private PanelContainer leftBar = null;
private PanelContainer rightBar = null;
/**
 * Toggled by the burn button. It decides in finishEdit whether the markup is burned into the image
 * or saved as a separate layer.
 */
private Boolean burnMode = false ;
/**
 * The page the pager shows, refreshed from the adapter on each page selection and on each
 * ACTION_DOWN. It is null until the first of these.
 */
private ThumbnailView currentView = null;
private PropsetPanelFragment propPanel;
// Toolbar 可见度等等，和editMode 对应
private ImageButton measureButton ;
private ImageButton burnButton ;
private ImageButton confirmButton ;
private ImageButton propButton ;
private ImageButton returnButton ;  //在editMode 和非editMode都提供＝能够直接退出
/**
 * True while marking up. It blocks single-finger dragging in dispatchTouchEvent and decides which
 * controls updateToolbar shows.
 */
private Boolean editMode = false ;
/**
 * Smallest horizontal move, in pixels, that dispatchTouchEvent passes on as a drag.
 */
private float touchSlop = 0 ;
/**
 * Position of the last accepted touch; dispatchTouchEvent measures horizontal drags against it.
 */
private final PointF lastTouch = new PointF();

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);                    
    setContentView(R.layout.lyt_imagebrowser);		
    touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
    
    bindViews();    
    setupClickListeners();
    
    // 得到所有文件清单
    LiveData fileListLive = FileFragment.fileListLive;
    // The adapter is built on the list as it is now, and onPagesLoaded replaces this reference
    // whenever the LiveData emits again.
    pages = (LinkedList) fileListLive.getValue();
    fileListLive.observe(BrowserActivity.this, (Observer<LinkedList>) list -> onPagesLoaded(list));
    int startIndex = getIntent().getIntExtra("index",0) ;        
    adapter = new PageAdapter(this, pages) ;
    pager.setAdapter(adapter);

    // The property panel is added once and hidden. The prop button, the tool view's handler and
    // updateToolbar then show or hide it instead of adding or removing it.
    propPanel = new PropsetPanelFragment() ;
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction() ;
    transaction.add(R.id.proppanel_container, propPanel) ;
    transaction.hide(propPanel) ;        
    transaction.commit() ;
        
    //======= ViewPager
    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentView = adapter.getCurrentView();
        if (currentView != null) currentView.onPageSelected() ;
        updateMeasureVisibility(position) ;
        }
    });
    pager.setCurrentItem(startIndex) ;
    // Also called directly, so the measure button matches the start page even if onPageSelected is
    // not invoked for it.
    updateMeasureVisibility(startIndex) ;
    
    gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // A tap toggles both bars together, using the left bar's visibility as the state, and only
        // when the current page allows it.
        if (currentView.canToggleBars()) {
            int visibility = leftBar.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
            leftBar.setVisibility(visibility);
            rightBar.setVisibility(visibility);
            currentView.onPanelVisibilityChanged(leftBar.getVisibility()) ;
            }
        return true;
    }        

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX and distanceY are the previous position minus the current one, so dx is
        // positive for a finger moving right and dy is positive for one moving up.
        float dx = -distanceX, dy = distanceY;
        currentView.onScroll(dx, dy);
        return true;
    }        

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        currentView.onDoubleTap() ;
        return true;
    }        

    });
    scaleDetector = new ScaleGestureDetector(this, this);
    // 每次进入浏览，先放弃未保存的标注
    discardEdits() ;
    };

// 在 onCreate 后，如果页面和文件数目发生变化，adapter就需要刷新。
// 所以观察 fileListLive;    
private void onPagesLoaded( LinkedList result) {
    // Replaces the activity's own reference, which updateMeasureVisibility and finishEdit index by
    // position, then asks the pager to rebuild its pages.
    pages = result ;
    adapter.notifyDataSetChanged() ;
}    

private void updateMeasureVisibility(int position) {        
    // position must be a valid index into pages; the measure button shows only for an image that
    // is not locked.
    FileManager.FileItem pageItem = pages.get(position) ;
    // 只有未锁定的图像可以标注
    boolean measureEnable = pageItem.getType() == FileManager.FileType.TYPE_IMAGE &&
                            !pageItem.isLocked() ;
    measureButton.setVisibility(measureEnable ? View.VISIBLE : View.INVISIBLE);                
}

@Override
public boolean dispatchTouchEvent(MotionEvent event) {
    int action = event.getAction();
    switch (action) {
    case MotionEvent.ACTION_DOWN:
        // Each gesture starts with paging off. Paging stays off until the current page accepts a
        // horizontal drag, and once on it stays on until the next ACTION_DOWN.
        pager.setPaging(false);
        // The gesture detector gets the down event here so it can track the gesture from its
        // start.
        gestureDetector.onTouchEvent(event);
        lastTouch.set(event.getX(), event.getY());
        currentView = adapter.getCurrentView();
        break;
    default:
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount()<2
            && !editMode
            ){
            // 标注编辑模式下不可以移动画面
            float dx = lastTouch.x - event.getX();
            if ((Math.abs(dx) < touchSlop)) break ;
            // The page decides whether it keeps the drag itself or lets the pager turn.
            if (currentView.handleHorizontalDrag(dx, event))
                pager.setPaging(true);
            lastTouch.set(event.getX(), event.getY());           
            }
        else if (action == MotionEvent.ACTION_MOVE) {
            // In edit mode or with several pointers, the reference point is still kept current, so
            // a later single-finger drag measures from here.
            lastTouch.set(event.getX(), event.getY());                    
            }
        break;
        }
    // Every event continues through normal dispatch, whatever was decided above.
    return super.dispatchTouchEvent(event);
}

void setupClickListeners() {
    returnButton.setOnClickListener(returnListener);
    measureButton.setOnClickListener(measureListener);        
    burnButton.setOnClickListener(burnListener);        
    confirmButton.setOnClickListener(confirmListener);        
    propButton.setOnClickListener(propListener) ;
    // The undo and redo history is held in a static command manager on GraphicLayer, so history
    // left from elsewhere is emptied when the browser starts.
    GraphicLayer.commandManager.clearUndo();
    GraphicLayer.commandManager.clearRedo();
}

/**
 * 找到以上编撰的控制，并初始化一些处理。
 */
@SuppressLint("HandlerLeak")
private void bindViews() {
    returnButton = findViewById(R.id.btn_return);            
    measureButton = findViewById(R.id.btn_measure) ; 
    burnButton = findViewById(R.id.btn_burn) ;
    confirmButton = findViewById(R.id.btn_confirm) ;
    leftBar = (PanelContainer)findViewById(R.id.leftBar);
    rightBar = (PanelContainer)findViewById(R.id.rightBar);
    toolButtonView = findViewById(R.id.toolButtonView);
    toolButtonView.setCalibrationVisible(false) ;        
    
    toolButtonView.setPanelPropHandler(new Handler() {
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Messages from the tool view are ignored while the panel is hidden. what 0 hides the
        // panel, and any other value refreshes its contents.
        if (propPanel.isHidden()) return ;
    if (msg.what == 0) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(propPanel);
        transaction.commit() ;
        }
    else {
        propPanel.refreshUi();
        }
        
    }
    });
        
    // The prop button is looked up inside the tool view, not in the activity layout.
    propButton = toolButtonView.findViewById(R.id.btn_prop) ;
    FrameLayout proppanel_container = findViewById(R.id.proppanel_container) ;
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) proppanel_container.getLayoutParams();
    layoutParams.alignWithParent = true;    
    pager = (TpPageView) findViewById(R.id.viewpager);
}

/**
 * 退出标注编辑，烧录模式下把标注写入图像并重新加载缩图，否则保存标注图层。
 */
private void finishEdit(boolean withcallback) {        
    // Casts the current page to ImagePageView, so this must be called only while an image page is
    // current.
    ImagePageView imagePage = (ImagePageView)currentView;
    imagePage.endEditing() ;
    // Burning writes the markup into the image, reselects the page, drops the edit state and
    // regenerates the cached thumbnail through loadThumbnail(true). Otherwise the layer is saved
    // and the history cleared.
    if (burnMode) {            
        imagePage.burnLayer();
        imagePage.onPageSelected() ;
        discardEdits() ;  
        FileManager.FileItem item = pages.get(adapter.getCurrentPosition()) ;
        currentView.loadThumbnail(true);
        }
    else {
        imagePage.saveLayer();
        GraphicLayer.commandManager.clearUndo();
        GraphicLayer.commandManager.clearRedo();
    }        
}

/**
 * Confirm saves and cancel discards; either way the activity then finishes.
 */
private final MainActivity.DialogCallback saveAndExitListener = new MainActivity.DialogCallback() {
@Override
public void onConfirm() {
    finishEdit(true);
    finish();
}
@Override
public void onCancel() {
    discardEdits() ;
    finish();
}
};

/**
 * Like saveAndExitListener, but the browser stays open after saving or discarding.
 */
private final MainActivity.DialogCallback saveListener = new MainActivity.DialogCallback() {
@Override
public void onConfirm() {
    finishEdit(false);	
}
@Override
public void onCancel() {
    discardEdits() ;
}
};

private final View.OnClickListener returnListener = new View.OnClickListener() {
@Override
public void onClick(View v) {        
    // Edit controls are hidden before the check. The activity closes at once when nothing is
    // unsaved; otherwise it closes only from the dialog's callbacks.
    editMode = false ;
    measureButton.setVisibility(View.VISIBLE);
    confirmButton.setVisibility(View.GONE) ;
    toolButtonView.setVisibility(View.GONE);
    burnButton.setVisibility(View.GONE);            
    if (currentView.hasUnsavedChanges()) {
        MainActivity.showEditDialog(v.getContext(),
            v.getContext().getResources().getString(R.string.str_warn),
            v.getContext().getString(R.string.str_alert_save),
            null,
            null,
            saveAndExitListener);            
    } else {
        finish();
    }	        
}
};

// 进入标注模式，显示标注工具栏
private final View.OnClickListener measureListener = new View.OnClickListener() {
@Override
public void onClick(View v) {
    boolean isSelected = !v.isSelected() ;
    v.setSelected(isSelected);
    editMode = true ;
updateToolbar () ;
    ImagePageView imagePage = (ImagePageView)currentView;

    // The page's graphic layer is bound both to the tool buttons and to the property panel, so
    // tool edits and property changes act on the same layer.
    toolButtonView.attachLayer(imagePage.getGraphicLayer(), null);
    propPanel.setGraphicLayer(imagePage.getGraphicLayer());
    propPanel.refreshUi() ;        
    if (imagePage != null) imagePage.setMeasureMode(editMode) ;
}
};

private final View.OnClickListener propListener = new View.OnClickListener() {
@Override
public void onClick(View v) {
    FragmentTransaction transaction ;
    // The button's activated state mirrors the panel: activating shows it, deactivating hides it.
    if (v.isActivated()) {
        v.setActivated(false) ;
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(propPanel);            
        }
    else {
        v.setActivated(true) ;
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.show(propPanel);            
        }
    transaction.commit() ;        
}
};

/**
 * Shows either the edit controls or the browse controls to match editMode and tells the current
 * page; currentView must be set.
 */
private void updateToolbar () {
if (editMode) {
    measureButton.setVisibility(View.GONE) ;
    confirmButton.setVisibility(View.VISIBLE) ;
    toolButtonView.setVisibility(View.VISIBLE) ;
    burnButton.setVisibility(View.VISIBLE) ;
    currentView.setEdit(true) ;
}
else {
    measureButton.setVisibility(View.VISIBLE) ;
    confirmButton.setVisibility(View.GONE) ;
    toolButtonView.setVisibility(View.GONE) ;
    burnButton.setVisibility(View.GONE) ;
    currentView.setEdit(false) ;
    // Leaving edit mode also hides an open property panel and deactivates its button, so the
    // button's activated state keeps matching the panel.
    if (!propPanel.isHidden()) {
        propButton.setActivated(false) ;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(propPanel);
        transaction.commit() ;            
        }
    }
}

private final View.OnClickListener burnListener = new View.OnClickListener() {
@Override
public void onClick(View v) {
    // Each press flips the mode; the icon and a short toast show which mode is now chosen.
    burnMode = !burnMode ;
    if (burnMode) {
        burnButton.setImageResource(R.drawable.measure_burn);
        Toast.makeText(BrowserActivity.this, R.string.str_measure_burn , Toast.LENGTH_SHORT).show();
        }
    else {
        burnButton.setImageResource(R.drawable.measure_layer);
        Toast.makeText(BrowserActivity.this, R.string.str_measure_layer , Toast.LENGTH_SHORT).show();
        }
    }
};

private final View.OnClickListener confirmListener = new View.OnClickListener() {
@Override
public void onClick(View v) {
    // Edit mode ends before the unsaved check. If changes are unsaved, saveListener saves or
    // discards them, and the activity stays open.
    editMode = false ;
    updateToolbar () ;
    // 如果有改变，询问是否保存
    if (currentView.hasUnsavedChanges()) {
        MainActivity.showEditDialog(v.getContext(),
            v.getContext().getResources().getString(R.string.str_warn),
            v.getContext().getString(R.string.str_alert_save),
            null,
            null,
            saveListener);            
        }
    
    // The history is cleared whether or not a dialog was shown.
    GraphicLayer.commandManager.clearUndo();
    GraphicLayer.commandManager.clearRedo();
}
};

/**
 * ask the current page to discard changes
 */
private void discardEdits() {
    // When no page is current, only the history is cleared; otherwise the cast assumes the current
    // page is an ImagePageView.
    if (currentView != null) {
        ImagePageView imagePage = (ImagePageView)currentView;
        imagePage.discardChanges() ;
        }
    GraphicLayer.commandManager.clearUndo();
    GraphicLayer.commandManager.clearRedo();
}

@Override
protected void onDestroy() {
    // The pages the pager still holds are released with the browser, as the adapter releases those
    // the pager drops.
    for (int i = 0; i < pager.getChildCount(); i++)
        ((ThumbnailView) pager.getChildAt(i)).release();
    super.onDestroy();
}

@Override
public boolean onTouchEvent(MotionEvent event) {
    // The pinch detector gets only multi-pointer events, while the gesture detector gets every
    // event that reaches the activity.
    if (event.getPointerCount() > 1) {
        scaleDetector.onTouchEvent(event);
    }
    gestureDetector.onTouchEvent(event);
    return super.onTouchEvent(event);
}

@Override
public boolean onScale(ScaleGestureDetector detector) {
    float scale = detector.getScaleFactor(); 
    float px = detector.getFocusX(), py = detector.getFocusY();
    // The factor is the change since the previous scale event, applied about the pinch centre.
    currentView.onScale(scale, px, py) ;
    return true;
}

@Override
public boolean onScaleBegin(ScaleGestureDetector detector) {
    // Returning true lets the detector go on reporting onScale for this pinch.
    return true;
}

@Override
public void onScaleEnd(ScaleGestureDetector detector) {
}
}
