package ja.burhanrashid52.photoeditor;

/**
 * What BrushDrawingView reports about its strokes.
 */
interface BrushViewChangeListener {

    void onViewAdd(BrushDrawingView brushDrawingView);

    void onViewRemoved(BrushDrawingView brushDrawingView);

    void onStartDrawing();

    void onStopDrawing();
}
