package com.melmelor.toupview;

/** What a tap does to count marks: nothing, add a mark, remove a mark. */
public enum HandlerState {
    STATE_NORMAL, STATE_ADD, STATE_SUB
}
