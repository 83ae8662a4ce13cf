package com.draderen.mtwomofflinealbums;

final class Audio472455$16 implements DialogHost.ResultListener {
	final Audio472455 outer;
	final AudioItem audioItem;
	Audio472455$16(Audio472455 audio, AudioItem item)
	{
		super();
		outer = audio;
		audioItem = item;
	}
	@Override
	public final void onResult(TrackResult trackresult)
	{
		Audio472455.applyTrackResult(outer, audioItem, trackresult);
	}
	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 store the message. They fall through to the return, and every other
		// code is ignored.
		switch(i) {
		case -3:
		case -1:
			outer.statusMessage = s;
		default:
			return;
		}
	}
}
