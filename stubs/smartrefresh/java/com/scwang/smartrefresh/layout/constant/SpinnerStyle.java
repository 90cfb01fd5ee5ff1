// Stand-in for SmartRefreshLayout 1.x (stubs/smartrefresh): only what the app calls.
package com.scwang.smartrefresh.layout.constant;

/** Order matches the srlClassicsSpinnerStyle enum values in attrs.xml. */
public enum SpinnerStyle {
    Translate,
    Scale,
    FixedBehind
}
