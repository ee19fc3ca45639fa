/*
 * Builds the door home screen as a paged view. It starts the door list and the door favourites
 * screens as child pages, adds them in that order, and hands them to the pager adapter.
 */
package com.pelnezo.ivms8700.door;

import android.content.Intent;
import android.os.Bundle;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.resource.BaseHomeActivity;

public class DoorHomeActivity extends BaseHomeActivity
{
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		tab01Title = R.string.door_res;
		
		super.onCreate(savedInstanceState);
		
		Intent intent;
		
		intent = new Intent(DoorHomeActivity.this, DoorListActivity.class);
		// pageViews and pagerAdapter come from the base class; the order of adding sets the page
		// order.
		pageViews.add(startChildActivity("DoorListActivity", intent));
		
		intent = new Intent(DoorHomeActivity.this, DoorCollectActivity.class);
		pageViews.add(startChildActivity("DoorCollectActivity", intent));
		
		pagerAdapter.setPages(pageViews);
		pagerAdapter.notifyDataSetChanged();
	}
	
}
