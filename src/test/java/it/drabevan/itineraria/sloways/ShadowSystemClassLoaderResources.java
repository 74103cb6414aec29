package it.drabevan.itineraria.sloways;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;

/**
 * appcompat's TintResources is built with the constructor that takes the system class loader. On a
 * device that loader holds the framework; under Robolectric it holds the uninstrumented android-all,
 * whose drawables are not the sandbox's. This makes drawable inflation use the sandbox's loader.
 */
@Implements(Resources.class)
public class ShadowSystemClassLoaderResources extends ShadowResources {

    @RealObject
    private Resources real;

    @Implementation
    protected DrawableInflater getDrawableInflater() {
        return new DrawableInflater(real, Resources.class.getClassLoader());
    }
}
