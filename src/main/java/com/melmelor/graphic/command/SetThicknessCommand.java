/*
 * Changes a shape's line thickness so it can be undone, capturing the old value at construction.
 * Both directions then rebuild the path, region and label so they follow the new thickness.
 */
package com.melmelor.graphic.command;

import com.melmelor.graphic.BaseShape;
import com.melmelor.toupview.LineThickness;

public class SetThicknessCommand implements Command {
    private final BaseShape shape;
    private final LineThickness thickness;
    private final LineThickness oldThickness;

    public SetThicknessCommand(BaseShape shape, LineThickness thickness) {
        this.shape = shape;
        this.thickness = thickness;
        this.oldThickness = shape.getThickness();
    }

    @Override
    public void execute() {
        shape.setThickness(thickness);
        shape.updatePath();
    }

    @Override
    public void undo() {
        shape.setThickness(oldThickness);
        shape.updatePath();
    }
}
