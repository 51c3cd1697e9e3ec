/*
 * Turns a parsed contact into the flat row list PeopleActivity shows. makeList adds a blank head
 * row, then a title row, one row per phone, email and URL, an organization row and one row per
 * address, in that order. Each row carries a ContactsContract data kind as its mime, and phone and
 * email rows also a type code. An empty or null title or organization, and a null array, add no
 * rows.
 */
package com.br.syderix;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.TextUtils;

import com.google.zxing.client.result.AddressBookParsedResult;

import java.util.ArrayList;

public class PeopleManager {
	
	/**
	 * One list row: mime picks the label, icon and tap action in PeopleActivity, type refines the
	 * phone and email labels, and value is the shown text. The head placeholder keeps the
	 * defaults: mime null, type 0, value null.
	 */
	static class PeopleItem {
		String mime;
		int type;
		String value;
	}
	
	public static ArrayList<PeopleItem> makeList(AddressBookParsedResult addr) {
		// 32 is only the starting capacity; the list grows past it.
		ArrayList<PeopleItem> list=new ArrayList<PeopleItem>(32);
		// placeholder row for the list head
		{
			PeopleItem r=new PeopleItem();
			list.add(r);
		}
		
		{
			PeopleItem r;
			
			
			String title=addr.getTitle();
			if (!TextUtils.isEmpty(title)) {
				r=new PeopleItem();
				r.mime=Relation.CONTENT_ITEM_TYPE;
				r.value=title;
				list.add(r);
			}
			
			// Types are read at the same index as the numbers; without a type array every number
			// counts as mobile.
			String[] phoneType=addr.getPhoneTypes();
			String[] phones=addr.getPhoneNumbers();
			if (phones != null) {
				for (int i=0; i<phones.length; i++) {
					r=new PeopleItem();
					r.mime=Phone.CONTENT_ITEM_TYPE;
					r.value=phones[i];
					if (phoneType == null) {
						r.type=Phone.TYPE_MOBILE;
					} else {
						String type=phoneType[i];
						// Any type string other than CELL, WORK or HOME, null included, falls back
						// to mobile.
						if ("CELL".equals(type)) {
							r.type=Phone.TYPE_MOBILE;
						} else if ("WORK".equals(type)) {
							r.type=Phone.TYPE_WORK;
						} else if ("HOME".equals(type)) {
							r.type=Phone.TYPE_HOME;
						} else {
							r.type=Phone.TYPE_MOBILE;
						}
					}
					
					
					list.add(r);
				}
			}
			
			String[] emailType=addr.getEmailTypes();
			String[] emails=addr.getEmails();
			if (emails != null) {
				String type_email;
				for (int i=0, len=emails.length; i<len; i++) {
					r=new PeopleItem();
					// No type array gives home, but an unknown or null entry in the array gives
					// other: types {HOME, null} yield home, then other.
					if (emailType == null) {
						r.type=Email.TYPE_HOME;
					} else {
						type_email=emailType[i];
						if ("HOME".equals(type_email)) {
							r.type=Email.TYPE_HOME;
						} else if ("WORK".equals(type_email)) {
							r.type=Email.TYPE_WORK;
						} else {
							r.type=Email.TYPE_OTHER;
						}
					}
					
					r.value=emails[i];
					r.mime=Email.CONTENT_ITEM_TYPE;
					list.add(r);
				}
			}
			
			// URL rows keep type 0.
			String[] websites=addr.getURLs();
			if (websites != null) {
				for (int i=0, len=websites.length; i<len; i++) {
					r=new PeopleItem();
					r.mime=Website.CONTENT_ITEM_TYPE;
					r.value=websites[i];
					list.add(r);
				}
			}
			
			String org=addr.getOrg();
			if (!TextUtils.isEmpty(org)) {
				r=new PeopleItem();
				r.mime=Organization.CONTENT_ITEM_TYPE;
				r.value=org;
				list.add(r);
			}
			
			String[] addrType=addr.getAddressTypes();
			String[] addresses=addr.getAddresses();
			if (addresses != null) {
				for (int i=0, len=addresses.length; i<len; i++) {
					r=new PeopleItem();
					// Both branches set home, so every address row gets the home type whatever the
					// type array holds.
					if (addrType == null) {
						r.type=SipAddress.TYPE_HOME;
					} else {
						r.type=SipAddress.TYPE_HOME;
					}
					r.value=addresses[i];
					r.mime=SipAddress.CONTENT_ITEM_TYPE;
					list.add(r);
				}
			}
			
			
		}
		
		// Index 0 is always the placeholder, so a contact with no fields yields a one-row list.
		return list;
	}
}
