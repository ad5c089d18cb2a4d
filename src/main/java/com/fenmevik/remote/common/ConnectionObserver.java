package com.fenmevik.remote.common;

/**
 * {@link OnItemClickListener} 의 새 이름 (RecyclerViewAdapter 의 클릭 리스너).
 */
public interface ConnectionObserver extends OnItemClickListener {
}
