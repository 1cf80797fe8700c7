/*
 * Runs a header button's action once the press outlasts the tap timeout, and marks the press as
 * done.
 */
package com.evnenex.mtk.control.calendar;

final class LongPressTask implements Runnable {
    final CalendarView view;
    byte action;

    LongPressTask(CalendarView view) {
        this.view = view;
        action = 0;
    }

    @Override
    public final void run() {
        view.pressState = 1;
        view.performAction(action);
    }
}
