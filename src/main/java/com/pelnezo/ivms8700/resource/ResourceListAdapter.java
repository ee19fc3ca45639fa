/*
 * Feeds a list view whose rows can be control units, regions or cameras, showing a name, icon and
 * detail text for each type and dimming offline cameras. Tapping a camera row opens or closes an
 * action menu; only the row at selectedPosition can show its menu, and only while menuVisible is
 * true. Tapping any other row broadcasts the item so a receiver can drill into it. The camera menu
 * buttons start live view, playback or detail screens, and live view and playback are allowed only
 * when the camera's capability codes grant them.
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
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.door.bean.Region;
import com.pelnezo.ivms8700.live.LiveActivity;
import com.pelnezo.ivms8700.playback.PlayBackActivity;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.resource.bean.ControlUnit;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.ToastUtil;

import java.util.List;

/**
 * 资源列表的通用Adapter
 */
public class ResourceListAdapter extends BaseAdapter{

	/**
	 * Activity used to inflate rows, read strings, show toasts, start activities and send
	 * broadcasts.
	 */
	private Activity context;
	/**
	 * Null means no rows. The first non-null list passed to addItems is kept as is, and later
	 * lists are appended to that same list object.
	 */
	private List<Object> items;

	/**
	 * Together with selectedPosition, decides which row shows its menu; it is toggled only by
	 * repeated taps on the selected row.
	 */
	private boolean menuVisible = true;
	/**
	 * -1 means no row is selected, so no row can show its menu.
	 */
	private int selectedPosition = -1;


	public ResourceListAdapter(final Activity context){
		this.context = context;
	}

	/**
	 * A null list is ignored. This method does not refresh the view, so the caller must call
	 * notifyDataSetChanged afterwards.
	 */
	public void addItems(final List<Object> items){
		if(items == null){
			return;
		}

		if(this.items == null){
			this.items = items;
		}else{
			this.items.addAll(items);
		}
	}


	/**
	 * Also resets the selection, so a stale index cannot open a menu on a row of the new data.
	 */
	public void clearItems() {
		items = null;
		selectedPosition = -1;
	}


	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(final int position) {
		// Returns null when no list is set; with a list set, an out-of-range position reaches
		// List.get.
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		// Follows the view-holder pattern: child views are looked up once per inflated row and
		// cached in its tag.
		ViewHolder holder = null;
		if(view == null){
			holder = new ViewHolder();

			view = context.getLayoutInflater().inflate(R.layout.pelnezo_resource_item, null);
			holder.nameView = (TextView)view.findViewById(R.id.tx_name);
			holder.iconView = (ImageView)view.findViewById(R.id.img_icon);
			holder.goView	= (ImageView)view.findViewById(R.id.iv_go);
			holder.menuView = (View)view.findViewById(R.id.ll_meun);
			holder.detailView = (TextView)view.findViewById(R.id.tx_detail);

			view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		}

		// Set on every bind because a recycled view may still show the menu it had at another
		// position.
		holder.menuView.setVisibility( ((selectedPosition == position) && menuVisible) ? View.VISIBLE : View.GONE);


		final Object item = getItem(position);
		if(item == null)
			return view;

		holder.nameView.setText(getItemName(item));
		holder.iconView.setImageResource(getItemIcon(item));
		holder.detailView.setText(getItemDetail(item));

		// Camera rows get no drill-in arrow. Offline cameras (isOnline 0) have their icon drawn at
		// alpha 100 of 255, and every other value gives full opacity. Other rows reset alpha
		// because recycled views may carry a dimmed icon.
		if(item instanceof Camera){
			holder.goView.setVisibility(View.GONE);

			if(((Camera) item).getIsOnline() == 0){
				holder.iconView.setAlpha(100);
			}else{
				holder.iconView.setAlpha(255);
			}
		}else{
			holder.goView.setVisibility(View.VISIBLE);
			holder.iconView.setAlpha(255);
		}

		// A new listener is set on each bind and captures this position and item.
		view.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View view) {
				if (item instanceof Camera) {
	                final View menuView = view.findViewById(R.id.ll_meun);

	                // Tapping the selected row again flips menuVisible and updates only this row
	                // in place. Tapping another row selects it, forces the menu visible and
	                // rebinds every row, so the old row hides its menu through the visibility rule
	                // above. Example: menu open on row 3, tap row 5: selectedPosition becomes 5,
	                // row 3 hides its menu and row 5 shows it.
	                if(selectedPosition == position){
	        			menuVisible = menuVisible ? false : true;
	        			menuView.setVisibility(menuVisible ? View.VISIBLE : View.GONE);

	        			view.invalidate();
	        			selectedPosition = position;
	        		}else{
	        			selectedPosition = position;
	        			menuVisible = true;
	        			notifyDataSetChanged();
	        		}

	                // Button listeners are rebound on every tap, so capabilities are read again
	                // from the current camera each time.
	                bindButtons(view, (Camera)item);
	            }else {
	            	onItemClick(item);
	            }
			}
		});

		return view;
	}

	/** 绑定资源列表中camera item的按钮事件 */
    private void bindButtons(final View v, final Camera camera) {
        if (v == null) {
            return;
        }
        final View button1 = v.findViewById(R.id.button1);
        final View button2 = v.findViewById(R.id.button2);
        final View button3 = v.findViewById(R.id.button3);

        // One listener serves all three buttons and dispatches on the view id.
        final CameraClickListener listener = new CameraClickListener(camera);
        button1.setOnClickListener(listener);
        button2.setOnClickListener(listener);
        button3.setOnClickListener(listener);
    }

    /** 资源列表中camera item的按钮点击事件监听 */
    class CameraClickListener implements View.OnClickListener {

        /**
         * Both flags stay false unless parseCapability finds the matching code.
         */
        boolean canLive = false;
        boolean canPlayback = false;

        Camera camera;

        public CameraClickListener(final Camera camera) {
            this.camera = camera;
            parseCapability(camera);
        }

        /** 解析资源的能力,决定资源是否能够实施预览,回放操作 */
        private void parseCapability(final Camera camera) {
            if (camera != null) {
                final String userCapability = camera.getUserCapability();

                if (!Md5Util.isBlank(userCapability)) {

                    if (userCapability.indexOf(",") == -1) {
                        if (userCapability.equals("1")) {
                            canLive = true;
                        } else if (userCapability.equals("2")) {
                            canPlayback = true;
                        }
                    } else {
                        final String[] caps = userCapability.split(",");

                        for (final String cap : caps) {
                            if (cap.equals("1")) {
                                canLive = true;
                            } else if (cap.equals("2")) {
                                canPlayback = true;
                            }
                        }
                    }
                }
            }
        }

        /**
         * 设置按钮点击事件<br>
         * button1 : 预览按钮<br>
         * button2: 回放按钮<br>
         * button3: 详示按钮<br>
         */
        @Override
        public void onClick(final View view) {
            switch (view.getId()) {
            case R.id.button1:
                if (canLive) {
                    openLive(camera);
                } else {
                	ToastUtil.showShortToast(context, R.string.no_permission);
                }
                break;
            case R.id.button2:
                if (canPlayback) {
                    openPlayback(camera);
                } else {
                	ToastUtil.showShortToast(context, R.string.no_permission);
                }
                break;
            // The detail button needs no capability.
            case R.id.button3:
                openCameraDetail(camera);
                break;
            default:
                break;
            }
        }
    }

	/**
	 * Any other type gets an empty name.
	 */
	private String getItemName(final Object obj){
		if(obj instanceof ControlUnit){
			return ((ControlUnit)obj).getName();
		}else if(obj instanceof Region){
			return ((Region)obj).getName();
		}else if(obj instanceof Camera){
			return ((Camera)obj).getName();
		}else{
			return "";
		}
	}

	/**
	 * Control units show sub-unit and sub-region counts, and regions show sub-region and total
	 * counts, each count placed after its label string. Cameras show online only for isOnline 1
	 * and offline for 0 or any other value. Other objects get an empty string.
	 */
	private String getItemDetail(final Object obj){
		String result = "";
		if(obj instanceof ControlUnit){
			ControlUnit controlUnit = (ControlUnit)obj;
			result = context.getResources().getString(R.string.sub_control_unit)+controlUnit.getSubControlUnitNum()
					+ context.getResources().getString(R.string.control_sub_region)+controlUnit.getSubRegionNum();
		}else if(obj instanceof Region){
			Region region = (Region)obj;
			result = context.getResources().getString(R.string.region_sub_region)+region.getSubRegionNum()
					+ context.getResources().getString(R.string.region_camera)+region.getTotalNum();
		}else if(obj instanceof Camera){
			switch (((Camera)obj).getIsOnline()) {
			case 0://离线
				result = context.getResources().getString(R.string.status_outline);
				break;
			case 1://在线
				result = context.getResources().getString(R.string.status_online);
				break;
			default:
				result = context.getResources().getString(R.string.status_outline);
				break;
			}

		}
		return result;
	}

	private int getItemIcon(final Object obj){
		// The camera icon is also the fallback for unknown types.
		int icon = R.drawable.camera_list_box_camera;
		if(obj instanceof ControlUnit){
			icon = R.drawable.camera_list_cotrol_unit;
		}else if(obj instanceof Region){
			icon = R.drawable.camera_list_region;
		}else if(obj instanceof Camera){
			icon = R.drawable.camera_list_box_camera;
		}
		return icon;
	}

	/**
	 * Camera rows never reach here because getView handles them. Only control units and regions
	 * are broadcast, and other non-null objects are ignored.
	 */
	protected void onItemClick(final Object obj){
		if(obj == null){
			ToastUtil.showShortToast(context, R.string.txtExceptionOper);
			return;
		}
		if(obj instanceof ControlUnit){
			broadcastControlUnit((ControlUnit)obj);
		}else if(obj instanceof Region){
			broadcastRegion((Region)obj);
		}
	}

	/**
	 * 回放
	 */
	protected void openPlayback(final Camera camera) {

		// A null camera shows an error toast instead of starting the screen; openLive and
		// openCameraDetail do the same.
		if (camera == null) {
			ToastUtil.showShortToast(context, R.string.txtExceptionOper);
			return;
		}

		final Intent intent = new Intent(context, PlayBackActivity.class);
		// The receiving screen reads the camera from the "Camera" extra; live view and detail use
		// the same key.
		intent.putExtra("Camera", camera);// 传递camera对象到回放界面
		context.startActivity(intent);
	}

	/**
	 * 预览
	 */
	protected void openLive(final Camera camera) {


		if (camera == null) {
			ToastUtil.showShortToast(context, R.string.txtExceptionOper);
			return;
		}

		final Intent intent = new Intent(context, LiveActivity.class);

		intent.putExtra("Camera", camera);// 传递camera对象到预览界面
		context.startActivity(intent);
	}

	/**
	 * “详”操作
	 */
	protected void openCameraDetail(final Camera camera) {

		if (camera == null) {
			ToastUtil.showShortToast(context, R.string.txtExceptionOper);
			return;
		}

		final Intent intent = new Intent(context, CameraDetailActivity.class);

		intent.putExtra("Camera", camera);
		context.startActivity(intent);
	}

	private void broadcastControlUnit(final ControlUnit obj) {
    	// Both broadcasts use the same action and differ only in the extra key, so a receiver
    	// tells them apart by which extra is present. Only receivers holding
    	// MyApplication.BROADCAST_PERMISSION get them.
    	final Intent intent = new Intent("com.pelnezo.ivms8700.resource_frag_add");
        intent.putExtra("ControlUnit", obj);
        context.sendBroadcast(intent, MyApplication.BROADCAST_PERMISSION);
    }

	private void broadcastRegion(final Region obj) {
    	final Intent intent = new Intent("com.pelnezo.ivms8700.resource_frag_add");
        intent.putExtra("Region", obj);
        context.sendBroadcast(intent, MyApplication.BROADCAST_PERMISSION);
    }

    /**
     * Cached child views of one row, stored in the row's tag.
     */
    private class ViewHolder{
    	TextView nameView;
    	TextView detailView;
    	ImageView iconView;
    	ImageView goView;
    	View	  menuView;
    }
}
