/*
 * Keeps the map layer choices and applies them to a Mapbox MapView. The fixed list holds the
 * online Mapbox layer under option code 5. getMapLayersAvailable copies that list and adds code 10
 * when LocalStorage marks the trip's map as offline. setMapTileSource stores the chosen entry's
 * index in currentMapLayer and configures the view for that code, and showChangeMap lists the same
 * layers in a single-choice dialog that calls setMapTileSource on selection. Also scales bounding
 * boxes and sets round path strokes.
 */
package it.drabevan.itineraria.sloways.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.tileprovider.tilesource.ITileLayer;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MapboxTileLayer;
import com.mapbox.mapboxsdk.views.MapView;

import it.drabevan.itineraria.sloways.R;
import it.drabevan.itineraria.sloways.data.AppConfig;
import it.drabevan.itineraria.sloways.data.LocalStorage;
import it.drabevan.libs.midahelpers.InitHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MapHelper {

	public static int defaultMapLayer = 5;
	/**
	 * Read by showChangeMap as the checked row; setMapTileSource stores a list index here.
	 */
	public static int currentMapLayer = defaultMapLayer;
	/**
	 * Static and shared; getMapLayersAvailable copies it, so adding the offline entry never
	 * changes this list.
	 */
	public static List<Pair<String, Integer>> mapLayersAvailable = new ArrayList<Pair<String, Integer>>();
	static{
		mapLayersAvailable.add( new Pair<String, Integer>( "Escursioni e bici" , 5 ));
	}

    /**
     * The box scaled by factor around its centre.
     */
    public static BoundingBox increaseByScale( BoundingBox bbox, float factor ){
    	
    	// Worked example: centre (10, 20), spans 2 and 4, factor 1.5 gives half-extents 1.5 and 3,
    	// so north 11.5, east 23, south 8.5, west 17.
    	LatLng c = bbox.getCenter();
    	double lat = bbox.getLatitudeSpan() * factor / 2, lon = bbox.getLongitudeSpan() * factor / 2;
    	return new BoundingBox( c.getLatitude() + lat, c.getLongitude() + lon, c.getLatitude() - lat, c.getLongitude() - lon );

    }

    public static void setPathPaint(Paint paint){
    	
    	paint.setStrokeCap( Paint.Cap.ROUND ); 
    	paint.setStrokeJoin( Paint.Join.ROUND );

    }
   
    
    
    
	public static void setMapTileSource( MapView mapV, int option, String hash, String idx ){
		
		List<Pair<String, Integer>> currentMapLayers = getMapLayersAvailable( mapV.getContext(), hash, idx );
		
		// If option is not in the list, currentMapLayer keeps its old value.
		for( int i=0; i<  currentMapLayers.size(); i++ ){
			if( currentMapLayers.get(i).second == option ){
				currentMapLayer = i;
				break;
			}
		}		
		
		// The Mapbox layers read the token from here.
		mapV.setAccessToken( AppConfig.MAPBOX_TOKEN );
						
		// Codes other than 5 and 10 change nothing beyond the access token.
		switch( option ){
			
			// online Mapbox layer
			case 5:
				
				mapV.setDiskCacheEnabled( true );
								
				ITileLayer[] source = {
									    new MapboxTileLayer( AppConfig.MAPBOX_ID )										  
									   };
				
				mapV.setMaxZoomLevel( source[0].getMaximumZoomLevel() );
				mapV.setMinZoomLevel( source[0].getMinimumZoomLevel() );
				// Null lifts any scroll limit left over from the offline layer.
				mapV.setScrollableAreaLimit( null );
				
				mapV.setTileSource( source );
				
				
				break;					
				
				
			// offline layer from the downloaded mbtiles file
			case 10:				
				
				mapV.setDiskCacheEnabled( false );
								
				// MapDownloaderService writes its hash_idx.mbtiles file to this same path.
				MBTilesLayer mbTileLayer 	= new MBTilesLayer(   new File(   InitHelpers.getEXTDATAPATH( mapV.getContext() ) + 
																			  hash + "_" + idx + 
																			  ".mbtiles"
																		   )
								  					);  
							
				// The offline layer is listed first and the online layer after it.
				ITileLayer[] source1 = { 
										mbTileLayer,
										new MapboxTileLayer( AppConfig.MAPBOX_ID )										
									   };
				
				
				mapV.setTileSource( source1 );		
				
				// Zoom and scrolling are held to what the file covers, and the view opens at the
				// file's own centre and zoom.
				mapV.setMaxZoomLevel( mbTileLayer.getMaximumZoomLevel() );
				mapV.setMinZoomLevel( mbTileLayer.getMinimumZoomLevel() );
				mapV.setScrollableAreaLimit( mbTileLayer.getBoundingBox() );
				
				mapV.setCenter( mbTileLayer.getCenterCoordinate() );
				mapV.setZoom( mbTileLayer.getCenterZoom() );
				
				
				break;
				
		}		
																	
	}
	
	
	
	private static List<Pair<String, Integer>> getMapLayersAvailable( Context ctx, String hash, String idx ){
		
		List<Pair<String, Integer>> res  = new ArrayList<Pair<String, Integer>>( mapLayersAvailable );
		
		if( LocalStorage.isMapOffline( ctx, hash, idx ) )	
			res.add( new Pair<String, Integer>( ctx.getString( R.string.map_offline_layer ) , 10 ));
		
		return res;
	}
	
	
	//dialog to change map
	
	
	public static void showChangeMap( final Context ctx, final MapView mapV, final String hash, final String idx ){	
		
		// Final so the click listener can map the chosen row back to its option code.
		final List<Pair<String, Integer>> mapLayers = getMapLayersAvailable( ctx, hash, idx );
		
		AlertDialog dia =     new AlertDialog.Builder( ctx )
				.setTitle( R.string.map_layer_change_dialog_title )

				.setSingleChoiceItems( new ArrayAdapter<Pair<String, Integer>>(ctx, android.R.layout.simple_list_item_single_choice, android.R.id.text1, mapLayers ){

					@Override
                	public View getView(final int position, View convertView, final ViewGroup parent) {
                	
						View view = super.getView(position, convertView, parent);
                	
						final TextView text = (TextView) view.findViewById( android.R.id.text1 );
						// Shows only the layer name rather than the Pair's toString.
						text.setText( getItem(position).first );
						
						return view;

					}

				}, currentMapLayer,

				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Picking a row switches layers at once; the dialog stays open until Close
						// is pressed.
						setMapTileSource( mapV, mapLayers.get(which).second, hash, idx );
						
					}

				})
				
				.setNeutralButton( R.string.close, null )

				.create();
		
		dia.show();
		
	}
    
	
	
	
}
