/*
 * Changes a shape's line color so it can be undone. The previous color is read when the command is
 * built, so it should be built just before execution to undo to the right color.
 */
package com.melmelor.graphic.command;

import com.melmelor.graphic.BaseShape;
import com.melmelor.toupview.LineColor;

public class SetColorCommand implements Command {
    private final BaseShape shape;
    private final LineColor color;
    private final LineColor oldColor;

    public SetColorCommand(BaseShape shape, LineColor color) {
        this.shape = shape;
        this.color = color;
        this.oldColor = shape.getColor();
    }

    @Override
    public void execute() {
        shape.setLineColor(color);
    }

    @Override
    public void undo() {
        shape.setLineColor(oldColor);
    }
}
