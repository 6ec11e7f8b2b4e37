/*
 * Readers must treat 0 in either field as not yet measured, rather than as a size.
 */
package net.mivorio.dev459376.app636508;

/**
 * The largest bitmap the hardware canvas takes, as MaxTextureSizeLinearLayout records it on its
 * first hardware-accelerated draw. 0 until then.
 */
public final class TextureLimits {
	static int maxWidth;
	static int maxHeight;

	private TextureLimits() {
	}
}
