public final class GameTables {
    /**
     * Two rows of ascending glyph start offsets; consecutive entries bound one glyph's span, for
     * example 6 to 12 gives width 6.
     */
    static final short[][] glyphOffsets = {
        {0, 6, 12, 18, 24, 30, 36, 46, 52, 58, 64, 70, 76, 86, 92, 98, 104, 110, 116, 122, 128, 136, 142, 149, 155, 165, 176, 183, 192, 198, 204, 213, 219},
        {0, 6, 8, 14, 20, 26, 32, 38, 44, 50, 56, 61, 63, 65, 67, 69, 71, 76, 81, 85, 90, 94, 97, 100, 103, 106, 107, 110, 115, 120, 125, 130, 137, 144, 151, 157}
    };

    /**
     * Parallel twelve-entry tables, so panelLayoutX and panelLayoutY share an index.
     */
    static final byte[] panelLayoutX = {0, 45, -80, 0, 0, 1, 23, 24, 0, 2, 14, 9};

    static final byte[] panelLayoutY = {12, 0, 1, 0, 24, 2, 14, 0, 0, 0, 12, 12};

    static final short[] bottomFrameX = {-1, -1, -17};

    static final byte[] bottomFrameY = {0, 12, 12};

    static final byte[] bottomFrameWidth = {-12, 48, 48};

    static final byte[] bottomFrameHeight = {12, 12, 12};

    /**
     * The four HUD icon arrays run in parallel and must keep the same length, 22 entries.
     */
    static final byte[] hudIconX = {0, 7, 14, 16, 0, 0, 7, 14, 15, 15, 21, 28, 35, 0, 21, 10, 0, 0, 28, 32, 53, 60};
    static final byte[] hudIconY = {0, 0, 0, 0, 8, 11, 8, 8, 5, 5, 0, 0, 0, 15, 7, 15, 0, 0, 7, 7, 11, 11};

    static final byte[] hudIconWidth = {7, 7, 7, 4, 7, 7, 7, 6, 3, 5, 7, 7, 6, 5, 7, 5, 0, 0, 4, 8, 7, 7};
    static final byte[] hudIconHeight = {8, 8, 7, 4, 4, 4, 7, 7, 5, 5, 7, 7, 7, 5, 7, 5, 0, 0, 7, 7, 4, 4};

    /**
     * The unit panel icon tables hold 18 entries and the stat text tables 16, so only shared
     * indexes are valid in all of them.
     */
    static final short[] unitPanelIconX = {5, 5, 5, 0, 0, 0, 43, 43, 0, 0, 95, 114, 133, 0, 0, 0, 96, 134};

    static final byte[] unitPanelIconY = {18, 31, 44, 0, 0, 0, 18, 31, 0, 0, 60, 60, 60, 0, 0, 0, 2, 31};

    static final byte[] statTextX = {15, 15, 15, 0, 0, 0, 53, 53, 0, 0, 0, 0, 0, 0, 0, 0};
    static final byte[] statTextY = {17, 30, 43, 0, 0, 0, 18, 31, 0, 0, 0, 0, 0, 0, 0, 0};

    static final short[] unitPanelArrowX = {122, 122, 137, 137};
    static final byte[] unitPanelArrowY = {15, 51, 15, 51};

    static final short[] buildPanelIconX = {0, 0, 0, 0, 0, 0, 43, 43, 0, 0, 95, 114, 133, 0, 0, 0, 96};
    static final byte[] buildPanelIconY = {0, 0, 0, 0, 0, 0, 18, 31, 0, 0, 60, 60, 60, 0, 0, 0, 2};

    static final short[] buildPanelArrowX = {140, 140};
    static final byte[] buildPanelArrowY = {15, 51};

    /**
     * Info panel boxes: infoBoxX, infoBoxY, infoBoxWidth and infoBoxHeight run in parallel and hold
     * twenty entries each.
     */
    static final short[] infoBoxX = {1, 39, 45, 92, 38, 76, 0, 45, 91, 77, 132, 77, 98, 36, 8, 8, 8, 8, 77, 77};

    static final short[] infoBoxY = {13, 13, 1, 58, 12, 12, 12, 0, 69, 13, 13, 13, 35, 22, 8, 8, 8, 8, 13, 13};

    static final short[] infoBoxWidth = {37, 110, 104, 57, 111, 74, 131, 148, 148, 53, 16, 71, 1, 5, 54, 62, 70, 78, 71, 53};
    static final short[] infoBoxHeight = {44, 44, 11, 11, 45, 45, 45, 0, 69, 43, 43, 43, 1, 7, 25, 25, 25, 25, 43, 43};

    /**
     * The info panel piece tables hold eight entries each, one per piece.
     */
    static final byte[] infoPieceSourceX = {41, 47, 47, 47, 47, 53, 53, 53};

    static final byte[] infoPieceSourceY = {0, 0, 0, 0, 0, 0, 0, 0};

    static final byte[] infoPieceWidth = {6, 6, 6, 6, 6, 23, 23, 23};

    static final byte[] infoPieceHeight = {12, 12, 12, 12, 12, 11, 11, 11};

    static final short[] infoPieceX = {39, 86, 105, 124, 143, 87, 106, 125};

    static final byte[] infoPieceY = {0, 58, 58, 58, 58, 58, 58, 58};

    static final byte[] arrowSrcX = {110, 117, 120, 125};


    static final byte[] arrowSrcY = {29, 29, 29, 31};

    static final byte[] previewSrcX = {0, 0, 20, 20, 0, 4, 4, -12, 0, 0, 0, 0, 0, 0, 0, 0, 0, -12};

    static final byte[] previewSrcY = {0, 2, 15, 0, 0, 10, 8, -7, 0, 0, 0, 0, 0, 0, 0, 0, 0, -3};

}
