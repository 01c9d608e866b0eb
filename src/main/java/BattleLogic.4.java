import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleLogic
{
    GameCanvas canvas;
    /**
     * maxUnits sizes every unit array and each sector cell. It is a byte, so it cannot exceed 127.
     */
    byte maxUnits = 102;
    byte maxShots = 102;
    final byte[] spacing = GameData.spacing;
    final byte[] barHeights = GameData.barHeights;
    final byte[] margins = GameData.margins;
    final byte[] offsets = GameData.offsets;
    Image topBarImage;
    Graphics topBarGraphics;
    Image bottomBarImage;
    Graphics bottomBarGraphics;
    byte[][] menuItems = {{20, 1, 4, 6}, {2, 0, 21}, {21, 22}, {14, 16, 17}, {23, 24, 25, 26, 27, 28},
            {7, 8, 9, 10, 4, 12, 13}, {0, 21}, {30, 31}};
    final boolean[][] unlocked = new boolean[10][7];
    final short[] unitValues = Tables.unitStats;
    /**
     * itemIcons and itemCategories are parallel arrays with one entry for each of 16 items.
     */
    final byte[] itemIcons = {0, 0, 2, 2, 19, 0, 0, 20, 20, 1, 1, 18, 17, 3, 17, 17};
    final byte[] itemCategories = {1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 2, 2, 3, 3};
    /**
     * rankOffsets, rankFlags and rankSteps are parallel, with 7 entries each.
     */
    final byte[] rankOffsets = {0, 1, 0, 0, 126, 2, 125};
    final byte[] rankFlags = {0, 1, 0, 0, 0, 0, 0};
    final byte[] rankSteps = {2, 1, 1, 1, 1, 0, 0};
    byte selection;
    final byte[] itemCosts = GameData.itemCosts;
    final byte[] itemLimits = GameData.itemLimits;
    final byte[] itemFlags = GameData.itemFlags;
    byte menuIndex;
    byte menuLimit = 5;
    int fileIndex;
    int imageIndex = 0;
    int graphicIndex = 0;
    byte[] levelData;
    byte[] mapBuffer;
    short[] scriptBuffer;
    byte loadStage;
    byte gameMode = 0;
    boolean prerendering = false;
    char lastKey;

    public final void loadResources()
    {
        try
        {
            clearState();
            clearCaches();
            System.gc();
            this.canvas.getWidth();
            this.canvas.getHeight();
            // Layout always uses a 240 by 320 screen at origin 0,0.
            this.canvas.screenWidth = 240;
            this.canvas.screenHeight = 320;
            this.canvas.screenX = 0;
            this.canvas.screenY = 0;
            this.canvas.viewX = this.canvas.screenX;
            // The view is the screen minus the top bar (barHeights[0]) and the bottom bar
            // (barHeights[4]).
            this.canvas.viewY = (short) (this.canvas.screenY + barHeights[0]);
            this.canvas.viewWidth = this.canvas.screenWidth;
            this.canvas.viewHeight = (short) (this.canvas.screenHeight - barHeights[0] - barHeights[4]);
            // tiles are 22 by 11 pixels
            this.canvas.tileCols = (byte) (this.canvas.viewWidth / 22 + 1);
            this.canvas.tileRows = (byte) (this.canvas.viewHeight / 11 + 1);
            this.canvas.halfCols = (short) (this.canvas.tileCols >> 1);
            this.canvas.halfRows = (short) (this.canvas.tileRows >> 1);
            this.canvas.cursorCol = this.canvas.halfCols;
            this.canvas.cursorRow = this.canvas.halfRows;
            // The extra tile column and row overhang the view. With a 240-pixel view, 11 columns
            // of 22 give 242 pixels, so overflowX is 2.
            this.canvas.overflowX = (short) (this.canvas.tileCols * 22 - this.canvas.viewWidth);
            this.canvas.overflowY = (short) (this.canvas.tileRows * 11 - this.canvas.viewHeight);
            // Each visible tile holds 5 layer bytes.
            this.canvas.tileLayers = new byte[this.canvas.tileRows][this.canvas.tileCols][5];
            // This rebuilds menu group 3 with the same entries as the initializer, so every load
            // starts from 14, 16, 17.
            this.menuItems[3] = new byte[3];
            this.menuItems[3][0] = 14;
            this.menuItems[3][1] = 16;
            this.menuItems[3][2] = 17;
            if (this.canvas.compactMode)
            {
                this.canvas.detailLevel = 5;
            }
        }
        catch (Exception e1) {}
        // These are allocated outside the layout try block, so they exist even if layout setup
        // throws.
        mapBuffer = new byte[10000];
        scriptBuffer = new short[300];
        this.canvas.objKinds = new byte[170];
        this.canvas.objWidths = new byte[170];
        this.canvas.objHeights = new byte[170];
        this.canvas.objFrames = new byte[170];
        this.canvas.objFlags = new byte[170];
        this.canvas.objValues = new short[170];
        this.canvas.objLayers = new byte[170];
        this.canvas.groupKinds = new byte[37];
        this.canvas.groupWidths = new byte[37];
        this.canvas.groupHeights = new byte[37];
        this.canvas.groupFrames = new byte[37];
        this.canvas.groupFlags = new byte[37];
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/array_obj.dat"));
        try
        {
            // These loops must follow the file's layout exactly: 170 bytes for each of the seven
            // object arrays, then 37 bytes for each of the five group arrays, 1375 bytes in all.
            // Reordering them or changing an array length shifts every later value.
            for (int i = 0; i < this.canvas.objKinds.length; i++)
            {
                this.canvas.objKinds[i] = stream.readByte();
            }
            for (int i = 0; i < this.canvas.objWidths.length; i++)
            {
                this.canvas.objWidths[i] = stream.readByte();
            }
            for (int i = 0; i < this.canvas.objHeights.length; i++)
            {
                this.canvas.objHeights[i] = stream.readByte();
            }
            for (int i = 0; i < this.canvas.objFrames.length; i++)
            {
                this.canvas.objFrames[i] = stream.readByte();
            }
            for (int i = 0; i < this.canvas.objFlags.length; i++)
            {
                this.canvas.objFlags[i] = stream.readByte();
            }
            for (int i = 0; i < this.canvas.objValues.length; i++)
            {
                // Masking with 0xff keeps values in 0..255 rather than -128..127, so a stored byte
                // 0xC8 becomes 200.
                this.canvas.objValues[i] = (short) (stream.readByte() & 0xff);
            }
            for (int i = 0; i < this.canvas.objLayers.length; i++)
            {
                this.canvas.objLayers[i] = stream.readByte();
            }
            for (int i = 0; i < this.canvas.groupKinds.length; i++)
            {
                this.canvas.groupKinds[i] = stream.readByte();
            }
            for (int i = 0; i < this.canvas.groupWidths.length; i++)
            {
                this.canvas.groupWidths[i] = stream.readByte();
            }
            for (int i = 0; i < this.canvas.groupHeights.length; i++)
            {
                this.canvas.groupHeights[i] = stream.readByte();
            }
            for (int i = 0; i < this.canvas.groupFrames.length; i++)
            {
                this.canvas.groupFrames[i] = stream.readByte();
            }
            for (int i = 0; i < this.canvas.groupFlags.length; i++)
            {
                this.canvas.groupFlags[i] = stream.readByte();
            }
            stream.close();
        }
        catch (Exception e1) {}
        System.gc();
        this.canvas.resources = new ResourceIndex();
        this.canvas.resourceTable = this.canvas.resources.table;
        try
        {
            this.canvas.images = new Image[127];
            int barStart = 0;
            int progress = 0;
            int barEnd = 0;
            fileIndex = 0;
            // There is one resource file per fileImageIds entry, named /file0.dat, /file1.dat and
            // so on. A file that throws is skipped and the next index is tried.
            while (fileIndex < this.canvas.resources.fileImageIds.length)
            {
                try
                {
                    DataInputStream fileStream = new DataInputStream(getClass()
                            .getResourceAsStream("/file" + fileIndex + ".dat"));
                    this.imageIndex = 0;
                    this.imageIndex = 0;
                    int highByte;
                    // each record: 16-bit length (high byte 255 ends the file), then PNG data
                    while (this.imageIndex <= this.canvas.resources.fileImageIds[fileIndex].length
                            && (highByte = fileStream.readByte() & 0xff) != 255)
                    {
                        // The high byte was already consumed by the loop test, so only the low
                        // byte is read here. For example, bytes 0x01 0x2C give a 300-byte record.
                        short size = (short) (highByte << 8 | fileStream.readByte() & 0xff);
                        byte[] data = new byte[size];
                        fileStream.read(data, 0, size);
                        try
                        {
                            // fileImageIds maps a record's position in this file to its slot in
                            // images. A record that fails to decode leaves its slot null.
                            this.canvas.images[this.canvas.resources.fileImageIds[fileIndex][this.imageIndex]] = Image.createImage(data, 0, size);
                        }
                        catch (Exception e1) {}
                        System.gc();
                        // The loading bar grows by 2 pixels for each image record read.
                        progress += 2;
                        this.canvas.screenGraphics.setColor(5197619);
                        this.canvas.screenGraphics.fillRect(2, this.canvas.screenHeight - 5, progress, 3);
                        this.canvas.repaint();
                        this.imageIndex++;
                    }
                    fileStream.close();
                    System.gc();
                }
                catch (Exception e1) {}
                fileIndex++;
            }
            String[] names = {"icons", "font", "buttons", "menu_main_1", "menu_main_2", "copyright"};
            // slots runs parallel to names, so each named PNG lands in the images slot at the same
            // index. Both arrays must stay the same length.
            byte[] slots = {63, 64, 88, 80, 81, 85};
            String folder = "/graphics/";
            graphicIndex = 0;
            while (graphicIndex < names.length)
            {
                try
                {
                    this.canvas.images[slots[graphicIndex]] = Image.createImage(folder + names[graphicIndex] + ".png");
                }
                catch (Exception e1) {}
                System.gc();
                graphicIndex++;
            }
        }
        catch (Exception e1) {}
        try
        {
            this.canvas.music = new SoundPlayer("entry.mid", "audio/midi");
            this.canvas.music.applyVolume(this.canvas.musicVolume);
            this.canvas.music.applyState(this.canvas.musicState);
            System.gc();
            loadLevelData();
            loadStage = 0;
            System.gc();
            loadStrings();
            System.gc();
            // Slots 66 and 26 are only filled if their records decoded. These flags decide below
            // whether tile buffers are created.
            if (this.canvas.images[66] != null)
            {
                this.canvas.hasTerrainImages = true;
            }
            if (this.canvas.images[26] != null)
            {
                this.canvas.hasDecorImages = true;
            }
            this.canvas.unitType = new byte[this.maxUnits];
            this.canvas.unitTeam = new byte[this.maxUnits];
            this.canvas.unitX = new byte[this.maxUnits];
            this.canvas.unitY = new byte[this.maxUnits];
            this.canvas.unitDir = new byte[this.maxUnits];
            this.canvas.unitState = new byte[this.maxUnits];
            this.canvas.unitFrame = new byte[this.maxUnits];
            this.canvas.unitHealth = new byte[this.maxUnits];
            this.canvas.unitAmmo = new byte[this.maxUnits];
            this.canvas.unitTarget = new byte[this.maxUnits];
            this.canvas.unitTimer = new byte[this.maxUnits];
            this.canvas.unitSpeed = new byte[this.maxUnits];
            this.canvas.unitRange = new byte[this.maxUnits];
            this.canvas.unitLevel = new byte[this.maxUnits];
            this.canvas.unitFlags = new byte[this.maxUnits];
            this.canvas.unitOrder = new byte[this.maxUnits];
            this.canvas.unitGroup = new byte[this.maxUnits];
            this.canvas.unitAnim = new byte[this.maxUnits];
            this.canvas.unitPosX = new short[this.maxUnits];
            this.canvas.unitPosY = new short[this.maxUnits];
            this.canvas.unitMoveX = new byte[this.maxUnits];
            this.canvas.unitMoveY = new byte[this.maxUnits];
            this.canvas.unitDestX = new short[this.maxUnits];
            this.canvas.unitDestY = new short[this.maxUnits];
            this.canvas.unitCooldown = new byte[this.maxUnits];
            this.canvas.unitArmor = new byte[this.maxUnits];
            this.canvas.unitSight = new byte[this.maxUnits];
            this.canvas.unitKills = new byte[this.maxUnits];
            this.canvas.unitExp = new byte[this.maxUnits];
            this.canvas.unitMorale = new byte[this.maxUnits];
            // Each unit keeps a path of up to 50 steps.
            this.canvas.unitPathX = new byte[this.maxUnits][50];
            this.canvas.unitPathY = new byte[this.maxUnits][50];
            this.canvas.unitStep = new byte[this.maxUnits];
            this.canvas.unitPathLen = new byte[this.maxUnits];
            this.canvas.unitWait = new byte[this.maxUnits];
            this.canvas.shotType = new byte[maxShots];
            this.canvas.shotOwner = new byte[maxShots];
            this.canvas.shotX = new byte[maxShots];
            this.canvas.shotY = new byte[maxShots];
            this.canvas.shotDestX = new byte[maxShots];
            this.canvas.shotDestY = new byte[maxShots];
            this.canvas.shotDx = new byte[maxShots];
            this.canvas.shotDy = new byte[maxShots];
            this.canvas.shotSpeed = new byte[maxShots];
            this.canvas.shotDamage = new byte[maxShots];
            this.canvas.shotTimer = new byte[maxShots];
            this.canvas.shotFrame = new byte[maxShots];
            this.canvas.shotDir = new byte[maxShots];
            this.canvas.shotFlags = new byte[maxShots];
            this.canvas.shotTarget = new byte[maxShots];
            // The map is split into a 6 by 6 sector grid, and each cell has room for every unit.
            this.canvas.sectorUnits = new byte[6][6][this.maxUnits];
            this.canvas.sectorCounts = new byte[6][6][this.maxUnits];
            topBarImage = Image.createImage(this.canvas.screenWidth, barHeights[0]);
            topBarGraphics = topBarImage.getGraphics();
            bottomBarImage = Image.createImage(this.canvas.screenWidth, barHeights[4]);
            bottomBarGraphics = bottomBarImage.getGraphics();
            System.gc();
            if (this.canvas.hasDecorImages || this.canvas.hasTerrainImages)
            {
                // Both buffers cover the whole tile grid including overflow, for example 242
                // pixels wide for 11 columns.
                this.canvas.tileBuffers[0] = Image.createImage(this.canvas.tileCols * 22, this.canvas.tileRows * 11);
                this.canvas.tileBuffers[1] = Image.createImage(this.canvas.tileCols * 22, this.canvas.tileRows * 11);
                this.canvas.tileBufferGraphics[0] = this.canvas.tileBuffers[0].getGraphics();
                this.canvas.tileBufferGraphics[1] = this.canvas.tileBuffers[1].getGraphics();
                this.canvas.tileBuffers[0].getHeight();
                this.canvas.tileBuffers[0].getWidth();
            }
            System.gc();
            // These maps take their size from mapRows and mapCols as they stand after
            // loadLevelData and loadStrings have run above.
            this.canvas.terrainMap = new byte[this.canvas.mapRows][this.canvas.mapCols];
            this.canvas.objectMap = new byte[this.canvas.mapRows][this.canvas.mapCols];
            this.canvas.fogMap = new byte[this.canvas.mapRows][this.canvas.mapCols];
            // This draws the full-width bar (screenWidth - 4 pixels) once loading has reached this
            // point.
            this.canvas.screenGraphics.fillRect(2, this.canvas.screenHeight - 5, this.canvas.screenWidth - 4, 3);
            this.canvas.repaint();
        }
        catch (Exception e1) {}
    }

    /**
     * Runs a short scripted battle drawn onto a 1 by 1 image, so the simulation and render paths
     * execute without showing anything. prerendering is true while it runs, and gameMode is
     * restored at the end.
     */
    final void prerender()
    {
        prerendering = true;
        byte savedMode = this.gameMode;
        Image image = Image.createImage(1, 1);
        Graphics graphics = image.getGraphics();
        setupLevel((byte) 1);
        this.gameMode = 2;
        resetMap();
        resetUnits();
        int col = 0;
        int row = 0;
        canvas.baseCol = 27;
        canvas.baseRow = 26;
        int spawned = 0;
        // The third and fourth arguments start at the base position 27,26. Six units with first
        // argument 0 share row 26 in columns 27 to 32, and five with first argument 1 share row 31
        // in columns 33 to 37.
        spawnUnit((byte) 0, (byte) 0, (byte) 27, (byte) 26, (byte) 0, (byte) 0);
        spawnUnit((byte) 0, (byte) 0, (byte) 28, (byte) 26, (byte) 0, (byte) 0);
        spawnUnit((byte) 0, (byte) 1, (byte) 29, (byte) 26, (byte) 0, (byte) 0);
        spawnUnit((byte) 0, (byte) 2, (byte) 30, (byte) 26, (byte) 0, (byte) 0);
        spawnUnit((byte) 0, (byte) 3, (byte) 31, (byte) 26, (byte) 0, (byte) 0);
        spawnUnit((byte) 0, (byte) 5, (byte) 32, (byte) 26, (byte) 0, (byte) 0);
        spawnUnit((byte) 1, (byte) 6, (byte) 33, (byte) 31, (byte) 0, (byte) 0);
        spawnUnit((byte) 1, (byte) 7, (byte) 34, (byte) 31, (byte) 0, (byte) 0);
        spawnUnit((byte) 1, (byte) 8, (byte) 35, (byte) 31, (byte) 0, (byte) 0);
        spawnUnit((byte) 1, (byte) 9, (byte) 36, (byte) 31, (byte) 0, (byte) 0);
        spawnUnit((byte) 1, (byte) 11, (byte) 37, (byte) 31, (byte) 0, (byte) 0);
        canvas.gameTime = 0;
        canvas.simulating = true;
        canvas.gameSpeed = 1;
        prepareBattle((byte) 1);
        applyScenario((byte) 51);
        int progress = 0;
        // run the battle off-screen for a while, drawing a progress bar
        for (int pass = 0; pass < 50; pass++)
        {
            canvas.update();
            canvas.gameTime += 1000;
            tick();
            canvas.render(graphics);
            progress += 3;
            canvas.screenGraphics.setColor(755585);
            canvas.screenGraphics.fillRect(2, canvas.screenHeight - 5, progress, 3);
            canvas.repaint();
        }
        // gameTime is reset so that play after prerendering starts from zero.
        canvas.gameTime = 0;
        this.gameMode = savedMode;
        prerendering = false;
    }
}
