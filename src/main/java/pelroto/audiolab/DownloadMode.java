/*
 * Four constants name what to do with a sound: play, download or share.
 */
package pelroto.audiolab;

public enum DownloadMode {
    TO_PLAY,
    TO_DOWNLOAD,
    TO_SHARE_WHATSAPP,
    TO_SHARE
}
