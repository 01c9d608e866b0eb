// Index of the packed image archive /file0.dat (record -> image slot) and the building footprint masks.
final class ResourceIndex {
    /** One archive, /file0.dat. Record r of that file goes to image slot fileImageIds[0][r]. */
    final byte[][] fileImageIds = {{
        1, 2, 3, 4, 5, 6, 7,          // player buildings (kinds 1..7; 4 and 7 also hold their guns)
        11, 12, 13, 14, 15, 16, 17,   // enemy buildings (kinds 11..17)
        19,                           // resource site (kinds 19 and 20)
        50, 51, 52, 53, 54, 55, 56,   // hit effects, shots, trail, muzzle flash
        61, 87,                       // cursor and markers; event-box portrait
        100, 101, 102, 103, 105,      // player unit types 0, 1, 2, 3, 5
        106, 107, 108, 109, 111       // enemy unit types 6, 7, 8, 9, 11
    }};
    /** Footprint masks [kind][row][col], 1 = the cell is taken; siteHeight[kind] rows of siteWidth[kind]. */
    final byte[][][] siteMasks = new byte[37][][];
    ResourceIndex() {
        for (int k = 0; k < 37; k++) siteMasks[k] = new byte[0][];
        int[] oneCell = {1, 2, 3, 4, 5, 6, 7, 11, 12, 13, 14, 15, 16, 17, 19};
        for (int i = 0; i < oneCell.length; i++) siteMasks[oneCell[i]] = new byte[][] {{1}};
    }
}
