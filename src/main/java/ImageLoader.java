/*
 * Loads animated sprites from a binary description resource and PNG images, then steps through and
 * draws them. readSpriteData parses the description into a frame-image table and per-sequence
 * frame tables. createSprite loads each frame image and defines its grid of cells. update advances
 * through a sequence by elapsed time and sets the image index, cell, origin and flip that paint
 * uses to draw one cell. The palette path (loadImage, decodePng) rewrites a PNG's palette chunk in
 * the byte array and recomputes its checksum; it can also shrink the palette to make room for a
 * transparency chunk before the platform decodes the image. update reads the sequence tables
 * directly, so they must be allocated first, which is why callers test loops.length > 0.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ImageLoader
{

	/**
	 * imageIndex selects the entry of frames and of the size arrays; cell selects a tile inside
	 * that image, counted left to right then top to bottom; offsetX and offsetY are set by
	 * callers.
	 */
	int imageIndex, cell, offsetX, offsetY;
	int[] frameWidths, frameHeights, columns;
	/**
	 * Set from the current sequence frame by update and added to the draw position along with
	 * offsetX and offsetY.
	 */
	int originX, originY;
	/**
	 * Sprite transform passed to drawRegion; setFlip derives it from flipX and flipY.
	 */
	int transform = 0;
	boolean visible = true, flipX = false, flipY = false;

	Image[] frames;
	
	/**
	 * Empty until allocateSequences runs; its length is the sequence count.
	 */
	public boolean[] loops = new boolean[0];
	
	// per-sequence animation data
	protected boolean[][] frameFlipX, frameFlipY;

	/**
	 * Indexed [sequence][frame]; each row of these tables has the length given to
	 * allocateSequenceFrames, and the frameCells row length serves as the frame count.
	 */
	protected byte[][] frameIndices;
	protected short[][] frameDurations, frameOffsetX, frameOffsetY, frameCells;

	/**
	 * Playback position; elapsed is the time already spent on the current frame.
	 */
	protected int sequence, frame, elapsed;

	// PNG chunk type tags: IHDR, PLTE, IDAT, IEND, tRNS
	protected static final byte[][] chunkTypes =
		{
			{ 0x49, 0x48, 0x44, 0x52 },
			{ 0x50, 0x4c, 0x54, 0x45 },
			{ 0x49, 0x44, 0x41, 0x54 },
			{ 0x49, 0x45, 0x4e, 0x44 },
			{ 0x74, 0x52, 0x4e, 0x53 }
		};

	private static int pngSignature[] =
	{
		0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a
	};

	/**
	 * Built lazily on first PNG decode and shared by all instances.
	 */
	public static int[] crcTable;
	
	public void reset() { }
	
	/**
	 * Shares the source's frame arrays rather than copying them, so an image replaced through
	 * setImage on either object shows in both.
	 */
	public void copyFrom( ImageLoader copyFrom )
	{
		frames = copyFrom.frames;
		frameWidths = copyFrom.frameWidths;
		frameHeights = copyFrom.frameHeights;
		columns = copyFrom.columns;
	}
	
	/**
	 * Replaces the four per-image arrays, so defineFrame must fill each index before paint reaches
	 * it.
	 */
	protected void allocateFrames( int frames )
	{
		this.frames = new Image[ frames ];
		frameWidths = new int[ frames ];
		frameHeights = new int[ frames ];
		columns = new int[ frames ];
	}
	
	protected void defineFrame( int i, Image frame, int width, int columns, int height )
	{
		frames[ i ] = frame;
		frameWidths[ i ] = width;
		frameHeights[ i ] = height;
		this.columns[ i ] = columns;
	}

	public void setCell( int cell )			{ this.cell = cell; }
	public void setOffset( int x, int y )	{ offsetX = x; offsetY = y; }
	public void setVisible( boolean s )		{ visible = s; }

	public boolean isVisible()				{ return visible; }

	public int getFrameWidth()				{ return frameWidths[ imageIndex ]; }
	public int getFrameHeight()				{ return frameHeights[ imageIndex ]; }

	public int getOffsetX()					{ return offsetX; }
	public int getOffsetY()					{ return offsetY; }

	// Draws the current cell of the current frame image, clipped to the cell size
	public synchronized void paint( MainCanvas canvas, Graphics g, int tx, int ty )
	{
		if ( !visible )
			return;

		// The caller's clip is saved so it can be restored after being narrowed to the cell.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		int x = tx + offsetX + originX;
		int y = ty + offsetY + originY;

		Image frame = frames[ imageIndex ];
		int width = frameWidths[ imageIndex ];
		int height = frameHeights[ imageIndex ];
		int col = columns[ imageIndex ];

		// Tiles are numbered row by row: with col 3, width 16 and height 20, cell 5 is column 2,
		// row 1, so the region starts at 32, 20. A col of 0 throws ArithmeticException.
		int imgx = ( cell % col ) * width;
		int imgy = ( cell / col ) * height;

		//paints the sprite
		g.clipRect( x, y, width, height );
		// Anchor 20 is TOP | LEFT, so x, y is the cell's top-left corner.
		g.drawRegion( frame, imgx, imgy, width, height, transform, x, y, 20 );
		g.setClip( clipX, clipY, clipWidth, clipHeight );
	}

	/**
	 * In this class any palette flag aborts loading, so readSpriteData reaches readExtraData only
	 * when an override does not throw.
	 */
	void checkPaletteSupport( boolean type ) throws IOException
	{
		if ( type )
			throw new IOException( "Palettized sprites not supported on MIDP 1.0" );
	}

	void setPaletted( boolean p )			{ }
	void readExtraData( DataInputStream d ) { }
	void setImageIndex( int i )				{ imageIndex = i; }

	void setOrigin( int x, int y )			{ originX = x; originY = y; }

	void setFlip( boolean x, boolean y )
	{
		flipX = x;
		flipY = y;

		// Flipping both ways equals a half turn; a vertical flip alone is a mirror followed by a
		// half turn.
		if ( flipX && flipY )
			transform = Sprite.TRANS_ROT180;
		else if ( flipX )
			transform = Sprite.TRANS_MIRROR;
		else if ( flipY )
			transform = Sprite.TRANS_MIRROR_ROT180;
		else
			transform = Sprite.TRANS_NONE;
	}
	
	public void setImage( Image frame, int index )
	{
		frames[ index ] = frame;
	}
	
	protected ImageLoader()
	{
		reset();
	}

	/**
	 * The new object shares the source's image and sequence arrays but keeps its own position,
	 * starting at sequence 0, frame 0, which update(0) then applies.
	 */
	public ImageLoader( ImageLoader copyFrom )
	{
		copyFrom( copyFrom );

		loops = copyFrom.loops;
		frameIndices = copyFrom.frameIndices;
		frameCells = copyFrom.frameCells;
		frameOffsetX = copyFrom.frameOffsetX;
		frameOffsetY = copyFrom.frameOffsetY;
		frameDurations = copyFrom.frameDurations;
		frameFlipX = copyFrom.frameFlipX;
		frameFlipY = copyFrom.frameFlipY;

		if ( loops.length > 0 )
			update( 0 );
	}
	
	/**
	 * Returns three ints per frame image (image id, frame width, frame height) in file order, or
	 * null when the version is not 4096 or the palette flag is set; when the version matches, the
	 * sequence tables are filled into loader.
	 */
	protected static int[] readSpriteData( MainCanvas canvas, int spriteId, ImageLoader loader ) throws IOException
	{
		DataInputStream dis;
		int[] frameTable = null;
		
		// load by hex id
		InputStream is = ResourceManager.openResource( spriteId );
		// Falls back to a class-path file named by the upper-case hex id; id 42 gives /_2A.sex.
		if ( is == null )
		{
			is = "".getClass().getResourceAsStream( "/_" + Integer.toHexString( spriteId ).toUpperCase() + ".sex" );
		}
		
		if ( is == null )
			throw new IOException( "SpriteObject " + Integer.toHexString( spriteId ) + " not found!" );
		
		dis = new DataInputStream( is );

		if ( dis.readInt() != 0x21524110 )
		{
			dis.close();
			throw new IOException( "Old SOB format is not supported!" );
		}

		if ( loader == null )
			throw new IOException( "Tried to initSpriteObject with null" );

		int nSequences = 0;

		// Any other version reads nothing more and the method returns null.
		if ( dis.readShort() == 4096 )
		{
			int nFrames = 0;

			boolean paletePNG = dis.readBoolean();

			loader.checkPaletteSupport( paletePNG );

			boolean hasTransparentColor = dis.readBoolean();

			loader.setPaletted( hasTransparentColor );

			if ( !paletePNG )
			{
				// Counts are unsigned bytes, so at most 255 frame images and 255 sequences.
				nFrames = dis.readByte() & 0xFF;

				frameTable = new int[ 3 * nFrames ];

				loader.allocateFrames( nFrames );

				for ( int i1 = 0; i1 < nFrames; ++i1 )
				{
					frameTable[ ( i1* 3 + 0 ) ] = ( dis.readByte() & 0xFF );
					frameTable[ ( i1* 3 + 1 ) ] = ( dis.readByte() & 0xFF );
					frameTable[ ( i1* 3 + 2 ) ] = ( dis.readByte() & 0xFF );
				}
			}
			else
			{
				loader.readExtraData( dis );
			}

			nSequences = dis.readByte() & 0xFF;

			loader.allocateSequences( nSequences );

			for ( int i2 = 0; i2 < nSequences; ++i2 )
			{
				loader.loops[ i2 ] = dis.readBoolean();

				nFrames = dis.readByte() & 0xFF;

				loader.allocateSequenceFrames( i2, nFrames );

				// Each frame record is 10 bytes: index, cell, offsetX, offsetY, duration (signed
				// shorts) and two flip flags.
				for ( int k1 = 0; k1 < nFrames; ++k1 )
				{
					// Stored as a signed byte; update masks it back to 0..255.
					loader.frameIndices[ i2 ][ k1 ] = dis.readByte();
					loader.frameCells[ i2 ][ k1 ] = ( short )( dis.readByte() & 0xFF );
					loader.frameOffsetX[ i2 ][ k1 ] = dis.readShort();
					loader.frameOffsetY[ i2 ][ k1 ] = dis.readShort();
					loader.frameDurations[ i2 ][ k1 ] = dis.readShort();
					loader.frameFlipX[ i2 ][ k1 ] = dis.readBoolean();
					loader.frameFlipY[ i2 ][ k1 ] = dis.readBoolean();
				}

			}

			dis.close();
			is = null;
			dis = null;

			System.gc();

			if ( !paletePNG )
				return frameTable;

		}

		return null;
	}
	
	/**
	 * Like the two-argument form, except each frame image goes through loadImage so its palette is
	 * replaced from newPalette, and a missing frame table throws instead of giving an empty
	 * sprite.
	 */
	public static ImageLoader createSprite( MainCanvas canvas, int spriteId, int[] newPalette, int indexStart, int nColors, boolean animatedPng )
			throws IOException
	{
		ImageLoader loader = new ImageLoader();

		int[] frameTable = readSpriteData( canvas, spriteId, loader );

		if ( loader == null )
			throw new IOException( "Could not create SpriteObject" );

		if ( frameTable == null )
			throw new IOException( "Could not initialize SpriteObject" );

		for ( int i = 0; i < loader.frames.length; ++i )
		{
			Image img = loadImage(
				frameTable[ ( i * 3 + 0 ) ],
				newPalette, indexStart, nColors, animatedPng );

			int f = frameTable[ ( i * 3 + 1 ) ];

			// Columns per image row is image width over frame width: a 96-pixel-wide image with
			// frame width 32 has 3 columns. A frame width of 0 throws ArithmeticException.
			loader.defineFrame( i, img, f, img.getWidth() /
				f, frameTable[ ( i * 3 + 2 ) ] );
		}

		if ( loader.loops.length > 0 )
		{
			loader.setSequence( 0 );
			loader.update( 0 );
		}

		return loader;
	}

	// default loading (no palette image replacing & repainting)
	public static ImageLoader createSprite( MainCanvas canvas, int spriteId ) throws IOException
	{
		ImageLoader loader = new ImageLoader();

		int[] frameTable = readSpriteData( canvas, spriteId, loader );
		
		// A version mismatch yields a sprite with no frame images and no sequences instead of an
		// exception.
		if (( loader == null ) || ( frameTable == null ))
			return loader;

		for ( int i = 0; i < loader.frames.length; ++i )
		{
			Image img = canvas.loadImage( frameTable[ ( i * 3 + 0 ) ] );

			int f = frameTable[ ( i * 3 + 1 ) ];

			loader.defineFrame( i, img, f, img.getWidth() /
				f, frameTable[ ( i * 3 + 2 ) ] );
		}

		if ( loader.loops.length > 0 )
			loader.update( 0 );
			
		return loader;
	}

	/**
	 * Each of the seven tables gets one slot per sequence; allocateSequenceFrames fills the rows.
	 */
	protected void allocateSequences( int maxQtt )
	{
		loops = new boolean[ maxQtt ];
		frameIndices = new byte[ maxQtt ][];
		frameCells = new short[ maxQtt ][];
		frameOffsetX = new short[ maxQtt ][];
		frameOffsetY = new short[ maxQtt ][];
		frameDurations = new short[ maxQtt ][];
		frameFlipX = new boolean[ maxQtt ][];
		frameFlipY = new boolean[ maxQtt ][];
	}

	protected void allocateSequenceFrames( int index, int max )
	{
		frameIndices[ index ] = new byte[ max ];
		frameCells[ index ] = new short[ max ];
		frameOffsetX[ index ] = new short[ max ];
		frameOffsetY[ index ] = new short[ max ];
		frameDurations[ index ] = new short[ max ];
		frameFlipX[ index ] = new boolean[ max ];
		frameFlipY[ index ] = new boolean[ max ];
	}

	/**
	 * timeElapsed is added to the time already spent on the current frame; the frame's image,
	 * cell, origin and flip are reapplied even when nothing advances.
	 */
	public synchronized void update( long timeElapsed )
	{
		if ( loops == null )
			return;
		
		elapsed += timeElapsed;
		// Whole frame durations are consumed and the remainder carries over. For looping durations
		// 100 and 50 with elapsed 170, the frame goes 0, 1, 0 and leaves 20. The loop cannot end
		// if every frame of a looping sequence has duration 0.
		while ( elapsed >= frameDurations[ sequence ][ frame ] )
		{
			elapsed -= frameDurations[ sequence ][ frame ];

			++frame;
			if ( frame == frameCells[ sequence ].length )
			{
				if ( loops[ sequence ] )
				{
					// frame equals the length here, so the modulo returns it to 0.
					frame %= frameCells[ sequence ].length;
				}
				else
				{
					// A non-looping sequence stays on its last frame, which is what isFinished
					// tests for; nothing is left to carry over.
					--frame;
					elapsed = 0;
					break;
				}
			}
		}

		// Masking turns a stored byte such as -1 back into image index 255.
		setImageIndex( frameIndices[ sequence ][ frame ] & 0xFF );
		setCell( frameCells[ sequence ][ frame ] );

		setOrigin( frameOffsetX[ sequence ][ frame ],
			frameOffsetY[ sequence ][ frame ] );

		setFlip( frameFlipX[ sequence ][ frame ],
			frameFlipY[ sequence ][ frame ] );
	}

	public void paint( Graphics g, int x, int y )
	{
		paint( null, g, x, y );
	}

	public void paint( MainCanvas canvas, Graphics g )
	{
		paint( canvas, g, 0, 0 );
	}

	/**
	 * Restarts the chosen sequence at its first frame; a first frame of duration 0 is passed over
	 * at once by the update(0) that follows.
	 */
	public synchronized void setSequence( int index )
	{
		sequence = index;
		elapsed = 0;
		frame = 0;
		update( 0 );
	}

	public int getSequence()
	{
		return sequence;
	}

	public int getFrame()
	{
		return frame;
	}

	/**
	 * update(0) applies the chosen frame, or passes over it if its duration is 0.
	 */
	public void setFrame( int f )
	{
		frame = f;
		elapsed = 0;
		update( 0 );
	}

	public int getFrameCount()
	{
		return frameCells[ sequence ].length;
	}

	public boolean isFinished()
	{
		// Looping sequences never report finished; a non-looping one does once update has parked
		// it on its last frame.
		return ( ( !loops[ sequence ] ) && ( frame == frameCells[ sequence ].length - 1 ) );
	}

	/**
	 * Returns the row of chunkTypes whose four bytes match at offset i, or 99 for any other chunk
	 * type.
	 */
	public static int chunkType( byte[] input, int i )
	{
		if ( ( input[ 0 + i ] == 0x49 ) && ( input[ 1 + i ] == 0x48 ) && ( input[ 2 + i ] == 0x44 ) && ( input[ 3 + i ] == 0x52 ) )
			return 0;
		if ( ( input[ 0 + i ] == 0x50 ) && ( input[ 1 + i ] == 0x4c ) && ( input[ 2 + i ] == 0x54 ) && ( input[ 3 + i ] == 0x45 ) )
			return 1;
		if ( ( input[ 0 + i ] == 0x49 ) && ( input[ 1 + i ] == 0x44 ) && ( input[ 2 + i ] == 0x41 ) && ( input[ 3 + i ] == 0x54 ) )
			return 2;
		if ( ( input[ 0 + i ] == 0x49 ) && ( input[ 1 + i ] == 0x45 ) && ( input[ 2 + i ] == 0x4e ) && ( input[ 3 + i ] == 0x44 ) )
			return 3;
		if ( ( input[ 0 + i ] == 0x74 ) && ( input[ 1 + i ] == 0x52 ) && ( input[ 2 + i ] == 0x4e ) && ( input[ 3 + i ] == 0x53 ) )
			return 4;
		return 99;
	}

	/**
	 * Compares the eight signature bytes starting at offset i; input must hold at least i + 8
	 * bytes.
	 */
	public static boolean isPngSignature( byte[] input, int i )
	{
		for ( int ii = 0; ii < pngSignature.length; ++ii )
		{
			if ( ( ( input[ ii + i ] & 0xFF ) ^ ( pngSignature[ ii ] & 0xFF ) ) != 0 )
				return false;
		}
		return true;
	}

	/**
	 * Assembles the four bytes at i, most significant first; callers cast the result back to int.
	 */
	public static long readInt( byte[] ar, int i )
	{
		long int_ = 0;
		int_ |= ( ar[ 0 + i ] << 0x18 ) & 0xFF000000;
		int_ |= ( ar[ 1 + i ] << 0x10 ) & 0xFF0000;
		int_ |= ( ar[ 2 + i ] << 0x8 ) & 0xFF00;
		int_ |= ( ar[ 3 + i ] << 0 ) & 0xFF;
		return int_;
	}

	/**
	 * Gets the PNG bytes from ResourceManager, falling back to the class-path file named by the
	 * hex id, then decodes them with the palette replaced.
	 */
	public static Image loadImage( int imageId, int[] newPalette, int indexStart, int nColors, boolean animatedPng ) throws IOException
	{
		if ( crcTable == null )
			buildCrcTable();

		byte[] bytes = ResourceManager.loadRawBytes( imageId );
			
		if ( bytes == null )
		{
			bytes = ResourceManager.loadResourceBytes( "/_" + Integer.toHexString( imageId ).toUpperCase() + ".png" );
		}

		if ( bytes == null )
			throw new IOException( "Unable to load " + Integer.toHexString( imageId ) + " either from ResRaw or directly" );

		return decodePng( bytes, newPalette, indexStart, nColors, animatedPng );
	}

	/**
	 * Edits img in place: each palette chunk gets newPalette colors and a new checksum before the
	 * platform decodes the whole array.
	 */
	public static Image decodePng( byte[] img, int[] newPalette, int indexStart, int nColors, boolean animatedPng ) throws IOException
	{
		if ( !isPngSignature( img, 0 ) )
			throw new IOException( "This is not a valid PNG Image!" );

		if ( crcTable == null )
			buildCrcTable();

		int i = 8;

		int type = -1;
		// Written as alpha bytes for palette entries 0, 1 and 2; -1 becomes 255, so only entry 0
		// ends up transparent.
		int[] transparency = { 0, -1, -1 };

		// The carved-out chunk needs 8 header bytes, one byte per transparency entry and 4
		// checksum bytes, 15 in all.
		int tmpChunkStart = 0, tmpChunkSize = 8 + transparency.length + 4;

		boolean updatePalette = animatedPng;

		while ( type != 3 )
		{
			int chunkSize = (int) readInt( img, i );
			type = chunkType( img, 4 + i );

			if ( type == 1 )
			{
				if ( updatePalette )
				{
					// With animatedPng set, the palette loses 15 bytes (5 colors), so a 48-byte
					// palette becomes 33 bytes; the freed tail later holds the transparency chunk
					// and the array keeps its length.
					chunkSize -= tmpChunkSize;
					writeBigEndianInt( img, chunkSize, i );
				}

				// overwrite the palette entries with the new colors
				writeRgbEntries( img, 8 + i, chunkSize, newPalette, indexStart, nColors );

				// recalc and update the CRC; PNG stores the final register inverted
				writeBigEndianInt( img, ~updateCrc( img, 4 + i, chunkSize + 4, -1 ), 8 + chunkSize + i );

				if ( updatePalette )
				{
					// Start of the freed space, just after the new checksum; adding 15 to i here
					// and the usual steps below land the walk on the byte after the original
					// palette chunk.
					tmpChunkStart = 4 + i + 4 + chunkSize + 4;

					i += tmpChunkSize;
				}

			}

			// Steps over the length field, type, data and checksum to the next chunk; the walk
			// ends after the IEND chunk.
			i += 4;

			i += 4;

			i += chunkSize;

			i += 4;

			if ( type == -1 )
				break;

		}

		// Written only when a palette chunk was found and shrunk.
		if ( ( updatePalette ) && ( tmpChunkStart != 0 ) )
		{
			writeTransparencyChunk( img, tmpChunkStart, tmpChunkSize, transparency, 0, transparency.length );
		}

		return Image.createImage( img, 0, img.length );
	}

	/**
	 * Builds a whole chunk at start: length, the type from chunkTypes row 4, the data bytes, and a
	 * checksum over type and data.
	 */
	protected static void writeTransparencyChunk( byte[] img, int start, int bufferLen, int[] data, int from, int length )
	{
		// write the new data-size into the chunk
		writeBigEndianInt( img, length, start );

		// copy the needed chunk type
		for ( int i = 0; i < chunkTypes[ 4 ].length; ++i )
			img[ i + start + 4 ] = chunkTypes[ 4 ][ i ];

		// write each data piece of the chunk
		writeColors( img, 8 + start, data, from, length );

		// recalc and update the CRC
		writeBigEndianInt( img, ~updateCrc( img, 4 + start, length + 4, -1 ), 8 + length + start );
	}

	/**
	 * Copies the low byte of each int; it writes nothing if either range would run past its array.
	 */
	protected static void writeColors( byte[] ar, int i, int[] data, int from, int length )
	{
		if ( i + length > ar.length )
			return;

		if ( from + length > data.length )
			return;

		for ( int ii = 0; ii < length; ++ii )
			ar[ ( i + ii ) ] = ( byte )( data[ ( from + ii ) ] & 0xFF );
	}

	/**
	 * Uses the same two-step lookup as loadImage and returns the first palette chunk's colors
	 * unchanged.
	 */
	public static int[] loadPalette( int imageId ) throws IOException
	{
		byte[] bytes = null;

		bytes = ResourceManager.loadRawBytes( imageId );
		
		if ( bytes == null )
			bytes = ResourceManager.loadResourceBytes( "/_" + Integer.toHexString( imageId ).toUpperCase() + ".png" );

		if ( bytes == null )
			throw new IOException( "Unable to load " + Integer.toHexString( imageId ) + " either from ResRaw or directly" );

		return readPalette( bytes );
	}

	/**
	 * Walks chunks from just past the signature until the palette chunk or IEND; reaching IEND
	 * means the image has no palette.
	 */
	public static int[] readPalette( byte[] ar ) throws IOException
	{
		int i = 8;

		int type = -1;

		while ( type != 3 )
		{
			int chunkSize = ( int )readInt( ar, i );
			type = chunkType( ar, 4 + i );

			if ( type == 1 )
				return parsePalette( ar, ( i + 8 ), chunkSize );

			i += 4;

			i += 4;

			i += chunkSize;

			i += 4;

			if ( type == -1 )
				break;
		}

		throw new IOException( "This image don't have any Palette Chunks!" );
	}

	/**
	 * Packs each three-byte entry as 0xRRGGBB, so FF 80 00 gives 0xFF8000; a length not divisible
	 * by 3 gives null.
	 */
	protected static int[] parsePalette( byte[] ar, int i, int len )
	{
		if ( len % 3 != 0 )
			return null;

		int plen = len / 3;

		int[] colors = new int[ plen ];

		for ( int ii = 0; ii < plen; ++ii )
		{
			colors[ ii ] = 0;
			colors[ ii ] |= ar[ ( i + ii * 3 + 0 ) ] << 0x10 & 0xFF0000;
			colors[ ii ] |= ar[ ( i + ii * 3 + 1 ) ] << 0x8 & 0xFF00;
			colors[ ii ] |= ar[ ( i + ii * 3 + 2 ) ] << 0 & 0xFF;
		}

		return colors;
	}

	/**
	 * indexEnd is a color count, not an end index: with indexIni 4, indexEnd 2 and a four-color
	 * palette, the entries take newPal[4] and newPal[5] and the last two become black.
	 */
	protected static void writeRgbEntries( byte[] ar, int i, int bSize, int[] newPal, int indexIni, int indexEnd )
	{
		int indexPal = indexIni;
		for ( int ii = i; ii < i + bSize; ii += 3 )
		{						
			// avoids reading past the new palette when the sprite
			// uses more color indexes than the new palette provides
			if ( indexPal < indexIni + indexEnd )
			{
				ar[ ( ii + 0 ) ] = ( byte )( 0xff & ( newPal[ indexPal ] >> 16 ) );
				ar[ ( ii + 1 ) ] = ( byte )( 0xff & ( newPal[ indexPal ] >> 8 ) );
				ar[ ( ii + 2 ) ] = ( byte )( 0xff & newPal[ indexPal ] );			
			}
			else
			{
				ar[ ( ii + 0 ) ] = ( byte )( 0 );
				ar[ ( ii + 1 ) ] = ( byte )( 0 );
				ar[ ( ii + 2 ) ] = ( byte )( 0 );
			}
			++indexPal;
		}
	}

	/**
	 * Stores val most significant byte first, so 33 becomes 00 00 00 21.
	 */
	protected static final void writeBigEndianInt( byte[] a, int val, int i )
	{
		a[ ( i + 0 ) ] = ( byte )( val >> 24 );
		a[ ( i + 1 ) ] = ( byte )( val >> 16 );
		a[ ( i + 2 ) ] = ( byte )( val >> 8 );
		a[ ( i + 3 ) ] = ( byte )val;
	}

	/**
	 * Fills the 256-entry lookup for the reflected CRC-32 used by PNG checksums: each byte value
	 * is shifted eight times, and the polynomial is XORed in whenever the low bit is set.
	 */
	public static void buildCrcTable()
	{
		int poly = -306674912;

		crcTable = new int[ 256 ];

		for ( int n = 0; n <= 255; ++n )
		{
			int c = n;
			for ( int k = 8; k > 0; --k )
				if ( ( c & 1 ) == 1 )
					c = poly ^ ( c >>> 1 );
				else
					c >>>= 1;
			crcTable[ n ] = c;
		}
	}

	/**
	 * Table-driven CRC over len bytes from offset; callers start from -1, invert the result and
	 * pass the chunk type plus data, since a PNG checksum covers both.
	 */
	public static int updateCrc( byte[] buf, int offset, int len, int crc )
	{
		int c = crc;
		for ( int n = len, idx = offset; n-- != 0; ++idx )
			c = crcTable[ ( c ^ buf[ idx ] ) & 0xff ] ^ ( c >>> 8 );
		return c;
	}
}
