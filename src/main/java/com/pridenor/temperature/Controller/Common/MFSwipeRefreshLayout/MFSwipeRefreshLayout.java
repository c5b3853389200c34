/*
 * Pull-to-refresh wrapper that attaches itself to its ListView child at the first layout and
 * reacts to that list's scrolling. Each scroll event is passed on to the optional scroll listener,
 * then checked against the page size from setItemCount to decide whether to call the load-more
 * listener. Both listeners and the page size may be set at any time; they are read on each scroll
 * event.
 */
package com.pridenor.temperature.Controller.Common.MFSwipeRefreshLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh around a ListView that also reports when the list is scrolled to its end.
 * Loading more is asked for only once the list holds at least one full page (setItemCount).
 */
public class MFSwipeRefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public interface onListViewScrollListener {
        void onListViewScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    /**
     * Page size; it stays 0 until setItemCount runs, and then any non-empty list qualifies.
     */
    private int itemCount;
    private OnLoadMoreListener onLoadMoreListener;
    private onListViewScrollListener listViewScrollListener;
    private ListView listView;

    public MFSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setListViewScrollListener(onListViewScrollListener listViewScrollListener) {
        this.listViewScrollListener = listViewScrollListener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The search runs only until a ListView is found, so a list added after that layout is
        // never hooked; with several ListView children, each gets this as its scroll listener but
        // the last one is kept.
        if (listView == null) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof ListView) {
                    listView = (ListView) getChildAt(i);
                    listView.setOnScrollListener(this);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (listViewScrollListener != null) {
            listViewScrollListener.onListViewScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // Loading more needs no refresh running, at least one page loaded and the last row in
        // view. With itemCount 20 and 20 rows, firstVisibleItem 12 plus visibleItemCount 8 reaches
        // 20 and onLoadMore runs. It runs again on each later scroll event while the end stays in
        // view.
        if (onLoadMoreListener != null && !isRefreshing() && totalItemCount >= itemCount
                && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            onLoadMoreListener.onLoadMore();
        }
    }
}
