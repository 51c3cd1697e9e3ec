package com.br.syderix;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 对于一个如下布局的view结构，通过这个类来进行管理，多种不同的显示状态<br />
 * 状态包括 ：主体内容、空（可以显示一些信息）、进度条。可以设置空信息，<br />
 * 控制进度、完成、错误显示。
 * <p>
 * 	 <code>
 * 
 * 		<?xml version="1.0" encoding="utf-8"?>
		&lt;merge xmlns:android="http://schemas.android.com/apk/res/android"&gt;

		    <FrameLayout android:id="@+id/list"
		            android:layout_width="fill_parent"
		            android:layout_height="0dip"
		            android:layout_weight="1"
		            android:visibility="gone"
		            android:drawSelectorOnTop="false">
		    </FrameLayout>
		    
		    <TextView android:id="@+id/empty_msg"
		                android:layout_width="fill_parent"
		                android:layout_height="wrap_content"
		                android:layout_weight="1"
		                android:gravity="center"
		                android:paddingTop="30dp"
		                android:text="空空荡荡"
		                android:visibility="gone"/>
		   
		    <ProgressBar android:id="@+id/progress"
		            style="?android:attr/progressBarStyleLargeInverse"
		            android:layout_width="wrap_content"
		            android:layout_height="wrap_content"
		            android:visibility="gone"/>
		    
		</merge>
 *   </code>
 * </p>
 */
public final class MultiViewRoleManager<T extends View> {

	private static final String TAG = L.toLogTag(MultiViewRoleManager.class);

	private ProgressBar mProgress;
	private TextView mEmpty;
	private View mListView;
	private OnRoleViewVisibilityChangeListener mListener;
	private View mViewRoot;

	public static interface OnRoleViewVisibilityChangeListener {
		public void onRoleViewVisibilityChanged(boolean hasContent, boolean show);
	}

	/**
	 * 包装一个 (R.id.list)view
	 * @param view
	 * 			  需要置入的布局view, 第一个参数将 (R.id.list) 指定的 view 作为主view，
	 * 其visibility为可控制项
	 * @param listener
	 * 			 每次进度程序执行完毕后成功或失败，都会有调用到 
	 * 			 {@linkplain OnRoleViewVisibilityChangeListener#onRoleViewVisibilityChanged(boolean, boolean)}
	 **/
	public  MultiViewRoleManager(View view, OnRoleViewVisibilityChangeListener listener) {
		this(view);
		mListener = listener;
	}

	/**
	 * 包装一个 (R.id.list)view
	 * @param view
	 * 			  需要置入的布局view, 第一个参数将 (R.id.list) 指定的 view 作为主view，
	 * 其visibility为可控制项
	 **/
	public MultiViewRoleManager(View view) {
		// The root must contain progress (a ProgressBar), empty_msg (a TextView) and list. A wrong
		// view type fails here with ClassCastException. A missing id leaves a null field that
		// fails later, in the state methods.
		mViewRoot = view;
		mProgress = view.findViewById(R.id.progress);
		mEmpty = view.findViewById(R.id.empty_msg);
		mListView = view.findViewById(R.id.list);
	}

	/**
	 * description:
	 * 显示progress view
	 **/
	public MultiViewRoleManager progress(boolean show) {
		// progress(true) shows only the bar and hides list and empty. progress(false) hides just
		// the bar and leaves the other two as they are.
		if (show) {
			// Each visibility is checked first so the listener fires only when the list actually
			// changes. hasContent is always passed as true.
			if (mListView.getVisibility() != View.GONE) {
				mListView.setVisibility(View.GONE);
				if (mListener != null) {
					mListener.onRoleViewVisibilityChanged(true, false);
				}
			}
			if (mProgress.getVisibility() != View.VISIBLE) {
				mProgress.setVisibility(View.VISIBLE);
			}
			if (mEmpty.getVisibility() != View.GONE) {
				mEmpty.setVisibility(View.GONE);
			}
		} else {
			if (mProgress.getVisibility() != View.GONE) {
				mProgress.setVisibility(View.GONE);
			}
		}

		return this;
	}

	/**
	 * description:
	 * 显示正常view, 并且关闭了progrss
	 **/
	public MultiViewRoleManager done() {
		// The empty view is not touched here. Call this after error() and the empty message stays
		// visible.
		if (mListView.getVisibility() != View.VISIBLE) {
			mListView.setVisibility(View.VISIBLE);
			if (mListener != null) {
				mListener.onRoleViewVisibilityChanged(true, true);
			}
		}

		if (mProgress.getVisibility() != View.GONE) {
			mProgress.setVisibility(View.GONE);
		}

		return this;
	}

	/**
	 * description:
	 * 显示空空荡荡
	 **/
	public MultiViewRoleManager error(int messageId) {
		if (mEmpty.getVisibility() != View.VISIBLE) {
			mEmpty.setVisibility(View.VISIBLE);
		}

		if (mProgress.getVisibility() != View.GONE) {
			mProgress.setVisibility(View.GONE);
		}

		if (mListView.getVisibility() != View.GONE) {
			mListView.setVisibility(View.GONE);
			if (mListener != null) {
				mListener.onRoleViewVisibilityChanged(true, false);
			}
		}

		// messageId must be a string resource id. setText(int) throws Resources.NotFoundException
		// for an unknown id.
		mEmpty.setText(messageId);
		
		return this;
	}

	/**
	 * description:
	 * 获取主view, 注意返回的 view 的类型需要与输入的一样，否则类造型将报错误
	 **/
	@SuppressWarnings("unchecked")
	public T getView() {
		// The cast is unchecked here. A wrong T shows up as a ClassCastException where the caller
		// assigns the result.
		return (T) mListView;
	}

}
