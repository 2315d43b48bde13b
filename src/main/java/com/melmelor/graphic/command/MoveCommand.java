package com.melmelor.graphic.command;

import android.graphics.PointF;

import com.melmelor.graphic.BaseShape;
import com.melmelor.graphic.element.ControlPoint;

import java.util.Vector;

/**
 * A drag: made before the first move (keeps the start), commit() keeps the end; execute puts the
 * shape at the end, undo back at the start.
 */
public class MoveCommand implements Command {
    private final BaseShape shape;
    private final Vector<ControlPoint> startPoints;
    private final PointF startLabel;
    private Vector<ControlPoint> endPoints;
    private PointF endLabel;

    public MoveCommand(BaseShape shape) {
        this.shape = shape;
        startPoints = shape.getControlPoints();
        startLabel = shape.getLabelPoint();
    }

    public void commit() {
        endPoints = shape.getControlPoints();
        endLabel = shape.getLabelPoint();
    }

    @Override
    public void execute() {
        if (endPoints == null) return;
        shape.setPoints(endPoints, false);
        shape.setLabelPosition(endLabel);
    }

    @Override
    public void undo() {
        shape.setPoints(startPoints, false);
        shape.setLabelPosition(startLabel);
    }
}
