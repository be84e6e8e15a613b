/*
 * Routes one status fetch for one item back to the Audio345493 screen. A loaded status goes to
 * showTrackInfo with the item, and a failure of the two listed kinds records its url in the
 * screen's lastBadHtml field.
 */
package com.dalrinor.albumdangdutterpopuler;

final class ShoutcastInfoCallback implements HtmlFetchTask.Listener {
	final Audio345493 outer;
	final AudioItem item;
	
	ShoutcastInfoCallback(Audio345493 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only these codes store the url in lastBadHtml. Any other code is dropped.
		if (errorCode == InfoLoadTask.NOT_A_STATUS_PAGE || errorCode == InfoLoadTask.UNREADABLE) {
			outer.lastBadHtml = url;
		}
	}
}
