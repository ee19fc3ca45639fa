/*
 * Binds resource tree nodes to list rows. Each row shows the node's name and type icon, plus
 * online status for cameras. Clicking a camera row opens a per-camera menu, and clicking any other
 * node broadcasts it so another level can be added. The adapter holds its list, the selected row
 * and a menu-visible flag; getView reads the last two to decide which row shows its menu, and the
 * row click listener writes them. The menu buttons share a CameraButtonClickListener, which checks
 * the camera's capability string before starting the live, playback or detail screen.
 */
package com.pelnezo.ivms8700.resource.newinterface;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.live.LiveActivity;
import com.pelnezo.ivms8700.playback.PlayBackActivity;
import com.pelnezo.ivms8700.resource.CameraDetailActivity;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.resource.bean.SubResourceNodeBean;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.ToastUtil;

import java.util.List;

/**
 * Resource list adapter class
 *
 */
public class ResourceListAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Null until the first addItems and again after clear; getCount and getItem treat null as
	 * empty.
	 */
	private List<Object> items;
	/**
	 * Works with selectedPosition: only the row at selectedPosition may show its menu, and only
	 * while this is true.
	 */
	private boolean menuVisible = true;
	private int selectedPosition = -1;

	public ResourceListAdapter(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The first non-null list is kept by reference, not copied, so later calls append into that
	 * same caller-owned list; null input is ignored.
	 */
	public void addItems(List<Object> datas) {
		if (datas != null) {
			if (items == null) {
				items = datas;
			} else {
				items.addAll(datas);
			}
		}
	}

	/**
	 * Drops the list and selection but does not notify; callers call notifyDataSetChanged
	 * themselves.
	 */
	public void clear() {
		items = null;
		selectedPosition = -1;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses the row's view holder through the tag, and sets menu visibility before binding data
	 * so a recycled row never keeps a menu shown for another position.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ResourceViewHolder holder = null;
		if (convertView == null) {
			holder = new ResourceViewHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.pelnezo_resource_item,null);
			holder.nameView = (TextView) convertView.findViewById(R.id.tx_name);
			holder.iconView = (ImageView) convertView.findViewById(R.id.img_icon);
			holder.goView = (ImageView) convertView.findViewById(R.id.iv_go);
			holder.menuView = convertView.findViewById(R.id.ll_meun);
			holder.detailView = (TextView) convertView.findViewById(R.id.tx_detail);
			convertView.setTag(holder);
		} else {
			holder = (ResourceViewHolder) convertView.getTag();
		}

		if(selectedPosition == position){
			holder.menuView.setVisibility(menuVisible ? View.VISIBLE : View.GONE);
		}else{
			holder.menuView.setVisibility(View.GONE);
		}

		// Items are cast to SubResourceNodeBean, so every object added must be of that type.
		final SubResourceNodeBean bean = (SubResourceNodeBean) getItem(position);
		if (bean != null) {
			holder.nameView.setText(getNodeName(bean));
			holder.iconView.setImageResource(getNodeIcon(bean));
			holder.detailView.setText(getStatusText(bean));
			// node type 3 is a camera
			if (3 == bean.getNodeType()) {
				holder.goView.setVisibility(View.GONE);
				holder.detailView.setVisibility(View.VISIBLE);
				// Offline cameras (isOnline 0) get alpha 100 of 255; any other value shows full
				// opacity.
				if (0 == bean.getIsOnline()) {
					holder.iconView.setAlpha(100);//图标变灰
				} else {
					holder.iconView.setAlpha(255);
				}
			}else{
				// Non-camera nodes show the forward arrow and hide status text; alpha is reset
				// because a recycled view may have shown a dimmed camera.
				holder.goView.setVisibility(View.VISIBLE);
				holder.detailView.setVisibility(View.GONE);
				holder.iconView.setAlpha(255);
			}
			// The listener is replaced on every bind so it captures this position and bean rather
			// than those of the row the view last showed.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(3 == bean.getNodeType()){
						Camera camera = toCamera(bean);
						View menuLayout = v.findViewById(R.id.ll_meun);
						// Tapping the selected row again toggles its menu in place; tapping
						// another row selects it, forces the menu on and rebinds all rows so the
						// previous row's menu closes.
						if(selectedPosition == position){
							menuVisible = !menuVisible;
							menuLayout.setVisibility(menuVisible?View.VISIBLE : View.GONE);
							v.invalidate();
							selectedPosition = position;
						}else{
							selectedPosition = position;
							menuVisible = true;
							notifyDataSetChanged();
						}
						// Buttons get a fresh listener on each camera tap, built from this bean's
						// capabilities.
						showMenuButtons(v, camera);
						
					}else{
						broadcastAddSubResource(bean);
					}	
				}	
			});
		}

		return convertView;
	}

	/**
	 * Copies only the fields the camera screens use; the numeric id becomes a string, e.g. 42
	 * becomes "42".
	 */
	private Camera toCamera(SubResourceNodeBean bean){
		Camera camera = new Camera();
		camera.setID(String.valueOf(bean.getId()));
		camera.setIsOnline(bean.getIsOnline());
		camera.setName(bean.getName());
		camera.setSysCode(bean.getSysCode());
		camera.setUserCapability(bean.getUserCapability());
		return camera;
	}
	
	/**
	 * Binds the live, playback and detail buttons of a camera item.
	 * @param convertView
	 * @param camera
	 */
	private void showMenuButtons(View convertView, Camera camera){
		if(convertView != null && camera != null){
			View btnLive = convertView.findViewById(R.id.button1);
			View btnPlayback = convertView.findViewById(R.id.button2);
			View btnDetail = convertView.findViewById(R.id.button3);
			CameraButtonClickListener listener = new CameraButtonClickListener(camera);
			btnLive.setOnClickListener(listener);
			btnPlayback.setOnClickListener(listener);
			btnDetail.setOnClickListener(listener);
		}
	}
	
	private String getNodeName(Object node) {
		return node instanceof SubResourceNodeBean ? ((SubResourceNodeBean) node).getName() : "";
	}

	/**
	 * Only cameras get status text: isOnline 1 reads online, while 0 and any other value read
	 * offline; non-camera nodes get an empty string.
	 */
	private String getStatusText(SubResourceNodeBean node) {
		String text = "";
		if (3 == node.getNodeType()) {
			int onlineStatus = node.getIsOnline();
			switch (onlineStatus) {
			case 0:
				text = activity.getResources().getString(R.string.status_outline);
				break;
			case 1:
				text = activity.getResources().getString(R.string.status_online);
				break;
			default:
				text = activity.getResources().getString(R.string.status_outline);
				break;
			}

		}
		return text;
	}
	
	/**
	 * Type 2 gets the region icon and type 1 the control unit icon; every other type, cameras
	 * included, gets the camera icon.
	 */
	private int getNodeIcon(Object node) {
		int resId = R.drawable.camera_list_box_camera;
		if (node instanceof SubResourceNodeBean) {
			switch (((SubResourceNodeBean) node).getNodeType()) {
			case 2:
				resId = R.drawable.camera_list_region;
				break;
			case 1:
				resId = R.drawable.camera_list_cotrol_unit;
				break;
			}
		}
		return resId;
	}

	/**
	 * Each open method passes the camera under the "Camera" extra to the started screen, or shows
	 * an error toast instead when the camera is null.
	 */
	protected void openPlayback(Camera camera) {
		if(camera == null){
			ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
			return;
		}
		Intent intent = new Intent(activity, PlayBackActivity.class);
		intent.putExtra("Camera", camera);
		activity.startActivity(intent);
	}

	protected void openLive(Camera camera) {
		if(camera == null){
			ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
			return;
		}
		Intent intent = new Intent(activity, LiveActivity.class);
		intent.putExtra("Camera", camera);
		activity.startActivity(intent);
	}

	protected void openDetail(Camera camera) {
		if(camera == null){
			ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
			return;
		}
		Intent intent = new Intent(activity, CameraDetailActivity.class);
		intent.putExtra("Camera", camera);
		activity.startActivity(intent);
	}

	/**
	 * Broadcast add sub-resource.
	 * @param sub the selected sub-resource
	 */
	private void broadcastAddSubResource(SubResourceNodeBean sub){
		// The intent carries the whole node, and only receivers holding the app's broadcast
		// permission get it.
		Intent intent = new Intent("com.pelnezo.ivms8700.resource_frag_add");
		intent.putExtra("SubResource", sub);
		activity.sendBroadcast(intent, MyApplication.BROADCAST_PERMISSION);
	}

	class CameraButtonClickListener implements View.OnClickListener{
		Camera camera;
		boolean allowLive = false;
		boolean allowPlayback = false;
		public CameraButtonClickListener(Camera camera){
			this.camera = camera;
			applyPermissions(camera);
		}
		
		/**
		 * The capability is a comma-separated code list where "1" allows live and "2" allows
		 * playback. So "1,2" allows both, "2" allows only playback, and a blank or unknown value
		 * allows neither. Codes must match exactly, so " 2" with a space is not recognised.
		 */
		private void applyPermissions(Camera camera){
			if(camera != null){
				String userCapability = camera.getUserCapability();
				if(!Md5Util.isBlank(userCapability)){
					if(userCapability.indexOf(",") != -1){
						String[] array = userCapability.split(",");
						for (String temp : array) {
							if(temp.equals("1")){
								allowLive = true;
							}
							else if(temp.equals("2")){
								allowPlayback = true;
							}
						}
					}else{
						if(userCapability.equals("1")){
							allowLive = true;
						}
						else if(userCapability.equals("2")){
							allowPlayback = true;
						}
					}
				}
			}
		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button1://live 
				if(allowLive){
					openLive(camera);
				}
				else{
					ToastUtil.showShortToast(activity, R.string.no_permission);
				}
				break;
			case R.id.button2:// playback
				if(allowPlayback){
					openPlayback(camera);
				}else{
					ToastUtil.showShortToast(activity, R.string.no_permission);
				}
				break;
			// Detail is not gated by any capability.
			case R.id.button3:// detail
				openDetail(camera);
				break;
			default:
				break;
			}
		}
		
	}
	private class ResourceViewHolder {
		ImageView iconView;
		TextView nameView;
		ImageView goView;
		TextView detailView;
		View menuView;
	}

}
