/*
 * Shows a QR code for a string in a dialog without a title. The caller sets the content and an
 * optional hint before the view exists. onViewCreated then fills in the hint and starts one
 * GeneratingAsyncTask, which builds the bitmap on a worker thread and hands it to the image view
 * on the main thread. onDestroyView cancels a task that is still running, so a bitmap that
 * finishes after the view is gone is never set.
 */
package com.br.syderix;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the QR code of a content, drawn off the main thread, with an optional hint below it.
 */
public class CodeGeneratorDialogFragment extends AppCompatDialogFragment {

    private String mContent;
    private String mHint;
    private ImageView mImageView;
    private GeneratingAsyncTask mTask;

    public CodeGeneratorDialogFragment() {
        setStyle(STYLE_NO_TITLE, R.style.AppThemeDialog);
    }

    /**
     * Read only in onViewCreated, so it must be set before the view is created. A null content
     * starts no task and leaves the image empty.
     */
    public void setContent(String content) {
        mContent = content;
    }

    public void setHint(String hint) {
        mHint = hint;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialogfragment_code_generator, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mImageView = view.findViewById(R.id.qr);
        TextView hint = view.findViewById(R.id.hint);
        hint.setText(mHint);
        // TextUtils.isEmpty is true for both null and "", so either one hides the hint line.
        hint.setVisibility(TextUtils.isEmpty(mHint) ? View.GONE : View.VISIBLE);
        if (mContent != null) {
            mTask = new GeneratingAsyncTask();
            mTask.execute(mContent);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
    }

    private class GeneratingAsyncTask extends AsyncTask<String, Integer, Bitmap> {
        /**
         * Read in pixels when the task is constructed on the main thread, while the fragment is
         * still attached.
         */
        private final int mWidth = getResources().getDimensionPixelSize(R.dimen.qr_width);
        private final int mHeight = getResources().getDimensionPixelSize(R.dimen.qr_height);

        @Override
        protected Bitmap doInBackground(String... params) {
            return QRUtils.create(params[0], mWidth, mHeight);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            mTask = null;
            mImageView.setImageBitmap(bitmap);
        }
    }
}
