// Stand-in for SmartRefreshLayout 1.x (stubs/smartrefresh): only what the app calls.
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.constant.RefreshState;

public interface RefreshLayout {

    void finishRefresh();

    RefreshState getState();
}
