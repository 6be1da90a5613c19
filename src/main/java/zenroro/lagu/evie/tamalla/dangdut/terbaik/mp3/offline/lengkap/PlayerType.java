/*
 * A single constant, so the ordinal sent is always 0.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

/**
 * How the player gets its audio. The activities send its ordinal as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
