package com.melmelor.graphic.command;

import com.melmelor.graphic.BaseShape;

/** Shows or hides the shape's info label (the opposite of now); undo switches it back. */
public class BeginEditCommand implements Command {
    private final BaseShape shape;

    public BeginEditCommand(BaseShape shape) {
        this.shape = shape;
    }

    @Override
    public void execute() {
        shape.setLabelVisible(!shape.isLabelVisible());
    }

    @Override
    public void undo() {
        shape.setLabelVisible(!shape.isLabelVisible());
    }
}
