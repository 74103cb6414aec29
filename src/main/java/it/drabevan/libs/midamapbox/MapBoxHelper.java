package it.drabevan.libs.midamapbox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.tileprovider.MapTile;

import it.drabevan.libs.midahelpers.NetworkHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Downloads Mapbox raster tiles into an MBTiles file that MBTilesLayer reads back.
 */
public class MapBoxHelper {

	/**
	 * Address of one tile, formatted with mapId, z, x and y; the access token goes in the query. The
	 * system property "midamapbox.tile_url" overrides it.
	 */
	public static String TILE_URL = System.getProperty( "midamapbox.tile_url",
			"https://a.tiles.mapbox.com/v4/%s/%d/%d/%d.png" );

	public interface CustomDownloadCallback {
		/** Progress from 0 to 100. */
		void workUpdate(int progress);
		/** Polled before each tile; true stops the download. */
		boolean isWorkCancelled();
	}

	/**
	 * Writes every tile of the boxes, from minZoom to maxZoom, into file, downloading threads tiles
	 * at a time. Returns true only when every tile is stored; otherwise the file is deleted.
	 */
	public static boolean mapBoxToMBTiles(Context ctx, String file, final String mapId, final String accessToken, int threads,
			int minZoom, int maxZoom, List<BoundingBox> boxes, final CustomDownloadCallback cb) {

		// The set drops the tiles shared by overlapping boxes.
		Set<MapTile> tileSet = new LinkedHashSet<MapTile>();
		BoundingBox all = boxes.get( 0 );

		for( BoundingBox box : boxes ){
			all = all.union( box );
			for( int z = minZoom; z <= maxZoom; z++ ){
				// North gives the smallest y, south the largest.
				int[] nw = toTile( box.getLatNorth(), box.getLonWest(), z );
				int[] se = toTile( box.getLatSouth(), box.getLonEast(), z );
				for( int x = nw[0]; x <= se[0]; x++ )
					for( int y = nw[1]; y <= se[1]; y++ )
						tileSet.add( new MapTile( z, x, y ) );
			}
		}

		new File( file ).getParentFile().mkdirs();
		new File( file ).delete();

		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase( file, null );
		ExecutorService pool = Executors.newFixedThreadPool( threads );
		boolean res = false;

		try {
			db.execSQL( "CREATE TABLE metadata (name TEXT, value TEXT)" );
			db.execSQL( "CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)" );
			db.execSQL( "CREATE UNIQUE INDEX tile_index ON tiles (zoom_level, tile_column, tile_row)" );

			// Bounds as west,south,east,north; the centre as latitude,longitude,zoom, the order
			// MBTilesLayer parses. The centre zoom is the one where the area spans about one tile.
			int centerZoom = (int) Math.floor( Math.log( 360 / all.getLongitudeSpan() ) / Math.log( 2 ) );
			centerZoom = Math.max( minZoom, Math.min( maxZoom, centerZoom ) );

			String[][] metadata = {
					{ "name", mapId },
					{ "description", "Offline map of " + mapId },
					{ "attribution", "© Mapbox © OpenStreetMap" },
					{ "format", "png" },
					{ "minzoom", String.valueOf( minZoom ) },
					{ "maxzoom", String.valueOf( maxZoom ) },
					{ "bounds", all.getLonWest() + "," + all.getLatSouth() + "," + all.getLonEast() + "," + all.getLatNorth() },
					{ "center", all.getCenter().getLatitude() + "," + all.getCenter().getLongitude() + "," + centerZoom }
			};
			for( String[] m : metadata )
				db.execSQL( "INSERT INTO metadata (name, value) VALUES (?, ?)", m );

			final NetworkHelper.NetworkAbortCallback abort = new NetworkHelper.NetworkAbortCallback() {
				@Override
				public boolean hasAborted() {
					return cb.isWorkCancelled();
				}
			};

			// The pool downloads; this thread stores the tiles in order, so progress only grows.
			List<Future<byte[]>> downloads = new ArrayList<Future<byte[]>>();
			for( final MapTile tile : tileSet ){
				downloads.add( pool.submit( new Callable<byte[]>() {
					@Override
					public byte[] call() throws Exception {
						if( cb.isWorkCancelled() ) return null;
						return NetworkHelper.doBinaryNetworksRequest( String.format( TILE_URL, mapId, tile.getZ(), tile.getX(), tile.getY() ),
								NetworkHelper.Method.GET,
								"access_token=" + accessToken, abort );
					}
				}));
			}

			SQLiteStatement insert = db.compileStatement(
					"INSERT INTO tiles (zoom_level, tile_column, tile_row, tile_data) VALUES (?, ?, ?, ?)" );
			db.beginTransaction();
			int done = 0;

			for( MapTile tile : tileSet ){
				byte[] data = downloads.get( done ).get();
				if( data == null || cb.isWorkCancelled() ) return false;

				insert.bindLong( 1, tile.getZ() );
				insert.bindLong( 2, tile.getX() );
				// TMS rows count from the south.
				insert.bindLong( 3, ( 1 << tile.getZ() ) - 1 - tile.getY() );
				insert.bindBlob( 4, data );
				insert.executeInsert();

				done++;
				cb.workUpdate( done * 100 / tileSet.size() );
			}

			db.setTransactionSuccessful();
			res = true;

		} catch( Exception e ){
			e.printStackTrace();

		} finally {
			pool.shutdownNow();
			if( db.inTransaction() ) db.endTransaction();
			db.close();
			// A partial file must not pass for a complete map.
			if( !res ) new File( file ).delete();
		}

		return res;
	}

	/**
	 * Slippy-map tile {x, y} holding the point at zoom z.
	 */
	private static int[] toTile( double lat, double lon, int z ){
		int n = 1 << z;
		double latRad = Math.toRadians( lat );
		int x = (int) Math.floor( ( lon + 180 ) / 360 * n );
		int y = (int) Math.floor( ( 1 - Math.log( Math.tan( latRad ) + 1 / Math.cos( latRad ) ) / Math.PI ) / 2 * n );
		return new int[]{ Math.max( 0, Math.min( n - 1, x ) ), Math.max( 0, Math.min( n - 1, y ) ) };
	}
}
