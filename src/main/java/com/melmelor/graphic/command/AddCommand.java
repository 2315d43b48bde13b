package com.melmelor.graphic.command;

import com.melmelor.graphic.BaseShape;

import java.util.List;

/** Adds a shape on top (its label first made to match its unit); undo takes it away. */
public class AddCommand implements Command {
    private final BaseShape shape;
    private final List<BaseShape> list;

    public AddCommand(BaseShape shape, List<BaseShape> list) {
        this.shape = shape;
        this.list = list;
    }

    @Override
    public void execute() {
        shape.updateLabel();
        list.add(shape);
    }

    @Override
    public void undo() {
        shape.setSelected(false);
        list.remove(shape);
    }
}
