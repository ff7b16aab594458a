/*
 * Declares an empty class with no fields or methods.
 */
package com.galvavex.android_100fl;

public class FullSceneAds {
}
