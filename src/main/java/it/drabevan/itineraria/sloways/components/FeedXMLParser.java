/*
 * Reads an RSS document with an Android pull parser and appends one RSSItem per item element of
 * every channel to the public items list, which parse never clears, so repeated calls accumulate.
 * Both public entry points turn their input into a Reader for the private parse, which places the
 * parser on the root tag and walks rss, channel and item in nested loops. Each reader method
 * starts on its element's START_TAG and must return with the parser on that element's END_TAG, so
 * the caller's next() reaches the following sibling. Unknown elements are passed over by skip, and
 * names below the root are matched ignoring case.
 */
package it.drabevan.itineraria.sloways.components;

import android.annotation.SuppressLint;
import android.util.Xml;

import it.drabevan.itineraria.sloways.data.model.RSSItem;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("SimpleDateFormat")
public class FeedXMLParser {

    // We don't use namespaces
    private static final String ns = null;


	public final List<RSSItem> items = new ArrayList<RSSItem>();
	
	public void parse(InputStream in) throws XmlPullParserException, IOException {
		// InputStreamReader decodes with the platform default charset.
		parse( new InputStreamReader( new BOMInputStream( in )) ); //for the BOM charset bug
	}
	
	public void parse(String xml) throws XmlPullParserException, IOException {
		
		// getBytes encodes with the platform default charset, and the InputStreamReader below
		// decodes with the same one.
		InputStream is = new ByteArrayInputStream( xml.getBytes());
		
		parse( new BufferedReader( new InputStreamReader( is )) );
		    
	}
	
	
	 private void parse( Reader in ) throws XmlPullParserException, IOException {
	        
			try {
	            
				XmlPullParser parser = Xml.newPullParser();
	            
				parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
	            parser.setInput( in );
	            // Moves past the prolog and whitespace to the root start tag; it throws if the
	            // first content is not a tag.
	            parser.nextTag();
	            
	            parseXML( parser );
	        
	        } finally {
	            // The reader, and with it the stream passed in, is closed even when parsing
	            // throws.
	            in.close();
	        }
	    }
	 
	  
	  private void parseXML( XmlPullParser parser ) throws XmlPullParserException, IOException {
	        
		  	// The root name is checked exactly, unlike the case-insensitive matches below; a null
		  	// ns leaves the namespace unchecked.
		  	parser.require( XmlPullParser.START_TAG, ns, "rss" );

		  	// The loop stops at rss's own END_TAG because each child is fully consumed by
		  	// parseChannel or skip.
		  	while( parser.next() != XmlPullParser.END_TAG ) {

		  		if( parser.getEventType() != XmlPullParser.START_TAG )	continue;

		  		if( parser.getName().equalsIgnoreCase( "channel" ) )
		            
		  			parseChannel( parser );							
		  		
		  		else 
		            skip( parser );				
	        }  
	          
	  }

	  
	  private void parseChannel( XmlPullParser parser ) throws XmlPullParserException, IOException {
		  
		  	parser.require( XmlPullParser.START_TAG, ns, "channel" );

		  	while( parser.next() != XmlPullParser.END_TAG ) {

		  		if( parser.getEventType() != XmlPullParser.START_TAG )	continue;

		  		if( parser.getName().equalsIgnoreCase( "item" ) )
		            
		  			items.add( parseItem( parser ) );							
		  		
		  		else 
		            skip( parser );				
	        } 
		  
	  }
	  
	  
	  /**
	   * Fields whose tags are absent keep the values of a fresh RSSItem.
	   */
	  private static RSSItem parseItem( XmlPullParser parser ) throws XmlPullParserException, IOException {
		  
		  	RSSItem data = new RSSItem();
		  
		  	parser.require( XmlPullParser.START_TAG, ns, "item" );

	  		while ( parser.next() != XmlPullParser.END_TAG ) {
	            
	  			if ( parser.getEventType() != XmlPullParser.START_TAG ) continue;
	            
	  			String name = parser.getName();
	  			
	  			// A tag that appears twice overwrites the earlier value.
	  			if( name.equalsIgnoreCase( "title" ) )
	  				data.title = readText( parser );
	  			
	  			else if( name.equalsIgnoreCase( "link" ) )
	  				data.link = readText( parser );
	  			
	  			else if( name.equalsIgnoreCase( "description" ) )
	  				data.description = readText( parser );	
	  			
	  			else if( name.equalsIgnoreCase( "customfields" ) )
	  				parseCustomFields( parser, data );

	  			else if( name.equalsIgnoreCase( "featured_image" ) )
	  				data.image_url = readText( parser );
	  			
	  			else if( name.equalsIgnoreCase( "zones" ) )
	  				data.zones = parseGenericArray( parser, "zones", "zone");
		  			
	  			else if( name.equalsIgnoreCase( "tourbys" ) )
		  			data.tourbys = parseGenericArray( parser, "tourbys", "tourby");
		  		
  				else if( name.equalsIgnoreCase( "attributess" ) )
		  			data.attributes = parseGenericArray( parser, "attributess", "attributes");

	  			else if( name.equalsIgnoreCase( "tourmodes" ) )
	  				data.tourmodes = parseGenericArray( parser, "tourmodes", "tourmode");
	  			
	  			else				
		  		
		            skip( parser );				
	  		}
                
	  		return data;
         
	  }
	  
	  private static void parseCustomFields( XmlPullParser parser, RSSItem item  ) throws XmlPullParserException, IOException {
		  
		  	parser.require( XmlPullParser.START_TAG, ns, "customfields" );
		  
	  		while ( parser.next() != XmlPullParser.END_TAG ) {
	            
	  			if ( parser.getEventType() != XmlPullParser.START_TAG ) continue;
	            
	  			String name = parser.getName();
	  			              
		  		if( name.equalsIgnoreCase( "tour_difficulty" ) )
		  			item.tour_difficulty = readText( parser );
		  		
		  		else if( name.equalsIgnoreCase( "tour_code" ) )
		  			item.tour_code = readText( parser );
		  		
		  		else if( name.equalsIgnoreCase( "tour_price" ) )
		  			item.tour_price = readText( parser );
		  		
		  		else if( name.equalsIgnoreCase( "tour_price_currency" ) )
		  			item.tour_price_currency = readText( parser );
		  		
		  		else if( name.equalsIgnoreCase( "tour_start_date_raw" ) )
		  			item.tour_start_date_raw = readText( parser );

		  		else if( name.equalsIgnoreCase( "tour_end_date_raw" ) )
		  			item.tour_end_date_raw = readText( parser );
		  		
		  		else if( name.equalsIgnoreCase( "tour_duration" ) )
		  			item.tour_duration = readText( parser );			  		

	  			else 
		            skip( parser );				
	  		}
        
	  }
	  
	  
	  /**
	   * Flattens a list element into one string: zones with zone children A and B gives "A, B", no
	   * matching children gives an empty string, and other children are skipped.
	   */
	  private static String parseGenericArray( XmlPullParser parser, String parent, String child  ) throws XmlPullParserException, IOException {
		  
		  	parser.require( XmlPullParser.START_TAG, ns, parent );
	  
		  	List<String> res = new ArrayList<String>();
		  	
	  		while ( parser.next() != XmlPullParser.END_TAG ) {
	            
	  			if ( parser.getEventType() != XmlPullParser.START_TAG ) continue;
	            
	  			String name = parser.getName();
	  			              
		  		if( name.equalsIgnoreCase( child ) )
		  			res.add( readText(parser) );
		  		
		  		
	  			else 
		            skip( parser );				
	  		}
	  		
	  		return StringUtils.join( res, ", " );
	  }
	  
	  
	  /**
	   * An empty element such as <title/> gives an empty string with the parser already on its
	   * END_TAG; otherwise nextTag moves from the text to the END_TAG.
	   */
	  private static String readText( XmlPullParser parser ) throws IOException, XmlPullParserException {
	        
		    String result = "";

		    if ( parser.next() == XmlPullParser.TEXT )	{
		        result = parser.getText();
		        parser.nextTag();
		    }
	        
		    return result;
	    }
	  
	  
	  
	  /**
	   * Depth counting skips nested elements whole: for <a><b/></a> depth goes 1, then 2 at b, 1
	   * at b's end and 0 at a's end, where the loop stops with the parser on a's END_TAG.
	   */
	  private static void skip( XmlPullParser parser ) throws XmlPullParserException, IOException {
	        
		    // Must be called on a START_TAG; from any other event the depth count would not match
		    // the element structure.
		    if ( parser.getEventType() != XmlPullParser.START_TAG )	throw new IllegalStateException();
		    
		    int depth = 1;
	        
		    while ( depth != 0 ) 	{
	            
		        // Text and other events leave depth unchanged.
		        switch ( parser.next() ) {	            
		            case XmlPullParser.END_TAG:
		                depth--;
		                break;
		                
		            case XmlPullParser.START_TAG:                      
		            	depth++;              
		            	break;
		                				
		        }
	        
		   }	    
	    
	  }

	
}
