/*
 * The two play orders the controller's menu key toggles between.
 */
package com.allebex.txbtv.widget.video;

public enum PlayMode {
	ORDER, LOOP
}
