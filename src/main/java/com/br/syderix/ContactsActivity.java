/*
 * Shows the device contacts that have a phone number as a list sorted by display name, with a
 * header on each row that starts a section, a pinned header at the top and a letter bar for
 * jumping. onCreate wires the list and starts a CursorLoader; each result passes through
 * ContactAdapter.swapCursor, which reorders it with ContactOrder and builds the section index that
 * bindView, the pinned header and the letter bar all read. A content observer on contact photos,
 * registered after the first non-empty load, restarts the loader so the list reloads. A
 * ContactPhotoLoader fills row images and pauses while the list flings.
 */
package com.br.syderix;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.br.syderix.widget.FancyIndexer;

import java.util.Arrays;

public class ContactsActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener
        , FancyIndexer.OnTouchLetterChangedListener
        , MultiViewRoleManager.OnRoleViewVisibilityChangeListener {


    /**
     * Used when no indexer exists, so getSections never returns null. The single blank entry still
     * lets the lookup in getPositionForSection(String) run.
     */
    private static final String [] EMPTY_CONTACT_SECTION = {" "};

    private static final String TAG = L.toLogTag(ContactsActivity.class);

    /**
     * Loader id shared by initLoader, the lookup in reloadLoader and the restart; all three must
     * use the same value or the restart finds no loader.
     */
    private static final int LOADER_CONTACT = 1;
    private FancyIndexer mFancyIndexer;
    /**
     * Owns the list view and its progress, error and done states; getView returns the
     * PinnedHeaderListView used throughout this class.
     */
    private MultiViewRoleManager<PinnedHeaderListView> mRoleMgr;

    private ContactAdapter mContactAdapter;
    private ContactPhotoLoader mPhotoLoader;
    /**
     * Null until the first non-empty load finishes; onDestroy unregisters it only if it is set.
     */
    private ContactChangeObserver mContactChangeObserver;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The raw contact id comes from the adapter's cursor, which is the one reordered by
        // ContactOrder, so the clicked list position and the cursor position match.
        String rawContactId = mContactAdapter.getRawContactId(position);
        Uri uri = Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
        Intent intent = new Intent(IntentOptions.ACTION_CONTACT_CARD);
        intent.setData(uri);
        ContactUtils.startContactCardActivity(this, intent);
    }

    @Override
    public void onRoleViewVisibilityChanged(boolean isContentView, boolean appeared) {
        // The letter bar follows only the content view: it shows when the list appears and is
        // removed from layout when the list disappears.
        if (isContentView && null != mFancyIndexer ) {
            mFancyIndexer.setVisibility(appeared ? View.VISIBLE:View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        mRoleMgr = new MultiViewRoleManager<PinnedHeaderListView>(getWindow()
                .getDecorView()
                , this);
        mFancyIndexer = findViewById(R.id.bar);
        mFancyIndexer.setOnTouchLetterChangedListener(this);

        // Runs after mRoleMgr exists, since it sets the adapter on the role manager's list view.
        initLoader();
        // Started here and stopped in onDestroy; bindView schedules on it and the scroll listener
        // pauses and resumes it.
        mPhotoLoader = new ContactPhotoLoader(getApplicationContext(), R.drawable.contact);
        mPhotoLoader.start();
    }

    private void watchContactPhotoChanged() {
        // register only once, later loads would otherwise stack up observers
        if (null != mContactChangeObserver) {
            return;
        }
        // Handler() binds to the calling thread's looper; this method is called from
        // onLoadFinished on the main thread, so onChange and the loader restart run there too.
        Handler handler = new Handler();
        mContactChangeObserver = new ContactChangeObserver(handler);
        // true also reports changes to URIs below DisplayPhoto.CONTENT_URI.
        getContentResolver().registerContentObserver(ContactsContract.DisplayPhoto.CONTENT_URI, true, mContactChangeObserver);
    }

    @Override
    public void onTouchLetterChanged(String letter) {
        if(null != mContactAdapter) {
            // pos is -1 when the letter is not a section or no index exists yet, and then the list
            // does not move. E.g. sections {"*", "#", "A", "B"} with "B" starting at row 7:
            // touching "B" selects row 7.
            int pos = mContactAdapter.getPositionForSection(letter);
            if(pos != -1) {
                mRoleMgr.getView().setSelection(pos);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The observer below is unregistered only if a non-empty load registered it.
        mPhotoLoader.stop();
        if (null != mContactChangeObserver) {
            getContentResolver().unregisterContentObserver(mContactChangeObserver);
        }
    }

    /**
     * Re-runs the contact query; the new cursor arrives through onLoadFinished again. If no loader
     * with LOADER_CONTACT exists, nothing happens.
     */
    private void reloadLoader() {
	  	 LoaderManager lm = getSupportLoaderManager();
	  	 Loader<Cursor> loader = lm.getLoader(LOADER_CONTACT);
	  	 if(null != loader) {
	    	lm.restartLoader(LOADER_CONTACT, null, this);
	  	 }
    }

    /**
     * Creates the adapter, shows the progress state and attaches the adapter as list adapter,
     * click handler and scroll listener before starting the loader, so the first result has a list
     * to fill.
     */
    private void initLoader() {
        mContactAdapter = new ContactAdapter(getApplicationContext());
        mRoleMgr.progress(true);
        mRoleMgr.getView().setAdapter(mContactAdapter);
        mRoleMgr.getView().setOnItemClickListener(this);
        PinnedHeaderListView listView = mRoleMgr.getView();
        // Inflated against the list for its layout params but not attached to it (attachToRoot is
        // false).
        final View pinnedHeaderView = getLayoutInflater().inflate(R.layout.header, listView, false);
        listView.setPinnedHeaderView(pinnedHeaderView);
        listView.setOnScrollListener(mContactAdapter);
        listView.setPinnedHeaderVisible(true);
        // initLoader reuses an existing loader with this id; results go to onLoadFinished.
        getSupportLoaderManager().initLoader(LOADER_CONTACT, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contacts, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is returned unchanged; the home case only adds the slide
        // transition and the finish.
        boolean res = super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);
                supportFinishAfterTransition();
                break;
            default:
                break;
        }
        return res;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same slide animations as the Up button, so both ways out look alike.
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Shows the Up arrow, whose tap arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // ContactOrder.PROJECTION fixes the column order that the index constants in bindView and
        // getRawContactId rely on.
        String order = Contacts.DISPLAY_NAME;
        String sel = Contacts.HAS_PHONE_NUMBER + "=1";
        return new CursorLoader(this, Contacts.CONTENT_URI, ContactOrder.PROJECTION, sel , null, order);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty result shows the no-contacts error and leaves the adapter's cursor and the
        // observer as they were.
        if(data.getCount() == 0) {
            mRoleMgr.error(R.string.activity_contacts_error_no_contacts);
        } else {
            mContactAdapter.swapCursor(data);
            // Registers the photo observer on the first non-empty load only; later calls return
            // early.
            watchContactPhotoChanged();
            mRoleMgr.done();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null also clears the section index in swapCursor.
        mContactAdapter.swapCursor(null);
        mRoleMgr.error(R.string.activity_contacts_error_no_contacts);
    }

    private class ContactChangeObserver extends  ContentObserver
    {

        public ContactChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.w(TAG, "one contact has something happened");
            // Any change under the photo URI reloads the whole contact list.
            reloadLoader();
        }
    }

    /**
     * Caches a row's views in its tag so bindView looks them up once per inflated row.
     */
    class ViewHolder
    {
        TextView  name;
        TextView  section;
        ImageView image;
    }

    /**
     * Binds the reordered contact cursor to rows and serves, from one section index, the row
     * headers, the pinned header state and the letter bar lookup. Each index method falls back
     * when the index is null: -1 for positions and sections, a single blank section for
     * getSections.
     */
    private class ContactAdapter extends CursorAdapter
            implements PinnedHeaderListView.PinnedHeaderAdapter
            , AbsListView.OnScrollListener
            , SectionIndexer {

        /**
         * Rebuilt on every swap; null while there is no cursor or the cursor is empty.
         */
        private SectionIndexer mSectionIndexer;


        public ContactAdapter(Context context) {
            // No cursor yet and no auto-requery; new data comes only through swapCursor from the
            // loader.
            super(context, null, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return getLayoutInflater().inflate(R.layout.listitem_contact, parent, false);
        }

        @Override
        public Cursor swapCursor(Cursor newCursor) {

            if(null != newCursor && newCursor.getCount() != 0) {
                /**
                 * Contact section indexer
                 */
                ContactOrder contactOrder = new ContactOrder(newCursor, false);
                mSectionIndexer = new ContactSectionIndexer(contactOrder.getSection(), contactOrder.getPos());
                // The adapter keeps the cursor from ContactOrder, not the loader's, so the section
                // positions refer to its order.
                newCursor = contactOrder.getCursor();

            } else {
                mSectionIndexer = null;
            }
            // Returns the old cursor as CursorAdapter.swapCursor does, without closing it.
            return super.swapCursor(newCursor);
        }


        @Override
        public void bindView(View view, Context context, Cursor cursor) {
               ViewHolder holder = (ViewHolder) view.getTag();
               if(null == holder) {
                   holder = new ViewHolder();
                   holder.name    = view.findViewById(R.id.text);
                   holder.section = view.findViewById(R.id.sec);
                   holder.image   = view.findViewById(R.id.type);
                   view.setTag(holder);
               }
               // Column indices follow the cursor from ContactOrder.
               String name = cursor.getString(ContactOrder.CONTACT_NAME_INDEX);
               holder.name.setText(name);
               // CursorAdapter has already moved the cursor to this row, so its position is the
               // list position.
               int pos = cursor.getPosition();
               final String [] sections = (String []) getSections();

               // A header shows when the row before ends a section, i.e. this row starts one. For
               // row 0, pos - 1 is -1, which isNextSectionPosFrom treats as true, so the first row
               // always gets a header while an index exists.
               if (null != mSectionIndexer && isNextSectionPosFrom(pos - 1)) {
                   holder.section.setVisibility(View.VISIBLE);
                   int sec = getSectionForPosition(pos);
                   holder.section.setText(sections[sec]);
               } else {
                   holder.section.setVisibility(View.GONE);
               }

               final long rawContactId = cursor.getLong(ContactOrder.CONTACT_RAW_ID_INDEX);
               // Hands the row's image view and raw contact id to the photo loader.
               mPhotoLoader.schedule(holder.image, rawContactId);
        }

        private String getRawContactId(int pos) {
            Cursor cursor = getCursor();
            // Moves the adapter's cursor; bindView does not depend on where it is left, since
            // CursorAdapter positions it before each bind.
            cursor.moveToPosition(pos);
            return cursor.getString(ContactOrder.CONTACT_RAW_ID_INDEX);
        }


        @Override
        public int getPositionForSection(int section) {
            // -1 without an index; onTouchLetterChanged treats -1 as no move.
            return null == mSectionIndexer ? -1 :  mSectionIndexer.getPositionForSection(section);
        }

        public int getPositionForSection(String sec){
            String [] sections = (String []) getSections();
            // The sections are in list order ("*", "#", then letters), which is not character
            // order ('#' < '*'), so they are searched one by one.
            int secPos =  Arrays.asList(sections).indexOf(sec);
            // indexOf returns -1 for any letter that is not a section
            return secPos < 0 ? -1 :  getPositionForSection(secPos);
        }

        @Override
        public int getSectionForPosition(int position) {
            return null == mSectionIndexer ? -1 : mSectionIndexer.getSectionForPosition(position);
        }

        @Override
        public Object[] getSections() {
            // Never null, so callers can index into the result without a check.
            return null == mSectionIndexer ? EMPTY_CONTACT_SECTION : mSectionIndexer.getSections();
        }


        // STATE_OVERLAP: header gone, STATE_OVER: header visible, STATE_TRANSITION: header pushed up
        @Override
        public int getState(int position) {
            int len = getCount();
            // With no index or no rows the header gets STATE_OVERLAP, and onStateChanged then
            // leaves its text alone.
            if(null == mSectionIndexer || len == 0) {
                return STATE_OVERLAP;
            }
            // STATE_TRANSITION means position is the last row of its section, so the next header
            // pushes this one up.
            return isNextSectionPosFrom(position) ? STATE_TRANSITION : STATE_OVER;
        }

        /**
         * True when position is the last row of its section, found by checking that the next
         * section starts at position + 1 inside the list. E.g. "A" at 0 and "B" at 3 with 10 rows:
         * position 2 gives section 0, next start 3, and 3 < 10 and 3 == 2 + 1, so true; position 1
         * gives false. Position -1 returns true without a lookup.
         */
        private boolean isNextSectionPosFrom(int position) {
            int len = getCount();
            if(null == mSectionIndexer || len == 0) {
                return false;
            }
            boolean res = true;
            if(position != -1) {
                int section = getSectionForPosition(position);
                int nextSec = section + 1;
                int nextSecPos = getPositionForSection(nextSec);
                res = nextSecPos < len && ((position + 1) == nextSecPos);
            }
            return res;
        }

        @Override
        public void onStateChanged(View header, int position, int state) {
            TextView label = (TextView) header;
            // STATE_OVERLAP leaves the label text unchanged.
            if(state != STATE_OVERLAP) {
                // Puts the section label of the given row in the pinned header.
                int section = getSectionForPosition(position);
                String sec = (String) getSections()[section];
                label.setText(sec);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Photo loading pauses only during a fling and resumes on idle or touch scrolling.
            if (scrollState == SCROLL_STATE_FLING) {
                mPhotoLoader.pause();
            } else {
                mPhotoLoader.resume();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Recomputes the pinned header from the first visible row on every scroll step.
            mRoleMgr.getView().computeState(firstVisibleItem);
        }
    }

}
