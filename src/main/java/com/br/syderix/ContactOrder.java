/*
 * Sorts a contacts cursor by the pinyin of each display name and builds section labels for an
 * alphabetical index. The constructor reads every row in parse and converts each name with
 * getPinYin. It then sorts the contacts, putting other characters first, then digits, then
 * letters, and replaces the cursor with an in-memory MatrixCursor in that order. Alongside, it
 * fills getSection with one label per run of contacts ("*", "#" or an upper-case letter) and
 * getPos with the number of contacts in each run. The input cursor is closed after reading unless
 * autoClose is false.
 */
package com.br.syderix;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.sourceforge.pinyin4j.PinyinHelper;

public class ContactOrder {

	/**
	 * Column order must match the index constants below; the input cursor is read by these
	 * positions and the sorted MatrixCursor reuses the same projection.
	 */
	public static String[] PROJECTION = new String[] {
			ContactsContract.Contacts._ID,
			ContactsContract.Contacts.DISPLAY_NAME,
			ContactsContract.Data.NAME_RAW_CONTACT_ID,
			ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
	};
	public static final int CONTACT_ID = 0;
	public static final int CONTACT_NAME_INDEX = 1;
	public static final int CONTACT_THUMB_INDEX = 3;
	public static final int CONTACT_RAW_ID_INDEX = 2;
	private static final String TAG = L.toLogTag(ContactOrder.class);
	
	public static class Contact{
		String name;
		String rawContactId;
		String py;
		String thumb;
		long id;
	}
	private String[] mSec;
	private int[] mPos;
	private Cursor mCursor;
	private ArrayList<Contact> mContacts;
	
	private boolean mAutoClose = true;
	
	public ContactOrder(Cursor cursor){
		this(cursor, true);
	}
	
	public ContactOrder(Cursor cursor, boolean autoClose){
		mCursor = cursor;
		// Set before parse, which closes the cursor only when this is true.
		mAutoClose = autoClose;
		parse();
	}
	
	public Cursor getCursor() {
		return mCursor;
	}
	
	/**
	 * Each character with a pinyin reading becomes its first reading minus the trailing tone
	 * digit, e.g. "zhong1" gives "zhong"; other characters are copied unchanged.
	 */
	static String getPinYin(String str) {

        String convert = "";
        for (int j = 0; j < str.length(); j++) {
            char word = str.charAt(j);
            String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word);
            if (pinyinArray != null) {
                convert += pinyinArray[0].substring(0, pinyinArray[0].length() - 1);
            } else {
                convert += word;
            }
        }
        return convert;
    }
	
	private void parse() {
		Cursor c = mCursor;
		// Rewinds so the loop reads from the first row even if the cursor was already moved.
		c.moveToPosition(-1);
		mContacts = new ArrayList<Contact>(mCursor.getCount());
		try {
			while(c.moveToNext()){
				Contact contact = new Contact();
				contact.name = c.getString(CONTACT_NAME_INDEX);
				contact.thumb = c.getString(CONTACT_THUMB_INDEX);
				contact.rawContactId = c.getString(CONTACT_RAW_ID_INDEX);
				contact.id = c.getLong(CONTACT_ID);
				// A contact with no name sorts and files under "*", as other characters do.
				contact.py = TextUtils.isEmpty(contact.name) ? " " : getPinYin(contact.name);
				mContacts.add(contact);
			}
		} finally {
			if(mAutoClose){
				c.close();
			}
		}
		Comparator<Contact> comparator = new Comparator<Contact>() {
			
			@Override
			public int compare(Contact lhs, Contact rhs) {
				char l = lhs.py.toLowerCase().charAt(0);
				char r = rhs.py.toLowerCase().charAt(0);
				// Other characters (weight 0) sort first, then digits (1), then letters (2); ties
				// fall back to a case-insensitive comparison of the full pinyin, so sections stay
				// in letter order.
				int wl = 0;
				int wr = 0;
				if (l >= '0' && l <= '9') {  
					wl = 1;  
				} else if (l >= 'a' && l <= 'z') {  
					wl = 2;
				} else {
					wl = 0;
				}

				if (r >= 'a' && r <= 'z') {
					wr = 2;
				} else if(r >= '0' && r <= '9'){
					wr = 1;
				} else {
					wr = 0;
				}
				
				return wl  != wr ? wl - wr : lhs.py.compareToIgnoreCase(rhs.py);
			}
		};
		Collections.sort(mContacts, comparator);
		// Walks the sorted list once, adding rows and counting runs. For py values "an", "ao",
		// "bo" this gives sections A and B with counts [2, 1].
		MatrixCursor cc = new MatrixCursor(PROJECTION, mContacts.size());
		ArrayList<String> listSec = new ArrayList<String>();
		ArrayList<Integer> listPos = new ArrayList<Integer>();
		String last = null;
		int curPos = 0;
		for(Contact contact: mContacts){
			cc.addRow(new String[]{String.valueOf(contact.id), contact.name, contact.rawContactId, contact.thumb});
			String s = contact.py.toLowerCase().substring(0, 1);
			char first = contact.py.toLowerCase().charAt(0);
			if (first >= '0' && first <= '9') {  
				s = "#";  
			} else if (first < 'a' || first > 'z') {
				s = "*";
			}
			if(!s.equalsIgnoreCase(last)){
				// The first section has no earlier run to close, so nothing is added to listPos
				// for it.
				if(!TextUtils.isEmpty(last)){
					listPos.add(curPos);
					curPos = 0;
				}
				listSec.add(s.toUpperCase());
				last = s;
			}
			curPos++;
		}
		// Closes the last run; an empty cursor leaves both arrays empty.
		if(curPos > 0){
			listPos.add(curPos);
		}
		mSec = new String[listSec.size()];
		mSec = listSec.toArray(mSec);
		mPos = new int[listPos.size()];
		for(int i=0;i<listPos.size();i++){
			mPos[i] = listPos.get(i);
		}
		// From here on getCursor returns the sorted in-memory cursor, not the one passed in.
		mCursor = cc;
	}
	
	public String[] getSection(){
		return mSec;
	}
	
	public int[] getPos(){
		return mPos;
	}
	
}
