package com.melmelor.graphic.command;

/** An undoable change to the overlay. */
public interface Command {
    void execute();

    void undo();
}
