import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static registry that loads packed resources on demand; resource ids index resourceList and
 * resourceIds, file name ids index names and nameIndex. Call initialize before anything else.
 */
public class ResourceLoader {

	// resource name (filename) index
	private static String names [];
	/**
	 * A pos of -1 means the entry is a whole file of its own; a len of 0 means it has no bytes to
	 * read, and openResource then returns null.
	 */
	private static int nameIndex [];			// nameIndex[2X] = pos, nameIndex[2X+1] = len
	
	private static short resourceList [][];		// list[X][0] = type, list[X][1] = name, list[X][2] = extra name 1, ...
	private static short groupList [];			// index to resourceList for each group
	private static Object groupIds [];			// will store cached group nameIds
	private static ResourceLoader [] loaderList;	// loader-specific resource loading callbacks
	private static Object resourceIds [];		// loaded resources
	private static String stringResourceIds [];	// string table
	/**
	 * Filled by the icon reader; the offset already includes the 8 byte header, so piece data can
	 * be read straight from the cached byte array.
	 */
	private static short [] imagePieceId;		// imagePieceId[2X] = resource holding the piece, imagePieceId[2X+1] = offset within its data
	public static Image icons [];					// icon holders
	
	private static int stringColumn = 0;
	private static String stringPlaceholder;

	/**
	 * Grows by doubling; ids are stored as short, so they must fit in 16 bits.
	 */
	private static short resqueue[] = new short[10];		// queue of requested resources
	private static int resqueueMax = 0;

	/**
	 * Shared scratch buffer for drawSprite, so drawing allocates nothing, but a nested call
	 * overwrites it.
	 */
	private static final short drawParams[] = new short[ 6 ];

// loading
	
	public static void initialize () {
		// add default loader
		ResourceLoader.loaderList = new ResourceLoader [ 1 ];
		// The default loader stays last, because addLoader puts each new loader in front of it.
		ResourceLoader.loaderList[ 0 ] = new ResourceLoader();
		
		// string table
		
		ResourceLoader.stringResourceIds = new String[ 180 ];
		
		// create icon table
		ResourceLoader.icons = new Image[ 21 ];
		// Two shorts per piece, so at most 213 piece ids.
		ResourceLoader.imagePieceId = new short[ 426 ];
	}

	// new loaders are asked first
	public static void addLoader( ResourceLoader loader ) {

		// New loaders go to slot 0, so they can override how the default loader handles any type.
		ResourceLoader[] dst = new ResourceLoader[loaderList.length + 1];
		System.arraycopy( loaderList, 0, dst,
                  1, loaderList.length );
        dst[ 0 ] = loader;
        loaderList = dst;
	}

	
	// reads the resource index from "/a"
	
	private static synchronized void loadIndex() {

		// The index is read once; later calls reuse it. A read error leaves it partly filled.
		if (names != null)
			return;
		
		try{
			// read file header
			DataInputStream in = new DataInputStream(GameMidlet.midlet.getClass().getResourceAsStream("/a"));

			// read string table
			short stringCount;
			names = new String[ stringCount = in.readShort() ];
			nameIndex = new int[ stringCount << 1 ];
			for( int i_stringCount = 0; i_stringCount < stringCount; i_stringCount++ ) {
				names[ i_stringCount ] = in.readUTF();
				nameIndex[ ( i_stringCount << 1 ) + 0 ] = in.readInt();		// pos
				nameIndex[ ( i_stringCount << 1 ) + 1 ] = in.readInt();		// len
			}

			short resourceCount;
			resourceList = new short[ resourceCount = in.readShort() ][];
			resourceIds = new Object[ resourceCount ];
			
			for( int i_resourceCount = 0; i_resourceCount < resourceCount; i_resourceCount++ ) {
				short type = in.readByte();
				byte extraCount = in.readByte();
				
				resourceList[ i_resourceCount ] = new short[ 2 + extraCount ];
				resourceList[ i_resourceCount ][ 0 ] = type;		// resource type
				resourceList[ i_resourceCount ][ 1 ] = in.readShort();		// resource (file) name

				for(int e=0; e<extraCount; e++ )
					resourceList[ i_resourceCount ][ 2 + e ] = in.readShort();		// resource (file) name
			}

			short groupCount;
			ResourceLoader.groupList = new short[ groupCount = in.readShort() ];
			ResourceLoader.groupIds = new Object[ groupCount ];
			
			for( int i_plist = 0; i_plist < groupCount; i_plist++ ) {
				ResourceLoader.groupList[ i_plist ] = in.readShort();
			}

			in.close();
		} catch(IOException e) {
		}
	}


	// queue a resource for loading
	public static synchronized void requestResource( int resourceId ) {
		if( resourceId < 0 )
			return;
		
		// already in queue?
		for( int i=0; i<resqueueMax; i++ )
		{
			if( resqueue[i] == resourceId )
			{
				return;
			}
		}
		
		// add
		if( resqueueMax == resqueue.length )
		{
			// need more space
			short dst[] = new short[ resqueue.length << 1 ];
			System.arraycopy( resqueue, 0, dst, 0, resqueue.length );
			resqueue = dst;
		}
		
		resqueue[ resqueueMax++ ] = (short) resourceId;
	}
	
	/**
	 * Loads every queued resource, grouping reads by file so each file is read forward once, then
	 * empties the queue even after an IOException.
	 */
	public static synchronized void loadPending() {
		loadIndex();
		
		Vector files = new Vector();
		
		// prepare list of filenames and transactions
		
		for( int i=0; i<resqueueMax; i++ )
		{
			short nid = resqueue[ i ];
			
			// already loaded
			if( resourceIds[ nid ] != null )
				continue;

			// extras of this resource are not placed before its main file
			int searchStart = 0;

			// Step -1 is the main file; steps 0 and up are its extra files, in order.
			for(int extras=-1; extras<(resourceList[ nid ].length - 2); extras++ )
			{
				// name of the file of resource
				short resname;
				if(extras == -1)
				{
					resname = resourceList[ nid ][ 1 ];
				}
				else
				{
					resname = resourceList[ nid ][ 2 + extras ];		
				}
				
				// loader transaction
				
				// list should be ASC sorted by filename.pos
				int loadIndex = files.size();
				// Keeps entries of one file sorted by pos, so the read pass only skips forward.
				// Example: with pos 40 already listed, pos 10 goes before it and pos 90 goes after
				// the last entry of that file.
				for( int j = searchStart; j < files.size(); j++ ) {
					int [] trans = (int[]) files.elementAt( j );
					
					// same file as this entry?
					boolean newFilename = names[ resname ].equals( names[ trans[ 2 ] ] );		// check trans[2] filename
					// last entry of that file?
					boolean lastFilename = j == ( files.size() - 1 ) || !names[ resname ].equals( names[ ((int[]) files.elementAt( j + 1 ))[ 2 ] ] ) ? true : false;

					if( newFilename && nameIndex[ ( resname << 1 ) + 0 ] < nameIndex[ ( trans[ 2 ] << 1 ) + 0 ]) {
						loadIndex = j;
						break;
					}
					
					if( newFilename && lastFilename ) {
						loadIndex = j + 1;
						break;
					}
				}
				
				if( extras == -1 ) {
					// Extras must come after their main entry, because icon pieces read the main
					// entry's byte array through getLoadedObject.
					searchStart = loadIndex + 1;
				}
				
				int[] r = new int[3];
				r[0] = nid;					// resource id (translated)
				r[1] = extras;				// id extra
				r[2] = resname;			// file name id
				files.insertElementAt( r, loadIndex );
			}
		}
	
		// get to loadin flow
		
		try{

			String fileName = null;
			DataInputStream istream = null;
			int streamPos = 0;

			// load from transactions
			for( int i = 0; i < files.size(); i++ ) {

				int [] trans = (int[]) files.elementAt( i );
				
				int nameId = trans[ 2 ];
				String name = names[ nameId ];
				
				int startPos = nameIndex[ ( nameId << 1 ) + 0 ];
				int length = nameIndex[ ( nameId << 1 ) + 1 ];
				
				// re-open stream if needed
				if( istream != null && name.equals( fileName ) && streamPos <= startPos ) {
					
					// skip bytes from current stream
					ResourceLoader.skipBytes( istream, startPos - streamPos );
					
				} else {

					// new stream
					if( istream != null ) {
						// close old one
						istream.close();
						istream = null;
					}
					
					if( startPos != -1 && length != 0 )
					{
						// open new one
						istream = openResource( nameId );
					}
				}
				
				boolean loaded = false;
				
				// handle resource
				if( trans[ 1 ] == -1 ) {

					// resource file [+ position]

					if( startPos == -1 ) {

						// resource
						istream = new DataInputStream( GameMidlet.midlet.getClass().getResourceAsStream( "/" + name ) );
					}
					
					// stream assigned, review loaders for load operation
					for( int l = 0; l < loaderList.length && !( loaded = (resourceIds[ trans[ 0 ] ] = loaderList[ l ].readObject( length != 0 ? istream : null, length, resourceList[ trans[ 0 ] ][ 0 ], trans[ 0 ] ) ) != null ); l ++ );
				} else {

					// A length of 0 means the extra has no data and no loader is asked.
					if( length != 0 ) {

						// resource piece
						
						// the file name is passed when the piece is a whole file
						
						// stream assigned, review loaders for load operation
						for( int l = 0; l < loaderList.length && !( loaded = loaderList[ l ].loadMedia( istream, length == -1 ? name : null, length, resourceList[ trans[ 0 ] ][ 0 ], trans[ 0 ], trans[ 1 ] ) ); l ++ );
					}
				}
				
				// Skip unread bytes so the stream stays in step with streamPos for the next entry
				// of this file.
				if( !loaded && startPos != -1 ) {
					// skip it
					skipBytes( istream, length );
				}
				
				if( istream != null ) {

					// resource offset in stream
					fileName = name;
					streamPos = startPos + length;
				}
			}
			
			if( istream != null ) {
				istream.close();
			}

		} catch(IOException e) {
		}
		
		resqueueMax = 0;
	}
	
	// returnaj nov objekt
	
	public Object readObject( DataInputStream stream, int length, int type, int index ) throws IOException {
		// Negative type codes are special formats; any other type is returned as raw bytes.
		switch( type ) {
			case -5:	return new Object();	// sound placeholder, data is registered by loadMedia

			case -4:	{
				// string table, only the selected column is read
				
				byte columns = stream.readByte();
				short count = stream.readShort();
				short first = stream.readShort();
				
				int columnStart = 0;
				int columnLength = 0;
				int pos = 0;

				// Reads columns+1 offsets, so the selected column's end is the next offset and the
				// last offset is the end of all columns.
				for(int i=0; i<columns + 1; i ++) {
					if( i == stringColumn ) {
						columnStart = stream.readInt();
					} else {
						pos = stream.readInt();
						if( i == stringColumn + 1 ) {
							// column length
							columnLength = pos - columnStart;
						}
					}
				}
				
				// seek column data
				ResourceLoader.skipBytes( stream, columnStart );
				
				for(int i=0; i<count; i ++) {
					// only fill entries not loaded yet
					if( stringResourceIds[ first + i ] == stringPlaceholder ) {
						stringResourceIds[ first + i ] = stream.readUTF();
					} else {
						stream.readUTF();
					}
				}
				
				// skip remaining columns
				ResourceLoader.skipBytes( stream, pos - ( columnStart + columnLength ) );
				
				// Returns the first slot and count so releaseObject can clear that range again.
				return new short[] { first, count };
			}

			case -3:	{
				// icons
				
				byte imageCount = stream.readByte();
				short firstImage = stream.readShort();
				short pieces = stream.readShort();
				short dataLength = stream.readShort();
				short rangeLength = stream.readShort();
				short rangeStart = stream.readShort();
				
				// Layout: 4 header shorts (first icon, end icon, range start, range end), then the
				// piece data.
				ByteArrayOutputStream os = new ByteArrayOutputStream( 8 + dataLength );
				DataOutputStream osd = new DataOutputStream( os );
				
				// write header
				osd.writeShort( firstImage );
				osd.writeShort( firstImage + imageCount );
				osd.writeShort( rangeStart );
				osd.writeShort( rangeStart + rangeLength );
				
				for(int i=0; i<pieces; i ++) {
					short nid;
					imagePieceId[ (nid = stream.readShort()) << 1 ] = (short) index;					// found at:index
					imagePieceId[ (nid << 1) + 1 ] = (short) (stream.readShort() + 8);	// offset within index, after the header
				}
				
				// read piece data
				for(int i=0; i<dataLength; i ++)
				{
					osd.writeByte( stream.readByte() );
				}
				
				return os.toByteArray();
			}
			
			default:
				return readBytes( stream, length );
		}
	}

	public boolean loadMedia( DataInputStream stream, String wavePath, int length, int type, int index, int posExtra ) throws IOException {

		switch( type ) {
			case -5:	{
				// sound
				if( stream != null ) {
					MidiPlayer.register( readBytes( stream, length ), index, null );
				} else {
					MidiPlayer.register( null, index, "/" + wavePath );
				}
				return true;
			}
			case -3:		{
				// icon image
				byte icon[] = (byte[]) getLoadedObject( index );
				// The piece number is added to the first icon slot from the header. Example: first
				// 5, piece 2 gives icons[7].
				int iconIndex = readShortAt( icon, 0 ) + posExtra;				// imgStartIndex
				
				if( stream != null ) {
					// add icon
					byte[] data = readBytes( stream, length );
					icons[ iconIndex ] = Image.createImage( data, 0, data.length );
				} else {
					// load icon from its own file
					icons[ iconIndex ] = Image.createImage( "/" + wavePath );
				}
				return true;
			}
		}
		
		// nothing loaded
		return false;	
	}
	
	// find object
	public static synchronized Object getObject( int id ) {
		
		if( id < 0 )
			return null;

		requestResource( id );
		loadPending();
		return resourceIds[ id ];
	}

	// destroy object
	public static synchronized void releaseObject( int id ){
		
		if( id < 0 )
			return;
		
		// uninitialized?
		if( resourceIds == null || resourceIds[ id ] == null )
			return;
		
		// recycling
		switch( resourceList[ id ][ 0 ] ) {
			case -5:	// sound
				MidiPlayer.unregister( id );
				break;
			
			case -3:	// icons
				byte icon[] = (byte[]) resourceIds[ id ];
				// read header
				int offStart	= readShortAt( icon, 0 );
				int offEnd		= readShortAt( icon, 2 );

				for( int i=offStart; i<offEnd; i++ )
				{
					icons[ i ] = null;
				}				

				break;

			case -4: {	// strings
				short[] csr = (short[]) resourceIds[ id ];
				int i = csr[ 0 ];
				while( i < csr[ 1 ] + csr[ 0 ] )
				{
					stringResourceIds[ i++ ] = null;
				}
			}
			break;
		}

		resourceIds[ id ] = null;
		
		// Asked right away so released images and buffers can be reclaimed before the next load.
		System.gc();
	}


	// groups
	
	private static synchronized Object loadGroups( int group ) {
		if( group < 0 )
			return null;

		// load index
		loadIndex();

		// already cached?
		if( groupIds[ group ] != null )
			return groupIds[ group ];

		// actual group offset
		short offset = groupList[ group ];

		try {
			DataInputStream istream = openResource( offset );

			// Only group 0, the resource lists, is parsed; other groups stay uncached and return
			// null.
			switch( group ) {
				case 0:

					short[][] list;

					// resource lists
					list = new short[ istream.readShort() ][];

					for( int i=0; i < list.length; i++ )
					{
						list[ i ] = new short[ istream.readShort() ];
						
						for( int j=0; j < list[ i ].length; j++ )
						{
							list[ i ][ j ] = istream.readShort();
						}
					}

					groupIds[ group ] = list;
					break;
			}
			istream.close();
		} catch( IOException e ) {
		}
		
		return groupIds[ group ];
	}
	
	public static synchronized void loadGroup( int index ) {
		
		// Requests every resource in the list, then loads them in one pass so reads of shared
		// files are batched.
		short list[] = ((short[][]) loadGroups( 0 ) )[ index ];
		
		for( int i=0; i<list.length; i++ )
		{
			requestResource( list[ i ] );
		}
		
		loadPending();
	}

	public static synchronized void unloadGroup( int index ) {
		short room[] = ((short[][]) loadGroups( 0 ) )[ index ];
		
		for( int i=0; i<room.length; i++ )
		{
			releaseObject( room[ i ] );
		}
	}	
	
	public static synchronized Object getLoadedObject( int id )
	{
		if( id < 0 )
			return null;
		
		// only test for existance - resourceIds are built by loadIndex()
		if( resourceIds != null ) {
			return resourceIds[ id ];
		} else {
			return null;
		}
	}
	
	/**
	 * Writes directly, without loading or bounds checks; loadIndex must have run first.
	 */
	public static void setObject( int i, Object ob )
	{
		if( i < 0 )
			return;

		resourceIds[ i ] = ob;
	}
	
	/**
	 * Draws a piece by lookup id. Type 0 is one clipped region of an icon image; type 1 is a list
	 * of child pieces drawn with offsets.
	 */
	static public void drawSprite( int screenX, int screenY, int spriteId, Graphics g ) {
		
		int current;
		int saved;
		
		int flags;

		// iterator while sprite
		int i = imagePieceId[ ( spriteId << 1 ) + 1 ];
		int j;

		// lut table
		byte icon[] = (byte[]) resourceIds[ imagePieceId[ spriteId << 1 ] ];
		
		flags = icon[ i ++ ];
		
		// sprite type
		current = ( flags & 0x03 );
		// Bit 2 selects 2 byte big-endian values; otherwise values are signed single bytes.
		int bytesPerPos = ( ( flags & ( 1 << 2 ) ) != 0 ) ? 2 : 1;
	
		if( current == 0 ) {
			// single rect region
			
			// piece attributes (w, h, anchorX, anchorY, imageX, imageY)
			for( j=0; j<6; j ++ ) {
				if( bytesPerPos == 2 ) {
					drawParams[ j ] = (short) ( ( icon[ i ] << 8 ) | ( icon[ i + 1 ] & 0xff ) );
					i += 2;
				} else {
					drawParams[ j ] = (short) icon[ i ++ ];
				}
			}
			
			// icon index
			current = ( icon[ i ++ ] << 8 ) | ( icon[ i ++ ] & 0xff );
			
			// The icon index is always 2 bytes, whatever bytesPerPos is.
			Image piece = icons[ (short) current ];
			int posX = screenX - drawParams[ 2 ];
			int posY = screenY - drawParams[ 3 ];
			
			saved = posX;
			current = posY;	

			int clipX = g.getClipX();
			int clipY = g.getClipY();

			int clipRx = g.getClipWidth();
			int clipRy = g.getClipHeight();
			
			int rw = drawParams[ 0 ];
			int rh = drawParams[ 1 ];
			
			// Clips the piece rectangle to the current clip, then draws the whole image shifted so
			// only the region shows, and restores the clip afterward.
			if( posX < clipX ) {
				// sub clipX
				rw -= clipX - posX;
				posX = clipX;				
			}
			
			if( posY < clipY ) {
				// sub clipY
				rh -= clipY - posY;
				posY = clipY;
			}
			
			if( posX + rw > clipX + clipRx ) {
				rw = clipX + clipRx - posX;
			}
			
			if( posY + rh > clipY + clipRy ) {
				rh = clipY + clipRy - posY;
			}
			
			// Nothing is drawn when the piece is fully outside the clip.
			if( rw > 0 && rh > 0 )
			{
				g.setClip( posX, posY, rw, rh );
				
				g.drawImage( piece, ( saved - drawParams[ 4 ] ), ( current - drawParams[ 5 ] ), Graphics.TOP | Graphics.LEFT );
				g.setClip( clipX, clipY, clipRx, clipRy );
			}
		} else if( current == 1 ) {
			// go iterate, its a group
			
			// skip four header values
			i += bytesPerPos * 4;

			// get list size
			int totalPieces = ( icon[ i ++ ] << 8 ) | ( icon[ i ++ ] & 0xff );
			
			if( bytesPerPos == 2 ) {

				// list counted by 2bytes list values
				
				for( j=0; j<totalPieces; j++)
				{
					// Each child is 6 bytes: signed dx, dy and the piece id, all big-endian
					// shorts.
					drawSprite( screenX + (short)( ( icon[i]<<8 ) | ( icon[i+1]&0xff ) ),
						screenY + (short) ( ( icon[i+2]<<8 ) | ( icon[i+3]&0xff ) ), (short) ( ( icon[i+4]<<8 ) | ( icon[i+5]&0xff ) ), g );
					i += 6;
				}
			} else {

				// list counted by 1 bytes values
									
				for( j=0; j<totalPieces; j++)
				{
					drawSprite( screenX + icon[i++], screenY + icon[i++], icon[i++], g );
				}
			}
		}
	}

	/**
	 * Returns the header value at position property, counted in values, so it is doubled for 2
	 * byte entries. Example: property 3 with 2 byte values reads bytes 6 and 7 after the flags.
	 */
	static public int getSpriteProperty( int index, int property ) {

		int i = imagePieceId[ ( index << 1 ) + 1 ];
		int bytesPerPos;
		int flags;
		
		byte icon[] = (byte[]) resourceIds[ imagePieceId[ index << 1 ] ];
		
		flags = icon[ i ++ ];

		// 1 or 2 bytes?
		if(( flags & ( 1 << 2 ) ) != 0 ) {
			property <<= 1;
			bytesPerPos = 2;
		} else {
			bytesPerPos = 1;
		}
							
		// add property displacement to list start
		i += property;

		if( bytesPerPos == 2 ) {
			return (short) ( ( icon[ i ] << 8 ) | ( icon[ i + 1 ] & 0xff ) );
		} else {
			return icon[ i ];
		}
	}

// strings
	
	public static void setStringColumn( int col ) {
		// Affects only string tables read afterwards; tables already loaded keep their column.
		stringColumn = col;
	}
	
	public static String getString( int id ) {
		return stringResourceIds[ id ];
	}
	
	// replaces %1..%9 with entries of replace
	public static String getFormattedString( int resId, String[] replace ) {
		String mask = ResourceLoader.getString( resId );
		StringBuffer s = new StringBuffer( mask.length() );

		int pos = 0;
		int lastPos;
		
		while( ( pos = mask.indexOf( '%', ( lastPos = pos ) ) ) != -1 ) {
			s.append( mask.substring( lastPos, pos ) ).append( replace[ mask.charAt( pos + 1 ) - '1' ] );
			pos += 2;
		}

		s.append( mask.substring( lastPos ) );
		
		return s.toString();
	}
	

// privatni, diverzije & uslugodajalci
	
	private static final short readShortAt( byte[] in, int offset ) {
		return (short) (in[offset] << 8 | (in[offset+1] & 0xff));
	}
	
	private static DataInputStream openResource( int resourceOffset ) throws IOException {
		
		if( nameIndex[ ( resourceOffset << 1 ) + 1 ] != 0 )
		{
			// resource name
			InputStream istream = GameMidlet.midlet.getClass().getResourceAsStream( "/" + names[ resourceOffset ] );
			DataInputStream is = new DataInputStream( istream );
			
			// seek resource start
			if( nameIndex[ ( resourceOffset << 1 ) + 0 ] != -1 ) {
				skipBytes( is, nameIndex[ ( resourceOffset << 1 ) + 0 ] );
			}
			
			return is;
		}
		
		return null;
	}
	
	private static void skipBytes( DataInputStream istream, int skip ) throws IOException
	{
		int skipped = 0;
		// skipBytes may skip fewer bytes than asked, so it loops until the count is reached.
		while( skipped < skip ) {
			skipped += istream.skipBytes( skip - skipped );
		}
	}

	// reads length bytes, or the whole stream when length is -1
	public static final byte[] readBytes( InputStream stream, int length ) throws IOException {
		if( length != -1 ) {
			byte[] data = new byte[ length ];
			// Loops because read may return fewer bytes than asked.
			for( int read = 0; read < data.length; read += stream.read( data, read, data.length - read ) );
			return data;
		}
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[ 1024 ];
		int read;
		while( ( read = stream.read( buffer ) ) >= 0 ) {
			os.write( buffer, 0, read );
		}
		return os.toByteArray();
	}

}
