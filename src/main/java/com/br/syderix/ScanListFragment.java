/*
 * Shows the scan history as a list backed by a CursorLoader over the record content URI, with an
 * empty-state message that starts a camera scan when tapped. Tapping a row opens its result. A
 * long-press stores the row id and shows a one-entry menu, and a confirming dialog then deletes
 * that row on a background task. The options menu starts a camera scan through the host
 * CaptureActivity or picks a gallery image, which a background task decodes before it opens the
 * result. onActivityCreated relies on onViewCreated having found the list and empty view before it
 * attaches the adapter and starts the loader.
 */
package com.br.syderix;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.br.syderix.content.Record;
import com.br.syderix.content.TransContract;
import com.br.syderix.zxing.BeepManager;
import com.zbar.lib.CaptureActivity;

/**
 * Scan History List Fragment
 */
public class ScanListFragment extends Fragment implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener,
        AdapterView.OnItemLongClickListener {

    private static final String TAG = L.toLogTag(ScanListFragment.class);

    /**
     * Loader ids and activity request codes are separate namespaces, so both being 1 does not
     * collide.
     */
    private static final int LOAD_RECORD = 1;
    private static final int GET_GALLERY_CONTENT = 1;


    private CursorListAdapter mAdapter;
    private TextView mTextViewEmpty;
    private ListView mScrollView;
    private BeepManager mBeep;
    /**
     * Reference time for the relative timestamps; refreshed in onResume so ages stay current when
     * the user returns.
     */
    private long mNow;

    private DeleteScanItemAsyncTask mDeleteTask;
    /**
     * Row id captured by the last long-press and read when the delete is confirmed.
     */
    private long mClickMenuId;
    private MyContextMenuItemListener mListener;

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.empty_msg:
                scan();
                break;
            default:break;
        }
    }

    private void scan() {
        // The cast requires the host to be a CaptureActivity; any other host throws
        // ClassCastException.
        CaptureActivity activity = (CaptureActivity)(getActivity());
        activity.prepareScan();
    }

    @Override
    public void onCreate(Bundle savedInstnceState) {
        super.onCreate(savedInstnceState);
        mNow = System.currentTimeMillis();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mScrollView = view.findViewById(R.id.list);
        mTextViewEmpty = view.findViewById(R.id.empty_msg);
        // The empty message doubles as a scan button.
        mTextViewEmpty.setOnClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_scan_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_scan:
                // scan camera
                CaptureActivity activity = (CaptureActivity)(getActivity());
                activity.prepareScan();
                break;
            case R.id.action_scan_from_file:
                // scan local picture
                FileUtils.startGalleryActivity(this, GET_GALLERY_CONTENT);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }



    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        switch (reqCode) {
            case GET_GALLERY_CONTENT:
                // A null intent is ignored; otherwise the picked Uri is decoded off the main
                // thread.
                if (data != null) {
                    // scan and decode local pictures
                    Uri uri = data.getData();
                    new DecodeAsyncTask(getContext()).execute(uri);
                }
                break;
            default:
                super.onActivityResult(reqCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        // Hosts implementing AttachScrollable are handed the list view.
        if(activity instanceof AttachScrollable) {
            AttachScrollable controller = (AttachScrollable) activity;
            controller.attachScrollable(mScrollView);
        }

        // The adapter starts with no cursor and receives one in onLoadFinished, so it must exist
        // before load() runs.
        mAdapter = new CursorListAdapter(getActivity());
        mScrollView.setAdapter(mAdapter);
        mScrollView.setOnItemClickListener(this);
        mScrollView.setOnItemLongClickListener(this);
        mBeep = new BeepManager(getActivity());
        load();
        setHasOptionsMenu(true);
    }



    private void load() {
        // initLoader reuses a loader already running under this id, e.g. after a configuration
        // change, instead of querying again.
        getLoaderManager().initLoader(LOAD_RECORD, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Queries every record with no selection, sorted by the contract's ORDER_BY, and the
        // loader runs the query off the main thread.
        return new CursorLoader(getActivity(),
                TransContract.Record.CONTENT_URI,
                TransContract.Record.PROJECTION,
                null,
                null,
                TransContract.Record.ORDER_BY);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling a pending delete keeps its onPostExecute from running against a destroyed
        // fragment.
        mBeep.close();
        if(mDeleteTask != null)
            mDeleteTask.cancel(true);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // determine when show hint
        mTextViewEmpty.setVisibility(cursor.getCount() > 0 ? View.GONE : View.VISIBLE);
        // swapCursor does not close the previous cursor; the loader owns and closes it.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }



    /**
     * Connects the context menu to its confirmation dialog: picking the menu entry asks for
     * confirmation, and the positive button deletes the row stored in mClickMenuId. The chosen
     * item is not inspected.
     */
    private class MyContextMenuItemListener implements
            ContextMenuDialogFragment.OnContextMenuItemClickListener,
            DialogInterface.OnClickListener {

        public static final int MENU_DEL = 0x01;

        @Override
        public void onContextMenuItemClick(ContextMenuInterface.MenuItemData item) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog);
            builder.setPositiveButton(getText(R.string.action_delete), this);
            builder.setNegativeButton(R.string.action_cancel, this);
            builder.setMessage(R.string.msg_ensure_delete_history);
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int id) {
            // Only the positive button acts; the negative one just lets the dialog close.
            if(id == DialogInterface.BUTTON_POSITIVE) {
                doDeleteRecord();
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_scan_list, container, false);
    }

    private void doDeleteRecord() {
        // A delete still running is cancelled before a task starts for the newest confirmed id.
        if (mDeleteTask != null)
            mDeleteTask.cancel(true);
        mDeleteTask = new DeleteScanItemAsyncTask();
        mDeleteTask.execute(mClickMenuId);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
        mClickMenuId = id;
        ContextMenuDialogFragment menu = new ContextMenuDialogFragment();
        menu.addMenuData(getString(R.string.action_delete), MyContextMenuItemListener.MENU_DEL);
        menu.show(getFragmentManager(), TAG);
        mListener = new MyContextMenuItemListener();
        menu.setOnContextMenuItemClickListener(mListener);
        // Returning true consumes the long-press, so onItemClick does not also fire.
        return true;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // Positions the adapter's cursor on the tapped row, then builds the Record from that
        // cursor.
        mAdapter.getCursor().moveToPosition(i);
        Record record = TransContract.Record.ofRecord(mAdapter.getCursor());
        CaptureUtils.startResultActivity(getActivity(), record.getContent(), record.getType(), id);
    }

    @Override
    public void onResume() {
        super.onResume();
        // notifyDataSetChanged rebinds the visible rows, so their relative times are recomputed
        // against the new mNow.
        mNow = System.currentTimeMillis();  // update
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Caches a row's child views in the view's tag so findViewById runs once per recycled view.
     */
    private class ViewHolder {
        TextView content;
        TextView time;
        TextView type;
        ImageView icon;
    }

    /**
     * An adapter used to show {@link Record}s
     */
    private class CursorListAdapter extends CursorAdapter {

        public CursorListAdapter(Context context) {
            // Starts without a cursor and with auto-requery off; the loader supplies the cursor
            // through swapCursor.
            super(context, null, false);
        }

        @Override
        public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
            return getActivity().getLayoutInflater().inflate(R.layout.listitem_scan, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final Record record = TransContract.Record.ofRecord(cursor);
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.time = view.findViewById(R.id.time);
                holder.content = view.findViewById(R.id.text);
                holder.type = view.findViewById(R.id.text_type);
                holder.icon = view.findViewById(R.id.type);
                view.setTag(holder);
            }

            // tel (2) and contact (3) records are highlighted
            // Tel (2) and contact (3) get the primary color; all other types get the normal text
            // color.
            boolean highlighted = record.getType() <= Record.Type.CONTACT && record.getType() >= Record.Type.TEL;


            // Rows show getTextOf's summary, except URL rows, which show getHintOrContent instead.
            String s = RecordType.getTextOf(getResources(), record.getContent(), record.getType());
            if (record.getType() == Record.Type.HTTP_URL) {
                s = record.getHintOrContent();
            }
            holder.content.setText(s);
            holder.content.setTextColor(highlighted ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorTextPrimary));
            // Age relative to mNow at minute granularity; a record created 5 minutes before mNow
            // reads as 5 minutes ago.
            CharSequence time = DateUtils.getRelativeTimeSpanString(record.getCreateTime(), mNow, DateUtils.MINUTE_IN_MILLIS);
            holder.time.setText(time);
            s = RecordType.getTypeTextOf(getResources(), record.getType());
            holder.type.setText(s);
            holder.icon.setImageResource(RecordType.getTypeIconOf(record.getType()));
        }
    }

    /**
     * Decodes the picked gallery image under a loading dialog, then beeps and opens the result, or
     * shows a toast when no record was produced.
     */
    private class DecodeAsyncTask extends AbstractDecodeAsyncTask {

        public DecodeAsyncTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingDialogFragment.showDialog(getFragmentManager(), getString(R.string.action_loading));
        }

        @Override
        protected void onPostExecute(Boolean completed) {
            super.onPostExecute(completed);
            // getActivity is null once the fragment is detached, so no UI work is done in that
            // case.
            if(getActivity() != null) {
                LoadingDialogFragment.hideDialog(getFragmentManager());
                if (mRecord != null) {
                    mBeep.playBeepSoundAndVibrate();
                    // completed
                    CaptureUtils.startResultActivity(getActivity(), mRecord.getContent(), mRecord.getType());
                } else {
                    // With no record, completed chooses which of two messages is shown.
                    int msg = completed ? R.string.msg_scan_gallery_complete : R.string.msg_scan_gallery_failure;
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Deletes one record by _ID off the main thread under a loading dialog and toasts whether any
     * row was removed.
     */
    private class DeleteScanItemAsyncTask extends AsyncTask<Long, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Long... ids) {
            long id = ids[0];
            ContentResolver cr = getContext().getContentResolver();
            String where = TransContract.Record._ID + "=?";
            // The id is bound as a selection argument rather than concatenated into the where
            // clause.
            String[] args = {String.valueOf(id)};
            int n = cr.delete(TransContract.Record.CONTENT_URI, where, args);
            return n > 0;
        }

        @Override
        protected void onPreExecute() {
            LoadingDialogFragment.showDialog(getFragmentManager(), getString(R.string.action_loading));
        }

        @Override
        protected void onPostExecute(Boolean completed) {
            // Clearing the field marks that no delete is pending, so later cancels in
            // doDeleteRecord or onDestroy skip a finished task.
            mDeleteTask = null;
            LoadingDialogFragment.hideDialog(getFragmentManager());
            Toast.makeText(getContext(),
                    completed ? R.string.msg_delete_history_complete :
                                        R.string.msg_delete_history_failure,
                            Toast.LENGTH_LONG).show();

        }
    }


}
