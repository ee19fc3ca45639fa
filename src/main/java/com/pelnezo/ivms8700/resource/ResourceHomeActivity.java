/*
 * Builds the resource home's pages. First it adds a resource-list page, using the newinterface
 * ResourceListActivity when MyApplication.isFirstRun is true and this package's version otherwise.
 * Then it adds the favourites page and hands all pages to the inherited pager adapter.
 */
package com.pelnezo.ivms8700.resource;

import android.content.Intent;
import android.os.Bundle;

import com.pelnezo.ivms8700.application.MyApplication;

public class ResourceHomeActivity extends BaseHomeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (MyApplication.isFirstRun) {
			Intent newUiIntent = new Intent(ResourceHomeActivity.this, com.pelnezo.ivms8700.resource.newinterface.ResourceListActivity.class);
			pageViews.add(startChildActivity("ResourceListActivity", newUiIntent));
		} else {
			Intent resourceListIntent = new Intent(ResourceHomeActivity.this, ResourceListActivity.class);
			pageViews.add(startChildActivity("ResourceListActivity", resourceListIntent));
		}
		Intent cameraCollectIntent = new Intent(ResourceHomeActivity.this, CameraCollectActivity.class);
		pageViews.add(startChildActivity("CameraCollectActivity", cameraCollectIntent));
		// The order in which pages are added to pageViews is the order the pager shows them.
		this.pagerAdapter.setPages(pageViews);
		this.pagerAdapter.notifyDataSetChanged();
	}

}
