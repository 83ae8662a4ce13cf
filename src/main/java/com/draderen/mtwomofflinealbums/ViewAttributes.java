package com.draderen.mtwomofflinealbums;

/**
 * The app's view attribute sets, as the views read them.
 */
final class ViewAttributes {
	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
