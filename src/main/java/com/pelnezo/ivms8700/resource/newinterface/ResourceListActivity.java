/*
 * Presents a drill-down list of resources as a stack of ResourceListFragment instances in one
 * container, driven by two broadcasts. An add broadcast pushes a new fragment onto the back stack,
 * configured from the SubResourceNodeBean extra, and appends the node's name to the title path. A
 * remove broadcast pops the back stack and drops the last title. stackDepth counts the pushes
 * still open, so the path can be reset from the root fragment's segments whenever the first level
 * is entered.
 */
package com.pelnezo.ivms8700.resource.newinterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.base.BaseFragmentActivity;
import com.pelnezo.ivms8700.resource.bean.SubResourceNodeBean;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;

import java.util.ArrayList;
import java.util.List;

public class ResourceListActivity extends BaseFragmentActivity {

    private ResourceListFragment rootFragment;
    private ResourceListFragment addedFragment;

    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;

    private String pendingTitle;

    // 标题
    private List<String> titleStack = new ArrayList<String>();

    // 深度计数器
    private int stackDepth = 0;

    private BroadcastReceiver fragmentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                if (Md5Util.isBlank(intent.getAction())) {
                    return;
                }

                if (intent.getAction().equals("com.pelnezo.ivms8700.resource_frag_add")) {

                    // A new fragment is built for every add. Its title stays empty when the extra
                    // is missing or null.
                    addedFragment = new ResourceListFragment();
                    pendingTitle = "";

                    if (intent.hasExtra("SubResource")) {
                        SubResourceNodeBean sub = (SubResourceNodeBean) intent.getSerializableExtra("SubResource");

                        addedFragment.requestType = 7;
                        if (sub != null) {
                            addedFragment.setResourceType(sub.getId());
                            addedFragment.setTreeId(sub.getNodeType());
                            pendingTitle = sub.getName();
                        }

                    }
                    // At depth 0 the title list is rebuilt from the root fragment's path, so each
                    // new drill-down starts from the root. For example, root segments [A] and a
                    // node named B give [A, B] at depth 1; a remove then leaves [A] at depth 0.
                    if (stackDepth == 0) {
                        titleStack.clear();
                        titleStack.addAll(rootFragment.getPathSegments());
                    }
                    titleStack.add(pendingTitle);
                    addedFragment.setPathSegments(titleStack);
                    transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.lin_resource_list, addedFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    stackDepth++;

                } else if (intent.getAction().equals("com.pelnezo.ivms8700.resource_frag_remove")) {

                    // Each remove undoes one add: the back stack, the last title and the depth
                    // counter move back together.
                    fragmentManager.popBackStack();
                    titleStack.remove(titleStack.size() - 1);
                    stackDepth--;

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pelnezo_resource);
        // Both actions accept only senders that hold MyApplication.BROADCAST_PERMISSION.
        registerReceiver(fragmentReceiver, new IntentFilter("com.pelnezo.ivms8700.resource_frag_add"), MyApplication.BROADCAST_PERMISSION, null);
        registerReceiver(fragmentReceiver, new IntentFilter("com.pelnezo.ivms8700.resource_frag_remove"), MyApplication.BROADCAST_PERMISSION, null);

        fragmentManager = getSupportFragmentManager();
        // The root fragment is added without addToBackStack, so back-stack pops do not remove it.
        transaction = fragmentManager.beginTransaction();

        rootFragment = new ResourceListFragment();
        transaction.add(R.id.lin_resource_list, rootFragment);

        transaction.commit();

    }

    @Override
    public void onDestroy() {

        // Nulling the field makes the null check skip unregistering on any later call. A failed
        // unregister is logged and printed, so super.onDestroy still runs.
        try {
            if (fragmentReceiver != null) {
                unregisterReceiver(fragmentReceiver);
                fragmentReceiver = null;
            }
        } catch (Exception e) {
            Logger.info("ResourceListActivity", "unregisterReceiver is fail");
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
