/*
 * Clears the press state and the arrow highlight after a header button action.
 */
package com.evnenex.mtk.control.calendar;

final class PressResetTask implements Runnable {
    final CalendarView view;

    PressResetTask(CalendarView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        view.pressState = -1;
        view.performAction((byte) 0);
    }
}
