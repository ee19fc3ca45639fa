/*
 * Lists the user's favourite cameras. The first list passed to addCollects becomes the backing
 * list, and later lists are appended to it. Each row shows the name, the online status and a
 * camera icon that is dimmed when offline, plus a hidden menu with preview, playback and detail
 * buttons. Tapping a row records it as selectedPosition and shows its menu; tapping it again
 * toggles the menu. The menu buttons get a fresh ButtonClickListener that parses the row's
 * capability string and, when allowed, converts the favourite into a Camera and starts the live,
 * playback or detail screen.
 */
package com.pelnezo.ivms8700.resource;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.db.dao.CameraCollect;
import com.pelnezo.ivms8700.live.LiveActivity;
import com.pelnezo.ivms8700.playback.PlayBackActivity;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.ToastUtil;

import java.util.List;

public class CameraListAdapter extends BaseAdapter {

	private List<CameraCollect> collects;	//收藏对象
	
	private Activity activity;

	@Override
	public Object getItem(int arg0) {
		return getCollectAt(arg0);
	}

	public CameraListAdapter(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The first non-null list is kept by reference, so later addAll calls also grow the caller's
	 * list; null input is ignored.
	 */
	public void addCollects(List<CameraCollect> collects){
		if (collects != null) {
			if (this.collects == null) {
				this.collects = collects;
			}else{
				this.collects.addAll(collects);
			}
		}
	}
	
	/**
	 * Resets the selection too, so no menu stays open on rows that reappear after reloading.
	 */
	public void clearCollects(){
		this.collects = null;
		this.selectedPosition = -1;
	}
	
	@Override
	public int getCount() {
		return collects != null ? collects.size() : 0;
	}

	public CameraCollect getCollectAt(int position){
		// Returns null when no list has been added yet; with a list, an out-of-range position
		// throws.
		return collects != null ? collects.get(position) : null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Index of the row whose menu was last opened, or -1 for none. menuVisible decides whether
	 * that row's menu is currently shown.
	 */
	private int selectedPosition = -1;
	private boolean menuVisible = true;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder adapterHolder;
		// Recycled rows reuse the ViewHolder stored in the tag, so every visual property is reset
		// below for each position.
		if (convertView == null) {
			adapterHolder = new ViewHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.pelnezo_resource_item, null);
			adapterHolder.nameText = (TextView) convertView.findViewById(R.id.tx_name);
			adapterHolder.detailText = (TextView) convertView.findViewById(R.id.tx_detail);
			adapterHolder.iconImage = (ImageView) convertView.findViewById(R.id.img_icon);
			adapterHolder.goImage = (ImageView) convertView.findViewById(R.id.iv_go);
			adapterHolder.menuLayout = convertView.findViewById(R.id.ll_meun);
			convertView.setTag(adapterHolder);
		} else {
			adapterHolder = (ViewHolder) convertView.getTag();
		}
		adapterHolder.menuLayout.setVisibility(
				selectedPosition == position && menuVisible ? View.VISIBLE : View.GONE);
		adapterHolder.goImage.setVisibility(View.GONE);
		final CameraCollect collect = getCollectAt(position);
		if (collect != null) {
			adapterHolder.nameText.setText(getNameText(collect));
			adapterHolder.detailText.setText(getStatusText(collect));
			adapterHolder.iconImage.setImageResource(R.drawable.camera_list_box_camera);
			// Offline rows ("0") are drawn at alpha 100 of 255; every other value shows the icon
			// fully opaque.
			if(collect.getIsOnline().equals("0")){		// 离线
				adapterHolder.iconImage.setAlpha(100);
			}else{			// 在线
				adapterHolder.iconImage.setAlpha(255);
			}

			bindMenuButtons(convertView, collect);

			// 添加item点击事件
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					View menuView = view.findViewById(R.id.ll_meun);
					// Tapping the selected row toggles its menu in place without a full refresh.
					// Tapping another row selects it and redraws the list so the previous row's
					// menu closes.
					if (selectedPosition == position) {
						menuVisible = !menuVisible;
						menuView.setVisibility(menuVisible ? View.VISIBLE : View.GONE);
						view.invalidate();
						selectedPosition = position;
					} else {
						selectedPosition = position;
						menuVisible = true;
						notifyDataSetChanged();
					}
					bindMenuButtons(view, collect);
				}
			});
		}
		
		return convertView;
	}

	private String getNameText(final CameraCollect cameraCollect){
		return cameraCollect != null ? cameraCollect.getName() : "";
	}
	
	private String getStatusText(final CameraCollect cameraCollect) {
		String str = "";
		// Anything but 1 reads as offline, e.g. "0" and "5" both give the offline text; a
		// non-numeric string throws NumberFormatException.
		switch (Integer.parseInt(cameraCollect.getIsOnline())) {
		case 0:
			str = activity.getResources().getString(R.string.status_outline);
			break;
		case 1:
			str = activity.getResources().getString(R.string.status_online);
			break;
		default:
			str = activity.getResources().getString(R.string.status_outline);
			break;
		}
		return str;
	}
	
	private void bindMenuButtons(View parentView, CameraCollect collect) {
		// Each bind creates a new listener, so the buttons act on the row's current favourite and
		// its freshly parsed permissions.
		if (parentView != null) {
			View btn1 = parentView.findViewById(R.id.button1);
			View btn2 = parentView.findViewById(R.id.button2);
			View btn3 = parentView.findViewById(R.id.button3);
			CameraListAdapter.ButtonClickListener listener = new CameraListAdapter.ButtonClickListener(collect);
			btn1.setOnClickListener(listener);
			btn2.setOnClickListener(listener);
			btn3.setOnClickListener(listener);
		}
	}

	private class ViewHolder {
		TextView nameText;
		TextView detailText;
		ImageView iconImage;
		ImageView goImage;
		View menuLayout;
	}
	
	/**
	 * Permissions are parsed once, when the listener is built, with the same rules as
	 * CameraDetailActivity: "1" grants preview, "2" grants playback, and comma-separated lists
	 * combine them.
	 */
	class ButtonClickListener implements View.OnClickListener {
		CameraCollect collect;
		boolean canPreview = false;		// 是否可以预览
		boolean canPlayback = false;	// 是否可以回放

		/**
		 * Instantiates a new button click listener.
		 *
		 */
		public ButtonClickListener(CameraCollect collect) {
			this.collect = collect;
			parseCapability(collect);
		}

		/**
		 * 解析摄像机的用户权限
		 * @param collect
		 */
		private void parseCapability(CameraCollect collect){
			if (collect != null) {
				String userCapability = collect.getUserCapability();
				if(!Md5Util.isBlank(userCapability)){
					if(userCapability.indexOf(",")==-1){
						if(userCapability.equals("1")){
							canPreview = true;
						}else if(userCapability.equals("2")){
							canPlayback = true;
						}
					}else{
						String[] arrs=userCapability.split(",");
						for(String a:arrs){
							if(a.equals("1")){
								canPreview = true;
							}else if(a.equals("2")){
								canPlayback = true;
							}
						}
					}

				}
			}
		}
		@Override
		public void onClick(android.view.View view) {
			switch (view.getId()) {
			case R.id.button1: // 预览
				if (canPreview) {
					openLive(collect);
				}else{
					ToastUtil.showShortToast(activity, R.string.no_permission);
				}
				break;
			case R.id.button2: // 回放
				if (canPlayback) {
					openPlayback(collect);
				}else{
					ToastUtil.showShortToast(activity, R.string.no_permission);
				}
				break;
			// Details open regardless of permissions; the detail screen checks them again from the
			// server's reply.
			case R.id.button3: // 详情
				openDetail(collect);
				break;
			}
		}

	}
	
	protected void openPlayback(CameraCollect collect) {
		if (collect == null) {
			ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
			return;
		}

		Intent intent = new Intent(activity, PlayBackActivity.class);
		Camera camera = new Camera();
		camera.setID(collect.getID());
		camera.setIsOnline(Integer.parseInt(collect.getIsOnline()));
		camera.setUserCapability(collect.getUserCapability());
		camera.setName(collect.getName());
		camera.setEzvizCameraId(collect.getEzvizCameraId());
		// The favourite stores the Ezviz flag as a number, and only 1 maps to true.
		camera.setEzvizDevice(collect.getIsEzvizDevice() == 1 ? true : false);
		intent.putExtra("Camera", camera);
		activity.startActivity(intent);
	}

	protected void openLive(CameraCollect collect) {
		if (collect == null) {
			ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
			return;
		}

		Intent intent = new Intent(activity, LiveActivity.class);
		Camera camera = new Camera();
		camera.setID(collect.getID());
		camera.setSysCode(collect.getSysCode());
		camera.setIsOnline(Integer.parseInt(collect.getIsOnline()));
		camera.setUserCapability(collect.getUserCapability());
		camera.setName(collect.getName());
		camera.setEzvizCameraId(collect.getEzvizCameraId());
		camera.setEzvizDevice(collect.getIsEzvizDevice() == 1 ? true : false);
		intent.putExtra("Camera", camera);
		activity.startActivity(intent);
	}

	protected void openDetail(CameraCollect collect) {
		if (collect == null) {
			ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
			return;
		}

		// CameraDetailActivity reads the Camera passed here from its "Camera" extra, then uses it
		// to request the detail and look up the favourite.
		Intent intent = new Intent(activity,
				CameraDetailActivity.class);
		Camera camera = new Camera();
		camera.setID(collect.getID());
		camera.setSysCode(collect.getSysCode());
		camera.setIsOnline(Integer.parseInt(collect.getIsOnline()));
		camera.setUserCapability(collect.getUserCapability());
		camera.setName(collect.getName());
		camera.setEzvizCameraId(collect.getEzvizCameraId());
		camera.setEzvizDevice(collect.getIsEzvizDevice() == 1 ? true : false);
		intent.putExtra("Camera", camera);
		activity.startActivity(intent);
	}
}
