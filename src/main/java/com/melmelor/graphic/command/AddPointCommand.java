/*
 * Records a point insertion at a fixed index. Undo removes by that same index, so any later change
 * that shifts indices must be undone first, which the stack order in CommandManager provides.
 */
package com.melmelor.graphic.command;

import com.melmelor.graphic.BaseShape;
import com.melmelor.graphic.element.ControlPoint;

/** Inserts a control point (a count mark) at index; undo removes it. */
public class AddPointCommand implements Command {
    private final BaseShape shape;
    private final int index;
    private final ControlPoint point;

    public AddPointCommand(BaseShape shape, int index, ControlPoint point) {
        this.shape = shape;
        this.index = index;
        this.point = point;
    }

    @Override
    public void execute() {
        shape.addPoint(index, point);
    }

    @Override
    public void undo() {
        shape.removePoint(index);
    }
}
