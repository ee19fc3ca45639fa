/*
 * Shows a list of cameras as rows with a name, an online or offline label and an icon that is
 * dimmed when offline. Tapping a row opens a menu under it, and only one row's menu can be open at
 * a time. The menu's preview and playback buttons share one listener per camera. That listener
 * reads the camera's capability string to decide whether to open the live or playback screen with
 * the camera attached, or to show a no-permission toast.
 */
package com.pelnezo.ivms8700.door;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.live.LiveActivity;
import com.pelnezo.ivms8700.playback.PlayBackActivity;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class CameraListAdapter extends BaseAdapter {
	private Activity activity;
	private List<Camera> cameras = new ArrayList<Camera>();
	/**
	 * Works with selectedPosition: a row's menu is visible only if it is the selected row and this
	 * flag is true.
	 */
	private boolean menuExpanded = true;
	/**
	 * -1 means no row is selected, so every menu stays hidden until the first tap.
	 */
	private int selectedPosition = -1;

	public CameraListAdapter(Activity activity) {
		this.activity = activity;
	}

	/**
	 * A null list is ignored and the previous list is kept; a non-null list is held by reference.
	 */
	public void setCameras(List<Camera> list) {
		if (list != null) {
			cameras = list;
		}
	}

	@Override
	public int getCount() {
		return cameras != null ? cameras.size() : 0;
	}

	public Camera getCamera(int position) {
		return cameras != null ? cameras.get(position) : null;
	}

	@Override
	public Object getItem(int position) {
		return getCamera(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CameraViewHolder holder;
		// A recycled row reuses the holder stored in its tag, so the child views are looked up
		// only once per inflated row.
		if (convertView == null) {
			holder = new CameraViewHolder();
			convertView = activity.getLayoutInflater().inflate(
					R.layout.pelnezo_door_detail_item, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.detailView = (TextView) convertView
					.findViewById(R.id.tv_detail);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.img_icon);
			holder.menuView = convertView.findViewById(R.id.lin_menu);
			convertView.setTag(holder);
		} else {
			holder = (CameraViewHolder) convertView.getTag();
		}
		// Visibility is set on every bind because a recycled view may still show the menu state of
		// the row it last held.
		holder.menuView.setVisibility(selectedPosition == position
				&& menuExpanded ? View.VISIBLE : View.GONE);
		final Camera camera = getCamera(position);
		if (camera != null) {
			if (!Md5Util.isBlank(camera.getName())) {
				holder.nameView.setText(camera.getName());
			} else {
				holder.nameView.setText("");
			}

			// Only 1 shows the online text; 0 and any other code show the offline text.
			switch (camera.getIsOnline()) {
			case 0:
				holder.detailView.setText(R.string.status_outline);
				break;
			case 1:
				holder.detailView.setText(R.string.status_online);
				break;

			default:
				holder.detailView.setText(R.string.status_outline);
				break;
			}

			holder.iconView.setImageResource(R.drawable.camera_list_box_camera);
			// Only a status of exactly 0 dims the icon to alpha 100 of 255; any other value,
			// including unknown codes, draws it fully opaque.
			if (camera.getIsOnline() == 0) {
				holder.iconView.setAlpha(100);
			} else {
				holder.iconView.setAlpha(255);
			}

			// Button listeners are bound again on every bind so that a recycled row never launches
			// the camera of the row it last showed.
			bindMenuButtons(convertView, camera);

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					View menuView = v.findViewById(R.id.lin_menu);

					// Tapping the selected row toggles its menu in place. Tapping another row
					// selects that row and redraws the list, so the old row collapses through the
					// check above. Example: row 2 is open and row 5 is tapped, so selectedPosition
					// becomes 5, row 2 turns GONE and row 5 turns VISIBLE.
					if (selectedPosition == position) {
						menuExpanded = menuExpanded ? false : true;
						menuView.setVisibility(menuExpanded ? View.VISIBLE
								: View.GONE);
						v.invalidate();
					} else {
						selectedPosition = position;
						menuExpanded = true;
						notifyDataSetChanged();
					}
					bindMenuButtons(v, camera);

				}
			});

		}
		return convertView;
	}

	/**
	 * Builds a new listener on each call, so capabilities are parsed again from the camera every
	 * time.
	 */
	private void bindMenuButtons(View v, Camera camera) {
		if (v != null) {
			View btnLive = v.findViewById(R.id.btn_perview);
			View btnPlayback = v.findViewById(R.id.btn_playback);
			CameraClickListener listener = new CameraClickListener(camera);
			btnLive.setOnClickListener(listener);
			btnPlayback.setOnClickListener(listener);
		}
	}

	/**
	 * A null camera shows an error toast instead of starting the screen.
	 */
	protected void openPlayback(Camera camera) {
		if (camera == null) {
			ToastUtil.showShortToast(activity, R.string.txtExceptionOper);

			return;
		}
		Intent intent = new Intent(activity,
				PlayBackActivity.class);
		intent.putExtra("Camera", camera);
		activity.startActivity(intent);

	}

	protected void openLive(Camera camera) {
		if (camera == null) {
			ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
			return;
		}

		Intent intent = new Intent(activity, LiveActivity.class);
		// Only the live screen receives the LiveInOne flag; playback receives just the camera.
		intent.putExtra("LiveInOne", true);
		intent.putExtra("Camera", camera);
		activity.startActivity(intent);
	}

	private class CameraViewHolder {

		TextView nameView;
		TextView detailView;
		ImageView iconView;
		View menuView;

	}

	class CameraClickListener implements View.OnClickListener {
		// 能否执行预览
		boolean previewAllowed = false;
		// 能否执行回放
		boolean playbackAllowed = false;
		Camera camera;

		public CameraClickListener(Camera camera) {
			this.camera = camera;
			parseCapabilities(camera);

		}

		/**
		 * The token "1" grants preview and "2" grants playback; tokens must match exactly.
		 * Example: "1,2" grants both, "2" grants playback only, and " 2" with a space grants
		 * neither. A blank string leaves both false.
		 */
		private void parseCapabilities(Camera camera) {
			String capabilities = camera.getUserCapability();
			if (!Md5Util.isBlank(capabilities)) {
				int index = capabilities.indexOf(",");
				if (index == -1) {
					String capability = capabilities;
					if (capability.equals("1")) {
						previewAllowed = true;
					} else if (capability.equals("2")) {
						playbackAllowed = true;
					}

				} else {
					String[] cas = capabilities.split(",");
					for (String capability : cas) {
						if (capability.equals("1")) {
							previewAllowed = true;
						} else if (capability.equals("2")) {
							playbackAllowed = true;
						}
					}
				}
			}
		}

		@Override
		public void onClick(View v) {
			// One instance serves both buttons and tells them apart by view id; other ids do
			// nothing.
			int vId = v.getId();
			switch (vId) {
			case R.id.btn_perview:

				if (previewAllowed) {
					openLive(camera);
				} else {
					ToastUtil.showShortToast(activity, R.string.no_permission);
				}
				break;
			case R.id.btn_playback:

				if (playbackAllowed) {
					openPlayback(camera);
				} else {
					ToastUtil.showShortToast(activity, R.string.no_permission);
				}
				break;

			default:
				break;
			}
		}

	}
}
