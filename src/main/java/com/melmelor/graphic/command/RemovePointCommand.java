/*
 * Records a point removal. The caller passes the point currently at index, and undo reinserts that
 * same object there, which restores the shape only if later changes were undone first.
 */
package com.melmelor.graphic.command;

import com.melmelor.graphic.BaseShape;
import com.melmelor.graphic.element.ControlPoint;

/** Removes the control point at index; undo puts it back there. */
public class RemovePointCommand implements Command {
    private final BaseShape shape;
    private final int index;
    private final ControlPoint point;

    public RemovePointCommand(BaseShape shape, int index, ControlPoint point) {
        this.shape = shape;
        this.index = index;
        this.point = point;
    }

    @Override
    public void execute() {
        shape.removePoint(index);
    }

    @Override
    public void undo() {
        shape.addPoint(index, point);
    }
}
