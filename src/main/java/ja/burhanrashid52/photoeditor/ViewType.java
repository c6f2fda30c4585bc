package ja.burhanrashid52.photoeditor;

/**
 * The kinds of layer DidiPhotoEditor adds; a removable view carries its type as its tag.
 */
public enum ViewType {
    BRUSH_DRAWING,
    TEXT,
    IMAGE,
    EMOJI
}
