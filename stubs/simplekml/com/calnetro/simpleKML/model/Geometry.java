/* Part of the simpleKML stand-in in stubs/: see Serializer. */
package com.calnetro.simpleKML.model;

public abstract class Geometry {
}
