/*
 * Derives live-view and playback flags for a resource node from its comma-separated
 * user-capability string, then stores both flags on the node.
 */
package com.pelnezo.ivms8700.resource;

import com.pelnezo.ivms8700.resource.bean.SubResourceNodeBean;
import com.pelnezo.ivms8700.util.Md5Util;

public class PermissionHelper {

	public static void applyUserCapability(SubResourceNodeBean cu) {
		boolean hasPlaybackPermission = false;
		boolean hasLiveviewPermission = false;
		if(cu != null) {
			String userCapability = cu.getUserCapability();
			if(!Md5Util.isBlank(userCapability)) {
				// For example, "1,2" sets both flags. Parts other than "1" or "2" are ignored, and
				// so is a lone value other than those two.
				if(userCapability.indexOf(",") != -1) {
					String[] parts = userCapability.split(",");
					for(String part : parts) {
						if(part.equals("1")) {
							// liveview permission
							hasLiveviewPermission = true;
						} else if(part.equals("2")) {
							// playback permission
							hasPlaybackPermission = true;
						}
					}
				} else {
					if(userCapability.equals("1")) {
						// liveview permission
						hasLiveviewPermission = true;
					} else if(userCapability.equals("2")) {
						// playback permission
						hasPlaybackPermission = true;
					}
				}
			}
			// Both flags are written even when the capability string is blank, so a blank string
			// leaves the node with both permissions false.
			cu.setHasPermissionLive(hasLiveviewPermission);
			cu.setHasPermissionPlayback(hasPlaybackPermission);
		}
	}
}
