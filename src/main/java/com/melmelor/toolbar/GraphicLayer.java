/*
 * Draws measurement and annotation shapes over a camera image and turns touches into selecting,
 * dragging and editing them. Shapes live in graphicList and are drawn in list order through one
 * view matrix, with the focus and floating shapes drawn after them. Touch points are mapped back
 * through the inverse matrix and limited to image bounds computed from the camera and screen
 * sizes. Adds, deletes, clears, drags of selected shapes, colour, thickness and edit starts all go
 * through a static CommandManager, which undo and redo replay. Calibration scale and unit come
 * from a preference-backed store and are copied into every shape so its label can show them.
 */
package com.melmelor.toolbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.melmelor.MainActivity;
import com.melmelor.file.AnnotationExporter;
import com.melmelor.graphic.Annotation;
import com.melmelor.graphic.ArrowGraphic;
import com.melmelor.graphic.BaseShape;
import com.melmelor.graphic.CalibrationGraphic;
import com.melmelor.graphic.CircleShape;
import com.melmelor.graphic.CornerShape;
import com.melmelor.graphic.DotShape;
import com.melmelor.graphic.DoubleLineGraphic;
import com.melmelor.graphic.GraphicFactory;
import com.melmelor.graphic.LineGraphic;
import com.melmelor.graphic.PolygonGraphic;
import com.melmelor.graphic.ScaleBarGraphic;
import com.melmelor.graphic.TextGraphic;
import com.melmelor.graphic.command.AddCommand;
import com.melmelor.graphic.command.BeginEditCommand;
import com.melmelor.graphic.command.ClearCommand;
import com.melmelor.graphic.command.CommandManager;
import com.melmelor.graphic.command.DeleteCommand;
import com.melmelor.graphic.command.MoveCommand;
import com.melmelor.graphic.command.SetColorCommand;
import com.melmelor.graphic.command.SetThicknessCommand;
import com.melmelor.toupview.GraphicType;
import com.melmelor.toupview.LineColor;
import com.melmelor.toupview.LineThickness;
import com.melmelor.toupview.popWindow.Calibration;

import java.util.ArrayList;
import java.util.List;

public class GraphicLayer extends View {
    /**
     * Static, so every GraphicLayer instance shares one undo/redo history and one callback.
     */
    public static CommandManager commandManager = new CommandManager();
    public static String[] units = {"pixels", "nm", "µm", "mm", "cm", "m", "inch"};
    /**
     * Later entries are drawn over earlier ones. Touch selection searches from the end and moves a
     * newly hit shape to the end. setGraphicList replaces this list outright.
     */
    private List<BaseShape> graphicList;
    /**
     * Copies taken by backupGraphics and setGraphicList. refreshGraphics rebuilds graphicList from
     * fresh copies of these.
     */
    private final List<BaseShape> graphicBackup;
    private final GraphicFactory graphicFactory;
    /**
     * The selected shape that the colour, thickness, delete and edit commands act on. It may be
     * the same object as floatingGraphic.
     */
    private BaseShape currentGraphic;
    /**
     * Set by selectGraphic. It is drawn and hit-tested but is not a member of graphicList.
     */
    private BaseShape floatingGraphic;
    /**
     * While non-null, dispatchTouchEvent gives every touch to this shape alone and addGraphic
     * refuses new shapes.
     */
    private BaseShape focusGraphic;
    /**
     * Created on the first move past touch slop and executed on ACTION_UP, so a whole drag becomes
     * one command.
     */
    private MoveCommand dragCommand;
    private GestureDetector gestureDetector;
    /**
     * Image rectangle in layer coordinates, set by updateBounds. It stays all zero until valid
     * sizes arrive. Touches outside it are ignored, and each shape receives it.
     */
    private float boundLeft;
    private float boundRight;
    private float boundTop;
    private float boundBottom;
    /**
     * Drawing uses this transform, and touch mapping uses its inverse.
     */
    private final Matrix matrix;
    public volatile CalibrationStore calibrationStore;
    /**
     * Image-to-screen size factor from setImageSize, passed to new, focused and selected shapes.
     */
    public volatile float scale;
    private AnnotationExporter.ExportState layerInfo;
    /**
     * Receives an empty message after every draw.
     */
    private Handler toolbarHandler;

    private float touchSlop;
    private PointF touchDownPoint;

    public GraphicLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        graphicList = new ArrayList<>();
        graphicBackup = new ArrayList<>();
        graphicFactory = new GraphicFactory(context);
        matrix = new Matrix();
        boundLeft = 0;
        boundRight = 0;
        boundTop = 0;
        boundBottom = 0;
        currentGraphic = null;
        floatingGraphic = null;
        focusGraphic = null;
        dragCommand = null;
        scale = 1;
        layerInfo = new AnnotationExporter.ExportState();
        toolbarHandler = null;
        touchSlop = 0;
        touchDownPoint = new PointF(0, 0);

        SharedPreferences preferences = context.getSharedPreferences("calibration_items", Context.MODE_PRIVATE);

        // The detector and touch slop are set up here so they exist before the first touch.
        initGesture();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);

        // The store must exist before getLayerInfoFromCalibrationData reads its current entry.
        this.calibrationStore = new CalibrationStore(preferences);
        this.getLayerInfoFromCalibrationData();
    }

    private void updateBounds(int cameraWidth, int cameraHeight) {
        // A zero size would divide by zero below, so the old bounds are kept.
        if (cameraHeight == 0 || cameraWidth == 0 || MainActivity.screenLongSide == 0 || MainActivity.screenShortSide == 0) {
            // Invalid dimensions, skip calculation
            return;
        }

        float imageRatio = (float) cameraWidth / cameraHeight;
        float screenRatio = (float) MainActivity.screenLongSide / MainActivity.screenShortSide;

        float scaleFactorX = 1.0f;
        float scaleFactorY = 1.0f;

        // The side with the larger ratio fills the screen, and the other axis shrinks. Example: a
        // 1920x1080 camera on a 2400x1080 screen gives ratios 1.78 and 2.22, so this takes the
        // else branch with X factor 0.8. The bounds become left 240, right 2160, top 0 and bottom
        // 1080.
        if (imageRatio > screenRatio) {
            // Image is wider than the screen
            scaleFactorX = 1.0f;
            scaleFactorY = (screenRatio * scaleFactorX) / imageRatio;
        } else {
            // Image is taller than the screen
            scaleFactorY = 1.0f;
            scaleFactorX = (imageRatio * scaleFactorY) / screenRatio;
        }

        // Center the image
        boundLeft = (1.0f - scaleFactorX) / 2.0f * MainActivity.screenLongSide;
        boundRight = (1.0f + scaleFactorX) / 2.0f * MainActivity.screenLongSide;
        boundTop = (1.0f - scaleFactorY) / 2.0f * MainActivity.screenShortSide;
        boundBottom = (1.0f + scaleFactorY) / 2.0f * MainActivity.screenShortSide;
    }

    private void moveCurrentGraphic(float x, float y) {
        // Dot shapes receive the tap position, polygons only redraw, and every other type returns
        // without a redraw.
        if (currentGraphic instanceof DotShape) {
            ((DotShape) currentGraphic).handleTap(x, y);
        } else if (!(currentGraphic instanceof PolygonGraphic)) {
            return;
        }
        this.postInvalidate();
    }

    private void initGesture() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // getSelectedType returns TEXT only when currentGraphic is non-null and selected.
                // A hit opens the edit dialog and returns true, so onTouchEvent stops there.
                if (GraphicLayer.this.getSelectedType() == GraphicType.TYPE_TEXT) {
                    float[] xy = {e.getX(), e.getY()};
                    GraphicLayer.this.mapToLocal(xy);
                    float x = xy[0];
                    float y = xy[1];
                    if (GraphicLayer.this.currentGraphic.contains(x, y)) {
                        ((TextGraphic) GraphicLayer.this.currentGraphic).showEditDialog(GraphicLayer.this.getContext());
                        e.setAction(MotionEvent.ACTION_CANCEL);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * s replaces the scale instead of multiplying it, and any other matrix entries are kept.
     * Example: s 2 and point (0,0) on a 1000x800 view give translations -500 and -400, which
     * scales about the view centre; s 1 with point (0,0) gives zero translation.
     */
    public void zoomAt(float s, PointF point) {
        float[] array = new float[9];
        matrix.getValues(array);
        array[Matrix.MSCALE_X] = s;
        array[Matrix.MSCALE_Y] = s;
        array[Matrix.MTRANS_X] = (point.x + (1.0F - s)) * (this.getWidth() / 2f);
        array[Matrix.MTRANS_Y] = (1 - s - point.y) * (this.getHeight() / 2f);
        matrix.setValues(array);
        this.postInvalidate();
    }

    /**
     * Drops the current list and selection. Each copy is deselected and given the current bounds,
     * and a scale bar among them becomes the factory's scale bar.
     */
    public void refreshGraphics() {
        this.graphicList.clear();
        this.currentGraphic = null;
        for (BaseShape gd : graphicBackup) {
            graphicList.add(gd.copy());
        }
        for (BaseShape gd : this.graphicList) {
            if (gd instanceof ScaleBarGraphic) {
                if (this.graphicFactory != null) {
                    this.graphicFactory.scaleBar = (ScaleBarGraphic) gd;
                }
            }
            gd.setSelected(false);
            gd.setBounds(boundLeft, boundRight, boundTop, boundBottom);
        }

        this.postInvalidate();
    }

    public void deselect() {
        if (this.currentGraphic != null) {
            this.currentGraphic.setSelected(false);
            this.currentGraphic = null;
        }
    }

    /**
     * Example: a 1920x1080 image on a 2400x1080 screen gives factors 0.8 and 1.0, so scale is 1.0.
     * With max 3840 it is multiplied by 3840/1920 to reach 2.0, and max 0 leaves it at 1.0.
     */
    public void setImageSize(int width, int height, int max) {
        float widthScale = width / (float) MainActivity.screenLongSide;
        float heightScale = height / (float) MainActivity.screenShortSide;
        scale = Math.max(widthScale, heightScale) * (max == 0 ? 1.0f : max / (float) width);
        updateBounds(width, height);
        if (this.focusGraphic != null) {
            this.focusGraphic.setScale(scale);
            this.postInvalidate();
        }
    }

    public void backupGraphics() {
        this.graphicBackup.clear();
        for (BaseShape gd : graphicList) {
            graphicBackup.add(gd.copy());
        }
    }

    /**
     * Pushes the current calibration scale and unit into every shape and rebuilds each label.
     */
    public void applyLayerInfo() {
        for (BaseShape gd : this.graphicList) {
            gd.calibrationScale = this.layerInfo.getScale();
            gd.unit = this.layerInfo.getUnit();
            gd.updateLabel();
        }

        this.postInvalidate();
    }

    public void persistCalibration() {
        this.calibrationStore.save();
    }
    /**
     * With no selection, the toolbar gets the default colour; getLineThickness likewise defaults
     * to medium.
     */
    public LineColor getLineColor() {
        if (this.currentGraphic == null) {
            return LineColor.COLOR_LINE1;
        }
        return this.currentGraphic.getColor();
    }

    public LineThickness getLineThickness() {
        if (this.currentGraphic == null) {
            return LineThickness.THICKNESS_M;
        }
        return this.currentGraphic.getThickness();
    }

    /** Whether the selected shape shows its info label. */
    public boolean isInfoShown() {
        return this.currentGraphic != null && this.currentGraphic.isLabelVisible();
    }

    public boolean isEditing() {
        if (this.currentGraphic == null) {
            return false;
        }
        return this.currentGraphic.isEditing();
    }

    public void undo() {
        commandManager.undo();
        this.postInvalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While a focus shape is set, super is never called, so onTouchEvent and the gesture
        // detector do not run.
        if (focusGraphic == null) {
            return super.dispatchTouchEvent(event);
        }
        float[] xy = {event.getX(), event.getY()};
        mapToLocal(xy);
        float x = xy[0];
        float y = xy[1];
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (focusGraphic.contains(x, y)) {
                    focusGraphic.setMoving(true);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (focusGraphic.isMoving()) {
                    focusGraphic.move(x, y);
                    postInvalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (focusGraphic.isMoving()) {
                    focusGraphic.endMove();
                    return true;
                }
                break;
            default:
                break;
        }

        // Touches the focus shape does not handle return false and are not passed on.
        return false;
    }

    public void redo() {
        commandManager.redo();
        this.postInvalidate();
    }

    @SuppressLint("HandlerLeak")
    public boolean addGraphic(GraphicType type) {
        // No shapes are added while a focus shape is active. Any selection is cleared before the
        // new shape is created.
        if (focusGraphic != null) {
            return false;
        }
        if (this.currentGraphic != null) {
            this.currentGraphic.setSelected(false);
            this.currentGraphic = null;
        }
        BaseShape graphic = graphicFactory.create(type, this.scale);
        if (graphic == null) {
            return false;
        }

        graphic.setBounds(boundLeft, boundRight, boundTop, boundBottom);
        this.currentGraphic = graphic;
        if (currentGraphic instanceof TextGraphic) {
            ((TextGraphic) currentGraphic).setHandler(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    GraphicLayer.this.postInvalidate();
                }
            });
        }
        // Only one scale bar: if it is already present, just select it
        if (currentGraphic instanceof ScaleBarGraphic) {
            for (BaseShape g : graphicList) {
                // In this case the new shape stays in currentGraphic and is selected, but it is
                // never added to the list, and the method returns false.
                if (g.equals(currentGraphic)) {
                    currentGraphic.setSelected(true);
                    postInvalidate();
                    return false;
                }
            }
        }
        // New shapes take the current calibration so their labels are correct from the start.
        this.currentGraphic.unit = this.layerInfo.getUnit();
        this.currentGraphic.calibrationScale = this.layerInfo.getScale();
        commandManager.execute(new AddCommand(this.currentGraphic, this.graphicList));
        this.postInvalidate();
        return true;
    }

    public float getBoundBottom() {
        return this.boundBottom;
    }

    public float getBoundLeft() {
        return this.boundLeft;
    }

    public float getBoundRight() {
        return this.boundRight;
    }

    public float getBoundTop() {
        return this.boundTop;
    }

    public List<BaseShape> getGraphicList() {
        return graphicList;
    }

    public void getLayerInfoFromCalibrationData() {
        // Copies the store's current scale and unit into layerInfo; callers must then call
        // applyLayerInfo to update the existing shapes.
        Calibration item = this.calibrationStore.current();
        this.layerInfo.setScale(item.scale);
        this.layerInfo.setUnit(item.unit);
    }

    /**
     * Returns a copy, so callers may change the array without touching the matrix.
     */
    public float[] getMatrixValues() {
        float[] values = new float[9];
        this.matrix.getValues(values);
        return values;
    }

    public double getScale() {
        return this.layerInfo.getScale();
    }

    public int getUnit() {
        return this.layerInfo.getUnit();
    }

    /**
     * The previous selection is cleared so commands cannot act on it while the focus shape takes
     * the touches.
     */
    public void setFocusGraphic(BaseShape graphic) {
        if (this.currentGraphic != null) {
            this.currentGraphic.setSelected(false);
            this.currentGraphic = null;
        }

        this.focusGraphic = graphic;
        graphic.setScale(this.scale);
        this.postInvalidate();
    }

    /**
     * The shape becomes both the floating and the selected shape, with any earlier selection
     * cleared. It always returns true.
     */
    public boolean selectGraphic(BaseShape graphic) {
        this.floatingGraphic = graphic;
        if (this.currentGraphic != null) {
            this.currentGraphic.setSelected(false);
        }
        this.currentGraphic = this.floatingGraphic;
        graphic.setScale(this.scale);
        this.currentGraphic.setSelected(true);
        this.postInvalidate();
        return true;
    }

    /**
     * Only calibration and rectangle types are built; any other type returns null. The returned
     * shape is not added to graphicList.
     */
    public BaseShape createGraphic(GraphicType type, Handler handler) {
        BaseShape graphic = null;
        switch (type) {
            case TYPE_CALIBRATION:
                graphic = this.graphicFactory.create(type, this.scale);
                graphic.setBounds(this.boundLeft, this.boundRight, this.boundTop, this.boundBottom);
                break;
            case TYPE_RECTANGLE:
                graphic = graphicFactory.create(type, this.scale);
                graphic.setBounds(this.boundLeft, this.boundRight, this.boundTop, this.boundBottom);
                break;
            default:
                break;
        }
        if (graphic != null) {
            graphic.unit = this.layerInfo.getUnit();
            graphic.calibrationScale = this.layerInfo.getScale();
        }
        return graphic;
    }

    public Annotation createLabel(String text, LineColor colorId) {
        // Depends on the rectangle type producing an Annotation; getSelectedType maps Annotation
        // to TYPE_RECTANGLE as well.
        Annotation label = (Annotation) createGraphic(GraphicType.TYPE_RECTANGLE, null);
        label.setLineColor(colorId);
        label.setText(text);
        return label;
    }

    public void clearAll() {
        // The selection is dropped before the list is cleared through the command manager.
        this.currentGraphic = null;
        commandManager.execute(new ClearCommand(null, this.graphicList));
        this.postInvalidate();
    }

    public void deleteSelected() {
        if (this.currentGraphic != null) {
            commandManager.execute(new DeleteCommand(this.currentGraphic, this.graphicList));
            this.currentGraphic = null;
            this.postInvalidate();
        }
    }

    /**
     * Orientation 0 mirrors x about the centre of the bounds, 1 mirrors y, and any other value
     * does nothing. Example: bounds 240 to 2160 send x 300 to -300 + 2400 = 2100.
     */
    public void flip(int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case 0:
                matrix.setValues(new float[]{
                        -1, 0, (boundLeft + boundRight),
                        0, 1, 0,
                        0, 0, 1
                });
                break;
            case 1:
                matrix.setValues(new float[]{
                        1, 0, 0,
                        0, -1, (boundTop + boundBottom),
                        0, 0, 1
                });
                break;
            default:
                return;
        }
        for (BaseShape g : this.graphicList) {
            g.transform(matrix);
        }
        this.postInvalidate();
    }

    public GraphicType getSelectedType() {
        if (this.focusGraphic != null) {
            return GraphicType.TYPE_FOUCSGRAPHIC;
        }
        // Shapes that are not selected count as no selection. The instanceof checks below run in
        // order and the first match wins, so reordering them can change the result for a shape
        // that is an instance of more than one listed class.
        if ((this.currentGraphic == null) || (!this.currentGraphic.isSelected())) {
            return GraphicType.TYPE_NONE;
        }
        if (this.currentGraphic instanceof LineGraphic) {
            return GraphicType.TYPE_LINE;
        }
        if (this.currentGraphic instanceof DoubleLineGraphic) {
            return GraphicType.TYPE_DOUBLELINE;
        }
        if (this.currentGraphic instanceof ArrowGraphic) {
            return GraphicType.TYPE_ARROWLINE;
        }
        if (this.currentGraphic instanceof Annotation) {
            return GraphicType.TYPE_RECTANGLE;
        }
        if (this.currentGraphic instanceof CircleShape) {
            return GraphicType.TYPE_CIRCLE;
        }
        if (this.currentGraphic instanceof TextGraphic) {
            return GraphicType.TYPE_TEXT;
        }
        if (this.currentGraphic instanceof ScaleBarGraphic) {
            return GraphicType.TYPE_SCALEBAR;
        }
        if (this.currentGraphic instanceof CalibrationGraphic) {
            return GraphicType.TYPE_CALIBRATION;
        }
        if (this.currentGraphic instanceof DotShape) {
            return GraphicType.TYPE_DOT;
        }
        if (this.currentGraphic instanceof CornerShape) {
            return GraphicType.TYPE_CORNER;
        }
        if (this.currentGraphic instanceof PolygonGraphic) {
            return GraphicType.TYPE_POLYGON;
        } else
            return GraphicType.TYPE_NONE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Everything inside save/restore is drawn through the zoom matrix. The focus and floating
        // shapes come last, so they are drawn over the list.
        canvas.setMatrix(matrix);
        for (int i = 0; i < this.graphicList.size(); ++i) {
            graphicList.get(i).draw(canvas);
        }
        if (this.focusGraphic != null) {
            this.focusGraphic.draw(canvas);
        }
        if (this.floatingGraphic != null) {
            this.floatingGraphic.draw(canvas);
        }
        canvas.restore();
        if (this.toolbarHandler != null)
            this.toolbarHandler.sendEmptyMessage(0);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float[] xy = {event.getX(), event.getY()};
        mapToLocal(xy);
        float x = xy[0];
        float y = xy[1];
        // Touches outside the image bounds, or on a non-clickable layer, return false before any
        // gesture handling.
        if (x < boundLeft || x > boundRight || y < boundTop || y > boundBottom || !isClickable()) {
            return false;
        }
        // A consumed double tap ends handling here.
        boolean result = this.gestureDetector.onTouchEvent(event);
        if (result) {
            return result;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.touchDownPoint.set(event.getX(), event.getY());
                // The floating shape is tested first. A hit selects it and falls through to the
                // final redraw and true.
                if (this.floatingGraphic != null) {
                    if (this.floatingGraphic.contains(x, y)) {
                        if (this.currentGraphic != floatingGraphic) {
                            if (this.currentGraphic != null) {
                                this.currentGraphic.setSelected(false);
                            }
                            this.currentGraphic = this.floatingGraphic;
                            this.currentGraphic.setSelected(true);
                        }
                        break;
                    }
                }
                // Topmost graphic first; a newly hit graphic is moved to the top
                for (int i = this.graphicList.size() - 1; i >= 0; --i) {
                    // If the selected shape is reached but missed, the loop goes on to check the
                    // shapes below it.
                    if (graphicList.get(i) == this.currentGraphic) {
                        this.currentGraphic.setSelected(true);
                        boolean isPointEvent = this.currentGraphic.hitsControlPoint(x, y);
                        this.currentGraphic.setControlPointSelected(isPointEvent);
                        if (this.currentGraphic.contains(x, y) || isPointEvent) {
                            this.moveCurrentGraphic(x, y);
                            return true;
                        }
                    } else if (this.graphicList.get(i).contains(x, y)) {
                        if (this.currentGraphic != null) {
                            this.currentGraphic.setSelected(false);
                        }
                        this.graphicList.get(i).setSelected(true);
                        this.currentGraphic = this.graphicList.get(i);
                        this.currentGraphic.setControlPointSelected(this.currentGraphic.hitsControlPoint(x, y));
                        // The hit shape moves to the end of the list, so it draws on top and is
                        // found first next time.
                        this.graphicList.remove(i);
                        this.graphicList.add(this.currentGraphic);
                        this.postInvalidate();
                        return true;
                    }
                }
                // Nothing was hit, so the detector's false is returned and the selection stays as
                // it was.
                return result;
            default:
                return result;
            case MotionEvent.ACTION_MOVE:
                // Moves within touch slop of the down point are not treated as drags.
                if (Math.abs(event.getX() - this.touchDownPoint.x) >= this.touchSlop || Math.abs(event.getY() - this.touchDownPoint.y) >= this.touchSlop) {
                    if (this.currentGraphic != null) {
                        // A command records the drag only once per drag, and never for the
                        // floating shape or a calibration shape.
                        if (this.currentGraphic != this.floatingGraphic && !this.currentGraphic.isMoving() && this.currentGraphic.getType() != GraphicType.TYPE_CALIBRATION) {
                            this.dragCommand = new MoveCommand(this.currentGraphic);
                        }
                        this.currentGraphic.setMoving(true);
                        this.currentGraphic.move(x, y);
                        this.currentGraphic.setTapped(false);
                    } else {
                        return result;
                    }
                } else {
                    return result;
                }
                break;
            case MotionEvent.ACTION_UP:
                // The command is committed before execution so that the end state is saved with
                // it.
                if (this.dragCommand != null) {
                    this.dragCommand.commit();
                    commandManager.execute(this.dragCommand);
                    this.dragCommand = null;
                }
                if (this.currentGraphic != null) {
                    this.currentGraphic.endMove();
                } else {
                    return result;
                }
                break;
        }
        this.postInvalidate();
        return true;
    }

    public void clearSelection() {
        if (this.currentGraphic != null) {
            this.currentGraphic.setSelected(false);
            this.currentGraphic = null;
            this.postInvalidate();
        }
    }

    /**
     * Maps the point array in place and returns that same array. If the matrix cannot be inverted,
     * temp stays the identity and the point is left unchanged.
     */
    public float[] mapToLocal(float[] point) {
        Matrix temp = new Matrix();
        matrix.invert(temp);
        temp.mapPoints(point);
        return point;
    }

    /**
     * Returns the shape's editing state after the edit command has run.
     */
    public boolean startEditing() {
        if (this.currentGraphic == null) {
            return false;
        }
        commandManager.execute(new BeginEditCommand(this.currentGraphic));
        this.postInvalidate();
        return this.currentGraphic.isEditing();
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
    }

    public void setLayerInfo(AnnotationExporter.ExportState exportState) {
        // Stores the given object itself, then pushes its values into every shape.
        this.layerInfo = exportState;
        this.applyLayerInfo();
    }

    public void setGraphicList(List<BaseShape> graphicList) {
        // The list is kept by reference. Each shape is deselected and given the current bounds,
        // and the backup is taken from it so refreshGraphics can later return to this state.
        this.graphicList = graphicList;
        for (BaseShape g : this.graphicList) {
            if (g instanceof ScaleBarGraphic) {
                if (this.graphicFactory != null) {
                    this.graphicFactory.scaleBar = (ScaleBarGraphic) g;
                }
            }
            g.setSelected(false);
            g.setBounds(boundLeft, boundRight, boundTop, boundBottom);
        }
        this.graphicBackup.clear();
        for (BaseShape gd : this.graphicList) {
            graphicBackup.add(gd.copy());
        }

        this.applyLayerInfo();
        this.postInvalidate();
    }

    public void setOnCommandCallBack(CommandManager.CommandCallback callBack) {
        commandManager.setCallback(callBack);
    }

    public void setToolbarHandler(Handler handler) {
        this.toolbarHandler = handler;
    }

    public void setLineColor(LineColor colorId) {
        if (this.currentGraphic != null) {
            commandManager.execute(new SetColorCommand(this.currentGraphic, colorId));
            this.postInvalidate();
        }
    }

    public void setLineThickness(LineThickness thicknessId) {
        if (this.currentGraphic != null) {
            commandManager.execute(new SetThicknessCommand(this.currentGraphic, thicknessId));
            this.postInvalidate();
        }
    }

    public void reloadGraphics() {
        // The factory is reloaded first, so the labels rebuilt below can use what it reloads.
        this.graphicFactory.reload();
        for (BaseShape g : this.graphicList) {
            g.updateLabel();
        }
        this.postInvalidate();
    }

    public void clearFocusGraphic() {
        this.focusGraphic = null;
        this.postInvalidate();
    }

    public boolean clearFloatingGraphic() {
        // The selection is cleared only if it is the floating shape. This method always returns
        // true.
        if (this.currentGraphic != null) {
            if (this.currentGraphic == this.floatingGraphic) {
                this.currentGraphic.setSelected(false);
                this.currentGraphic = null;
            }
        }
        this.floatingGraphic = null;
        this.postInvalidate();
        return true;
    }

    public void resetMatrix() {
        // Only scale and translation are reset; the other matrix entries are kept.
        float[] values = getMatrixValues();
        values[Matrix.MTRANS_X] = 0;
        values[Matrix.MTRANS_Y] = 0;
        values[Matrix.MSCALE_X] = 1;
        values[Matrix.MSCALE_Y] = 1;
        this.matrix.setValues(values);
        this.postInvalidate();
    }
}
