package com.dalrinor.albumdangdutterpopuler;

final class Audio345493$16 implements Fetcher.FetchCallback {
	final Audio345493 outer;
	final AudioItem item;
	
	Audio345493$16(Audio345493 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onFetched(FetchResult result) {
		Audio345493.showTrackInfo(outer, item, result);
	}

	@Override
	public final void onFetchError(String errMsg, int errorCode) {
		// Only codes -3 and -1 store the message in trackInfoError. Any other code is dropped.
		if (errorCode == -3 || errorCode == -1) {
			outer.trackInfoError = errMsg;
		}
	}
}
