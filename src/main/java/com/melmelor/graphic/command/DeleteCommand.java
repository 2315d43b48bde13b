package com.melmelor.graphic.command;

import com.melmelor.graphic.BaseShape;

import java.util.List;

/** Removes a shape; undo puts it back at its old place in the draw order. */
public class DeleteCommand implements Command {
    private final BaseShape shape;
    private final List<BaseShape> list;
    private int index = -1;

    public DeleteCommand(BaseShape shape, List<BaseShape> list) {
        this.shape = shape;
        this.list = list;
    }

    @Override
    public void execute() {
        index = list.indexOf(shape);
        shape.setSelected(false);
        list.remove(shape);
    }

    @Override
    public void undo() {
        if (index >= 0) list.add(Math.min(index, list.size()), shape);
    }
}
