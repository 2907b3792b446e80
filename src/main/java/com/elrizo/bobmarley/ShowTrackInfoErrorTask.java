/*
 * Runnable that closes the owner activity's dialog 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.elrizo.bobmarley;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {

	final AudioPlayerActivity owner;
	
	ShowTrackInfoErrorTask(AudioPlayerActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		//progress dialog shown while fetching the track info
		owner.removeDialog(3);			
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
