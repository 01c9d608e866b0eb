/**
 * The parts of the menu screens' art, indexed by part: sprite, position, size, source region,
 * repeat count and spacing. The short arrays hold eight entries and the byte arrays five, so
 * indexes must stay in range.
 */
final class StatTable {
    static final short[] menuArtSprite = {1, 0, 5, 8, 8, 7, 7, 7};

    static final short[] menuArtX = {0, 0, 50, 36, 0, 16, 0, 58};

    static final short[] menuArtY = {0, 0, 293, 80, 0, 0, 53, 50};

    static final short[] menuArtWidth = {240, 240, 130, 40, 40, 42, 16, 21};

    static final short[] menuArtHeight = {69, 60, 15, 39, 39, 62, 9, 12};

    static final short[] menuArtSourceX = {0, 0, 0, 0, 0, 0, 0, 16};

    static final short[] menuArtSourceY = {0, 0, 0, 0, 39, 0, 62, 62};

    static final byte[] menuArtRepeats = {6, 1, 1, 4, 0};

    static final byte[] menuArtSpacing = {69, 0, 0, 45, 0};
}
