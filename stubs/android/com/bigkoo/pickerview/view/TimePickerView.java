package com.bigkoo.pickerview.view;

/**
 * Stand-in for the old PickerView library's TimePickerView (not served by any registry here).
 * The app only declares a field of this type and calls none of its members.
 */
public class TimePickerView {
}
