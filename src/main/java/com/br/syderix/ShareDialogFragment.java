/*
 * Shows a share sheet anchored to the bottom of the screen at full width, with one button per bit
 * flag. showShareDialog passes a flags and mask pair through the fragment arguments, and onCreate
 * reads them back. onViewCreated maps each flag to its button id, wires the clicks and hides
 * buttons. A click reports the matching flag to the listener and then always dismisses the dialog.
 */
package com.br.syderix;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.HashMap;

public class ShareDialogFragment extends AppCompatDialogFragment implements View.OnClickListener {

    public interface OnShareItemClickListener {
        void onShareItemClick(final int flag);
    }

    private static final String TAG = L.toLogTag(ShareDialogFragment.class);

    /**
     * Each flag is a distinct bit (1, 2, 4096, 8192), so flags and masks can combine several
     * buttons with |.
     */
    public static final int FLAG_BUTTON_WECHAT_FRIEND = 1 << 0;
    public static final int FLAG_BUTTON_WECHAT_MOMENT = 1 << 1;

    public static final int FLAG_ACTION_COPY    = 1 << 12;
    public static final int FLAG_ACTION_EMAIL   = 1 << 13;

    private static final int DEFAULT_DISPLAY_FLAG = FLAG_BUTTON_WECHAT_FRIEND | FLAG_BUTTON_WECHAT_MOMENT | FLAG_ACTION_COPY | FLAG_ACTION_EMAIL;

    private OnShareItemClickListener      mListener;
    /**
     * A button is hidden only when its bit is set in mDisplayMask and clear in mDisplayFlags. For
     * example, mask 8192 with flags 0 hides only the email button.
     */
    private int mDisplayFlags;
    private int mDisplayMask;

    private static final String KEY_FLAGS = "flags";
    private static final String KEY_MASK  = "mask";

    /**
     * A null listener leaves the field unset, so clicks then only dismiss the dialog.
     */
    public static void showShareDialog(FragmentManager fm, final int flags, final int mask, OnShareItemClickListener listener) {
        ShareDialogFragment f = new ShareDialogFragment();
        if(listener != null) {
            f.mListener = listener;
        }

        Bundle args = new Bundle();
        args.putInt(KEY_FLAGS, flags);
        args.putInt(KEY_MASK, mask);
        f.setArguments(args);

        f.show(fm, TAG);
    }

    /**
     * Mask 0 hides nothing, so every button is shown.
     */
    public static void showShareDialog(FragmentManager fm, OnShareItemClickListener listener) {
        showShareDialog(fm, 0, 0, listener);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            mDisplayFlags = args.getInt(KEY_FLAGS);
            mDisplayMask = args.getInt(KEY_MASK);
        }
    }

    public ShareDialogFragment() {
        setStyle(STYLE_NO_FRAME, R.style.AppThemeShareDialog);
    }

    /**
     * Moves the window to the bottom of the screen and stretches it across the full width.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        WindowManager.LayoutParams lp =    dialog.getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
        dialog.getWindow().setAttributes(lp);
        return  dialog;
    }

    /**
     * Finds the flag whose button id matches the clicked view by a linear scan of mButtonRefs.
     */
    @Override
    public void onClick(View v) {
        if(mListener != null) {
            int id = v.getId();
            for (int flag : mButtonRefs.keySet()) {
                int refId = mButtonRefs.get(flag);
                if (refId == id) {
                    Log.d(TAG, "button was clicked from " + flag);
                    mListener.onShareItemClick(flag);
                    break;
                }
            }
        }

        dismiss();
    }

    /**
     * Filled in onViewCreated, so it is empty until the view exists. Keys are flags and values are
     * view ids.
     */
    private HashMap<Integer, Integer> mButtonRefs = new HashMap<>();
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mButtonRefs.put(FLAG_ACTION_COPY,           R.id.action_copy);
        mButtonRefs.put(FLAG_ACTION_EMAIL,          R.id.action_email);
        mButtonRefs.put(FLAG_BUTTON_WECHAT_FRIEND,  R.id.action_wechat);
        mButtonRefs.put(FLAG_BUTTON_WECHAT_MOMENT,  R.id.action_wechat_moment);

        // Each of the four ids must exist in R.layout.dialogfragment_share, since the found view
        // is used without a null check.
        for(Integer i : mButtonRefs.keySet()) {
            int refId = mButtonRefs.get(i);
            View child = view.findViewById(refId);
            child.setOnClickListener(this);
            if((mDisplayMask & i) != 0 && (mDisplayFlags & i) == 0) {
                child.setVisibility(View.GONE);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialogfragment_share, container, false);
    }
}
