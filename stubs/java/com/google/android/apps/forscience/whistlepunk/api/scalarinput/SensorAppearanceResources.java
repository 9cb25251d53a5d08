/*
 * Stand-in for Science Journal's scalar-input sensor API (the app that binds VSTSensorService),
 * written from this project's own calls; no registry serves it.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

/**
 * Not Parcelable here, as an AIDL argument must be, so it cannot cross a Binder.
 */
public class SensorAppearanceResources {
    public int iconId;
    public String shortDescription;
    public String units;
}
