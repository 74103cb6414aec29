/*
 * Gives an action bar a title drawn in a chosen typeface by covering the whole text with one span.
 */
package it.drabevan.libs.midahelpers;

import android.graphics.Typeface;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Action bar helpers.
 */
public class ABSHelper {

	public static void setTitleWithFont(ActionBar actionBar, final Typeface font, String title) {
		SpannableString s = new SpannableString(title);
		// The typeface is set for both measuring and drawing, so the title is laid out with the
		// same font it is drawn in.
		s.setSpan(new MetricAffectingSpan() {
			@Override
			public void updateMeasureState(TextPaint p) { p.setTypeface(font); }

			@Override
			public void updateDrawState(TextPaint p) { p.setTypeface(font); }
		}, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		actionBar.setTitle(s);
	}
}
