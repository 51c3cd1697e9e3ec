/*
 * Holds a contact's fields, filled in through the nested Builder, and turns them into vCard 3.0
 * text. Phone numbers sit in two parallel lists, one of types and one of numbers. Every insertion
 * grows both lists at the same index, so getCardValue can pair them by position. Empty fields are
 * left out of the card, and each written value is escaped first.
 */
package com.br.syderix;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A phone contact as the card shows and encodes it. {@link #getCardValue()} gives the text that
 * goes into the card's QR code.
 */
public class ContactCard {

    public enum CardType {
        VCARD
    }

    private CardType mCardType;
    private String mName;
    private String mTel;
    /**
     * Same length and order as mPhones: entry i is the contact type of number i.
     */
    private final List<Integer> mPhoneTypes = new ArrayList<Integer>();
    private final List<String> mPhones = new ArrayList<String>();
    private String mEmail;
    private String mOrg;
    private String mUrl;
    private String mTitle;
    private String mNote;
    private String mAddr;
    private String mSpecAddr;
    private byte[] mThumb;

    private ContactCard() {
    }

    public String getName() {
        return mName;
    }

    /**
     * The name, or the phone number for a contact without one.
     */
    public String getDisplayName() {
        // isEmpty covers both null and "", so a contact saved with only a number shows that
        // number.
        return TextUtils.isEmpty(mName) ? mTel : mName;
    }

    public String getTel() {
        return mTel;
    }

    public byte[] getThumb() {
        return mThumb;
    }

    /**
     * The contact as vCard 3.0 text, one property a line.
     */
    public String getCardValue() {
        // Lines come out in a fixed order: FN, one TEL per number in list order, then EMAIL, ORG,
        // TITLE, URL, NOTE and both addresses, each only if non-empty. A card with no fields is
        // just the BEGIN, VERSION and END lines.
        StringBuilder sb = new StringBuilder("BEGIN:VCARD\nVERSION:3.0\n");
        append(sb, "FN", mName);
        for (int i = 0; i < mPhones.size(); i++) {
            append(sb, "TEL" + phoneType(mPhoneTypes.get(i)), mPhones.get(i));
        }
        append(sb, "EMAIL", mEmail);
        append(sb, "ORG", mOrg);
        append(sb, "TITLE", mTitle);
        append(sb, "URL", mUrl);
        append(sb, "NOTE", mNote);
        append(sb, "ADR", mAddr);
        append(sb, "ADR", mSpecAddr);
        return sb.append("END:VCARD").toString();
    }

    /**
     * Only home, mobile and work get a TYPE parameter; any other type gives a bare "TEL:" line.
     * For example, TYPE_MOBILE with "555 0100" becomes "TEL;TYPE=CELL:555 0100".
     */
    private static String phoneType(int type) {
        switch (type) {
            case Phone.TYPE_HOME:
                return ";TYPE=HOME";
            case Phone.TYPE_MOBILE:
                return ";TYPE=CELL";
            case Phone.TYPE_WORK:
                return ";TYPE=WORK";
            default:
                return "";
        }
    }

    private static void append(StringBuilder sb, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            // Backslashes are doubled first, so the backslashes added for ";", "," and newlines
            // are not doubled again. For example, "a;b,c" becomes "a\;b\,c".
            String escaped = value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                    .replace("\n", "\\n");
            sb.append(key).append(':').append(escaped).append('\n');
        }
    }

    public static class Builder {
        private final ContactCard mCard = new ContactCard();

        public static Builder newBuilder() {
            return new Builder();
        }

        public Builder setCardType(CardType type) {
            mCard.mCardType = type;
            return this;
        }

        public Builder setName(String name) {
            mCard.mName = name;
            return this;
        }

        public Builder setTel(String tel) {
            mCard.mTel = tel;
            return this;
        }

        public Builder addPhone(int type, String number) {
            return insertPhone(type, number, mCard.mPhones.size());
        }

        /**
         * index must lie between 0 and the current count, or List.add throws. Both lists grow at
         * that same index, so they stay paired.
         */
        public Builder insertPhone(int type, String number, int index) {
            mCard.mPhoneTypes.add(index, type);
            mCard.mPhones.add(index, number);
            return this;
        }

        public Builder setThumb(byte[] thumb) {
            mCard.mThumb = thumb;
            return this;
        }

        public Builder setEmail(String email) {
            mCard.mEmail = email;
            return this;
        }

        public Builder setOrg(String org) {
            mCard.mOrg = org;
            return this;
        }

        public Builder setUrl(String url) {
            mCard.mUrl = url;
            return this;
        }

        public Builder setTitle(String title) {
            mCard.mTitle = title;
            return this;
        }

        public Builder setNote(String note) {
            mCard.mNote = note;
            return this;
        }

        public Builder setAddr(String addr, String specAddr) {
            mCard.mAddr = addr;
            mCard.mSpecAddr = specAddr;
            return this;
        }

        /**
         * Returns the builder's own card, not a copy, so calling setters after build still changes
         * it.
         */
        public ContactCard build() {
            return mCard;
        }
    }
}
