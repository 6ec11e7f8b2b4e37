/*
 * A plain two-value choice with no data or behaviour.
 */
package net.mivorio.dev459376.app636508;

/** How a remote episode plays: streamed, or downloaded into the cache and then played. */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
