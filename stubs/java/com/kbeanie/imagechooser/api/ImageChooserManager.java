/*
 * Replaces com.kbeanie.imagechooser.api.ImageChooserManager of the kbeanie image chooser library,
 * which no registry serves. The app only declares a field of this type (PhotoServiceCall) and
 * calls none of its members, so the class has none.
 */
package com.kbeanie.imagechooser.api;

public class ImageChooserManager {
}
