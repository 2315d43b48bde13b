package com.melmelor.graphic.command;

import com.melmelor.graphic.BaseShape;

import java.util.ArrayList;
import java.util.List;

/** Removes every shape; undo brings them all back. The shape argument is not used. */
public class ClearCommand implements Command {
    private final List<BaseShape> list;
    private final List<BaseShape> removed = new ArrayList<>();

    public ClearCommand(BaseShape shape, List<BaseShape> list) {
        this.list = list;
    }

    @Override
    public void execute() {
        removed.clear();
        removed.addAll(list);
        for (BaseShape s : list) s.setSelected(false);
        list.clear();
    }

    @Override
    public void undo() {
        list.addAll(removed);
    }
}
