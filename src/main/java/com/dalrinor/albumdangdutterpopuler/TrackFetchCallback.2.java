package com.dalrinor.albumdangdutterpopuler;

final class TrackFetchCallback implements Fetcher.FetchCallback {
	final Audio345391 audio;
	final AudioItem item;
	TrackFetchCallback(final Audio345391 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onFetchResult(final FetchResult result) {
		audio.showTrackInfo(item, result); 
	}
	
	@Override
	public final void onFetchError(final String html, final int error) {
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml; every other code is ignored
		// and nothing is shown.
		switch (error) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
		}
	}
}
