package com.melmelor.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import com.optika.mobileview.R;
import com.melmelor.MyApp;
import com.melmelor.graphic.BaseShape;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.util.BackgroundExecutor;
import com.melmelor.util.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Image page of the file browser: the picture in a BitmapView with the annotation layer on top,
 * kept in step with its zoom and pan. The shapes come from the file's payload; they are saved
 * back into the payload or burned into the pixels.
 */
public class ImagePageView extends ThumbnailView {
    private final BitmapView bitmapView;
    private final GraphicLayer layer;
    private volatile int picWidth;
    private volatile int picHeight;

    public ImagePageView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.lyt_imagepage, this, true);
        bitmapView = findViewById(R.id.bitmap_view);
        layer = findViewById(R.id.graphic_layer);
        layer.setClickable(false);
    }

    public GraphicLayer getGraphicLayer() {
        return layer;
    }

    /** In measure mode the layer takes touches, so shapes can be added and edited. */
    public void setMeasureMode(boolean measure) {
        layer.setClickable(measure);
        if (!measure) endEditing();
    }

    @Override
    public void setEdit(boolean e) {
        super.setEdit(e);
        if (!e) setMeasureMode(false);
    }

    public void endEditing() {
        layer.deselect();
        layer.postInvalidate();
    }

    public void discardChanges() {
        layer.refreshGraphics();
        layer.applyLayerInfo();
    }

    @Override
    public boolean hasUnsavedChanges() {
        return GraphicLayer.commandManager.canUndo();
    }

    /** Writes the shapes and unit into the file's payload. */
    public void saveLayer() {
        if (picWidth == 0) return;
        File temp = copyToTemp();
        if (temp == null) return;
        AnnotationExporter.writeExif(picWidth, picHeight, picWidth, picHeight, temp.getPath(),
                layer.getGraphicList(), layer.getScale(), layer.getUnit());
        writeBack(temp);
        layer.backupGraphics();
    }

    /** Draws the shapes into the picture's pixels; the layer is left empty. */
    public void burnLayer() {
        Bitmap full = JsonUtils.ThumbnailProvider.decodeBitmap(item, null);
        if (full == null) return;
        Bitmap bitmap = full.copy(Bitmap.Config.ARGB_8888, true);
        File temp = copyToTemp();
        if (temp == null) return;
        AnnotationExporter.saveAnnotatedImage(bitmap, bitmap.getWidth(), bitmap.getHeight(), temp,
                layer.getGraphicList(), layer.getScale(), layer.getUnit());
        writeBack(temp);
        layer.setGraphicList(new ArrayList<BaseShape>());
    }

    /** Reloads the shapes from the file. */
    @Override
    public void onPageSelected() {
        if (picWidth == 0 || item == null) return;
        BackgroundExecutor.execute(this::loadAnnotations);
    }

    /** Runs on the loading thread with the decoded picture. */
    @Override
    public void onDecoded(Object... args) {
        Bitmap bitmap = (Bitmap) args[0];
        if (bitmap == null) return;
        picWidth = bitmap.getWidth();
        picHeight = bitmap.getHeight();
        loadAnnotations();
    }

    private void loadAnnotations() {
        final int w = picWidth, h = picHeight;
        final AnnotationExporter.ExportState state = new AnnotationExporter.ExportState();
        final List<BaseShape> shapes = AnnotationExporter.loadAnnotations(item.getPath(), w, h, state);
        post(() -> {
            layer.setImageSize(w, h, 0);
            layer.setLayerInfo(state);
            layer.setGraphicList(shapes);
        });
    }

    @Override
    public void setThumbnail(Bitmap bmp) {
        bitmapView.setImageBitmap(bmp);
        layer.resetMatrix();
    }

    @Override
    public boolean canToggleBars() {
        return !isEditing();
    }

    @Override
    public void onScale(float scale, float px, float py) {
        bitmapView.zoomBy(scale, px, py);
        syncLayer();
    }

    @Override
    public void onScroll(float dx, float dy) {
        bitmapView.translateBy(dx, dy);
        syncLayer();
    }

    @Override
    public void onDoubleTap() {
        bitmapView.restoreInitialMatrix();
        syncLayer();
    }

    /** True when the picture cannot pan further in the drag direction (dx > 0: finger moves left). */
    @Override
    public boolean handleHorizontalDrag(float dx, MotionEvent event) {
        RectF r = bitmapView.getMatrixRectF();
        return dx > 0 ? r.right <= bitmapView.getWidth() + 1 : r.left >= -1;
    }

    private void syncLayer() {
        if (bitmapView.getWidth() == 0 || bitmapView.getHeight() == 0) return;
        layer.zoomAt(bitmapView.getScale(), bitmapView.getTranslation());
    }

    private File copyToTemp() {
        File temp = new File(MyApp.getCacheDirectory(), "layer.jpg");
        try (InputStream in = new FileInputStream(item.getPath()); OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return temp;
        } catch (IOException e) {
            return null;
        }
    }

    private void writeBack(File temp) {
        MyApp.fileStorage.overwriteItem(item, temp);
        temp.delete();
        JsonUtils.invalidate();
    }
}
