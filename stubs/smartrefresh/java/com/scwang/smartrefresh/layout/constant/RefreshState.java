// Stand-in for SmartRefreshLayout 1.x (stubs/smartrefresh): only what the app calls.
package com.scwang.smartrefresh.layout.constant;

public enum RefreshState {
    None,
    PullDownToRefresh,
    PullUpToLoad,
    ReleaseToRefresh,
    ReleaseToLoad,
    Refreshing,
    Loading,
    LoadReleased
}
