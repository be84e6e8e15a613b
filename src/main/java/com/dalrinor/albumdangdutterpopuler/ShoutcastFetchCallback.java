/*
 * Receives the outcome of a page fetch for one AudioItem: loaded info is passed with that item to
 * the activity's showTrackInfo, and for two error codes the URL is stored in lastBadHtml.
 */
package com.dalrinor.albumdangdutterpopuler;

final class ShoutcastFetchCallback implements HtmlFetchTask.Listener {
	final Audio345653 activity;
	final AudioItem item;
	
	ShoutcastFetchCallback(Audio345653 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		activity.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(final String url, int resultCode) {
		// the url is kept only for result codes -3 and -1
		if (resultCode == InfoLoadTask.NOT_A_STATUS_PAGE || resultCode == InfoLoadTask.UNREADABLE) {
			activity.lastBadHtml = url;
		} 
	}
}
