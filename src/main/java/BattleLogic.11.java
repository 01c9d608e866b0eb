import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BattleLogic {

    GameWorld game; // ссылка на основной GameWorld
	
	byte fallbackLevel = 102;

	final short[] columnX = GameTables.spriteMasks;
	
	final byte[] offsetXTable = GameTables.offsetX;
	final byte[] auxTable = GameTables.offsetZ;
	
	Font font2 = Font.getFont(64, 1, 8);
	final StringBuffer textBuffer = new StringBuffer(300);
	String currentText;
	
	String[] strings = new String[97];
	final byte[] codesI = { 0, 0, 2, 2, 19, 0, 0, 20, 20, 1, 1, 18, 17, 3, 17, 17 };
	final byte[] rowTable = GameTables.animC, stepTable = GameTables.animD, tailTable = GameTables.animF;
	final short[][] charWidths = GameTables.pathOffsets;
	byte lineHeight;
	String statusText;
	byte[] textBytes;
	int drawX2, topY, drawY, textOffset, pendingCount = 0, currentFrame = 1, colCount = 0;
	byte align;
	boolean centered, wrapEnabled, fromBytes = false;
	
	int glyphWidth, xOffset;

	int charPos, charIndex;
	int firstLine, endLine, lineOffset;
	
	byte current = 0;
	final byte[][] glyphCodes = new byte[1][40]; //массив кодов глифов
	final byte[][] glyphGroups = new byte[1][40];
	final int[] lineLength = new int[1];
	final int[] lineWidth = new int[1];
	final int[] lineY = new int[1];
	final int[] lineX = new int[1];
	final int[] lineRight = new int[1];
	final int[] scrollOffset = new int[1];
	final int[] lineState = new int[1];
	final int[] lineMode = new int[1];
	final byte[] lineAlign = new byte[1];
	final boolean[] lineCentered = new boolean[1];
	final boolean[] lineWraps = new boolean[1];
	
	
	final void layoutLine() {
		try {
            lineY[current] = drawY;
            lineX[current] = drawX2;
            lineRight[current] = topY;
			if (lineRight[current] == -1) { // по умолчанию правая граница — край области вывода
				lineRight[current] = game.baseX + game.viewWidth;
			}
			lineState[current] = currentFrame;
            lineMode[current] = colCount;
			lineLength[current] = pendingCount;
            lineWidth[current] = 0;
            scrollOffset[current] = 0;
            lineAlign[current] = align;
            lineWraps[current] = wrapEnabled;
            lineCentered[current] = centered;
			if (fromBytes) {
				// Clamps the length to the end of the text. For example, offset 10, count 20 and
				// text length 25 give 15.
				if (textOffset + pendingCount >= textBytes.length) {
					lineLength[current] = textBytes.length - textOffset;
				}
			} else if (textOffset + pendingCount >= statusText.length()) {
				lineLength[current] = statusText.length() - textOffset;
			}
			// Each slot holds at most 40 glyphs. A longer line throws, and the exception is
			// swallowed with the slot partly filled.
			for (int i = 0; i < lineLength[current]; i++) {
				if (fromBytes) {
					currentChar = (char) (textBytes[textOffset + i] & 0xFF);
				} else {
					currentChar = statusText.charAt(textOffset + i);
				}
				classifyChar();
				glyphGroups[current][i] = glyphGroup;
				glyphCodes[current][i] = glyphIndex;
				// Glyph width is the gap between neighbouring column offsets in charWidths, plus a
				// 1 px spacing. For example, offsets 12 and 18 add 7.
				lineWidth[current] += charWidths[glyphGroups[current][i]][glyphCodes[current][i] + 1] - charWidths[glyphGroups[current][i]][glyphCodes[current][i]] + 1;
			}
			if (lineCentered[current]) {
				// For example, a width of 40 moves the start 19 px left.
				lineX[current] -= (lineWidth[current] >> 1) - 1;
			}
			if (lineState[current] == 2) {
				scrollOffset[current] = lineRight[current] - lineX[current];
			}
		} catch (Exception e) {
			
		}
	}
	
	final void paintLines(Graphics graphics) {
		try {
			if (current == 100) {
				firstLine = 0;
				endLine = 1;
			} else {
				firstLine = current;
				endLine = current + 1;
			}
			for (lineOffset = firstLine; lineOffset < endLine; lineOffset++) {
				if (lineState[lineOffset] == 0) { //строка не активна
					continue;
				}
				xOffset = 0;
				// Each align value selects a block of two glyph rows in the sprite sheet, for
				// groups 0 and 1. For example, lineHeight 9 and align 1 start at y 18.
				charIndex = lineAlign[lineOffset] * lineHeight * 2;
				// Mode 3, set when a non-wrapping scroll ends, is no longer drawn. Mode 2 is drawn
				// but not moved.
				if (lineMode[lineOffset] == 1 || lineMode[lineOffset] == 2) {
					if (lineState[lineOffset] == 2 && lineMode[lineOffset] != 2) {
	                    scrollOffset[lineOffset] -= 3; //бегущая строка сдвигается влево
	                    // Once the whole line has left the left edge, it either restarts at the
	                    // right border or stops.
	                    if (scrollOffset[lineOffset] + lineWidth[lineOffset] <= 0) {
	                        if (lineWraps[lineOffset]) {
	                            scrollOffset[lineOffset] = lineRight[lineOffset] - lineX[lineOffset];
	                        } else {
	                            lineMode[lineOffset] = 3;
	                        }
	                    }
	                }
					for (charPos = 0; charPos < lineLength[lineOffset]; charPos++) {
						glyphWidth = (short) (charWidths[glyphGroups[lineOffset][charPos]][glyphCodes[lineOffset][charPos] + 1] - charWidths[glyphGroups[lineOffset][charPos]][glyphCodes[lineOffset][charPos]]);
						game.drawImageRegion(graphics, game.sprites[64], charWidths[glyphGroups[lineOffset][charPos]][glyphCodes[lineOffset][charPos]], lineHeight * glyphGroups[lineOffset][charPos] + charIndex, glyphWidth, lineHeight, 0, scrollOffset[lineOffset] + lineX[lineOffset] + xOffset, lineY[lineOffset],  20);
	                    xOffset += glyphWidth + 1;
					}
				}
			}
		} catch (Exception e) {
			
		}
	}
	
	final void drawText(Graphics graphics, String text, int xCoord, int yCoord, int alignment, boolean isCentered) {
		current = 0;
		topY = game.baseX + game.viewWidth;
		currentFrame = 1;
		colCount = 1;
		statusText = text;
		drawX2 = xCoord;
		drawY = yCoord;
		align = (byte) alignment;
		centered = isCentered;
		// When fromBytes is set, the caller has already chosen textOffset and pendingCount within
		// textBytes, and they are kept.
		if (!fromBytes) {
			textOffset = 0;
			pendingCount = statusText.length();
		}
		current = 0;
		// -1 makes layoutLine use the right edge of the view as the scroll start.
		topY = -1;
		currentFrame = 1;
		layoutLine();
		paintLines(graphics);
		// Deactivates the slot, so the line is drawn once per call and a later paintLines skips
		// it.
		lineState[0] = 0;
	}

	char currentChar;
	byte glyphIndex, glyphGroup;
	int wordWidth, wordEnd, breakEnd, cursor, wordBegin, curByte, curWidth;
	boolean forcedBreak;
	
	final void classifyChar() {
		//определяет группу и индекс глифа для символа
		if (currentChar >= 'А' && currentChar <= 'Я') {
			glyphGroup = 0;
			glyphIndex = (byte) (currentChar - 'А');
			return;
		}
		if (currentChar >= 'а' && currentChar <= 'я') {
			glyphGroup = 0;
			glyphIndex = (byte) (currentChar - 'а');
			return;
		}
		if (currentChar >= '0' && currentChar <= '9') {
			glyphGroup = 1;
			glyphIndex = (byte) (currentChar - '0');
			return;
		}
		// All Latin letters draw as glyph 0.
		if (currentChar >= 'A' && currentChar <= 'Z') {
			glyphGroup = 0;
			glyphIndex = 0;
			return;
		}
		if (currentChar >= 'a' && currentChar <= 'z') {
			glyphGroup = 0;
			glyphIndex = 0;
			return;
		}
		// Single-byte Cyrillic read from byte data arrives as these char values and uses the same
		// glyphs.
		if (currentChar >= 'À' && currentChar <= 'ß') {
			glyphGroup = 0;
			glyphIndex = (byte) (currentChar - 'À');
			return;
		}
		if (currentChar >= 'à' && currentChar <= 'ÿ') {
			glyphGroup = 0;
			glyphIndex = (byte) (currentChar - 'à');
			return;
		}
		// Group 1 holds the digits at 0–9 and punctuation from 10 upward.
		glyphGroup = 1;
		glyphIndex = 10;
		if (currentChar == ' ') {
			glyphIndex = 10;
			return;
		}
		if (currentChar == '.') {
			glyphIndex = 11;
			return;
		}
		if (currentChar == ',') {
			glyphIndex = 12;
			return;
		}
		if (currentChar == ':') {
			glyphIndex = 13;
			return;
		}
		if (currentChar == ';') {
			glyphIndex = 14;
			return;
		}
		if (currentChar == '!') {
			glyphIndex = 15;
			return;
		}
		if (currentChar == '?') {
			glyphIndex = 16;
			return;
		}
		if (currentChar == '%') {
			glyphIndex = 17;
			return;
		}
		if (currentChar == '-' || currentChar == '\u0096' || currentChar == '\u0097' || currentChar == 0x00ad) {
			glyphIndex = 18;
			return;
		}
		if (currentChar == '+') {
			glyphIndex = 19;
			return;
		}
		if (currentChar == '/') {
			glyphIndex = 20;
			return;
		}
		if (currentChar == '[') {
			glyphIndex = 21;
			return;
		}
		if (currentChar == ']') {
			glyphIndex = 22;
			return;
		}
		if (currentChar == '(') {
			glyphIndex = 23;
			return;
		}
		if (currentChar == ')') {
			glyphIndex = 24;
			return;
		}
		if (currentChar == '\'' || currentChar == '`' || currentChar == '\u0091' || currentChar == '\u0092') {
			glyphIndex = 25;
			return;
		}
        if (currentChar == '"') {
        	glyphIndex = 26;
        	return;
        }
        if (currentChar == '¤') {
        	glyphIndex = 31;
        	return;
        }
        if (currentChar == '¦') {
        	glyphIndex = 27;
        	return;
        }
        if (currentChar == '§') {
        	glyphIndex = 28;
        	return;
        }
        if (currentChar == '°') {
        	glyphIndex = 29;
        	return;
        }
        if (currentChar == '±') {
        	glyphIndex = 30;
        	return;
        }
        if (currentChar == '*') {
        	glyphIndex = 32;
        	return;
        }
        if (currentChar == '#') {
        	glyphIndex = 33;
        	return;
        }
        if (currentChar != '@') {
        	return;
        }
        glyphIndex = 34;
	}
	
	byte layoutMode = 5;
	
	final void initPages() { //вычисляет страницы, с объемом текста на каждой
		try {
			// Header layout: byte 2 holds the record count, then each record has 4 bytes: a
			// big-endian offset counted from the end of the header, and a big-endian length. For
			// example, 5 records give headerSize = 3 + 5*4 = 23.
			headerSize = (short) (3 + ((data[2] & 0xFF) << 2));
			recordEnd = (short) (headerSize + (((data[3 + (pageIndex << 2)] & 0xFF) << 8) ^ (data[3 + (pageIndex << 2) + 1] & 0xFF)));
			recordLen = (short) (((data[3 + (pageIndex << 2) + 2] & 0xFF) << 8) ^ (data[3 + (pageIndex << 2) + 3] & 0xFF));
			breakCount = 0;
			breakLines(0, boxWidth2, recordEnd, recordLen);
			// This end entry lets the last line's length be taken as a difference. paintPage
			// therefore stops at breakCount - 1.
			itemSlots[breakCount] = (short) (recordEnd + recordLen);
			breakCount++;
			linesPerPage = (byte) (boxHeight / (lineHeight + drawMode));
			// The end entry is counted here too. For example, breakCount 11 with 5 lines per page
			// gives 2 pages, plus 1 for the remainder, so 3.
			pageCount = (short) (byte) (breakCount / linesPerPage);
			if (breakCount % linesPerPage > 0) {
				pageCount += 1;
			}
			canDecrement = false;
			if (pageCount > 1) {
				canIncrement = true;
			}
		} catch (Exception e) {
			
		}
	}
	
	byte linesPerPage, drawMode;
	short breakCount, boxX, boxY, boxWidth2, boxHeight, pageIndex, pageCount;
	boolean drawingMenu = false, centerText, canIncrement = false, canDecrement = false;
	int lastIndex, lineSlot, bytePos, pageStart, drawX;
	
	/**
	 * Records the start offset of each wrapped line in itemSlots, so line n spans itemSlots[n] up
	 * to itemSlots[n+1]. A break point is accepted only while the word still fits: after a space,
	 * CR, LF, '!', ',', '-', ':', ';', '?', or at the last byte.
	 */
	private void breakLines(int oy1, int boxw1, int tstart1, int tlen1) {
		breakCount = 0;
		wordWidth = 0;
		cursor = tstart1;
		breakEnd = cursor;
		wordBegin = cursor;
		wordEnd = tstart1 + tlen1;
		forcedBreak = false;
		while (cursor < wordEnd) {
			curByte = data[cursor] & 0xFF;
			curWidth = charAdvance((char) curByte);
			if (curByte != 32 && curByte != 13 && curByte != 10) {
				wordWidth += curWidth;
			}
			if (wordWidth <= boxw1 && (curByte == 32 || curByte == 10 || curByte == 13 || curByte == 33 || curByte == 44 || curByte == 45 || curByte == 58 || curByte == 59 || curByte == 63 || cursor == wordEnd - 1)) {
				breakEnd = cursor + 1;
				forcedBreak = false;
				if (curByte == 10 || curByte == 13) {
					forcedBreak = true;
				}
			}
			if (wordWidth > boxw1 || cursor == wordEnd - 1 || forcedBreak) {
				if (breakEnd - wordBegin > 0) {
					itemSlots[breakCount] = (short) wordBegin;
					breakCount++;
				} else if (cursor - wordBegin > 0 && wordBegin == breakEnd) {
					breakEnd = cursor;
					itemSlots[breakCount] = (short) wordBegin;
					breakCount++;
				}
			}
			cursor++;
			// On overflow or a newline, scanning rewinds to the last accepted break, so the bytes
			// after it are measured again at the start of the next line.
			if (wordWidth > boxw1 || forcedBreak) {
				wordWidth = 0;
				cursor = breakEnd;
				wordBegin = cursor;
				forcedBreak = false;
				curByte = 0;
				curWidth = 0;
			}
			// Spaces and newlines add their width only after the fit check, so a trailing space
			// never pushes a word onto the next line.
			if (curByte == 32 || curByte == 13 || curByte == 10) {
				wordWidth += curWidth;
			}
		}
	}
	
	final void paintPage(Graphics graphics) {
        try {
			fromBytes = true;
			textBytes = data;
			graphics.setFont(font2);
			// When lastIndex is -1, the text scrolls by line from pageStartLine and the up/down
			// flags are recomputed. Otherwise, whole pages are shown by number.
			if (lastIndex != -1) {
				pageStart = lastIndex * linesPerPage;
			} else {
				linesPerPage = (byte) (boxHeight / (lineHeight + drawMode));
				pageStart = pageStartLine;
				if (pageStartLine != 0) {
					canDecrement = true;
				} else {
					canDecrement = false;
				}
				if (pageStartLine + linesPerPage < breakCount - 1) {
	        		canIncrement = true;
	        	} else {
					canIncrement = false;
				}
			}
			for (lineSlot = 0; lineSlot < linesPerPage && lineSlot + pageStart < breakCount - 1; lineSlot++) {
				drawY = boxY + lineSlot * (lineHeight + drawMode);
				textOffset = itemSlots[pageStart + lineSlot];
				pendingCount = itemSlots[pageStart + lineSlot + 1] - textOffset;
				if (centerText) {
					drawX2 = boxX + (boxWidth2 >> 1);
					centered = true;
				} else {
					drawX2 = boxX;
					centered = false;
				}
				colCount = 1;
				
				
				if (drawingMenu) {
					drawText(graphics, statusText, drawX2, drawY, align, centered);
				} else {
					char ch;
					textBuffer.delete(0, textBuffer.length());
					for (bytePos = textOffset; bytePos < textOffset + pendingCount; bytePos++) {
						ch = mapChar((char) (data[bytePos] & 0xff));
						//переводы строки заменяются пробелами
						if (ch == '\n' || ch == '\r') {
							ch = ' ';
						}
						textBuffer.append(ch);
					}
					graphics.setFont(font2);
					currentText = textBuffer.toString();
					if (centerText) {
						drawX = boxX + (boxWidth2 >> 1) - (font2.stringWidth(currentText) >> 1);
					} else {
						drawX = drawX2;
					}
					drawShadowString(graphics, currentText, drawX, drawY, 20);
				} 
			}
		} catch (Exception e) {}
		// Reset so that later drawText callers lay out their String rather than the data buffer.
		fromBytes = false;
	}
	
	int colorOffset2 = 0, colorMask = 6710886, pageStartLine;
	
	/**
	 * The shadow is drawn at three offsets first, then the text colour on top. Swapping the order
	 * would hide the text.
	 */
	final void drawShadowString(Graphics graphics, String text, int x2, int y2, int anchor) {
		graphics.setColor(colorMask);
		graphics.drawString(text, x2 + 1, y2 + 1, anchor);
		graphics.drawString(text, x2 + 1, y2, anchor);
		graphics.drawString(text, x2, y2 + 1, anchor);
		graphics.setColor(colorOffset2);
		graphics.drawString(text, x2, y2, anchor);
	}
	
	final void loadText() {
		InputStream dis;
		int i;
		try {
			dis = null;
			readPos = 0;
			try {
				if ((dis = getClass().getResourceAsStream("/text.dat")) != null) {
					// Reading stops at end of stream or when data is full. Further bytes are
					// dropped.
					while ((i = dis.read()) != -1 && readPos < data.length) {
						data[readPos] = (byte) i;
						readPos++;
					}
					dis.close();
				}
			} catch (IOException e) { } 
		} catch (Exception e) {
			
		}
	}
	
	short recordEnd, recordLen, readPos, headerSize;
	short[] itemSlots;
	byte[] data;
	
    final void measureFont() {
    	if (drawingMenu) {
    		// The menu bitmap font uses fixed 9 px rows, which must match the sprite sheet.
    		lineHeight = (byte) 9;
    	} else {
    		lineHeight = (byte) font2.getHeight();
            font2.charWidth('g');
    	}
    }
    
    /**
     * Bitmap advances include the same 1 px spacing that layoutLine adds.
     */
    final int charAdvance(char ch) {
		if (drawingMenu) {
			currentChar = ch;
			classifyChar();
			return charWidths[glyphGroup][glyphIndex + 1] - charWidths[glyphGroup][glyphIndex] + 1;
		} else {
			return font2.charWidth(ch);
		}
	}
    
    // переводит однобайтовую кириллицу (0xC0-0xFF) в Unicode
    final char mapChar(char c) {
		if (c >= 'À' && c < 256) {
			return (char) (c + 848);
		} else {
			return c;
		}
	}
    
    /**
     * map.dat layout: 1 skipped byte, 316 bytes of x,y vertex pairs, then the groups in groupSizes
     * order (224 bytes), then 18 key-position bytes. That is 559 bytes in all.
     */
    final void loadTables() {
		try {
			glyphMap = new byte[316];
			pathTable = new byte[15][];
			System.gc();
			for (int i = 0; i < pathTable.length; i++) {
				pathTable[i] = new byte[groupSizes[i]];
			}
			final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/map.dat"));
			dataInputStream.readByte(); // первый байт пропускается
			for (int i = 0; i < glyphMap.length; i++) {
				glyphMap[i] = (byte) (dataInputStream.readByte() & 0xFF);
			}
			for (int i = 0; i < pathTable.length; i++) {
				for (int j = 0; j < pathTable[i].length; j++) {
					pathTable[i][j] = (byte) (dataInputStream.readByte() & 0xFF);
				}
			}
			for (int i = 0; i < 18; i++) {
				keyPositions[i] = (byte) (dataInputStream.readByte() & 0xFF);
			}
			dataInputStream.close();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
    
    byte[] glyphMap;
    byte[][] pathTable;
    byte[] groupSizes = { 36, 54, 8, 6, 16, 14, 12, 12, 12, 31, 4, 3, 6, 7, 3}; //размеры фигур карты
    byte[] keyPositions = new byte[18];
    
    public final void paintMap(Graphics graphics) {
        int left = 0;
		
		if (game.level <= 5) {
            layoutMode = 5;
        } else {
            layoutMode = 9;
        }
		
		left = game.baseX;
		
		graphics.setColor(1556);
		graphics.fillRect(game.baseX, game.viewY, game.viewWidth, game.viewHeight);
        
        int fontHeight2;
        int helperY;
        int shiftX;
        // The map band size depends on screen width. shiftX centres the map: width 176 gives (176
        // - 166) / 2 = 5.
        if (game.viewWidth < 176) {
            fontHeight2 = 70;
            shiftX = game.baseX + ((game.viewWidth - 126) >> 1);
        } else if (game.viewWidth > 230) {
			fontHeight2 = 118;
            shiftX = game.baseX + ((game.viewWidth - 220) >> 1);
        } else {
            fontHeight2 = 89;
            shiftX = game.baseX + ((game.viewWidth - 166) >> 1);
        }
        helperY = game.viewY + (game.viewHeight / 3) - (fontHeight2 >> 1);
        
		graphics.setClip(left, helperY, game.viewWidth, fontHeight2);
		graphics.setColor(2596);
		graphics.fillRect(left, helperY, game.viewWidth, fontHeight2);
		graphics.setColor(3895);
		int stringCount = (game.viewWidth) / 30;
		int stringCount2 = (fontHeight2) / 30;
		for (int i = 0; i <= stringCount; i++) {
			graphics.drawRect(left + 15 + (30 * i), helperY - 1, 15, fontHeight2 + 2);
		}
		for (int i = 0; i <= stringCount2; i++) {
			graphics.drawRect(left - 1, helperY + 15 + (30 * i), game.viewWidth + 2, 15);
		}
		
		// первые layoutMode фигур карты рисуются одним цветом, остальные другим
		for (int i = 0; i < pathTable.length; i++) {
			if (i < layoutMode) {
				graphics.setColor(2729983);
			} else {
				graphics.setColor(11564086);
			}
			// Each group is a triangle strip: every three consecutive vertex indices form one
			// triangle, giving length - 2 triangles.
			for (int j = 0; j < pathTable[i].length - 2; j++) {
				graphics.fillTriangle(shiftX + (glyphMap[(pathTable[i][j] & 0xFF) << 1] & 0xFF), helperY + (glyphMap[((pathTable[i][j] & 0xFF) << 1) + 1] & 0xFF), shiftX + (glyphMap[(pathTable[i][j + 1] & 0xFF) << 1] & 0xFF), helperY + (glyphMap[((pathTable[i][j + 1] & 0xFF) << 1) + 1] & 0xFF), shiftX + (glyphMap[(pathTable[i][j + 2] & 0xFF) << 1] & 0xFF), helperY + (glyphMap[((pathTable[i][j + 2] & 0xFF) << 1) + 1] & 0xFF));
			}
		}
		
		graphics.setColor(0);
		
		if (layoutMode == 5) {
            graphics.drawString(strings[86], shiftX + (keyPositions[12] & 0xFF), helperY + (keyPositions[13] & 0xFF), 17);
        } else {
			graphics.drawString(strings[86], shiftX + (keyPositions[16] & 0xFF), helperY + (keyPositions[17] & 0xFF), 17);
		}
        graphics.drawString(strings[87], shiftX + (keyPositions[14] & 0xFF) - 2, helperY + (keyPositions[15] & 0xFF), 17);
		
		
		if (layoutMode == 5) {
            graphics.setColor(16711680);
            // keyPositions holds x,y pairs per level. For example, level 3 reads bytes 6 and 7.
            // Pairs 6–8 are label positions.
            graphics.fillRect(shiftX + (keyPositions[game.level << 1] & 0xFF) - 2, helperY + (keyPositions[(game.level << 1) + 1] & 0xFF) - 2, 4, 4);
            graphics.setColor(13434880);
            graphics.drawRect(shiftX + (keyPositions[game.level << 1] & 0xFF) - 2, helperY + (keyPositions[(game.level << 1) + 1] & 0xFF) - 2, 4, 4);
        }
		
		// Restores the full view clip so the caption below the band is not cut off.
		graphics.setClip(game.baseX, game.viewY, game.viewWidth, game.viewHeight);
		
		graphics.setColor(7325695);
		graphics.drawLine(left, helperY, left + game.viewWidth, helperY);
		graphics.drawLine(left, helperY + fontHeight2, left + game.viewWidth, helperY + fontHeight2);
		
		// Set before measureFont so the caption uses the 9 px bitmap font. It stays set after this
		// call and affects charAdvance and paintPage.
		drawingMenu = true;
		measureFont();
		if (layoutMode == 9) {
			statusText = strings[84];
        } else {
		    statusText = strings[23 + game.level];
		}
		drawText(graphics, statusText, game.baseX + (game.viewWidth / 2), helperY + fontHeight2 + ((game.viewHeight - helperY - fontHeight2) / 3), 0, true);
	}
}
