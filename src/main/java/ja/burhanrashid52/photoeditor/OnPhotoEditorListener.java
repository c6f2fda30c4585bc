package ja.burhanrashid52.photoeditor;

/**
 * Callbacks of DidiPhotoEditor about its layers.
 */
public interface OnPhotoEditorListener {

    /**
     * A view was added (or brought back by redo); numberOfAddedViews counts it.
     */
    void onAddViewListener(ViewType viewType, int numberOfAddedViews);

    /**
     * A view was removed (closed or undone).
     */
    void onRemoveViewListener(ViewType viewType, int numberOfAddedViews);

    /**
     * A drag, pinch or brush stroke started on a view of this type.
     */
    void onStartViewChangeListener(ViewType viewType);

    /**
     * That change stopped.
     */
    void onStopViewChangeListener(ViewType viewType);
}
