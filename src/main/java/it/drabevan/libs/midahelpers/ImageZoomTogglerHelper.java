/*
 * Builds a click listener that switches an ImageView between its set height and its natural height
 * and back.
 */
package it.drabevan.libs.midahelpers;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

public class ImageZoomTogglerHelper {
	
	public static OnClickListener imageZoomTogglerClickListener(){
		return new OnClickListener() {
			// State lives in each returned listener. One listener should serve one image, since it
			// stores only one saved height.
			private int preHeight;
			private boolean toggle = true;
			
			@Override
			public void onClick(View v) {
				ImageView imageView = ((ImageView)v);
				
				if (toggle){
					preHeight = imageView.getLayoutParams().height;
					
					// With WRAP_CONTENT and adjustViewBounds the image shows in full at its own
					// aspect ratio. The clicked view must be an ImageView, or the cast fails.
					imageView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
					imageView.setAdjustViewBounds(true);
				}else{
					imageView.setAdjustViewBounds(false);
					imageView.getLayoutParams().height = preHeight;
					imageView.setScaleType(ScaleType.CENTER_CROP);
				}

				// Odd clicks expand the image and even clicks restore the saved height with center
				// crop.
				toggle = !toggle;
			}

		};
	}
}
