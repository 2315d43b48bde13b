package com.melmelor.graphic.command;

import java.util.ArrayDeque;
import java.util.Deque;

/** Undo and redo stacks; the callback hears whether undo and redo are possible after each change. */
public class CommandManager {
    private final Deque<Command> undoStack = new ArrayDeque<>();
    private final Deque<Command> redoStack = new ArrayDeque<>();
    private CommandCallback callback;

    /** Runs the command as a new undo step; the redo stack is dropped. */
    public void execute(Command command) {
        command.execute();
        undoStack.push(command);
        redoStack.clear();
        notifyState();
    }

    public void undo() {
        if (undoStack.isEmpty()) return;
        Command command = undoStack.pop();
        command.undo();
        redoStack.push(command);
        notifyState();
    }

    public void redo() {
        if (redoStack.isEmpty()) return;
        Command command = redoStack.pop();
        command.execute();
        undoStack.push(command);
        notifyState();
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    /** Every execute is already its own step; this only reports the state again. */
    public void commit() {
        notifyState();
    }

    public void clearUndo() {
        undoStack.clear();
        notifyState();
    }

    public void clearRedo() {
        redoStack.clear();
        notifyState();
    }

    public void setCallback(CommandCallback callback) {
        this.callback = callback;
    }

    private void notifyState() {
        if (callback != null) callback.onStateChanged(canUndo(), canRedo());
    }

    public interface CommandCallback {
        void onStateChanged(boolean undoValue, boolean redoValue);
    }
}
