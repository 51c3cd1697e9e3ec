package com.br.syderix;

import android.widget.SectionIndexer;

import java.util.Arrays;

/**
 * Takes per-section item counts and turns them into start offsets. For example, counts {3,0,2}
 * give starts {0,3,3} and 5 items in total.
 */
public class ContactSectionIndexer implements SectionIndexer
{
	public static final String EMPTY = " ";
	public static final int INVALID_POSITION = -1;
	public static final int INVALID_SECTION = -1;
	private String[] mSections;
	private int[] mPositions;
	private int mCount;

	public ContactSectionIndexer(String[] sections, int[] counts)
	{	
		if (sections == null || counts == null)
			throw new NullPointerException("both sections and positions required");
		
		if (sections.length != counts.length)
			throw new IllegalArgumentException("the size of sections and positions should be identical");
		
		// The caller's array is kept and changed in place: nulls become EMPTY and other titles are
		// trimmed.
		mSections = sections;
		mPositions = new int[counts.length];
		int count = 0;
		for (int i = 0; i < counts.length; i++)
		{
			mSections[i] = sections[i] == null ? EMPTY : sections[i].trim();
			mPositions[i] = count;
			count += counts[i];
		}
		mCount = count;
	}

	@Override
	public int getPositionForSection(int section)
	{
		if (section >= 0 && section <= mSections.length - 1)
			return mPositions[section];
		return INVALID_POSITION;
	}

	@Override
	public int getSectionForPosition(int position)
	{
		if (position >= 0 && position <= mCount - 1)
		{
			int pos = Arrays.binarySearch(mPositions, position);
			// A miss returns -(insertion point)-1, so -pos-2 is the last section starting before
			// position. For example, starts {0,3,5} with position 4 give -3 and then section 1.
			// Empty sections share a start, and a hit may land on any of them, so it moves on to
			// the last one with that start, which holds the item.
			if (pos < 0)
				return -pos - 2;
			while (pos < mPositions.length - 1 && mPositions[pos + 1] == position)
				pos++;
			return pos;
		}
		return INVALID_SECTION;
	}

	@Override
	public Object[] getSections()
	{
		return mSections;
	}
}
