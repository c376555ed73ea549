package pro.holy.bible.king.james;

/**
 * How AudioService plays remote tracks. The screens send it as the ordinal in the PLAYER_TYPE
 * extra (0, STREAM: a remote track is streamed unless the audio cache holds its file).
 */
public enum PlayerType {
    STREAM
}
