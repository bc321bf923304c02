package com.vallazo.ui;

/** A listener for switch events. */
public interface SwitchListener {

    /**
     * Called when a switch has been moved to the on state.
     *
     * @param fromPointer whether the switch was turned on from pointer input
     */
    void onSwitchOn(boolean fromPointer);

    /**
     * Called when a switch has been moved to the off state.
     *
     * @param fromPointer whether the switch was turned off from pointer input
     */
    void onSwitchOff(boolean fromPointer);
}
