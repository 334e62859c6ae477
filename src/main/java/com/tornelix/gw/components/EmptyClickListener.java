package com.tornelix.gw.components;

import android.content.DialogInterface;

/**
 * A dialog click listener that does nothing.
 */
public class EmptyClickListener implements DialogInterface.OnClickListener {
	
	/**
	 * It holds no state, so one instance can serve several dialogs.
	 */
	public EmptyClickListener() {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		//do nothing
	}
}
