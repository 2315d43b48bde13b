/*
 * A RelativeLayout that inflates a column of tool buttons and forwards their clicks to a
 * GraphicLayer. Shape buttons add a graphic of a fixed type, and undo, redo and delete call the
 * matching layer method. attachLayer must run before any click or refreshState call, because both
 * use layer without a check. The layer receives a Handler whose messages trigger refreshState.
 * refreshState reads the layer's selected type and the shared static GraphicLayer.commandManager
 * to show, hide or enable the prop, delete, undo and redo buttons. An optional panelPropHandler is
 * told when editing turns on or off.
 */
package com.melmelor.toolbar;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.optika.mobileview.R;
import com.melmelor.MainActivity;
import com.melmelor.graphic.command.CommandManager;
import com.melmelor.toupview.GraphicType;

public class ToolButtonView extends RelativeLayout{

    /**
     * Stays null until attachLayer sets it.
     */
    private GraphicLayer layer = null;
    private ImageButton propButton, deleteButton, undoButton, redoButton, dotButton, polygonButton, cornerButton, scaleBarButton;
    private ImageButton lineButton, doubleLineButton, arrowLineButton, rectangleButton, circleButton, textButton,
        calibrationButton;

    /**
     * Receives message 1 when editing is enabled and 0 when it is disabled. It may stay null, and
     * then setEditEnabled sends nothing.
     */
    private Handler panelPropHandler;

    public ToolButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.tool_button_view, this, true);
        dotButton = (ImageButton) findViewById(R.id.btn_dot);
        lineButton = (ImageButton) findViewById(R.id.btn_line);
        doubleLineButton = (ImageButton) findViewById(R.id.btn_doubleline);
        arrowLineButton = (ImageButton) findViewById(R.id.btn_arrowline);
        cornerButton = (ImageButton) findViewById(R.id.btn_corner);
        rectangleButton = (ImageButton) findViewById(R.id.btn_rectangle);
        polygonButton = (ImageButton) findViewById(R.id.btn_polygon);
        circleButton = (ImageButton) findViewById(R.id.btn_circle);
        textButton = (ImageButton) findViewById(R.id.btn_text);
        scaleBarButton = (ImageButton) findViewById(R.id.btn_scalebar);
        calibrationButton = (ImageButton) findViewById(R.id.btn_calibration);
        propButton = (ImageButton) findViewById(R.id.btn_prop);
        undoButton = (ImageButton) findViewById(R.id.btn_undo);
        redoButton = (ImageButton) findViewById(R.id.btn_redo);
        deleteButton = (ImageButton) findViewById(R.id.btn_delete);
        // The listener fields are instance initializers, which run before the constructor body, so
        // they are already set when this runs from the constructor.
        bindListeners(); // 事件
    }

    private void bindListeners() {
        dotButton.setOnClickListener(typeClickListener);
        polygonButton.setOnClickListener(typeClickListener);
        cornerButton.setOnClickListener(typeClickListener);
        scaleBarButton.setOnClickListener(typeClickListener);

        lineButton.setOnClickListener(typeClickListener);
        doubleLineButton.setOnClickListener(typeClickListener);
        arrowLineButton.setOnClickListener(typeClickListener);

        rectangleButton.setOnClickListener(typeClickListener);
        circleButton.setOnClickListener(typeClickListener);
        textButton.setOnClickListener(typeClickListener);

        undoButton.setOnClickListener(undoClickListener);
        redoButton.setOnClickListener(redoClickListener);
        deleteButton.setOnClickListener(deleteClickListener);
        deleteButton.setOnLongClickListener(deleteLongClickListener);
    }


    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout.
     */
    public void setCalibrationVisible(boolean visible)
    {
        if(null != calibrationButton)
            calibrationButton.setEnabled(visible);
        calibrationButton.setVisibility(visible?VISIBLE:INVISIBLE);
    }

    public void setEditEnabled(boolean value) {
        if(null != panelPropHandler)
            panelPropHandler.sendEmptyMessage(value?1:0);
        // Disabling also clears the prop button's activated state. Enabling leaves that state as
        // it was.
        if(!value)
            propButton.setActivated(false);
        propButton.setEnabled(value);
        deleteButton.setEnabled(value);

    }

    public void setUndoRedoEnabled(boolean undoValue, boolean redoValue) {
        undoButton.setEnabled(undoValue);
        redoButton.setEnabled(redoValue);
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this has to run on a thread
     * that has one, normally the UI thread. Every message the layer sends, whatever its what
     * value, leads to a refreshState call.
     */
    public void attachLayer(GraphicLayer layer, CommandManager.CommandCallback callback) {
        this.layer = layer;
        this.layer.setToolbarHandler(new Handler(){
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                refreshState();
            }
        });

        // Sets the initial undo and redo state from the shared command manager. With no manager
        // yet, both start disabled.
        if(null != GraphicLayer.commandManager){
            undoButton.setEnabled(GraphicLayer.commandManager.canUndo());
            redoButton.setEnabled(GraphicLayer.commandManager.canRedo());
        }else{
            undoButton.setEnabled(false);
            redoButton.setEnabled(false);
        }


        // With no callback supplied, command state changes just toggle the undo and redo buttons
        // here.
        if(null == callback){
            callback = new CommandManager.CommandCallback() {
                @Override
                public void onStateChanged(boolean undoValue, boolean redoValue) {
                    setUndoRedoEnabled(undoValue, redoValue);
                }
            };
        }
        this.layer.setOnCommandCallBack(callback);
    }

    /**
     * Only the four edit buttons are hidden. refreshState shows them again on the next call whose
     * selected type isn't the focus graphic.
     */
    public void hideButtons(){
        propButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        undoButton.setVisibility(View.GONE);
        redoButton.setVisibility(View.GONE);
    }

    /**
     * Worked cases: TYPE_FOUCSGRAPHIC hides the edit buttons and returns; TYPE_NONE shows them
     * with prop and delete disabled; any other type enables prop and delete.
     */
    public void refreshState(){
        GraphicType type = layer.getSelectedType();
        if(type == GraphicType.TYPE_FOUCSGRAPHIC){
            hideButtons();
            return;
        }
        // propButton stands in for all four buttons, since hideButtons always hides them together.
        if(propButton.getVisibility() == View.GONE){
            propButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            undoButton.setVisibility(View.VISIBLE);
            redoButton.setVisibility(View.VISIBLE);
        }

        setEditEnabled(type==GraphicType.TYPE_NONE?false:true);
        setUndoRedoEnabled(GraphicLayer.commandManager.canUndo(), GraphicLayer.commandManager.canRedo());
    }

    /** true shows the whole tool column, false folds the shape buttons away. */
    public void setExpanded(boolean expanded) {
        // Only the ten shape buttons are toggled. The edit buttons and calibrationButton keep
        // their own visibility.
        ImageButton[] shapeButtons = {dotButton, lineButton, doubleLineButton, arrowLineButton, cornerButton,
                rectangleButton, polygonButton, circleButton, textButton, scaleBarButton};
        for (ImageButton b : shapeButtons) b.setVisibility(expanded ? VISIBLE : GONE);
    }

    public void setPanelPropHandler(Handler handler){
         this.panelPropHandler = handler;
    }

    private View.OnClickListener typeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views are matched by identity against the fields. A view outside this chain does
            // nothing.
            if(v == dotButton){
                layer.addGraphic(GraphicType.TYPE_DOT);
            }else if(v == lineButton){
                layer.addGraphic(GraphicType.TYPE_LINE);
            }else if(v == doubleLineButton){
                layer.addGraphic(GraphicType.TYPE_DOUBLELINE);
            }else if(v == arrowLineButton){
                layer.addGraphic(GraphicType.TYPE_ARROWLINE);
            }else if(v == cornerButton){
                layer.addGraphic(GraphicType.TYPE_CORNER);
            }else if(v == rectangleButton){
                layer.addGraphic(GraphicType.TYPE_RECTANGLE);
            }else if(v == polygonButton){
                layer.addGraphic(GraphicType.TYPE_POLYGON);
            }else if(v == circleButton){
                layer.addGraphic(GraphicType.TYPE_CIRCLE);
            }else if(v == textButton){
                layer.addGraphic(GraphicType.TYPE_TEXT);
            }else if(v == scaleBarButton){
                layer.addGraphic(GraphicType.TYPE_SCALEBAR);
            }
        }
    };

    private OnClickListener deleteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            layer.deleteSelected();
        }
    };

    private OnLongClickListener deleteLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Only a confirmed dialog clears the layer, and cancel does nothing.
            MainActivity.DialogCallback callback = new MainActivity.DialogCallback() {
                @Override
                public void onConfirm() {
                    layer.clearAll();
                }
                @Override
                public void onCancel() {

                }
            };
            MainActivity.showEditDialog(v.getContext(), getResources().getString(R.string.str_warn),v.getResources().getString(R.string.str_alert_delete),null,null,callback);
            // Returning true consumes the long press, so the normal click, which deletes only the
            // selected graphic, does not fire as well.
            return true;
        }
    };

    private View.OnClickListener undoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Button enable states are not changed here. They follow through the command callback
            // or the layer's handler message.
            layer.undo();
        }
    };

    private View.OnClickListener redoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            layer.redo();
        }
    };

}
