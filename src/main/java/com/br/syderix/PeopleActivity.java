/*
 * Shows a contact carried as vCard text in the launching intent as a scrolling list, and lets the
 * user add it to the device contacts. onCreate sets the layout, then onPostCreate runs initUI.
 * initUI parses the text, titles the screen with the first name or else the first phone number,
 * and hands the rows from PeopleManager.makeList to PeopleAdapter. Position 0 always gets the head
 * layout and the other rows show one field each; phone, email and website rows are clickable. A
 * tap goes from ViewHolder.onClick to PeopleAdapter.click, and the add button and menu action both
 * pass the rows and title to ActivityUtils.addContact.
 */
package com.br.syderix;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.br.syderix.PeopleManager.PeopleItem;
import com.google.zxing.client.result.AddressBookParsedResult;

import java.util.ArrayList;

public class PeopleActivity extends DetailActivity implements OnClickListener {

	private static final String TAG=L.toLogTag(PeopleActivity.class);
	/**
	 * Wraps the view tree under R.id.root; initUI takes the RecyclerView from it and reports a
	 * parse failure through it.
	 */
	private MultiViewRoleManager<RecyclerView> mRoleMgr;
	/**
	 * Stays null when the intent has no text or the text does not parse, which is why both
	 * add-contact paths check it before use.
	 */
	private PeopleAdapter mPeopleAdapter;
	
	@Override
	public ShareEntry getShareEntry(int action) {
		// Whatever the action, shares the result of parsing mContent, which initUI set from the
		// intent text.
		String contact=ContactUtils.fastParseContact(mContent);
		return new ShareEntryImpl(contact, null, null, 3);
	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The layout was set in onCreate, so by this point findViewById in initUI can find the
		// views. The title is cleared until initUI finds a name or number; it is empty, not null,
		// so adding a contact with neither reads an empty name.
		super.onPostCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("");
		initUI();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the layout is set here; the views are wired later, in onPostCreate through initUI.
		setContentView(R.layout.activity_people);
	}
	
	@Override
	public void onClick(View v) {
		// Of the views shown here, only the add-to-contact button registers this listener; list
		// rows use ViewHolder's own listener.
		switch (v.getId()) {
		case R.id.btn_add_to_contact:
			// Without a contact there is nothing to add.
			if (mPeopleAdapter != null)
				ActivityUtils.addContact(this, mPeopleAdapter.mList, getTitle().toString());
			break;
		}
	}
	
	private void initUI() {
		// Built first because the list view below is taken from it.
		mRoleMgr=new MultiViewRoleManager<RecyclerView>(findViewById(R.id.root));
		findViewById(R.id.btn_add_to_contact).setOnClickListener(this);
		
		RecyclerView.LayoutManager layout=new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		RecyclerView listview=mRoleMgr.getView();
		// Tells RecyclerView that the list's own size does not change with its contents, so item
		// changes need not relayout the list itself.
		listview.setHasFixedSize(true);
		listview.addItemDecoration(new ItemDecoration());
		listview.setLayoutManager(layout);
		
		// Without the text extra nothing is parsed, mContent is left as it was, and the list gets
		// no adapter.
		String content=getIntent().getStringExtra(IntentOptions.EXTRA_TEXT);
		if (content != null) {
			mContent=content;
			AddressBookParsedResult addr=ContactUtils.parseContactFromVCard(content);
			// A null result means the parser did not accept the text; the error shows through the
			// role manager and no adapter is set.
			if (addr == null) {
				mRoleMgr.error(R.string.activity_people_invalid_contact_format);
			} else {
				String[] names=addr.getNames();
				// With two names on the card the first one titles the screen; with no names and no
				// phones the title stays the empty string from onPostCreate.
				if (names != null && names.length > 0) {
					setTitle(names[0]);
				} else {
					names=addr.getPhoneNumbers();
					if (names != null && names.length > 0) {
						setTitle(names[0]);
					}
				}
				
				// makeList puts a placeholder at index 0, matching the head view type that
				// getItemViewType gives position 0.
				ArrayList<PeopleItem> list=PeopleManager.makeList(addr);				
				
				mPeopleAdapter=new PeopleAdapter(list);
				listview.setAdapter(mPeopleAdapter);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_people, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs the base class transition after the default back handling, the same order the home
		// button uses below.
		pendingActivityAnimation();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled in this switch report true; any other item takes the superclass answer.
		boolean rval=true;
		switch (item.getItemId()) {
			case android.R.id.home:
				super.onOptionsItemSelected(item);
				pendingActivityAnimation();
				break;
			case R.id.action_add_contact:
				if (mPeopleAdapter != null)
					ActivityUtils.addContact(this, mPeopleAdapter.mList, getTitle().toString());
				break;
			default:
				rval=super.onOptionsItemSelected(item);
				break;
		}
		return rval;
	}
	
	/**
	 * Position 0 gets the head layout and the rest the column layout, whose label, icon and
	 * clickability depend on each row's mime.
	 */
	private class PeopleAdapter extends RecyclerView.Adapter<ViewHolder> {
		/**
		 * Package-visible so the add-contact calls can pass it on; index 0 is the head
		 * placeholder.
		 */
		ArrayList<PeopleItem> mList;
		/**
		 * Layout ids double as view types, so onCreateViewHolder and ViewHolder compare against
		 * them directly.
		 */
		private static final int VIEW_TYPE_COLUMN=R.layout.listitem_people;
		private static final int VIEW_TYPE_HEAD=R.layout.listitem_people_head;
		
		PeopleAdapter(int size) {
			mList=new ArrayList<>(size);
			mList.add(new PeopleItem());
			mList.add(new PeopleItem());
			mList.add(new PeopleItem());
		}
		
		/**
		 * Keeps the given list itself, so later changes to it are seen by the adapter.
		 */
		public PeopleAdapter(ArrayList<PeopleItem> list) {
			mList = list;
		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v;
			// Any view type other than the head gets the column layout.
			switch (viewType) {
				case VIEW_TYPE_HEAD:
					v=getLayoutInflater().inflate(R.layout.listitem_people_head, parent, false);
					break;
				default:
					v=getLayoutInflater().inflate(R.layout.listitem_people, parent, false);
					break;
			}
			return new ViewHolder(v, viewType);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// Head holders never look up the text and icon fields, so for them binding only turns
			// clicks off.
			if (holder.getItemViewType() == VIEW_TYPE_COLUMN) {
				PeopleItem r=mList.get(position);
				// Rows start unclickable; only phone, email and website rows turn this off,
				// matching the three actions in click.
				boolean disableClick=true;
				if (r.mime.equals(Phone.CONTENT_ITEM_TYPE)) {
					disableClick=false;
					// makeList only produces home, mobile and work phone types, so these cases
					// cover its phone rows.
					switch (r.type) {
						case Phone.TYPE_HOME:
							holder.secondary.setText(R.string.activity_people_phone_type_home);
							break;
						case Phone.TYPE_MOBILE:
							holder.secondary.setText(R.string.activity_people_phone_type_mobile);
							break;
						case Phone.TYPE_WORK:
							holder.secondary.setText(R.string.activity_people_phone_type_work);
							break;
					}
					holder.icon.setImageResource(R.drawable.type_tel);
				} else if (r.mime.equals(Relation.CONTENT_ITEM_TYPE)) {
					holder.secondary.setText(R.string.activity_people_title);
					holder.icon.setImageResource(R.drawable.type_contact);
				} else if (r.mime.equals(Email.CONTENT_ITEM_TYPE)) {
					disableClick=false;
					// Any type but work and other shows the home label, matching the home default
					// in makeList.
					switch (r.type) {
						case Email.TYPE_WORK:
							holder.secondary.setText(R.string.activity_people_email_type_work);
							break;
						case Email.TYPE_OTHER:
							holder.secondary.setText(R.string.activity_people_email_type_other);
							break;
						default:
							holder.secondary.setText(R.string.activity_people_email_type_home);
							break;
					}
					holder.icon.setImageResource(R.drawable.type_email);
				} else if (r.mime.equals(SipAddress.CONTENT_ITEM_TYPE)) {
					holder.secondary.setText(R.string.activity_people_addr);
					holder.icon.setImageResource(R.drawable.type_addr);
				} else if (r.mime.equals(Website.CONTENT_ITEM_TYPE)) {
					disableClick=false;
					holder.secondary.setText(R.string.activity_people_website);
					holder.icon.setImageResource(R.drawable.type_url);
				} else if (r.mime.equals(Organization.CONTENT_ITEM_TYPE)) {
					holder.secondary.setText(R.string.activity_people_org);
					holder.icon.setImageResource(R.drawable.type_org);
				}
				holder.primary.setText(r.value);
				// Arrow, background and clickability all follow disableClick; background 0 clears
				// a silver drawable left on a recycled clickable row.
				holder.arrow.setVisibility(disableClick ? View.GONE : View.VISIBLE);
				holder.itemView.setBackgroundResource(disableClick ? 0 : R.drawable.item_background_silver);
				holder.itemView.setClickable(!disableClick);
			} else {
				holder.itemView.setClickable(false);
			}
		}
		
		/**
		 * Called by ViewHolder.onClick with the tapped adapter position. Rows of other mimes do
		 * nothing; a website row passes its URL text and the argument 1 to startResultActivity.
		 */
		public void click(int pos) {
			PeopleItem item=mList.get(pos);
			if (item.mime.equals(Phone.CONTENT_ITEM_TYPE)) {
				ActivityUtils.callNumber(PeopleActivity.this, item.value);
			} else if (item.mime.equals(Email.CONTENT_ITEM_TYPE)) {
				ActivityUtils.email(PeopleActivity.this, item.value, null, null);
			} else if (item.mime.equals(Website.CONTENT_ITEM_TYPE)) {
				CaptureUtils.startResultActivity(PeopleActivity.this, item.value, 1);
			}
		}

		@Override
		public int getItemCount() {
			return mList.size();
		}
		
		@Override
		public int getItemViewType(int position) {
			return position == 0? VIEW_TYPE_HEAD : VIEW_TYPE_COLUMN;
		}
		
	}
	
	/**
	 * Leaves a gap of listitem_divider pixels under each item and paints dividers in those gaps
	 * with the list divider color.
	 */
	private class ItemDecoration extends RecyclerView.ItemDecoration {
		private int mDividerHeight;
		private Paint mPaint;
		private Rect mRect;
		
		public ItemDecoration() {
			// Resources are read once, so height and color stay fixed for this decoration's life.
			mDividerHeight=getResources().getDimensionPixelSize(R.dimen.listitem_divider);
			mPaint=new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setColor(getResources().getColor(R.color.colorListDivider));
			mRect=new Rect();
		}
		
		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			// Every item, the head included, gets the bottom gap, even where onDraw paints no
			// divider.
			outRect.set(0, 0, 0, mDividerHeight);
		}
		
		@Override
		public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
			super.onDraw(c, parent, state);
			
			// dividers are drawn below every child except the head and the last one
			int size=parent.getChildCount();
			// Indices are attached children, not adapter positions: with three children only index
			// 1 gets a divider, and after a scroll child 0 is whatever row sits at the top.
			for (int i=1; i<size-1; i++) {
				View child=parent.getChildAt(i);
				int top=child.getBottom();
				// A child with left 0, right 300 and bottom 200 and a 2 px divider fills x 0 to
				// 300, y 200 to 202.
				mRect.set(0, top, child.getRight()-child.getLeft(), top+mDividerHeight);
				c.drawRect(mRect, mPaint);
			}
		}
	}
	
	/**
	 * Holds one row's views and forwards taps to the adapter.
	 */
	private class ViewHolder extends RecyclerView.ViewHolder implements OnClickListener {
		TextView primary;
		TextView secondary;
		ImageView icon;
		ImageView arrow;

		public ViewHolder(View itemView, int viewType) {
			super(itemView);
			// Every row gets the listener, but onBindViewHolder marks head and non-actionable rows
			// unclickable.
			itemView.setOnClickListener(this);
			
			// Head holders skip these lookups, so their four fields stay null.
			if (viewType == R.layout.listitem_people) {
				primary=itemView.findViewById(R.id.primary);
				secondary=itemView.findViewById(R.id.seconday);
				arrow=itemView.findViewById(R.id.arrow);
				icon=itemView.findViewById(R.id.icon);
			}
		}

		@Override
		public void onClick(View v) {
			RecyclerView.LayoutParams lp=(RecyclerView.LayoutParams) v.getLayoutParams();
			// Read at tap time so the position matches the adapter's current data rather than the
			// one at bind time.
			int pos=lp.getViewAdapterPosition();
			mPeopleAdapter.click(pos);
		}
	}
}
