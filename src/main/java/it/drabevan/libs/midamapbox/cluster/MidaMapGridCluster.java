package it.drabevan.libs.midamapbox.cluster;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import com.mapbox.mapboxsdk.views.InfoWindow;

/**
 * Grid clusterer whose icon, grid size and count text come from resources
 */
public class MidaMapGridCluster extends GridMarkerClusterer {

	public MidaMapGridCluster(Context ctx, PointF anchor, PointF textAnchor, int clusterIconDrawableRes, int gridSizeDimenRes, Paint textPaint, InfoWindow clusterBubble) {
		super((BitmapDrawable)ctx.getResources().getDrawable(clusterIconDrawableRes), anchor, textAnchor, ctx.getResources().getDimensionPixelSize(gridSizeDimenRes), textPaint, clusterBubble);
	}

	/**
	 * Paint for the count: colour, size and typeface, antialiased and centred
	 */
	public static Paint forgeTextPaint(Resources res, int colorRes, int dimenRes, Typeface font) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(res.getColor(colorRes));
		p.setTextSize(res.getDimension(dimenRes));
		p.setTypeface(font);
		p.setTextAlign(Paint.Align.CENTER);
		return p;
	}
}
