/*
 * Rasterises textured triangles and scaled sprites into an int ARGB buffer through a 256-entry
 * palette, then turns the buffer into an image. renderMesh stores per-call state (sentinels,
 * flags, current mesh), and renderNode projects every vertex through the mesh's Camera. renderNode
 * optionally depth-sorts the faces and hands each one to renderFace. renderFace clips each
 * triangle against the near plane, culls it and calls drawTriangle, then draws the face's poses
 * through drawSpan. flush copies the buffer into the off-screen image and paint blits that image.
 * The static scratch arrays are shared by every instance, and the static findSurface uses them
 * too, so only one render or surface query may run at a time.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * SoftRenderer is a software rasteriser for CLDC/MIDP.
 *
 * <p> It draws textured, near-plane clipped triangles and scaled sprites
 * (<i>poses</i>) into an indexed-palette pixel buffer, which is then
 * copied to an off-screen image.
 */
public final class SoftRenderer
{

	/**
	 * Screen-space vertices of the clipped triangle being rendered.
	 */
	 
	private static final int[][] quadX = {
		new int[2], new int[2], new int[2], 
		new int[2], new int[2], new int[2]
	};
		
	/**
	 * Texture coordinates of the clipped triangle being rendered.
	 */
	 
	private static final short[][] quadV = {
		new short[2], new short[2], new short[2],
		new short[2], new short[2], new short[2] 
	};																								
		
	/**
	 * Scratch vertex indices for one triangle.
	 */
		
	private static final short[] scratchIndex = new short[3];
	
	/**
	 * Scratch texture coordinate indices for one triangle.
	 */
	 
	private static final short[] scratchShade = new short[3];
	
	/**
	 * Scratch vertex for all computation.
	 */
	 
	private static final int[]   tmpVertex    = new int[3];

	/**
	 * Secondary scratch vertex for all computations.
	 */

	private static final int[]   tmpVertexB   = new int[3];
	
	/**
	 * Tertiary scratch vertex for all computations.
	 */
				
	private static final int[]   tmpVertexC   = new int[3];

	/**
	 * Screen position of a pose's base point, reused for every pose; it then becomes the span
	 * origin, which drawSpan clips in place.
	 */
	private static final int[]   clipMin      = new int[2];
	private static final int[]   clipMax      = new int[2];
		
	/**
	 * Holds 128 values from MathUtil.fillRandom and is shared by all instances; each constructor
	 * refills it. drawTriangle reads it with seedIndex & 0x7f.
	 */
	private static final int[] randomTable    = new int[128];
	/**
	 * Set from the mesh's first angle in renderMesh and advanced once per drawn scanline, so the
	 * same angle reproduces the same dither pattern.
	 */
	private       int       seedIndex         = 0;
		
	/**
	 * clip is the full buffer; frame is the current drawing window, narrowed by setClip and
	 * restored by resetClip. frame.angle serves as the row stride when pixel indices are computed.
	 */
	public  final Rect      frame            = new Rect();
	public  final Rect      clip             = new Rect();
	/**
	 * Maps a StringHash-based Key to a decoded ImageBlock; entries are never removed.
	 */
	private final Hashtable cache            ;
	private final Image     image            ;
	private final int[]     pixels           ;
	/**
	 * Depth-sort queue filled from index 0 by renderNode, so it must hold at least as many faces
	 * as any node rendered with flag 1.
	 */
	private final Ranked[]  tiles            ;
	private       int       tileCount        = 0;
	public final  Graphics  graphics         ;
	
	/**
	 * Maps a palette byte to an opaque ARGB value; the transparent entry is 0.
	 */
	private       int[]     palette          = null;
	private       byte      transparentIndex = 0;

	/**
	 * Used only as the x and y position at which paint draws the image.
	 */
	public final  int       alpha            ;
	public final  int       angle            ;
	
	/**
	 * Per-call state that is valid only while renderMesh runs; renderMesh clears it afterwards.
	 */
	private       Face      sentinelA        = null;
	private       Face      sentinelB        = null;
	public        SlotEntry baseSlot         = null;
	private       BoundsHolder currentMesh   = null;
	private final Rect      clipRect         = new Rect();
	
	private       int       flags            = 0;
				
	/**
	 * The palette is loaded here, so IndexedResources must be able to supply its record before any
	 * renderer is built.
	 */
	public SoftRenderer(int alpha, int angle, int width, int height, int queueSize, byte cacheSize)
	{
		this.clip.setBounds(0, 0, width, height, width);		
			
		this.frame.copyFrom(this.clip);
		this.alpha    = alpha;
		this.angle    = angle;
	
		this.cache    = new Hashtable(cacheSize);
		this.pixels   = new int[width * height];
		this.tiles    = new Ranked[queueSize];
		this.image    = Image.createImage(width, height);
		this.graphics = image.getGraphics();
		
		this.loadPalette(IndexedResources.getInstance().loadRecord(94));				
			
		int[] place = new int[2];
		
		for (int index = 0; index < 128; ++index)
		{
			MathUtil.fillRandom(place);		
			randomTable[index] = place[0];
		}
	}

	/**
	 * A cache hit returns before content is read. On a miss, width and height are big-endian
	 * shorts at bytes 5–6 and 7–8, and pixel data starts at offset 9; bytes 0x01, 0x00 give a
	 * width of 256.
	 */
	public final ImageBlock loadSprite(String key, byte[] content)
	{	
		Key        search = null;
		ImageBlock result = null;

		search = new Key();
		search.key = StringHash.hash(key);
		
		if (null != (result = ((ImageBlock)this.cache.get(search))))
		{
			return result;
		}
		
		// The masks keep sign extension of the byte values from corrupting the combined short.
		short width       = (short)((content[5] << 8) & 0xFF00 | (content[6] & 0xFF));
		short height      = (short)((content[7] << 8) & 0xFF00 | (content[8] & 0xFF));
		
		result = new ImageBlock(width, height, content, 9);
		
		if (null == result)
		{
			return null;
		}

		this.cache.put(search, result);
					
		return result;
	}
		
	/**
	 * Requires data[5] == 0 and reads 256 RGB triples starting at offset 7. The last triple equal
	 * to 0xFF00FF becomes the transparent index. If no triple matches, the previous
	 * transparentIndex (0 on the first call) is kept. Returns the palette array that was replaced,
	 * which is null on the first call.
	 */
	private int[] loadPalette(byte[] data)
	{
		int   index   = 0;
		int[] current = null;
		
		if (0 != data[5])
		{
			throw new RuntimeException("Palette data stream specified less than 256 colors");
		}
				
		current = this.palette;
		
		for (index = 0; index < 768; index += 3)
		{	
			// Each byte is masked after shifting so a negative byte cannot spill into the higher
			// colour fields.
			if (0x00FF00FF == (((data[7 + index] << 16) & 0x00FF0000) | ((data[7 + (index + 1)] << 8) & 0x0000FF00) | (data[7 + (index + 2)] & 0x000000FF)))
			{
				this.transparentIndex = (byte)(index / 3);
			}
		}
		
		this.palette = new int[256];
		
		for (index = 0; index < 256; index++)
		{
			this.palette[index] = 0xFF000000 | ((data[7 + (index * 3)]     & 0xFF) << 16) | ((data[7 + (index * 3) + 1] & 0xFF) << 8) | (data[7 + (index * 3) + 2] & 0xFF);
		}
		
		// An ARGB value of 0 has zero alpha, so with processAlpha true in flush this index leaves
		// the image's existing pixels showing.
		this.palette[(this.transparentIndex & 0xFF)] = 0; //Mark transparent index
		
		return current;
	}
	
	/**
	 * Accepts only a window that lies entirely inside clip. The stride stays clip.width, so pixel
	 * indices still follow full-width rows. On false, frame is left unchanged.
	 */
	public final boolean setClip(int x, int y, int width, int height)
	{
		this.clipRect.setBounds(x, y, width, height, width);
		
		if (this.clip.contains(this.clipRect))
		{
			this.frame.setBounds(x, y, width, height, this.clip.width);
			return true;
		}
		
		return false;
	}
	
	public final void resetClip()
	{
		this.frame.copyFrom(this.clip);
	}
	
	/**
	 * Scales the pose's texture to width × height by nearest-neighbour sampling with 16.16
	 * fixed-point steps. Example: a 32-texel-wide texture drawn 64 columns wide gives stepX = (32
	 * << 16) / 64 = 0x8000, so each texel covers two pixels. Width and height must be positive
	 * because they are divisors. origin is changed in place by clipping.
	 */
	public final void drawSpan(PoseState state, int[] origin, short width, short height)
	{
	    int   columns = width;
	    int   rows    = height;
	    byte skip = (byte)(this.transparentIndex & 0xFF);
	    int   sx  = 0;
	    int   sy  = 0;
	    int   stepX = (state.target.width  << 16) / columns;
	    int   stepY = (state.target.height << 16) / rows;

        /**
         * Clip the span against the frame, adjusting
         * the texture start offsets accordingly.
         */

	    if (origin[0] < this.frame.left)
	    {
	        if (origin[0] + columns < this.frame.left)
	        {
	            return;
	        }
	        // Skipping columns on the left moves the texture start by the same number of steps, so
	        // the visible part keeps its texels.
	        sx    += (this.frame.left - origin[0]) * stepX;
	        columns -= (this.frame.left - origin[0]);
	        origin[0] = this.frame.left;
	    }
	    if (origin[1] < this.frame.top)
	    {
	        if (origin[1] + rows < this.frame.top)
	        {
	            return;
	        }
	        sy     += (this.frame.top - origin[1]) * stepY;
	        rows   -= (this.frame.top - origin[1]);
	        origin[1] = this.frame.top;
	    }
	    
	    // frame.right and frame.bottom are inclusive, hence the -1 and +1.
	    if (origin[0] + columns - 1 > this.frame.right)
	    {
	        columns = this.frame.right - origin[0] + 1;
	    }
	    if (origin[1] + rows - 1 > this.frame.bottom)
	    {
	        rows = this.frame.bottom - origin[1] + 1;
	    }

	    // index starts at the first visible pixel; diff jumps from the end of the drawn columns to
	    // the same column on the next row.
	    int index   = (origin[1] * this.frame.angle) + origin[0];
	    int diff    = this.frame.angle - columns;
	    int value   = 0;

	    while (rows > 0)
	    {
	    	value = sx;
	    	for (int count = 0; count < columns; ++count)
	    	{
	    		byte col = 0;
			    
			    // Only the integer part of each 16.16 coordinate selects the texel; texels equal
			    // to the transparent index are not written.
			    if ((col = state.target.pixels[(state.target.width * (sy >> 16) + (value >> 16))]) != skip)
			    {
			        pixels[index] = palette[col & 0xFF];
			    }
			    
			    index += 1;
			    value += stepX;
	    	}
	        sy  += stepY;
	        rows -= 1;
	        index += diff;
	    }
	}

	/**
	 * Callers must set baseSlot before this call when flag 2 is used, because renderFace reads it
	 * then. All per-call fields, baseSlot included, are cleared after renderNode returns.
	 */
	public final void renderMesh(BoundsHolder mesh, Face sentinelA, Face sentinelB, int flags)
	{
		this.seedIndex = mesh.model.angles[0]; //Seed the dithering noise index
		this.sentinelA = sentinelA;
		this.sentinelB = sentinelB;
		this.flags     = flags;
		this.currentMesh   = mesh;
						
		this.renderNode(mesh.bounds);
		
		this.sentinelA = null;
		this.sentinelB = null;
		this.flags     = 0;
		this.currentMesh = null;
		this.baseSlot  = null;
	}
	
	/**
	 * Fills the buffer by repeatedly doubling the filled prefix. For a length of 10: copy 1 to
	 * index 1, then 2 to index 2, then 4 to index 4; the loop stops at bit 8, and the final copy
	 * fills the last 2 pixels.
	 */
	public final void fillPixels(int value)
	{
		int bit = 1;

		//Fill first pixel
		this.pixels[0] = value;
		
		do
		{
			//Block-fill from 0->bit
			System.arraycopy(this.pixels, 0, this.pixels, bit, bit); 
			bit = bit << 1;
		} 
		while (this.pixels.length > bit << 1);

		//Fill remaining block
		System.arraycopy(this.pixels, 0, this.pixels, bit, this.pixels.length - bit);
	}

	public final void flush()
	{
		//Blend through an image: the host's drawRGB copies the alpha-free pixels over the sky
		this.graphics.drawImage(Image.createRGBImage(this.pixels, this.clip.width, this.clip.height, true), 0, 0, 0);
	}

	/**
	 * In MIDP an anchor of 0 is treated as top-left, so (alpha, angle) is the image's top-left
	 * corner.
	 */
	public final void paint(Graphics graphic)
	{
		graphic.drawImage(this.image, this.alpha, this.angle, 0);
	}
	
	/**
	 * Draws the triangle at quad[start..start+2], interpolating only the row texture coordinate
	 * shade[][1] along the edges. Columns come from the screen x step instead. The masks assume
	 * texture width and height are powers of two; for example, a width of 64 gives uMask = 63 <<
	 * 8. shift is 0 or 1 and comes from renderFace's near-clip flag.
	 */
	private final void drawTriangle(int[][] quad, short[][] shade, ImageBlock texture, int start, int shift)
	{
		int    levels = 0; 
	    byte[] track = null;
		
		int x0 = quad[start][0]    , y0 = quad[start][1];
	    int x1 = quad[start + 1][0], y1 = quad[start + 1][1];
	    int x2 = quad[start + 2][0], y2 = quad[start + 2][1];
	    
	    track  = texture.pixels;
	    // Row coordinates are multiplied by -(width × height) so that masking with vMask later
	    // yields a whole-row texel offset.
	    levels = texture.height * -texture.width; 
	    
	    int c0     = shade[start][1] * levels, c1 = shade[start + 1][1] * levels, c2 = shade[start + 2][1] * levels;

	    //Texel masks for the column and row parts of the texture offset
	    int uMask = texture.width - 1 << 8;
	    // The subtraction binds before <<, so each mask is (value - 1) shifted left 8, matching
	    // the 8 fractional bits carried by accumulator and tsl1.
	    int vMask = (texture.height - 1) * texture.width << 8;

	    int tsl0 = 0, tsl1 = 0, td0 = 0, td1 = 0;
	    int finalY = 0, initY = 0;

	    /**
	     * Rotate the vertices so that the topmost one comes first.
	     */
	    
	    if ((y1 < y0) && (y1 <= y2))
	    {
	      // A cyclic rotation keeps the winding order, and the shade values move with their
	      // vertices.
	      initY = y0; y0 = y1; y1 = y2; y2 = initY;
	      initY = x0; x0 = x1; x1 = x2; x2 = initY;

	      initY = c0; c0 = c1; c1 = c2; c2 = initY;
	    }
	    else if ((y2 < y0)  && (y2 <= y1))
	    {
	      initY = y0; y0 = y2; y2 = y1; y1 = initY;
	      initY = x0; x0 = x2; x2 = x1; x1 = initY;

	      initY = c0; c0 = c2; c2 = c1; c1 = initY;
	    }

	    /**
	     * A left hand "track" and a right hand "track"
	     * are interpolated for every scanline
	     */
	    finalY = (y1 > y2) ? y1 : y2;
	    // The vertical range is clamped to the frame, so rows outside it are never computed.
	    initY = y0;

	    if (initY < this.frame.top) 
	    {
	    	initY = this.frame.top;
	    }
	    if (finalY > this.frame.bottom)
	    {
	    	finalY = this.frame.bottom;
	    }

	    for (int y = initY; y <= finalY; y++)
	    {
	        // When y1 < y2, the tsl side follows the long edge v0→v2 and the td side switches from
	        // v0→v1 to v1→v2 at y1. Otherwise the roles swap, with td on v0→v1. Each term guards
	        // against division by a zero-height edge.
	        if (y1 < y2) 
	        {
	            tsl0 = x0 + (y2  == y0  ? 0 : (((x2 - x0) * (y - y0))/(y2 - y0)));
	            tsl1 = c0 + (y2  == y0  ? 0 : (((c2 - c0) * (y - y0))/(y2 - y0)));
	            
	            if (y < y1)
	            {
	            	td0  = x0 + (y1  == y0  ? 0 : (((x1 - x0) * (y - y0))/(y1 - y0)));
	            	td1  = c0 + (y1  == y0  ? 0 : (((c1 - c0) * (y - y0))/(y1 - y0)));
	            }
	            else
	            {
	            	td0  = x1 + (y2  == y1  ? 0 : (((x2 - x1) * (y - y1))/(y2 - y1)));
	            	td1  = c1 + (y2  == y1  ? 0 : (((c2 - c1) * (y - y1))/(y2 - y1)));	
	            }
	        }
	        else
	        {
	            if (y < y2) 
	            {
	            	tsl0  = x0 + (y2  == y0  ? 0 : (((x2 - x0) * (y - y0))/(y2 - y0)));             
	                tsl1  = c0 + (y2  == y0  ? 0 : (((c2 - c0) * (y - y0))/(y2 - y0)));
	            }
	            else
	            {
	            	tsl0  = x2 + (y1  == y2  ? 0 : (((x1 - x2) * (y - y2))/(y1 - y2)));  
	                tsl1  = c2 + (y1  == y2  ? 0 : (((c1 - c2) * (y - y2))/(y1 - y2)));
	            }
	            td0  = x0 + (y1  == y0  ? 0 : (((x1 - x0) * (y - y0))/(y1 - y0)));
	            td1  = c0 + (y1  == y0  ? 0 : (((c1 - c0) * (y - y0))/(y1 - y0)));
	        }

	        // Pixels run from exX up to td0 exclusive, and rows whose tsl edge is not left of td
	        // are skipped. The back-face test in renderFace selects the winding that draws.
	        int exX = tsl0 - shift;

	        if ((td0 > this.frame.left) && (exX <= this.frame.right) && (exX < td0))
	        {
	            int accumulator = 0;
	            // Per-pixel change of the row coordinate across the scanline; integer division
	            // truncates it.
	            int factor  = (td1 - tsl1)/(td0 - exX);

	            if (exX < this.frame.left)
	            {
	                // Clipping on the left advances the column by 256 and the row by factor per
	                // skipped pixel, the same steps the inner loop takes.
	                accumulator += 256 * (this.frame.left - exX);
	                tsl1    += (factor)           * (this.frame.left - exX);
	                exX            = this.frame.left;
	            }

	            if (td0 > this.frame.right)
	            {
	                // td0 is an exclusive end, so clamping to the inclusive right edge needs +1.
	                td0 = this.frame.right + 1;
	            }

	            //Dither the texture column with the noise table
	            int noise = (randomTable[(this.seedIndex & 0x7f)]);

	            // One noise value per scanline offsets the starting texture column, so adjacent
	            // rows sample slightly shifted texels.
	            this.seedIndex += 1;
	            accumulator += noise;

	            if (exX < td0)
	            {
	                int pivot = ((y * this.frame.angle) + exX);
	                int scan  = ((y * this.frame.angle) + td0);

	                while (pivot != scan)
	                {
	                	// Column bits from accumulator and row bits from tsl1 combine into a
	                	// fixed-point texel index; >> 8 drops the fractional part.
	                	int location = (accumulator & uMask) | (tsl1 & vMask);
	                	this.pixels[pivot] = (palette[track[location >> 8] & 0xFF]);
	                	pivot += 1;
	                    accumulator += 256;
	                    tsl1        += factor;
	                }
	            }
	        }
	    }
	}
		
	/**
	 * Finds the face under the x/z point in result.coords. It first filters faces by their
	 * bounding box, then tests each triangle with three edge cross-product signs; <= counts points
	 * on an edge as inside. On a hit it writes the plane height to coords[1], copies the normal
	 * into result.shorts, sets flag to the slot kind and returns the face. Otherwise flag stays 0
	 * and the result is null.
	 */
	public static Face findSurface(BoundsHolder mesh, TripleRecord result)
	{
		Mesh  tree  = mesh.bounds;
		short[][] pointList = tree.geometry.indices;
		Face  record = null;
		int   total  = tree.faces.length;
		int   fragLen = 0;
		
		short[]   fragment = null;
		short[]   norm     = null;
		
		result.flag = 0;
							
		for (int x = 0; x < total; ++x)
		{
			record = tree.faces[x];
			
			// Faces are cast to BoundingBox, so every face in the mesh must also be a BoundingBox
			// for this check to run.
			if (result.coords[0]       <= ((BoundingBox)record).max[0] &&
				result.coords[0]       >= ((BoundingBox)record).min[0] &&
				result.coords[2]       <= ((BoundingBox)record).max[2] &&
				result.coords[2]       >= ((BoundingBox)record).min[2])
			{
				fragLen  = record.indices.data.length;
				fragment = record.indices.data;
			
				for (int frag = 0; frag < fragLen;)
				{
					//Assign VertexX/Y/Z from entry at index i
					MathUtil.copy(tmpVertex, pointList[fragment[frag]]);
					
					//Assign VertexV1X/Y/Z from entry at index i + 1
					MathUtil.copy(tmpVertexB, pointList[fragment[frag + 1]]);
					
					//Assign VertexV2X/Y/Z from entry at index i + 2
					MathUtil.copy(tmpVertexC, pointList[fragment[frag + 2]]);
					
					if (((tmpVertex[0] - tmpVertexC[0])  * (result.coords[2]   - tmpVertexC[2]) <= 
					    ((tmpVertex[2] - tmpVertexC[2])  * (result.coords[0]   - tmpVertexC[0]))) &&
					
					    ((tmpVertexB[0]- tmpVertex[0]) * (result.coords[2]    - tmpVertex[2]) <= 
					    ((tmpVertexB[2]- tmpVertex[2]) * (result.coords[0]    - tmpVertex[0]))) &&
					
					    ((tmpVertexC[0]- tmpVertexB[0]) * (result.coords[2]    - tmpVertexB[2]) <= 
					    ((tmpVertexC[2]- tmpVertexB[2]) * (result.coords[0]    - tmpVertexB[0]))))
					{
					
						// Each face stores one normal per triangle, so frag / 3 selects this
						// triangle's normal.
						norm   = tree.normals.indices[record.normals.data[frag / 3]];
					
						tmpVertex[0] -= result.coords[0];
						tmpVertex[2] -= result.coords[2];
						
						//Height of the triangle's plane at the queried point
						result.coords[1] = ((norm[0] * (tmpVertex[0] << 4)) + 
						                     (norm[1] * (tmpVertex[1] << 4)) + 
						                     (norm[2] * (tmpVertex[2] << 4))); 
					
						// The << 4 adds four fraction bits before dividing by norm[1], and >> 4
						// removes them. For a flat normal (0, N, 0), the height works out to the
						// vertex's own y.
						result.coords[1] /= norm[1];
						result.coords[1] >>= 4;
							
						MathUtil.copy(result.shorts, norm);
						
						result.flag = record.slot.kind;
						
						return record;
					}
					
					frag = frag + 3; 
				}
			}
		}
				
		return null;
	}

	/**
	 * Each vertex is first projected into camera space with projectShortPoint, then converted in
	 * place to screen space by projectSprite; the results overwrite the geometry's vertices
	 * arrays.
	 */
	private final void renderNode(Mesh node)
	{
		/**
		 * All points of the mesh are projected
		 * and the results are written to the
		 * vertex list of its geometry.
		 */
		 
		Geometry coords = node.geometry;		
		short[][] pointList = coords.indices;
		int[][] codePointList = coords.vertices;
		Camera    mapping  = currentMesh.model;
		
	    for (int i = 0; i < coords.indices.length; ++i)
	    {
	        mapping.projectShortPoint(pointList[i], codePointList[i]);
	        mapping.projectSprite(codePointList[i], codePointList[i]);
	    }		
	    			
		int total = node.faces.length;
		    
		// Flag 1 ranks faces by the negated camera-space z of their centres and draws them in the
		// order MathUtil.sort leaves. Faces must also be Ranked for the cast to work.
		if ((this.flags & 1) != 0)
		{
			/**
			 * Rank all faces by depth
			 * and sort
			 */
		    
		    for (int i = 0; i < total; ++i)
		    {
		        Face leaf = node.faces[i];
		        
			    mapping.projectPoint(leaf.center, tmpVertex);
			    ((Ranked)leaf).rank = (-tmpVertex[2]);

		        this.tiles[this.tileCount] = leaf;
		        this.tileCount = this.tileCount + 1;
		    }
		    
		    // The sentinels are given the extreme ranks after normal ranking, so their centre
		    // depth never decides their position.
		    if (null != sentinelA)
		    {
		    	((Ranked)sentinelA).rank = Integer.MAX_VALUE;
		    }
		    if (null != sentinelB)
		    {
		    	((Ranked)sentinelB).rank = Integer.MIN_VALUE;
		    }

		    MathUtil.sort(0, this.tileCount - 1, this.tiles);
		    
		    /**
		     * Render all faces in sorted order
		     */

		    for (int i = 0; i < this.tileCount; ++i)
		    {
		    	renderFace((Face)this.tiles[i]);
		        // Slots are nulled and tileCount reset, so the next call starts an empty queue and
		        // holds no stale faces.
		        this.tiles[i] = null;
		    }
		    
		    this.tileCount = 0;
		}
		else
		{
			for (int phase = 0; phase < total; ++phase)
			{
				Face leaf = node.faces[phase];
		    	renderFace(leaf);
		    }
		}
	}

	/**
	 * For each triangle, walks the edges point→guard and builds a near-clipped polygon in
	 * quadX/quadV. A crossing edge adds its intersection, and a guard in front adds itself. One
	 * vertex behind the plane gives 4 vertices, two behind give 3, and all three behind give none.
	 * After the geometry, the face's poses are drawn as sprites.
	 */
	private final void renderFace(Face term)
	{
		ShortArray   vertexList     = term.indices;
		int[][] codePointList = term.mesh.geometry.vertices;
		short[][] pointList = term.mesh.geometry.indices;
		SlotEntry vertex = term.slot;
		ImageBlock texture  = term.slot.primary;
		short[][] part     = null;
		int       slotCap  = 0;
		short[] references = scratchIndex;
		short[] norms = scratchShade;
		int left = this.frame.left; 
		int top = this.frame.top;
		int right = this.frame.right;
		int bottom = this.frame.bottom;
		int sign0 = 0;
		int sign1 = 0;
		
		/**
		 * The base slot's texture replaces the
		 * face's own texture when requested.
		 */
		 
	    if ((this.flags & 2) != 0)
	    {
	    	// Flag 2 makes every triangle use baseSlot's texture, so baseSlot must be non-null
	    	// then.
	    	texture = this.baseSlot.primary;
	    }
		
		part = vertex.source.indices;
		slotCap = vertexList.length();
		
		// Vertex indices and texture-coordinate indices are read in parallel triples, so both
		// arrays must have the same length, a multiple of 3.
		for (int phase = 0; phase < slotCap; phase = phase + 3)
		{
			System.arraycopy(vertexList.data, phase, references, 0, (3));
			System.arraycopy(vertex.target.data, phase, norms, 0, (3)); 

			int vertical = 0;
			int clipped  = 0;
					
			for (int point = 0; point < 3; ++point)
			{
				int guard = 0;

				if (point + 1 == 3)
				{
					guard = 0;
				}
				else
				{
					guard = point + 1;
				}
				
				// A z equal to nearPlane counts as in front.
				sign0 = (codePointList[references[point]][2] >= this.currentMesh.model.nearPlane) ? 1 : 0;
				sign1 = (codePointList[references[guard]][2] >= this.currentMesh.model.nearPlane) ? 1 : 0;
												
	            if (sign0 != sign1)
	            {
	            	//Interpolate near-z
	            	int magZ = (codePointList[references[guard]][2] - codePointList[references[point]][2]);
					int magN = (this.currentMesh.model.nearPlane - codePointList[references[point]][2]);
	            	
					this.currentMesh.model.projectShortPoint(pointList[references[point]], codePointList[references[point]]);
					this.currentMesh.model.projectShortPoint(pointList[references[guard]], codePointList[references[guard]]);
	            	
					//Establish edge slope
					int averageX = ((codePointList[references[guard]][0]) - (codePointList[references[point]][0]));
					int averageY = ((codePointList[references[guard]][1]) - (codePointList[references[point]][1]));
		
					averageX = MathUtil.interpolate(averageX, magN, magZ);
					averageY = MathUtil.interpolate(averageY, magN, magZ);
		
	            	tmpVertex[0] = averageX + codePointList[references[point]][0];
		            tmpVertex[1] = averageY + codePointList[references[point]][1];
		            tmpVertex[2] = this.currentMesh.model.nearPlane;
		
		            this.currentMesh.model.projectSprite(tmpVertex, quadX[vertical]);
		            this.currentMesh.model.projectSprite(codePointList[references[point]], codePointList[references[point]]);
		            this.currentMesh.model.projectSprite(codePointList[references[guard]], codePointList[references[guard]]);
		
		            int magV = 0;
		            int slot = 0;
		
	            	/*
	            	 * Interpolate the texture row
	            	 */ 
	            	magV = (part[norms[guard]][1] - part[norms[point]][1]);
					magV = MathUtil.interpolate(magV,
					                              magN, 
					                              magZ);
					
					slot = magV + part[norms[point]][1];
	
	            	// Only the row coordinate is interpolated, because drawTriangle reads nothing
	            	// but index 1 of quadV.
	            	quadV[vertical][1] = ((short)(slot));

	            	clipped = 1;
	            	vertical += 1;
	            }
	
	            if (sign1 != 0)
	            {
	                /**
	                 * Keep the vertex in front
	                 * of the near plane
	                 */
	    
	                quadX[vertical][0] = codePointList[references[guard]][0];
	                quadX[vertical][1] = codePointList[references[guard]][1];
	
	                /**
	                 * Copy its texture coordinates
	                 */

	                MathUtil.copy(quadV[vertical], part[norms[guard]]);
	                
				    vertical += 1;
			    }
			}
	
			if (vertical >= 3)
			{
			    /**
			     * Draw only triangles that touch the frame
			     * and face the viewer
			     */

		    	boolean valid = (quadX[0][0] >= left || quadX[1][0] >= left || quadX[2][0] >= left)
		    			&& (quadX[0][0] <= right || quadX[1][0] <= right || quadX[2][0] <= right)
		    			&& (quadX[0][1] >= top || quadX[1][1] >= top || quadX[2][1] >= top)
		    			&& (quadX[0][1] <= bottom || quadX[1][1] <= bottom || quadX[2][1] <= bottom)
		    			&& (((quadX[0][0] - quadX[1][0]) * (quadX[2][1] - quadX[1][1])) < ((quadX[0][1] - quadX[1][1]) * (quadX[2][0] - quadX[1][0])));
			    
			    // A triangle is drawn when, on each screen axis, at least one vertex lies on the
			    // inner side of the frame edge, and the cross product of its edges shows the
			    // winding drawTriangle fills.
			    if (valid)
			    {			
				    this.drawTriangle(quadX, quadV, texture, 0, clipped);
				}
			
				// With four vertices, overwriting quadX[1] with quadX[0] makes indices 1–3 the fan
				// triangle (v0, v2, v3); drawTriangle then starts at 1.
				if (vertical > 3)
				{
					/**
					 * The clipped polygon has four vertices;
					 * draw the second triangle of the fan
					 */
					
					MathUtil.copy(quadX[1], quadX[0]);

                    valid = (quadX[1][0] >= left || quadX[2][0] >= left || quadX[3][0] >= left)
                    		&& (quadX[1][0] <= right || quadX[2][0] <= right || quadX[3][0] <= right)
                    		&& (quadX[1][1] >= top || quadX[2][1] >= top || quadX[3][1] >= top)
                    		&& (quadX[1][1] <= bottom || quadX[2][1] <= bottom || quadX[3][1] <= bottom)
                    		&& (((quadX[1][0] - quadX[2][0]) * (quadX[3][1] - quadX[2][1])) < ((quadX[1][1] - quadX[2][1]) * (quadX[3][0] - quadX[2][0])));
			    
				    if (valid)
				    {
						// The texture row is copied only when the second triangle is drawn, since
						// quadV is not used otherwise.
						MathUtil.copy(quadV[1], quadV[0]);
						this.drawTriangle(quadX, quadV, texture, 1, clipped);
					}
				}
			}
		}
	
        /**
         * Poses attached to the face are drawn
         * as scaled sprites after its geometry.
         */
	
        if (null == term.poses || (this.flags & 4) != 0)
        {
        	return;
        }
        
		int cycle = 0;
	    int limit = 0;

        short paintX = 0; //span height
        short paintV = 0; //span width

        PoseState state  = null;

        // Poses are skipped when the face has none or flag 4 is set.
        limit = term.poseCount;
        
	    Camera mapper = this.currentMesh.model;

	    //Project poses with the far plane in place of the near plane
	    cycle = mapper.nearPlane;

	    // Poses are projected with farPlane in place of nearPlane. Both exits restore the saved
	    // value, so any new return path must restore it too.
	    mapper.nearPlane = mapper.farPlane;

		for (int index = 0; index < limit; ++index)
		{
			state = term.poses[index];
        	mapper.projectPoint(state.position, state.rotation);
        	// Rank is the negated camera-space z, which the optional sort below uses.
        	state.rank = -state.rotation[2];
        }

	    // With mode '\0', a visible pose is measured by projecting a point raised by scaleY.
	    // Example: scaleX 16, scaleY 32 and a projected height of 20 give a span 16 × 20 / 32 = 10
	    // wide. A non-visible pose is measured by a point raised by scaleX.
	    if ('\0' == mapper.mode)
	    {
	    	if (term.sortPoses)
	        {
	        	MathUtil.sort(0, limit - 1, term.poses);
	        }

			for (int index = 0; index < limit; ++index)
			{
				state = term.poses[index];

                if (mapper.projectSprite(state.rotation, clipMin))
                {
                    if (state.visible)
                    {
                    	MathUtil.copy(tmpVertex, state.position);
                    	tmpVertex[1] += state.scaleY;
	                    mapper.projectPoint(tmpVertex, tmpVertex);

	                    if (mapper.projectSprite(tmpVertex, clipMax))
	                    {
		                    paintX = (short)(clipMin[1] - clipMax[1] + 1);
		                    
		                    if (paintX <= 0)
		                    {
		                    	continue;
		                    }
		                    
		                    // Zero or negative sizes are skipped, which also keeps drawSpan from
		                    // dividing by zero.
		                    paintV   = (short)(state.scaleX * paintX / state.scaleY);
		                    
		                    if (paintV <= 0)
		                    {
		                    	continue;
		                    }
                    
		                    /**
		                     * Offset the origin by the pose's
		                     * anchor percentages
		                     */
			
		                    clipMin[0] = clipMin[0] - ((paintV * state.size[0])/100);
		                    // The anchor percentages move the origin left and up. Example: size
		                    // {50, 100} on a 10 × 20 span shifts it 5 left and 20 up, so the
		                    // projected point sits at the span's bottom centre.
		                    clipMin[1] = clipMin[1] - ((paintX * state.size[1])/100);
		                    
		                    //Skip spans entirely outside the viewport horizontally
		                    if ((clipMin[0] >= mapper.viewport.left

		                        || clipMin[0] + paintV >= mapper.viewport.left)

		                      &&

		                        (clipMin[0] <= mapper.viewport.right

		                        || clipMin[0] - paintV <= mapper.viewport.right))
		                    {
				                // Only a horizontal test runs here against the camera viewport;
				                // drawSpan clips both axes against the frame.
				                drawSpan(state, clipMin, paintV, paintX);
				            }
					    }
	                }	
                	else
	                {
                		MathUtil.copy(tmpVertex, state.position);
                		tmpVertex[1] += state.scaleX;
		                mapper.projectPoint(tmpVertex, tmpVertex);

	                    if (mapper.projectSprite(tmpVertex, clipMax))
	                    {
		                    // Here the vertical difference sets paintV, and paintX is derived from
		                    // it with the scale ratio inverted.
		                    paintV = (short)(clipMin[1] - clipMax[1] + 1);

		                    if (paintV <= 0)
		                    {
		                    	continue;
		                    }
		                    
		                    paintX = (short)(state.scaleY * paintV / state.scaleX);
		                    
		                    if (paintX <= 0)
		                    {
		                    	continue;
		                    }
                    
		                    /**
		                     * Offset the origin by the pose's
		                     * anchor percentages
		                     */
			
		                    clipMin[0] = clipMin[0] - ((paintV * state.size[0])/100);
		                    clipMin[1] = clipMin[1] - ((paintX * state.size[1])/100);
		                    
		                    //Skip spans entirely outside the viewport horizontally
		                    if ((clipMin[0] >= mapper.viewport.left

		                        || clipMin[0] + paintV >= mapper.viewport.left)

		                      &&

		                        (clipMin[0] <= mapper.viewport.right

		                        || clipMin[0] - paintV <= mapper.viewport.right))
		                    {
				                drawSpan(state, clipMin, paintV, paintX);
				            }
					    }
					}
				}
			}

		    // The caller's near plane is restored before this branch returns.
		    mapper.nearPlane = cycle;
		    return;
	    }

		// In other modes the measuring point is offset along x by scaleX, and the span is centred
		// on the projected point rather than anchored.
		for (int index = 0; index < limit; ++index)
		{
			state = term.poses[index];

    	    if (mapper.projectSprite(state.rotation, clipMin))
    	    {
    	    	MathUtil.copy(tmpVertex, state.position);
    	    	tmpVertex[0] += state.scaleX;
		        mapper.projectPoint(tmpVertex, tmpVertex);

	            /**
	             * The projected width of the pose
	             * gives its on-screen size
	             */

		        if (mapper.projectSprite(tmpVertex, clipMax))
		        {
			        paintX = (short)(clipMin[1] - clipMax[1] + 1);
			        
				    if ((paintV = (short)(state.scaleX * paintX / state.scaleY)) > 0 && paintX > 0)
					{
					    /**
					     * Center the span on the
					     * projected point
					     */
			
						clipMin[0] = clipMin[0] - (paintV >> 1);
						// Example: a 20-pixel-high span moves its top up by 10, so it straddles
						// the projected point.
						clipMin[1] = clipMin[1] - (paintX >> 1);
						drawSpan(state, clipMin, paintV, paintX);
					}
			    }
	        }
	    }

	    // Restores the caller's near plane for this branch.
	    mapper.nearPlane = cycle;
	}
}
