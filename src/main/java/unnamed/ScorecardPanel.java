package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scorecard and hole-info panels. initPanel must run before drawRows so the hole list, the sorted
 * players, the scroll positions and listHeight are set.
 */
public final class ScorecardPanel
{
	public int				width;				// screen width in pixels

	public int				height;				// screen height in pixels

	// Layout (computed once the fonts are loaded)
	private int				labelWidth;			// X pos where hole columns start
	private int				rightEdge;			// X pos of right arrow
	private int				columnWidth;		// width of each hole column
	private int				gridWidth;			// available grid width
	private int				visibleRows;		// how many columns are visible

	// Scroll/selection indices
	private int				scrollRow;			// first visible hole column index
	private int				scrollCol;			// first visible player row index

	// Hole data (bitset expanded)
	private int[]			bitIndices;			// indices of the holes in the hole mask
	private byte			bitCount;			// number of entries in bitIndices
	private int[]			sortedIndices;		// player indices sorted by score
	private byte			sortedCount;		// number of entries in sortedIndices

	// Images (all from IndexedResources)
	private Image			iconImage;			// separator image for the table rows
	private Image			borderImage;		// border image for message boxes
	private Image			arrowLeftImage;		// left scroll indicator
	private Image			arrowRightImage;		// right scroll indicator
	private Sprite			ballSprite;			// large ball sprite
	private TextRenderer	font;				// main white font
	private TextRenderer	greyFont;			// grey font for secondary rows
	private StringBuffer	textBuffer;

	/**
	 * Constructor <br>
	 * save the screen width & height into class members as they will be used frequently then
	 */
	public ScorecardPanel()
	{
		// Sizes match the loops in collectHoles (18 mask bits) and sortSlots (7 mask bits); change
		// them together.
		bitIndices = new int[ 18 ];
		sortedIndices = new int[ 7 ];
		textBuffer = new StringBuffer( 26 );
		for ( int i = 0; i < bitIndices.length; i++ )
		{
			bitIndices[ i ] = 0;
		}
		scrollRow = 0;
		scrollCol = 0;
		bitCount = 0;
		// Read once here; a later canvas size change is not picked up by layout or fonts.
		width = Mobile.getInstance().canvas.getWidth();
		height = Mobile.getInstance().canvas.getHeight();
	}
	
	/**
	 * Draw this panel based on the screen mode
	 * 
	 * @param mobile
	 * @param graphics
	 * @param useBase
	 */
	public final void drawPanel( Mobile mobile, Graphics graphics, boolean useBase )
	{
		// Sanity check
		if ( mobile.gameData == null )
		{
			return;
		}
		if ( mobile.hudOverlay == null )
		{
			return;
		}
		// Returns early on every draw until all resources have loaded. The first full load also
		// computes the layout.
		if ( !loadImages() )
		{
			return;
		}
		
		if ( mobile.gameData.panelMode == 1 )
		{
			drawTitle( mobile, graphics, 0 );
			return;
		}
		
		if ( mobile.gameData.panelMode == 5 )
		{
			drawInfo( mobile, graphics, 0, useBase );
			return;
		}
		
		drawRows( mobile, graphics, 51 );
	}

	/**
	 * Scroll the hole columns back by one
	 */
	public final void scrollLeft()
	{
		scrollRow--;
		if ( scrollRow < 0 )
		{
			scrollRow = 0;
		}
	}

	/**
	 * Scroll the hole columns forward by one
	 */
	public final void scrollRight()
	{
		scrollRow++;
		// Upper bound is bitCount - visibleRows, then floored at 0, so with fewer holes than
		// columns the view stays at 0. Example: 18 holes, 7 columns, so at most 11.
		if ( scrollRow > ( bitCount - visibleRows ) )
		{
			scrollRow = ( bitCount - visibleRows );
		}
		if ( scrollRow < 0 )
		{
			scrollRow = 0;
		}
	}

	/**
	 * Scroll the player rows back by one
	 */
	public final void scrollUp()
	{
		scrollCol--;
		if ( scrollCol < 0 )
		{
			scrollCol = 0;
		}	
	}

	/**
	 * Scroll the player rows forward by one
	 */
	public final void scrollDown()
	{
		scrollCol++;
		// Three player rows are drawn at once; with 7 players the last start row is 4.
		if ( scrollCol > ( sortedCount - 3 ) )
		{
			scrollCol = ( sortedCount - 3 );
		}
		if ( scrollCol < 0 )
		{
			scrollCol = 0;
		}
	}

	// ================================================================
	// State updated on init
	// ================================================================
	/**
	 * Expand the hole mask into indices of the holes it contains
	 * 
	 * @param mobile
	 */
	private void collectHoles( Mobile mobile )
	{
		bitCount = 0;
		for ( int i = 0; i < 18; i++ )
		{
			// Bit i means the hole with 0-based index i, so bitIndices is ascending. Example:
			// holeMask 5 gives indices 0 and 2, bitCount 2. Bits above 17 are ignored.
			if ( ( mobile.gameData.holeMask & ( 1 << i ) ) != 0 )
			{
				bitIndices[ bitCount ] = i;
				bitCount++;
			}
		}
	}

	/**
	 * Sort active player slots by score for leaderboard display
	 * 
	 * @param mobile
	 */
	private void sortSlots( Mobile mobile )
	{
		// Scores come from getScoreToPar, which uses the hole list from the last collectHoles;
		// before any collectHoles every score is 0 and all players tie.
		sortedCount = 0;
		for ( int i = 0; i < 7; i++ )
		{
			if ( ( mobile.gameData.playerMask & ( 1 << i ) ) != 0 )
			{
				sortedIndices[ sortedCount ] = i;
				sortedCount++;
			}
		}
		int[] penalties = new int[ 7 ];
		for ( int i = 0; i < sortedCount; i++ )
		{
			penalties[ sortedIndices[ i ] ] = getScoreToPar( mobile, sortedIndices[ i ] );
		}
		// Bubble sort by penalty, current player comes first on ties
		for ( int i = 0; i < sortedCount; i++ )
		{
			for ( int j = ( i + 1 ); j < sortedCount; j++ )
			{
				// Ascending order, lowest score to par first. On a tie the current player is
				// swapped ahead of the others.
				if ( ( penalties[ sortedIndices[ i ] ] > penalties[ sortedIndices[ j ] ] ) || ( sortedIndices[ j ] == mobile.gameData.player && penalties[ sortedIndices[ i ] ] == penalties[ sortedIndices[ j ] ] ) )
				{
					int temp = sortedIndices[ i ];
					sortedIndices[ i ] = sortedIndices[ j ];
					sortedIndices[ j ] = temp;
				}
			}
		}
	}

	/**
	 * Returns the sorted slot index at the given 1-based rank, clamped to the range of sorted slots
	 * 
	 * @param mobile
	 * @param rank
	 * @return
	 */
	public final int getSortedIndex( Mobile mobile, int rank )
	{
		// Re-sorts on every call. With no bit in playerMask, rank ends at 0 and the read at index
		// -1 throws ArrayIndexOutOfBoundsException.
		sortSlots( mobile );
		if ( rank < 1 )
		{
			rank = 1;
		}
		if ( rank > sortedCount )
		{
			rank = sortedCount;
		}
		return sortedIndices[ rank - 1 ];
	}

	/**
	 * Returns a bitmask of player slots tied with the leader (first place)
	 * 
	 * @param mobile
	 * @return
	 */
	public final short getTiedMask( Mobile mobile )
	{
		// The leader plus every following player with the same score; the loop stops at the first
		// different score because the list is sorted. With no players the mask is 0.
		short mask = 0;
		sortSlots( mobile );
		int score = 0;
		for ( int i = 0; i < sortedCount; i++ )
		{
			if ( i == 0 )
			{
				mask |= ( 1 << sortedIndices[ i ] );
				score = getScoreToPar( mobile, sortedIndices[ i ] );
			} 
			else
			{
				int penalty = getScoreToPar( mobile, sortedIndices[ i ] );
				if ( penalty != score )
				{
					break;
				}
				mask |= ( 1 << sortedIndices[ i ] );
			}
		}
		return mask;
	}

	/**
	 * Load images and fonts required for rendering
	 * 
	 * @return boolean
	 */
	private boolean loadImages()
	{
		// Each resource loads once. A failed load returns false and is retried on the next call,
		// while earlier loads are kept.
		Mobile mobile = Mobile.getInstance();
		// Load separator image for the table rows
		if ( iconImage == null )
		{
			iconImage = IndexedResources.getInstance().createImage( 37 );
			if ( iconImage == null )
			{
				return false;
			}
		}
		// Load scroll indicator arrows
		if ( arrowLeftImage == null )
		{
			arrowLeftImage = IndexedResources.getInstance().createImage( 4 );
			if ( arrowLeftImage == null )
			{
				return false;
			}
		}
		if ( arrowRightImage == null )
		{
			arrowRightImage = IndexedResources.getInstance().createImage( 6 );
			if ( arrowRightImage == null )
			{
				return false;
			}
		}
		// Load large ball sprite
		if ( ballSprite == null )
		{
			ballSprite = (Sprite)ResourceManager.load( ResourceManager.TYPE_SPRITE, "ball_big.spr" );
			if ( ballSprite == null )
			{
				return false;
			}
		}
		// Load fonts and set layout
		if ( font == null )
		{
			font = (TextRenderer)ResourceManager.load( ResourceManager.TYPE_FONT, "font.fnt" );
			if ( font == null )
			{
				return false;
			}
			font.setLayoutMode( (byte)1 );
			font.setSize( width, height );
		}
		if ( greyFont == null )
		{
			greyFont = (TextRenderer)ResourceManager.load( ResourceManager.TYPE_FONT, "fontgrey.fnt" );
			if ( greyFont == null )
			{
				return false;
			}
			greyFont.setLayoutMode( (byte)1 );
			greyFont.setSize( width, height );
		}
		// Load border image for message boxes
		if ( borderImage == null )
		{
			borderImage = IndexedResources.getInstance().createImage( 37 );
			if ( borderImage == null )
			{
				return false;
			}
			// Runs once, after every earlier resource has loaded, because it measures text with
			// font and uses arrowLeftImage.
			computeLayout( mobile );
		}
		return true;
	}

	/**
	 * Initialize panel state: collect holes, sort players, position scroll
	 * 
	 * @param mobile
	 * @return boolean
	 */
	public final boolean initPanel( Mobile mobile )
	{
		if ( !loadImages() )
		{
			return false;
		}
		collectHoles( mobile );
		sortSlots( mobile );
		for ( int i = 0; i < bitCount; i++ )
		{
			if ( mobile.gameData.getLastHole() != bitIndices[ i ] + 1 )
			{
				continue;
			}
			// Puts the last hole in the second visible column so the hole before it also shows.
			// getLastHole is 1-based, hence the + 1 above. Example: all 18 holes, last hole 10,
			// gives scrollRow 8.
			scrollRow = ( i - 1 );
			if ( scrollRow > ( bitCount - visibleRows ) )
			{
				scrollRow = ( bitCount - visibleRows );
			}
			if ( scrollRow < 0 )
			{
				scrollRow = 0;
			}
			break;
		}
		for ( int i = 0; i < sortedCount; i++ )
		{
			if ( mobile.gameData.player == sortedIndices[ i ] )
			{
				// Starts the rows at the current player, clamped so three rows stay filled.
				// Example: 5 players with the current one fifth gives scrollCol 2, showing ranks 3
				// to 5.
				scrollCol = ( i );
				if ( scrollCol > ( sortedCount - 3 ) )
				{
					scrollCol = ( sortedCount - 3 );
				}
				if ( scrollCol < 0 )
				{
					scrollCol = 0;
				}
				break;
			}
		}
		// Example: 3 rows, clipHeight 12 and a separator 2 high give 12 * 9 + 2 + 17 = 127.
		byte rows;
		if ( ( rows = sortedCount ) > 3 )
		{
			rows = 3;
		}
		// Set the panel height to fit the scorecard
		mobile.inputHandler.panel.listHeight = ( font.clipHeight * ( ( rows << 1 ) + 3 ) ) + iconImage.getHeight() + 17;
		return true;
	}

	/**
	 * Compute layout positions based on font measurements
	 * 
	 * @param mobile
	 */
	private void computeLayout( Mobile mobile )
	{
		// Hole columns start right of the widest of the four row labels plus two arrow widths.
		labelWidth = 0;
		int w = font.measureWidth( IndexedResources.getText( 221 ) );
		if ( w > labelWidth )
		{
			labelWidth = w;
		}
		w = font.measureWidth( IndexedResources.getText( 212 ) );
		if ( w > labelWidth )
		{
			labelWidth = w;
		}
		w = font.measureWidth( IndexedResources.getText( 222 ) );
		if ( w > labelWidth )
		{
			labelWidth = w;
		}
		w = font.measureWidth( IndexedResources.getText( 211 ) );
		if ( w > labelWidth )
		{
			labelWidth = w;
		}
		labelWidth += ( arrowLeftImage.getWidth() * 2 );
		rightEdge = mobile.hudOverlay.getRightEdgeX() - 4;
		textBuffer.setLength( 0 );
		textBuffer.append( "0000" );
		columnWidth = font.measureWidth( textBuffer );
		gridWidth = rightEdge - labelWidth;
		// Columns that fit, rounded down. Example: gridWidth 176 and columnWidth 24 give 7.
		// columnWidth must be positive or this division throws.
		visibleRows = gridWidth / columnWidth;
	}

	/**
	 * Draw the scrollable stats table area rows of hole data
	 * 
	 * @param mobile
	 * @param graphics
	 * @param top
	 */
	public final void drawRows( Mobile mobile, Graphics graphics, int top )
	{
		int paddingX = HudOverlay.getPadding();
		int savedColor = graphics.getColor();
		// Uses listHeight, sortedCount and scrollCol from initPanel.
		mobile.hudOverlay.paintFrame( graphics, top, mobile.inputHandler.panel.listHeight, IndexedResources.getText( courseNameId( mobile ) ) );
		mobile.hudOverlay.paintArrows( graphics, top, mobile.inputHandler.panel.listHeight, 3, sortedCount, scrollCol );
		// Start below the frame top area
		int drawY = top + ( mobile.hudOverlay.getTopHeight() + 5 );
		// Draw the column header row
		HoleScreen.drawImageClipped( iconImage, graphics, paddingX, drawY );
		drawY -= 3;
		int availWidth = mobile.hudOverlay.getRightEdgeX() - HudOverlay.getPadding();
		// The header is split into four equal columns; player rows use the same offsets plus 10.
		int photoWidth = availWidth / 4;
		font.drawText( graphics, IndexedResources.getText( 145 ), paddingX, drawY, 0, 1 );
		font.drawText( graphics, IndexedResources.getText( 376 ), paddingX + photoWidth + 8, drawY, 0, 1 );
		font.drawText( graphics, IndexedResources.getText( 377 ), paddingX + ( photoWidth << 1 ) + 8, drawY, 0, 1 );
		font.drawText( graphics, IndexedResources.getText( 221 ), paddingX + ( photoWidth * 3 ) + 8, drawY, 0, 1 );
		drawY += font.clipHeight;
		// Draw up to 3 player rows
		HoleScreen.drawImageClipped( iconImage, graphics, paddingX, drawY + 2 );
		// scrollCol + i stays below sortedCount because scrollCol is at most sortedCount - 3, or 0
		// when fewer than 3 players.
		byte rows = 3;
		if ( 3 > sortedCount )
		{
			rows = sortedCount;
		}
		for ( int i = 0; i < rows; i++ )
		{
			int pIdx;
			if ( ( pIdx = sortedIndices[ scrollCol + i ] ) >= 0 )
			{
				TextRenderer font_i;
				StringBuffer buffer = mobile.getPlayerName( pIdx );
				( font_i = ( ( mobile.gameData.player == pIdx ) ? font
						: greyFont ) ).drawText( graphics, buffer, paddingX, drawY, 0, 0 );
				textBuffer.setLength( 0 );
				textBuffer.append( ( scrollCol + i ) + 1 );
				font_i.drawText( graphics, textBuffer, paddingX + photoWidth + 8 + 10, drawY, 0, 0 );
				textBuffer.setLength( 0 );
				textBuffer.append( mobile.gameData.lastHole[ pIdx ] );
				font_i.drawText( graphics, textBuffer, paddingX + ( photoWidth * 2 ) + 8 + 10, drawY, 0, 0 );
				int penalty = getScoreToPar( mobile, pIdx );
				textBuffer.setLength( 0 );
				textBuffer.append( penalty );
				font_i.drawText( graphics, textBuffer, paddingX + ( photoWidth * 3 ) + 8 + 10, drawY, 0, 1 );
			}
			drawY += greyFont.clipHeight;
		}
		// Draw the hole number row
		HoleScreen.drawImageClipped( iconImage, graphics, paddingX, drawY + 2 );
		// This local shadows the field and is clamped to bitCount so bitIndices[scrollRow + i]
		// stays within the collected holes; the right-arrow test below uses the unclamped field.
		int visibleRows = this.visibleRows;
		if ( visibleRows > bitCount )
		{
			visibleRows = bitCount;
		}
		greyFont.drawText( graphics, IndexedResources.getText( 212 ), paddingX, drawY, 0, 1 );
		for ( int i = 0; i < visibleRows; i++ )
		{
			textBuffer.setLength( 0 );
			textBuffer.append( bitIndices[ ( scrollRow + i ) ] + 1 );
			int textWidth = greyFont.measureWidth( textBuffer );
			textWidth = ( this.columnWidth - textWidth ) >> 1;
			greyFont.drawText( graphics, textBuffer, labelWidth + ( i * columnWidth ) + textWidth + 5, drawY, 0, 1 );
		}
		int arrowTouchY = ( drawY += greyFont.clipHeight );
		// Draw the hole length row
		greyFont.drawText( graphics, IndexedResources.getText( 222 ), paddingX, drawY, 0, 1 );
		for ( int i = 0; i < visibleRows; i++ )
		{
			textBuffer.setLength( 0 );
			textBuffer.append( mobile.gameController.getHoleLength( bitIndices[ ( scrollRow + i ) ] ) );
			int textWidth = greyFont.measureWidth( textBuffer );
			textWidth = ( this.columnWidth - textWidth ) >> 1;
			greyFont.drawText( graphics, textBuffer, labelWidth + ( i * columnWidth ) + textWidth + 5, drawY, 0, 1 );
		}
		// Draw scroll arrows if hole columns are off-screen
		if ( scrollRow > 0 )
		{
			HoleScreen.drawImageClipped( arrowLeftImage, graphics, labelWidth - 2, arrowTouchY + 5 + 0 );
		}
		if ( scrollRow < bitCount - this.visibleRows )
		{
			HoleScreen.drawImageClipped( arrowRightImage, graphics, rightEdge, arrowTouchY + 5 + 0 );
		}
		drawY += greyFont.clipHeight;
		// Draw the par row
		greyFont.drawText( graphics, IndexedResources.getText( 211 ), paddingX, drawY, 0, 1 );
		for ( int i = 0; i < visibleRows; i++ )
		{
			textBuffer.setLength( 0 );
			textBuffer.append( mobile.gameController.getPar( bitIndices[ ( scrollRow + i ) ] ) );
			int textWidth = greyFont.measureWidth( textBuffer );
			textWidth = ( this.columnWidth - textWidth ) >> 1;
			greyFont.drawText( graphics, textBuffer, labelWidth + ( i * columnWidth ) + textWidth + 5, drawY, 0, 1 );
		}
		drawY += greyFont.clipHeight;
		// Draw the per-hole strokes for up to 3 players
		HoleScreen.drawImageClipped( iconImage, graphics, paddingX, drawY + 2 );
		for ( int i = 0; i < rows; i++ )
		{
			int pIdx;
			if ( ( pIdx = sortedIndices[ scrollCol + i ] ) >= 0 )
			{
				TextRenderer font_i;
				StringBuffer buffer = mobile.getPlayerName( pIdx );
				font_i = ( mobile.gameData.player == pIdx ) ? font
						: greyFont;
				font_i.drawText( graphics, buffer, paddingX, drawY, 0, 1 );
				for ( int j = 0; j < visibleRows; j++ )
				{
					// holeNum is 1-based. Holes past lastHole[pIdx] have not been played, and
					// since bitIndices ascend the break skips every later column.
					int holeNum = bitIndices[ ( scrollRow + j ) ] + 1;
					byte strokes = mobile.gameData.strokes[ pIdx ][ holeNum - 1 ];
					byte par = mobile.gameController.getPar( holeNum - 1 );
					if ( holeNum > mobile.gameData.lastHole[ pIdx ] )
					{
						break;
					}
					textBuffer.setLength( 0 );
					// Centering uses the width of one or two digits, whichever the stroke count
					// needs.
					textBuffer.append( ( strokes > 9 ) ? "00" : "0" );
					int textWidth = ( this.columnWidth - greyFont.measureWidth( textBuffer ) ) >> 1;
					// Box sits at the right of the column: with columnWidth 24 it starts 12 pixels
					// in and, at 14 wide, runs 2 past the column.
					int boxX = labelWidth + ( j * columnWidth ) + ( columnWidth - 18 ) + 6;
					int boxY = drawY + 4;
					// At par there is neither outline nor fill.
					if ( strokes != par )
					{
						graphics.setColor( 0, 0, 0 );
						graphics.drawRect( boxX, boxY, 14, 10 );
					}
					// Tested first, so a one-stroke hole gets this colour even when it is also
					// under par.
					if ( strokes == 1 )
					{
						drawBox( graphics, boxX + 1, boxY + 1, 13, 9, 13750528, 13750528, 255 );
					} 
					else if ( strokes < par )
					{
						drawBox( graphics, boxX + 1, boxY + 1, 13, 9, 13697024, 13697024, 255 );
					} 
					else if ( strokes > par )
					{
						drawBox( graphics, boxX + 1, boxY + 1, 13, 9, 209, 209, 255 );
					}
					textBuffer.setLength( 0 );
					textBuffer.append( strokes );
					font_i.drawText( graphics, textBuffer, labelWidth + ( j * columnWidth ) + textWidth + 5, drawY, 0, 1 );
				}
			}
			drawY += greyFont.clipHeight;
		}
		// Draw the legend area at the bottom of panel
		drawY += ( mobile.hudOverlay.getLeftOffset() + 3 );
		// drawText returns the height used, which moves drawY down to the next legend line.
		drawBox( graphics, paddingX + 0, drawY + greyFont.clipHeight - 7 + 1, 8, 7, 15055110, 6316128, 255 );
		drawY += greyFont.drawText( graphics, IndexedResources.getText( 223 ), paddingX + 0 + 8, drawY, 0, 1 );
		drawBox( graphics, paddingX + 0, drawY + greyFont.clipHeight - 7 + 1, 8, 7, 13697024, 6316128, 255 );
		drawY += greyFont.drawText( graphics, IndexedResources.getText( 224 ), paddingX + 0 + 8, drawY, 0, 1 );
		drawBox( graphics, paddingX + 0, drawY + greyFont.clipHeight - 7 + 1, 8, 7, 210, 6316128, 255 );
		greyFont.drawText( graphics, IndexedResources.getText( 225 ), paddingX + 0 + 8, drawY, 0, 1 );
		// Restores the caller's colour changed by the boxes and outlines.
		graphics.setColor( savedColor );
	}

	/**
	 * Draw a filled box with optional border and edges
	 * 
	 * @param graphics
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param fillColor
	 * @param borderColor
	 * @param edges
	 */
	public static final void drawBox( Graphics graphics, int x, int y, int width, int height, int fillColor, int borderColor, int edges )
	{
		graphics.setColor( fillColor );
		graphics.fillRect( x, y, width, height );
		// Edge bits: 1 top, 2 right, 4 bottom, 8 left; 255 draws all four. Lines lie on the
		// outermost pixels of the fill.
		graphics.setColor( borderColor );
		// Draw optional top, right, bottom, left edges based on the 'edges' bitmask.
		if ( ( edges & 1 ) != 0 )
		{
			graphics.drawLine( x, y, x + width - 1, y );
		}
		if ( ( edges & 2 ) != 0 )
		{
			graphics.drawLine( x + width - 1, y, x + width - 1, y + height - 1 );
		}
		if ( ( edges & 4 ) != 0 )
		{
			graphics.drawLine( x, y + height - 1, x + width - 1, y + height - 1 );
		}
		if ( ( edges & 8 ) != 0 )
		{
			graphics.drawLine( x, y, x, y + height - 1 );
		}
	}

	/**
	 * Draw the title text for screen mode 1
	 * 
	 * @param mobile
	 * @param graphics
	 * @param y
	 */
	private void drawTitle( Mobile mobile, Graphics graphics, int y )
	{
		// Get the title text index for the current hole
		short titleIdx = mobile.courseEvents.parts[ mobile.gameData.event ].startX;
		// A startX of -1 means the part has no title, so nothing is drawn.
		if ( titleIdx == -1 )
		{
			return;
		}
		// Build the title text string
		StringBuffer buffer;
		// Box is centred on the screen with 4 pixels of margin. Example: height 320 and text 40
		// high give boxTop 136, a fill 48 high, and the lower border at 184.
		int drawY = 0;
		buffer = IndexedResources.getText( 95 + titleIdx );
		drawY += font.layoutText( buffer );
		// Draw a black message box behind the text
		int boxTop = ( height >> 1 ) - ( drawY >> 1 ) - 4;
		graphics.setColor( 0 );
		graphics.fillRect( 0, boxTop, width, drawY + 8 );
		HoleScreen.drawImageClipped( borderImage, graphics, 0, boxTop );
		HoleScreen.drawImageClipped( borderImage, graphics, 0, ( height >> 1 ) + ( drawY >> 1 ) + 4 );
		font.drawText( graphics, buffer, 0, ( height >> 1 ) - ( drawY >> 1 ), 0, 2 );
	}

	/**
	 * Draw a message box for screen mode 5 showing the hole info
	 * 
	 * @param mobile
	 * @param graphics
	 * @param y
	 * @param useBase
	 */
	private void drawInfo( Mobile mobile, Graphics graphics, int y, boolean useBase )
	{
		int drawY;
		int strokeIdx;
		int parVal;
		short titleIdx;
		drawY = 0;
		// Five text lines plus the info text
		drawY += font.clipHeight * 5;
		// Five text lines plus the laid-out info text; the fill and the lower border get 3 more
		// pixels.
		titleIdx = mobile.courseEvents.parts[ mobile.gameData.event ].startX;
		StringBuffer buffer;
		short objNum;
		// useBase takes the part's startX instead of the goal's value. If that is -1 the title
		// text is used, and if both are -1 nothing is drawn.
		if ( !useBase )
		{
			objNum = mobile.courseEvents.getValueA( mobile.gameData.event, mobile.gameData.goalGroup, mobile.gameData.goalIndex );
		} else
		{
			objNum = mobile.courseEvents.parts[ mobile.gameData.event ].startX;
		}
		// Resolve the info text, falling back to the hole's default text
		if ( objNum != -1 )
		{
			buffer = IndexedResources.getText( 95 + objNum );
		} else if ( titleIdx != -1 )
		{
			buffer = IndexedResources.getText( 95 + titleIdx );
		} else
		{
			return;
		}
		int textHeight = font.layoutText( buffer );
		drawY = ( drawY + textHeight );
		int boxTop = ( height >> 1 ) - ( drawY >> 1 ) - 4;
		graphics.setColor( 0, 0, 0 );
		graphics.fillRect( 0, boxTop, width, drawY + 8 + 3 );
		HoleScreen.drawImageClipped( borderImage, graphics, 0, boxTop );
		HoleScreen.drawImageClipped( borderImage, graphics, 0, ( height >> 1 ) + ( drawY >> 1 ) + 4 + 3 );
		// From here boxTop is the running offset below the first text line.
		boxTop = 0;
		font.drawText( graphics, mobile.getCourseName( mobile.gameData.roundCourse ), 0, ( height >> 1 ) - ( drawY >> 1 ) + ( boxTop += 0 ), 0, 2 );
		boxTop = ( boxTop + font.clipHeight );
		textBuffer.setLength( 0 );
		textBuffer.append( (Object)IndexedResources.getText( 127 ) ).append( " " ).append( mobile.courseEvents.parts[ mobile.gameData.event ].indices[ mobile.gameData.goalGroup ] + 1 );
		font.drawText( graphics, textBuffer, 0, ( height >> 1 ) - ( drawY >> 1 ) + boxTop, 0, 2 );
		boxTop += font.clipHeight;
		int totalScore = mobile.formatStat(
				mobile.courseEvents.getValueB( mobile.gameData.event, mobile.gameData.goalGroup, mobile.gameData.goalIndex ), 4,
				mobile.gameData.units );
		mobile.stringBuilder.setText( buffer ).formatInt( totalScore ).formatString( Mobile.textBuffer );
		font.drawText( graphics, mobile.stringBuilder.buffer, 0, ( height >> 1 ) - ( drawY >> 1 ) + boxTop, 0, 2 );
		boxTop = ( boxTop + ( textHeight + font.clipHeight ) );
		strokeIdx = mobile.courseEvents.indexOf( (int)mobile.gameData.goalGroup, (int)mobile.gameData.goalIndex, (int)mobile.gameData.event );
		parVal = mobile.courseEvents.countValues( (int)mobile.gameData.event );
		textBuffer.setLength( 0 );
		textBuffer.append( (Object)IndexedResources.getText( 95 + mobile.courseEvents.parts[ mobile.gameData.event ].startY ) )
				.append( " " ).append( strokeIdx ).append( " " )
				.append( (Object)IndexedResources.getText( 399 ) ).append( " " ).append( parVal );
		font.drawText( graphics, textBuffer, 0, ( height >> 1 ) - ( drawY >> 1 ) + boxTop, 0, 2 );
		boxTop += font.clipHeight;
		strokeIdx = mobile.gameData.getStrokes( (byte)( mobile.courseEvents.parts[ mobile.gameData.event ].indices[ mobile.gameData.goalGroup ] + 1 ) ) + 1;
		parVal = mobile.courseEvents.parts[ mobile.gameData.event ].groupCount;
		textBuffer.setLength( 0 );
		textBuffer.append( (Object)IndexedResources.getText( 226 ) ).append( " " ).append( strokeIdx ).append( " " )
				.append( (Object)IndexedResources.getText( 399 ) ).append( " " ).append( parVal );
		font.drawText( graphics, textBuffer, 0, ( height >> 1 ) - ( drawY >> 1 ) + boxTop, 0, 2 );
	}

	/**
	 * The text id of the round's course name
	 * 
	 * @param mobile
	 * @return short
	 */
	private static short courseNameId( Mobile mobile )
	{
		// Courses 1 to 5 map to ids 200 to 204; any other value, including 0, uses 199.
		switch ( mobile.gameData.roundCourse )
		{
			case 1:
				return 200;
			case 2:
				return 201;
			case 3:
				return 202;
			case 4:
				return 203;
			case 5:
				return 204;
			default:
				return 199;
		}
	}

	/**
	 * Calculate total penalty (strokes over par) for a player across all played holes
	 * 
	 * @param mobile
	 * @param p
	 * @return int
	 */
	private int getScoreToPar( Mobile mobile, int p )
	{
		int penalty = 0;
		// Counts only holes in the mask with a 0-based index below lastHole[p]; since bitIndices
		// ascend, the loop stops at the first unplayed one. Example: 5 on a par 4 and 3 on a par 3
		// give +1.
		for ( int h = 0; h < bitCount && bitIndices[ h ] < mobile.gameData.lastHole[ p ]; h++ )
		{
			penalty += mobile.gameData.strokes[ p ][ bitIndices[ h ] ]
					- mobile.gameController.getPar( bitIndices[ h ] );
		}
		return penalty;
	}
}
