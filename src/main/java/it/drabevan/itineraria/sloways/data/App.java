/*
 * Runs before any activity and fills static fields that other classes read directly: the default
 * preferences, the content language, three typefaces loaded from assets, the default image loader
 * setup and the external data path. These fields stay null until this method has run.
 */
package it.drabevan.itineraria.sloways.data;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import it.drabevan.libs.midahelpers.InitHelpers;

import java.util.Arrays;
import java.util.Locale;

/**
 * Application: shared preferences, the content locale, the fonts and the image loader.
 */
public class App extends Application {

	public static SharedPreferences shPrefs;
	/**
	 * Language of the localized assets: the device's when they have it, else English.
	 */
	public static String actualLocale;
	public static Typeface fontRobotoLight, fontRalewayRegular, fontBebas;

	@Override
	public void onCreate() {
		super.onCreate();

		shPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		actualLocale = Locale.getDefault().getLanguage();
		// Only the language code is compared, so a device set to Italian in any region resolves to
		// "it", while "fr" falls back to LOCALES[0], "en".
		if (!Arrays.asList(AppConfig.LOCALES).contains(actualLocale)) actualLocale = AppConfig.LOCALES[0];

		fontRobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		fontRalewayRegular = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf");
		fontBebas = Typeface.createFromAsset(getAssets(), "fonts/BebasNeue.ttf");

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		InitHelpers.initEXTDATAPATH(this);
	}
}
