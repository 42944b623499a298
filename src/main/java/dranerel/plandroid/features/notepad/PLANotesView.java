/*
 * Hosts an editable note page in a WebView and drives it through a page-side `planotes.edition`
 * script object: Java sends commands by loading `javascript:` URLs, and the page calls back
 * through the `NotesViewJavaInterface` bridge (the `tsji*` and other listener methods). Touches
 * are turned into page coordinates and sent as `startTouch`, and a long press as `longTouch`. The
 * page answers with a selection, which `handleSelection` stores as view-pixel bounds before it
 * enters selection mode. Selection mode attaches a drag layer with two handles, a style toolbar
 * and a contextual action mode, and dragging a handle sends `setStartPos` or `setEndPos` back to
 * the page. The state these paths share is `mSelectionBounds`, `savedHeight`, `mSelectedRange`,
 * `isInSelMode` and `mLastTouchedSelectionHandle`. View changes are routed through Handlers
 * created on the constructing thread, so they run on that thread's looper whichever thread sends
 * the message.
 */
package dranerel.plandroid.features.notepad;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.fragment.app.Fragment;

import com.blahti.drag.DragController;
import com.blahti.drag.DragLayer;
import com.blahti.drag.DragListener;
import com.blahti.drag.DragSource;
import com.blahti.drag.MyAbsoluteLayout;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.db.dataobjects.EpubHighlight;
import dranerel.plandroid.db.dataobjects.EpubNote;
import dranerel.plandroid.dialogs.EpubNoteDialogFragment;
import dranerel.plandroid.epubsupport.ScriptureReferenceRequestListener;
import dranerel.plandroid.epubsupport.highlighting.HighlightsActionProvider;
import dranerel.plandroid.epubsupport.highlighting.RangyHighlight;
import dranerel.plandroid.plaIO.DisplayIO;

/**
 * A WebView implementation that supports drag and drop.
 */
public class PLANotesView extends WebView
        implements NotesEditionJsInterfaceListener,
        View.OnTouchListener, View.OnLongClickListener, DragListener, HighlightsActionProvider.HighlightActionsListener,
        NestedScrollingChild, ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Read once when the class loads, so `PlandroidApp.getContext()` must already return a context
     * by then.
     */
    public static final String javaScriptInsertForNotesLight = PlandroidApp.getContext().getString(R.string.jsReferencesToInsertForNotesLight);
    public static final String javaScriptInsertForNotesDark = PlandroidApp.getContext().getString(R.string.jsReferencesToInsertForNotesDark);
    private static final String TAG = PLANotesView.class.getSimpleName();

    /**
     * Style keys passed as-is as the second argument of
     * `planotes.edition.performPersistentEdition` by `styleButtonListener` through
     * `doStylingForCurrentSelection`.
     */
    public static final String fontBold = "bold";
    public static final String fontItalic = "italic";
    public static final String fontUnderlined = "underlined";
    public static final String fontRed = "fontr";
    public static final String fontGreen = "fontg";
    public static final String fontYellow = "fonty";
    public static final String fontBlue = "fontb";
    public static final String fontJustified = "justify";
    public static final String fontAlignedLeft = "align_left";
    /**
     * Highlight keys sent by the action-mode colour items through `doHighlight`, which also ends
     * selection mode.
     */
    public static final String hlYellow = "hly";
    public static final String hlGreen = "hlg";
    public static final String hlOrange = "hlo";
    public static final String hlBlue = "hlb";
    public static final String hlFucsia = "hlf";
    /**
     * List keys, sent through the same styling path as the font keys above.
     */
    public static final String addUli = "uli";
    public static final String addOli = "oli";
    /**
     * Interface to let you define objects that will listen to note edition
     */
    PlaNotesEditorListener mPlaNotesEditorListener;
    /**
     * Set by `setPlaScriptureReferenceRequestsListener`; may stay null, which
     * `openPlabScriptureReference` checks before calling it.
     */
    ScriptureReferenceRequestListener mScriptureReferenceRequestListener;
    protected Context mContext;
    /**
     * Told about every entry into and exit from selection mode. `setContainerFragment` must set it
     * before `startSelectionMode` or `endSelectionMode` runs, because both call it
     * unconditionally.
     */
    EditionListener mEditionListener;
    /**
     * Event time in milliseconds of the last ACTION_DOWN; `onTouch` compares it with `upEndTime`
     * to measure how long the press lasted.
     */
    private long downStartTime;
    private long upEndTime;
    /**
     * Stored as view tags on the two handles and compared with `mLastTouchedSelectionHandle` to
     * know which handle is being dragged.
     */
    protected final int SELECTION_START_HANDLE = 0;
    protected final int SELECTION_END_HANDLE = 1;

    /**
     * Created lazily by `showWaitProgressBar` and dropped by `hideWaitProgressBar`, so a null
     * value means no dialog exists.
     */
    private ProgressDialog mProgressDialog;

    protected ImageView mStartSelectionHandle;
    protected ImageView mEndSelectionHandle;

    /**
     * Inflated once from `selection_drag_layer` and holds both handles. It is a child of this view
     * only while selection mode is active.
     */
    protected DragLayer mSelectionDragLayer;
    protected DragController mDragController;
    /**
     * Out-arrays reused on every nested-scroll dispatch; index 1 holds the vertical value.
     */
    private final int[] mScrollOffset = new int[2];
    private final int[] mScrollConsumed = new int[2];
    /**
     * Raw Y in view pixels of the last down event; each move measures `deltaY` against it.
     */
    private int mLastMotionY;
    /**
     * Total distance a nested-scrolling parent has shifted this view during the current gesture;
     * reset on each ACTION_DOWN and applied to `vtev`.
     */
    private int mNestedYOffset;


    /**
     * Detaches the style toolbar; removing a view that is not attached has no effect, so it can
     * run when the toolbar is already hidden.
     */
    private final Handler hideStyleOptionsToolbarHandler = new Handler() {
        public void handleMessage(Message msg) {
            removeView(PLANotesView.this.scrollToolbarContainer);
        }
    };

    private MenuItem mPasteItem;

    /**
     * Current selection in view pixels, converted from page coordinates in `handleSelection`. Null
     * means there is no selection, and equal left and right edges are treated as an empty
     * selection throughout.
     */
    protected Rect mSelectionBounds = null;
    protected Region mLastSelectedRegion = null;

    /* holds latest selected range. Used when handles are dragged */
    protected String mSelectedRange = "";
    /**
     * Plain text of the latest selection, copied to the clipboard by the copy action.
     */
    protected String mSelectedText = "";
    Fragment containerFragment;

    EpubNote currentNote;

    protected NotesViewJavaInterface mNotesEditionJsInterface = null;
    /**
     * True from `startDrag` until `onDragEnd` finishes a handle drag.
     */
    protected boolean mDragging = false;
    /**
     * Page content width in device pixels, set by `tsjiSetContentWidth`. Both the drag layer and
     * the toolbar take this width.
     */
    protected int mContentWidth = 0;
    /**
     * Reattaches the drag layer sized to the whole page and then positions the handles. A null or
     * collapsed selection leaves everything unchanged.
     */
    private final Handler startSelectionModeHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (mSelectionBounds != null && (mSelectionBounds.left != mSelectionBounds.right)) {

                // The layer is detached first so that `addView` never receives a child that still
                // has a parent, which would throw.
                View parent = (View) mSelectionDragLayer.getParent();
                if (parent != null) {
                    PLANotesView.this.removeView(mSelectionDragLayer);
                }
                PLANotesView.this.addView(mSelectionDragLayer);

                // `getContentHeight` is converted to device pixels and rounded up, so the layer
                // spans the full document. For example, 1000 at 320 dpi gives 1000 × 2 = 2000 px,
                // and the handles can then be placed at any scroll position.
                int selectionBarsHeight =
                        (int) Math.ceil(PLANotesView.
                                this.getDensityDependentValue(getContentHeight(), mContext));

                ViewGroup.LayoutParams dragLayoutParams = mSelectionDragLayer.getLayoutParams();
                dragLayoutParams.height = selectionBarsHeight;
                dragLayoutParams.width = mContentWidth;
                mSelectionDragLayer.setLayoutParams(dragLayoutParams);

                drawSelectionHandles();

            }
        }
    };

    /**
     * Current contextual action mode, or null when none is shown; `startActionMode` reuses it
     * instead of opening a second one.
     */
    private ActionMode mActionMode;

    /**
     * Only read and written through its accessors; the coordinate conversions here use
     * `getScale()` instead.
     */
    protected float mCurrentScale = 1.0f;
    /**
     * Which handle was last pressed, or -1 when none. `onDragging` and `onDragEnd` send a position
     * only for the handle it names.
     */
    protected int mLastTouchedSelectionHandle = -1;

    /**
     * Pins the style toolbar to the bottom of the visible area. Children of a WebView scroll with
     * the content, so the Y position adds `getScrollY()`. For example, view height 1200, scroll
     * 3000 and toolbar 168 give y = 1200 + 3000 − 168 = 4032.
     */
    private final Handler showStyleOptionsToolbarHandler = new Handler() {
        public void handleMessage(Message msg) {
            View parent = (View) PLANotesView.this.scrollToolbarContainer.getParent();
            if (parent != null) {
                PLANotesView.this.removeView(PLANotesView.this.scrollToolbarContainer);
            }
            PLANotesView.this.addView(PLANotesView.this.scrollToolbarContainer);


            ViewGroup.LayoutParams dragLayoutParams =
                    PLANotesView.this.scrollToolbarContainer.getLayoutParams();
            dragLayoutParams.width = mContentWidth;
            // Default height of 64 dp, for example 128 px at density 2.0. The action bar's height
            // replaces it once the bar has been measured.
            int height = (int) DisplayIO.getPixelFromDensityDependentValue(64, getContext());
            if (toolbar != null) {
                if (toolbar.getHeight() > 0) {
                    height = toolbar.getHeight();
                }
            }
            dragLayoutParams.height = height;
            PLANotesView.this.scrollToolbarContainer.setY(getHeight() + getScrollY() - height);
            PLANotesView.this.scrollToolbarContainer.setLayoutParams(dragLayoutParams);


        }
    };
    ActionBar toolbar;

    /**
     * View height at the moment the selection bounds were last computed, and 0 outside selection
     * mode. If the height has changed since then, the bounds are stale, so the draw handler asks
     * the page for fresh bounds instead of placing the handles.
     */
    private int savedHeight = 0;

    /**
     * Positions both handles from `mSelectionBounds`, or requests new bounds through
     * `getJsonHandleBounds` when the view height no longer matches `savedHeight`.
     */
    private final Handler drawSelectionHandlesHandler = new Handler() {
        public void handleMessage(Message msg) {
            MyAbsoluteLayout.LayoutParams ssParams = (MyAbsoluteLayout.LayoutParams) mStartSelectionHandle.getLayoutParams();
            if ( savedHeight > 0 && PLANotesView.this.getHeight() - savedHeight != 0 ) {
                PLANotesView.this.loadUrl( "javascript: planotes.edition.getJsonHandleBounds();" );
            } else {
                // The start handle sits with its right edge on the selection's left edge and its
                // top aligned with the selection top. For example, left 300, top 500 and handle
                // width 48 give x = 252, y = 500.
                ssParams.x = mSelectionBounds.left - mStartSelectionHandle.getWidth();
                ssParams.y = mSelectionBounds.top;

                // A negative x snaps to −width, which puts the handle's right edge at 0. For
                // example, left 20 with width 48 gives −28, which becomes −48. A negative y is
                // clamped to 0.
                ssParams.x = ( ssParams.x < 0 ) ? -mStartSelectionHandle.getWidth() : ssParams.x;
                ssParams.y = ( ssParams.y < 0 ) ? 0 : ssParams.y;

                mStartSelectionHandle.setLayoutParams( ssParams );


                MyAbsoluteLayout.LayoutParams seParams = (MyAbsoluteLayout.LayoutParams) mEndSelectionHandle.getLayoutParams();
                // The end handle's top-left corner sits on the selection's bottom-right corner,
                // and negative values are clamped to 0.
                seParams.x = mSelectionBounds.right;
                seParams.y = mSelectionBounds.bottom;
                
                seParams.x = ( seParams.x < 0 ) ? 0 : seParams.x;
                seParams.y = ( seParams.y < 0 ) ? 0 : seParams.y;

                mEndSelectionHandle.setLayoutParams( seParams );
            }
        }
    };

    /**
     * Resets all selection state, tells the page to clear its selection and detaches the handles.
     * The variant below does the same but keeps the page selection.
     */
    private final Handler endSelectionModeHandler = new Handler() {
        public void handleMessage(Message msg) {
            mSelectionBounds = null;
            savedHeight = 0;
            mLastTouchedSelectionHandle = -1;
            PLANotesView.this.loadUrl( "javascript: planotes.edition.clearSelection();" );
            PLANotesView.this.removeView( mSelectionDragLayer );
        }
    };

    private final Handler endSelectionModeWithoutClearingHandler = new Handler() {
        public void handleMessage(Message msg) {
            mSelectionBounds = null;
            savedHeight = 0;
            mLastTouchedSelectionHandle = -1;
            PLANotesView.this.removeView( mSelectionDragLayer );
        }
    };

    private float percentProgression = 0F;
    private EpubHighlight mEpubHighlight = null;

    private EpubNoteDialogFragment dialogFrm=null;

    /**
     * Vertical finger movement in pixels from the latest move that the nested parent did not
     * consume in pre-scroll. `onScrollChanged` uses it to work out the unconsumed remainder.
     */
    private int deltaY;
    /**
     * Set when the movement accumulated in selection mode exceeds 10 page pixels, and also set by
     * a long press. On ACTION_UP, either this flag or `mLongClickStarted` makes `onTouch` consume
     * the event and reset the flags.
     */
    private boolean mScrolling = false;
    private boolean mLongClickStarted = false;
    /**
     * When true, a long press does nothing and page selections update only `mSelectedText`,
     * without bounds, handles or selection mode.
     */
    private boolean disableHighlighting;


    /**
     * Event time of the last ACTION_UP, in the same millisecond time base as
     * `MotionEvent.getEventTime()`.
     */
    public long getUpEndTime() {
        return upEndTime;
    }

    public boolean isLongClickStarted() {
        return mLongClickStarted;
    }

    public void setLongClickStarted(boolean pIsLongClickStarted) {
        this.mLongClickStarted = pIsLongClickStarted;
    }

    public boolean isScrolling() {
        return mScrolling;
    }

    public void setIsScrolling(boolean pIsScrolling) {
        this.mScrolling = pIsScrolling;
    }

    /**
     * Changed only by `startSelectionMode` and `endSelectionMode`.
     */
    private boolean isInSelMode = false;
    /**
     * Net movement in page pixels since the last ACTION_UP reset. Because it is a signed sum,
     * moving back toward the start lowers it again.
     */
    private float mScrollDiffY = 0.0f;
    private int mActivePointerId;
    /**
     * Last touch position in page pixels, that is, view pixels divided by `getScale()`.
     */
    private float mLastTouchY = 0.0f;
    private float mScrollDiffX = 0.0f;
    private float mLastTouchX = 0.0f;
    /**
     * Inflated once in `setup` and attached only while the style toolbar is shown, so `getParent()
     * != null` means it is visible.
     */
    protected LinearLayout scrollToolbarContainer;

    /**
     * Created only outside edit mode, so every `NestedScrollingChild` method here depends on the
     * constructor having got past the `isInEditMode` check.
     */
    private NestedScrollingChildHelper mNestedScrollingChildHelper;

    /**
     * Copy of the current touch event, shifted by nested-scroll offsets in `onTouch` and
     * `onScrollChanged`.
     */
    private MotionEvent vtev;

    /**
     * In a layout editor preview (`isInEditMode`), the helper, bridge, selection layer and toolbar
     * are not built.
     */
    public PLANotesView(Context context) {
        super(context);
        if ( !isInEditMode() ) {
            mNestedScrollingChildHelper = new NestedScrollingChildHelper( this );
            setup(context);
        }
    }

    public PLANotesView(Context context, AttributeSet attrs) {
        // Passes the platform `webViewStyle` as the default style attribute, which gives the same
        // defaults as inflating a WebView.
        super(context, attrs, android.R.attr.webViewStyle);
        if ( !isInEditMode() ) {
            mNestedScrollingChildHelper = new NestedScrollingChildHelper( this );
            setup(context);
        }
    }

    public PLANotesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if ( !isInEditMode() ) {
            mNestedScrollingChildHelper = new NestedScrollingChildHelper( this );
            setup(context);
        }
    }

    /**
     * When the size changes, an attached handle layer is resized and its handles are placed again,
     * and an attached toolbar is moved to the new bottom edge.
     */
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);

        if ( mSelectionDragLayer != null && mSelectionDragLayer.getParent() != null ) {
            startSelectionModeHandler.sendEmptyMessage( 0 );
        }

        if ( scrollToolbarContainer != null && scrollToolbarContainer.getParent() != null ) {
            if ( showStyleOptionsToolbarHandler != null ) {
                showStyleOptionsToolbarHandler.sendEmptyMessage( 0 );
            }
        }
    }

    /**
     * Maps a masked action to a readable label for logging; any other action, such as a hover
     * event, gives an empty string.
     */
    public static String actionToString(int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return "Down";
            case MotionEvent.ACTION_MOVE:
                return "Move";
            case MotionEvent.ACTION_POINTER_DOWN:
                return "Pointer Down";
            case MotionEvent.ACTION_UP:
                return "Up";
            case MotionEvent.ACTION_POINTER_UP:
                return "Pointer Up";
            case MotionEvent.ACTION_OUTSIDE:
                return "Outside";
            case MotionEvent.ACTION_CANCEL:
                return "Cancel";
        }
        return "";
    }

    /**
     * Returns false in most cases so the WebView still does its own scrolling and long-press
     * detection. It returns true only on an ACTION_UP that follows a scroll or long press, or that
     * ends a press longer than 800 ms.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        vtev = MotionEvent.obtain(ev);
        final int action = MotionEventCompat.getActionMasked( ev );

        final int actionIndex = MotionEventCompat.getActionIndex(ev);
        float x = 0;
        float y = 0;

        // A new gesture starts with no nested offset.
        if ( MotionEventCompat.getActionMasked( ev ) == MotionEvent.ACTION_DOWN ) {
            mNestedYOffset = 0;
        }
        vtev.offsetLocation(0, mNestedYOffset);
        // A second finger (for example, a pinch) stops any nested scroll so that the parent does
        // not move during the gesture.
        if (ev.getPointerCount() > 1) {
            x = ev.getX(actionIndex);
            y = ev.getY(actionIndex);
            stopNestedScroll();
        }

        switch (action) {

            case MotionEvent.ACTION_DOWN:
                downStartTime = ev.getEventTime();
                // Dividing by density and then by scale/density cancels the density, so `xVal` is
                // `ev.getX() / getScale()`. For example, x = 600 at scale 2.0 gives 300 page
                // pixels, relative to the visible area and without the scroll offset.
                float xVal = getDensityIndependentValue( ev.getX(), mContext );
                xVal /= getDensityIndependentValue( getScale(), mContext );
                float yVal = getDensityIndependentValue( ev.getY(), mContext );
                yVal /= getDensityIndependentValue( getScale(), mContext );

                mLastTouchX = xVal;
                mLastTouchY = yVal;
                String script = "n_a";
                mLastMotionY = (int) ev.getY();
                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);

                // In selection mode, the pending long press is cancelled so it cannot start a new
                // selection, and nested scrolling stops. The third `startTouch` argument is 0 here
                // and 1 outside selection mode.
                if ( isInSelectionMode() ) {
                    cancelLongPress();
                    script = String.format( Locale.US, "javascript:planotes.edition.startTouch(%f, %f, %d);", xVal, yVal, 0 );
                    if ( isNestedScrollingEnabled() ) {
                        stopNestedScroll();
                    }
                } else {
                    // Takes effect only if nested scrolling has been enabled, because `setup`
                    // turns it off.
                    startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                    script = String.format( Locale.US, "javascript:planotes.edition.startTouch(%f, %f, %d);", xVal, yVal, 1 );
                }

                PLANotesView.this.loadUrl( script );
                // Not consumed, so the WebView still gets the down event and can fire
                // `onLongClick`.
                return false;

            case MotionEvent.ACTION_MOVE:
                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
                // `findPointerIndex` returns -1 when the tracked pointer is missing from this
                // event; the move is then logged and skipped.
                if (pointerIndex == -1) {
                    PlaLogger.appendLog( TAG, "<p class='exceptionMsg'>", "Invalid pointerId=" + mActivePointerId +
                            " in onTouchEvent" );
                    break;
                }
                if ( isInSelectionMode() ) {
                    float xInDps = getDensityIndependentValue( ev.getX(), mContext );
                    xInDps /= getDensityIndependentValue( getScale(), mContext );

                    float yInDps = getDensityIndependentValue( ev.getY(), mContext );
                    yInDps /= getDensityIndependentValue( getScale(), mContext );

                    // Example: the last point is (100, 200) and the new one is (104, 209), giving
                    // sums of 4 and 9, so this is not scrolling. A next point of (100, 215) brings
                    // the sums to 0 and 15, so `mScrolling` becomes true.
                    float xDelta = xInDps - mLastTouchX;
                    float yDelta = yInDps - mLastTouchY;

                    mScrollDiffX += xDelta;
                    mScrollDiffY += yDelta;

                    mLastTouchX = xInDps;
                    mLastTouchY = yInDps;
                    if ( Math.abs( mScrollDiffX ) > 10 || Math.abs( mScrollDiffY ) > 10 ) {
                        mScrolling = true;
                    } else {
                        mScrolling = false;
                    }
                } else {
                    int activePointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
                    final int yPos = (int) MotionEventCompat.getY(ev, activePointerIndex);
                    // Positive when the finger moves up. The part the parent consumes in
                    // pre-scroll is taken off, and the view and event are shifted by the parent's
                    // move.
                    deltaY = mLastMotionY - yPos;
                    if ( dispatchNestedPreScroll( 0, deltaY, mScrollConsumed, mScrollOffset ) ) {
                        deltaY -= mScrollConsumed[1];
                        vtev.offsetLocation( 0, mScrollOffset[1] );
                        mNestedYOffset += mScrollOffset[1];
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                stopNestedScroll();

                upEndTime = ev.getEventTime();
                long timeDiff = upEndTime - downStartTime;

                // The event is consumed after a scroll or long press, so the tap branch below does
                // not end the selection that was just made or moved.
                if (mScrolling || mLongClickStarted) {
                    mScrollDiffX = 0.0f;
                    mScrollDiffY = 0.0f;
                    mScrolling = false;
                    mLongClickStarted = false;
                    return true;
                }

                // For example, down at 1000 ms and up at 1900 ms gives 900 > 800, so a slow press
                // is also consumed without leaving selection mode.
                if (timeDiff > 800)
                {
                    return true;
                }

                // A short tap in selection mode leaves it but keeps the page's selection.
                if ( isInSelectionMode() ) {
                    endSelectionMode( false );
                }

                break;

            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                break;
        }
        return false;
    }

    /**
     * Asks the page to select at the position `startTouch` last sent, unless highlighting is
     * disabled or a selection is already active. The flags make the following ACTION_UP get
     * consumed. Returning true tells the view that the long click was handled.
     */
    @Override
    public boolean onLongClick(View v) {
        String script = "";
        if ( !disableHighlighting && !isInSelectionMode() ) {
            script = "javascript:planotes.edition.longTouch();";
            mScrolling = true;
            mLongClickStarted = true;
            PLANotesView.this.loadUrl( script );
        }
        return true;
    }

    /**
     * The fragment must implement `EditionListener`, or a `ClassCastException` naming it is
     * thrown. It is also kept to host the progress dialog.
     */
    public void setContainerFragment(Fragment container) {
        try {
            mEditionListener = (EditionListener) container;
            containerFragment = container;
        } catch (ClassCastException e) {
            throw new ClassCastException(container.toString()
                    + " must implement EditionListener");
        }
    }

    /**
     * The fragment must implement `PlaNotesEditorListener`; `lastEditedContentReceived` forwards
     * page content to it.
     */
    public void setPlaNotesEditorListener(Fragment container) {
        try {
            mPlaNotesEditorListener = (PlaNotesEditorListener) container;
        } catch (ClassCastException e) {
            throw new ClassCastException(container.toString()
                    + " must implement HighlightListener");
        }
    }

    /**
     * The fragment must implement `ScriptureReferenceRequestListener` and is then asked to open
     * references in `openPlabScriptureReference`.
     */
    public void setPlaScriptureReferenceRequestsListener(Fragment container)
    {
        try
        {
            mScriptureReferenceRequestListener = (ScriptureReferenceRequestListener) container;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(container.toString() + " must implement ScriptureReferenceRequestListener");
        }
    }
    /**
     * Inits configuration for this WebView
     */
    protected void setup(Context context) {

        new ScaleGestureDetector(context, this);
        // With nested scrolling off, the helper's start and dispatch calls in `onTouch` and
        // `onScrollChanged` do nothing until someone enables it.
        PLANotesView.this.setNestedScrollingEnabled( false );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Makes the WebView render the whole document instead of only the visible part, at
            // some cost in memory and drawing speed.
            enableSlowWholeDocumentDraw();
        }

        mContext = context;
        // This view handles its own long clicks and touches; `onTouch` runs before the WebView's
        // own touch handling.
        setOnLongClickListener(this);
        setOnTouchListener( this );
        // JavaScript is required, because every command and reply between this class and the page
        // goes through `javascript:` URLs and the bridge.
        getSettings().setJavaScriptEnabled( true );
        getSettings().setUseWideViewPort( false );
        getSettings().setLoadWithOverviewMode( true );
        getSettings().setJavaScriptCanOpenWindowsAutomatically( true );

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Mixed mode is disabled by default for security reasons. This enables it.
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // The bridge is exposed under the name it reports itself, and a page can see it only after
        // the next page load, so this must run before content is loaded.
        mNotesEditionJsInterface = new NotesViewJavaInterface( mContext, this );
        addJavascriptInterface( mNotesEditionJsInterface,
                mNotesEditionJsInterface.getInterfaceName() );


        // The handle layer and the toolbar are built once and reused each time selection mode
        // starts.
        createSelectionLayer(context);
        createStyleOptionsToolbar( context );
        Region emptyReg = new Region();
        emptyReg.setEmpty();
        mLastSelectedRegion = emptyReg;
    }

    protected void createSelectionLayer(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Inflated without a parent; `addView` gives it default layout params, which the start
        // handler then resizes.
        mSelectionDragLayer  = (DragLayer) inflater.inflate( R.layout.selection_drag_layer, null );

        // The controller runs handle drags, calls back this view's drag listener methods and drops
        // onto the same layer.
        mDragController = new DragController( context );
        mDragController.setDragListener( this );
        mDragController.addDropTarget( mSelectionDragLayer );
        mSelectionDragLayer.setDragController( mDragController );

        mStartSelectionHandle = (ImageView) mSelectionDragLayer.findViewById( R.id.startHandle );
        mStartSelectionHandle.setTag( SELECTION_START_HANDLE );

        mEndSelectionHandle = (ImageView) mSelectionDragLayer.findViewById( R.id.endHandle );
        mEndSelectionHandle.setTag( SELECTION_END_HANDLE );

        // On ACTION_DOWN it starts the drag and records which handle was pressed, before any move
        // reaches `onDragging`. Returning true on down keeps the rest of the gesture on the
        // handle.
        View.OnTouchListener selListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch( View view, MotionEvent event ) {
                boolean res = false;
                if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
                    res = startDrag( view );
                    PLANotesView.this.mLastTouchedSelectionHandle = (Integer) view.getTag(); 
                }
                return res;
            }
        };
        mStartSelectionHandle.setOnTouchListener( selListener );
        mEndSelectionHandle.setOnTouchListener( selListener );
    }

    /**
     * Every touchable view inside `styleNoteButtonsLayout` gets `styleButtonListener`, which picks
     * the style by view id.
     */
    private void createStyleOptionsToolbar(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        scrollToolbarContainer  = (LinearLayout) inflater.inflate( R.layout.planotes_context_style_menu, null );
        LinearLayout styleNoteButtonsLayout = (LinearLayout) scrollToolbarContainer.findViewById(R.id.styleNoteButtonsLayout );
        for ( View child : styleNoteButtonsLayout.getTouchables() ) {
            child.setOnClickListener( styleButtonListener );
        }
    }

    /**
     * Toggles the toolbar: it is hidden if attached and shown otherwise.
     */
    public void showOrHideEditionToolbar() {
         if (scrollToolbarContainer != null) {
             if (scrollToolbarContainer.getParent() == null) {
                 showStyleOptionsToolbarHandler.sendEmptyMessage(0);
             } else {
                 hideStyleOptionsToolbarHandler.sendEmptyMessage(0);
             }
         }
    }

    /**
     * Needs either a non-empty selection or clipboard content with HTML or plain text; otherwise
     * it returns with nothing changed. It hides the soft keyboard, attaches the handles, shows the
     * style toolbar only for a real selection, starts the action mode and tells the listener.
     */
    public void startSelectionMode() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService( Context.CLIPBOARD_SERVICE );
        boolean canPaste = clipboard.hasPrimaryClip() &&
                ( clipboard.getPrimaryClipDescription().hasMimeType( ClipDescription.MIMETYPE_TEXT_HTML ) ||
                  clipboard.getPrimaryClipDescription().hasMimeType( ClipDescription.MIMETYPE_TEXT_PLAIN ) );
        // without pasteable content, selection mode needs a non-empty selection
        if ( !canPaste && ( mSelectionBounds == null || mSelectionBounds.left == mSelectionBounds.right ) ) {
            return;
        }

        InputMethodManager imm = (InputMethodManager)getContext().getSystemService( 
            Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);

        // The handler ignores an empty selection, so a paste-only start shows just the action
        // mode.
        startSelectionModeHandler.sendEmptyMessage( 0 );

        if ( mSelectionBounds != null && mSelectionBounds.left != mSelectionBounds.right ) {
            showStyleOptionsToolbarHandler.sendEmptyMessage( 0 );
        }

        // The callback argument is ignored by the override below, which always uses
        // `HighlightActionModeCallBack`.
        startActionMode( null );
        isInSelMode = true;
        mEditionListener.onSelectionModeActivated( true );
    }

    /**
     * When `clearSelection` is false, the page keeps its selection. The toolbar, action mode and
     * flag are reset in both cases.
     */
    public void endSelectionMode( boolean clearSelection ) {
        if ( clearSelection ) {
            endSelectionModeHandler.sendEmptyMessage( 0 );
        } else {
            endSelectionModeWithoutClearingHandler.sendEmptyMessage( 0 );
        }
        hideStyleOptionsToolbarHandler.sendEmptyMessage(0);
        endActionMode();
        isInSelMode = false;
        mEditionListener.onSelectionModeActivated( false );
    }

    private void drawSelectionHandles() {
        drawSelectionHandlesHandler.sendEmptyMessage(0);
    }

    public boolean isInSelectionMode() {
        return isInSelMode;
    }

    public boolean isDragging() {
        return mDragging;
    }

    /**
     * Both handles are dimmed while dragging, and the app-wide drag flag is set; `onDragEnd`
     * restores both.
     */
    private boolean startDrag( View view ) {
        mDragging = true;
        PlandroidApp.setDragingHighlightMark( true );

        mDragController.startDrag( view, mSelectionDragLayer, view, 0 );

        if (mStartSelectionHandle != null && mEndSelectionHandle != null) {
            mStartSelectionHandle.setAlpha(0.5f);
            mEndSelectionHandle.setAlpha(0.5f);
        }

        return true;
    }

    @Override
    public void onDragStart (DragSource source, Object info, int dragAction) {
    }

    /**
     * Turns handle layout positions into page coordinates: it subtracts the scroll offset and
     * divides by `getScale()`, because the density cancels as in `onTouch`. The start handle uses
     * its right edge. For example, x 252 + width 48 − scroll 0 = 300 px, which is 150 at scale 2.
     */
    @Override
    public void onDragging (DragSource source, float x, float y) {
        MyAbsoluteLayout.LayoutParams ssParams = (MyAbsoluteLayout.LayoutParams) mStartSelectionHandle.getLayoutParams();
        MyAbsoluteLayout.LayoutParams seParams = (MyAbsoluteLayout.LayoutParams) mEndSelectionHandle.getLayoutParams();

        float factor = getDensityIndependentValue( getScale(), mContext );

        float startXInCssPx = ssParams.x + mStartSelectionHandle.getWidth() - getScrollX() ;
        float startYInCssPx = ssParams.y - getScrollY();

        float endXInCssPx = seParams.x - getScrollX();
        float endYInCssPx = seParams.y - getScrollY();

        float startXDps = getDensityIndependentValue( startXInCssPx, mContext ) / factor;
        float startYDps = getDensityIndependentValue( startYInCssPx, mContext ) / factor;

        float endXDps = getDensityIndependentValue( endXInCssPx, mContext ) / factor;
        float endYDps = getDensityIndependentValue( endYInCssPx, mContext ) / factor;

        // Only the touched handle's position is sent, and only if both of its coordinates are
        // positive, that is, inside the visible area.
        if (mLastTouchedSelectionHandle == SELECTION_START_HANDLE && startXDps > 0 && startYDps > 0) {
            PLANotesView.this.loadUrl( String.format(Locale.US, "javascript:planotes.edition.setStartPos(%f, %f);", startXDps , startYDps ));
        }

        if (mLastTouchedSelectionHandle == SELECTION_END_HANDLE && endXDps > 0 && endYDps > 0) {
            PLANotesView.this.loadUrl(String.format(Locale.US, "javascript: planotes.edition.setEndPos(%f, %f);",
                    endXDps , endYDps ));
        }
    }

    /**
     * Sends the final position of the dragged handle once more with the same conversion as
     * `onDragging`, then restores opacity and clears the drag flags.
     */
    @Override
    public void onDragEnd () {
        if (mStartSelectionHandle != null && mEndSelectionHandle != null) {
            mStartSelectionHandle.setAlpha( 1.0f );
            mEndSelectionHandle.setAlpha( 1.0f );

            MyAbsoluteLayout.LayoutParams ssParams = (MyAbsoluteLayout.LayoutParams) mStartSelectionHandle.getLayoutParams();
            MyAbsoluteLayout.LayoutParams seParams = (MyAbsoluteLayout.LayoutParams) mEndSelectionHandle.getLayoutParams();

            float factor = getDensityIndependentValue( getScale(), mContext );

            float startXInCssPx = ssParams.x + mStartSelectionHandle.getWidth() - getScrollX();
            float startYInCssPx = ssParams.y - getScrollY();

            float endXInCssPx = seParams.x - getScrollX();
            float endYInCssPx = seParams.y - getScrollY();

            float startXDps = getDensityIndependentValue( startXInCssPx, mContext ) / factor;
            float startYDps = getDensityIndependentValue( startYInCssPx, mContext ) / factor;

            float endXDps = getDensityIndependentValue( endXInCssPx, mContext ) / factor;
            float endYDps = getDensityIndependentValue( endYInCssPx, mContext ) / factor;
            if ( mLastTouchedSelectionHandle == SELECTION_START_HANDLE && startXDps > 0 && startYDps > 0 ) {
                PLANotesView.this.loadUrl( String.format( Locale.US, "javascript:planotes.edition.setStartPos(%f, %f);", startXDps, startYDps ) );
            }

            if ( mLastTouchedSelectionHandle == SELECTION_END_HANDLE && endXDps > 0 && endYDps > 0 ) {
                PLANotesView.this.loadUrl( String.format( Locale.US, "javascript: planotes.edition.setEndPos(%f, %f);",
                        endXDps, endYDps ) );
            }
            mDragging = false;
            PlandroidApp.setDragingHighlightMark( false );
        }
    }

    @Override
    public void tsjiJSError( String error ) {
        PlaLogger.appendLog( TAG + " - Javascript Error", "<p class='exceptionMsg'>", error );
    }

    @Override
    public void tsjiJSDebug( String debug ) {
        PlaLogger.appendLog( TAG + " - Javascript Debug", "<p class='debugMsg'>", debug );
    }

    @Override
    public void tsjiStartSelectionMode() {
        startSelectionMode();
    }

    /**
     * A page request to end selection also clears the page selection.
     */
    @Override
    public void tsjiEndSelectionMode() {
        endSelectionMode( true );
    }

    /**
     * Null, empty and the literal string "undefined" are ignored, so a missing range from the page
     * never replaces the stored one. The text is kept even when highlighting is disabled.
     */
    @Override
    public void tsjiSelectionChanged( String selectedRange, String selectedText, String boundsRectJson, String menuBoundsJson, String applierTypes ) {
        if ( selectedRange != null && !"".equals( selectedRange ) && !"undefined".equals(selectedRange) ) {
            mSelectedText  = selectedText;
            if ( !disableHighlighting ) {
                handleSelection( selectedRange, boundsRectJson );
            }
        }
    }
    
    @Override
    public void tsjiSetContentWidth( float width ) {
        mContentWidth = (int) getDensityDependentValue( width, mContext );
    }

    /**
     * Parses the page rectangle and converts it to view pixels. Multiplying by density and then by
     * scale/density leaves value × `getScale()`, so left 150 at scale 2 gives 300. `savedHeight`
     * marks the bounds as valid for the current height. A missing key or bad JSON is logged and
     * leaves the state unchanged; nothing happens in edit mode.
     */
    protected void handleSelection( String selectedRange, String boundsRectJson ) {
        if ( !isInEditMode() ) {
            try {
                JSONObject rectParts = new JSONObject(boundsRectJson);

                float factor = getDensityIndependentValue( getScale(), mContext );
                Rect bounds = new Rect();
                bounds.left = (int) ( getDensityDependentValue( rectParts.getInt( "left" ), this.getContext() ) * factor);
                bounds.top = (int) ( getDensityDependentValue( rectParts.getInt( "top" ), this.getContext() ) * factor);
                bounds.right = (int) ( getDensityDependentValue( rectParts.getInt( "right" ), this.getContext() ) * factor);
                bounds.bottom = (int) ( getDensityDependentValue( rectParts.getInt( "bottom" ), this.getContext() ) * factor);
                
                mSelectionBounds = bounds;

                savedHeight = getHeight();

                mSelectedRange = selectedRange;

                if ( !isInSelectionMode() ) {
                    startSelectionMode();
                }
                drawSelectionHandles();
            } catch ( JSONException e ) {
                PlaLogger.appendLog( TAG + " - handleSelection", "<p class='exceptionMsg'>", e.toString() );
            }
        }
    }

    /**
     * Same conversion as `handleSelection`, with 25 page pixels of margin above and below. For
     * example, top 100 and bottom 120 at scale 2 give 150 and 290. It returns null in edit mode or
     * on bad JSON.
     */
    protected Rect getHighlightsContextMenuBounds( String boundsRectJson ) {
        if ( !isInEditMode() ) {
            JSONObject rectParts;
            try {
                rectParts = new JSONObject(boundsRectJson);

                float factor = getDensityIndependentValue( getScale(), mContext );
                Rect displayRect = new Rect();
                displayRect.left = (int) ( getDensityDependentValue( rectParts.getInt( "left" ), this.getContext() ) * factor);
                displayRect.top = (int) ( getDensityDependentValue( rectParts.getInt( "top" ) - 25, this.getContext() ) * factor);
                displayRect.right = (int) ( getDensityDependentValue( rectParts.getInt( "right" ), this.getContext() ) * factor);
                displayRect.bottom = (int) ( getDensityDependentValue( rectParts.getInt( "bottom" ) + 25, this.getContext() ) * factor);

                PlaLogger.appendLog( TAG + " - getHighlightsContextMenuBounds", "<p class='debugMsg'>", "returned displayRect: left: " + displayRect.left + "top: " + displayRect.top + "right: " + displayRect.right + "bottom: " + displayRect.bottom );
                return displayRect;
            } catch ( JSONException e ) {
                PlaLogger.appendLog( TAG + " - getHighlightsContextMenuBounds", "<p class='exceptionMsg'>", e.toString() );
            }
        }
        return null;
    }


    /**
     * Converts dp to device pixels as value × densityDpi/160, so 480 dpi multiplies by 3. The
     * default display's metrics are read again on each call.
     */
    public float getDensityDependentValue( float inDpsValue, Context context ) {
        WindowManager wm = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
        return inDpsValue * ( metrics.densityDpi / 160f );
    }

    /**
     * Inverse of `getDensityDependentValue`: value ÷ (densityDpi/160).
     */
    public float getDensityIndependentValue( float inDpValue, Context context ) {
        WindowManager wm = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
        return inDpValue / ( metrics.densityDpi / 160f );
    }

    /**
     * Deletes stored notes of the section whose highlight id is absent from the parsed list.
     * Membership uses `indexOf` on a probe that carries only the id, so `RangyHighlight` equality
     * must match on id for notes to be kept. Nothing is removed when either list is empty or null.
     */
    private void updateUserNotesFromSerializedHighlights( int idSection, String highlights ) {
        ArrayList<EpubNote> epubNotes = DataIO.getAllEpubNotesRelatedToHighlight( idSection );
        ArrayList<RangyHighlight> rangyNotes = RangyHighlight.getNoteHighlights( highlights );

        if ( epubNotes != null && !epubNotes.isEmpty() ) {
            if ( !rangyNotes.isEmpty() ) {
                for ( EpubNote note : epubNotes ) {
                    String id = String.valueOf( note.getRangyHighlightId() );
                    RangyHighlight iR = new RangyHighlight();
                    iR.setId( id );
                    if ( rangyNotes.indexOf( iR ) < 0 ) {
                        DataIO.removeEpubNote( note );
                    }
                }
            }
        }
    }

    /**
     * The serialized highlights are split on `|`, and element 0 is skipped. Each entry is split on
     * `$` and needs more than three parts: start, end, id and so on. The section is "start:end".
     * An exact match gives {id, 0}. A match on start only, with the entry extending past the end,
     * gives {id, 1, start, entryEnd}. A match on end only, with the entry starting earlier, gives
     * {id, 1, entryStart, end}. The first hit wins, and anything else returns {0, 0}.
     */
    private int[] getHighlightIdFromSerializedHighlights(String highlights, String highlightedSection) {
        String[] highlightsData = highlights.split( "[|]" );
        String[] bookmarkElements = highlightedSection.split( "[:]" );

        try {
            if ( bookmarkElements.length == 2 ) {
                String bookMarkStart = bookmarkElements[0];
                String bookMarkStop = bookmarkElements[1];

                for ( int highlightIndex = 1; highlightIndex < highlightsData.length; highlightIndex++ ) {
                    String[] highlightData = highlightsData[ highlightIndex ].split( "[$]" );

                    if ( highlightData.length > 3 ) {
                        String start = highlightData[0];
                        String end = highlightData[1];

                        if ( bookMarkStart.equals( start ) && bookMarkStop.equals( end ) ) {
                            int[] res = {Integer.parseInt( highlightData[2] ), 0};
                            return res; 
                        } else {
                            // Example: section "10:20" and entry "10$25$7$x" give {7, 1, 10, 25}.
                            // If the entry ended at 15 instead, this entry would give no result
                            // and the loop would continue.
                            if ( bookMarkStart.equals( start ) ) {
                                int bookStart  = Integer.parseInt( bookMarkStart );
                                int bookEnd  = Integer.parseInt( bookMarkStop );

                                int noteEnd  = Integer.parseInt( end );

                                if ( bookEnd < noteEnd ) {
                                    int[] res = {Integer.parseInt( highlightData[ 2 ] ), 1, bookStart, noteEnd};
                                    return res;
                                }
                            } else {
                                if ( bookMarkStop.equals( end ) ) {
                                    int bookEnd  = Integer.parseInt( bookMarkStop );
                                    int bookStart  = Integer.parseInt( bookMarkStart );

                                    int noteStart  = Integer.parseInt( start );

                                    if ( bookStart > noteStart ) {
                                        int[] res = {Integer.parseInt( highlightData[2] ), 1, noteStart, bookEnd};
                                        return res;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                PlaLogger.appendLog( TAG + " - getHighlightIdFromSerializedHighlights", "<p class='warningMsg'>", "Bookmark offset passed were wrong: " + highlightedSection );
            }
        } catch (Exception e) {
            PlaLogger.appendLog( TAG + " - getHighlightIdFromSerializedHighlights", "<p class='exceptionMsg'>", "Bookmark offset exception: " + e.toString() );
        }

        int[] fallback = {0, 0};
        return fallback;
    }

    public float getPercentProgression() {
        return percentProgression;
    }

    public void setPercentProgression(float pPercentProgression) {
        this.percentProgression = pPercentProgression;
    }

    public float getmCurrentScale() {
        return mCurrentScale;
    }

    public void setmCurrentScale(float mCurrentScale) {
        this.mCurrentScale = mCurrentScale;
    }

    /**
     * The selected text is used both as the clip label and as its content; a null selection leaves
     * the clipboard unchanged.
     */
    private void copyCurrentSelectedTextToClipboard() {
        if (mSelectedText != null) {
            android.content.ClipboardManager clipboard =
                    (android.content.ClipboardManager) PlandroidApp.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(mSelectedText, mSelectedText);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * The range id is sent as a quoted JavaScript string; a null or empty id sends nothing.
     */
    private void deleteHighlight(String idText) {
        if ( idText != null && !"".equals( idText ) ) {
            String script = "javascript:planotes.edition.removePersistentEdition(" + JSONObject.quote( idText ) + ");";
            PLANotesView.this.loadUrl( script );
        }
    }

    /**
     * The id only decides whether the call is made; the script takes no argument, so the page
     * works on its own current selection.
     */
    private void removeStyling( String idText ) {
        if ( idText != null && !"".equals( idText ) ) {
            String script = "javascript:planotes.edition.removeStyling();";
            PLANotesView.this.loadUrl( script );
        }
    }

    /**
     * Builds the same script as `performStylingForSelectedRange`. The difference is in the
     * callers: `doHighlight` ends selection mode afterwards, while styling keeps it.
     */
    private void highlightSelectedRange( String idText, String styleText) {
        if ( idText != null && !"".equals( idText ) ) {
            String script = "javascript:";
            script += "planotes.edition.performPersistentEdition(" + JSONObject.quote( idText ) + ", ";
            script += JSONObject.quote( styleText );
            script += ");";
            PLANotesView.this.loadUrl( script );
        }
    }

    private void performStylingForSelectedRange(String idText, String styleText) {
        if ( idText != null && !"".equals( idText ) ) {
            String script = "javascript:";
            script += "planotes.edition.performPersistentEdition(" + JSONObject.quote( idText ) + ", ";
            script += JSONObject.quote( styleText );
            script += ");";
            PLANotesView.this.loadUrl( script );
        }
    }

    /**
     * `loadUrl` returns at once, so this method gets no content back itself.
     */
    public void requestLastEditedContent() {
        PLANotesView.this.loadUrl( "javascript:planotes.getPlaEditableContent();" );
    }

    public void onDismiss(){
    }

    /**
     * Creates the dialog once, only while the container fragment is set and attached, and shows an
     * existing hidden dialog again. With no fragment, nothing is shown.
     */
    @Override
    public void showWaitProgressBar() {
        if (mProgressDialog == null ) {
            if (containerFragment != null && !containerFragment.isDetached()) {
                mProgressDialog = ProgressDialog
                        .show(containerFragment.getActivity(), containerFragment.getString(R.string.app_name),
                                containerFragment.getString(R.string.wait_message));
            }
        } else {
            if ( !mProgressDialog.isShowing() ) {
                mProgressDialog.show();
            }
        }
    }

    @Override
    public void hideWaitProgressBar() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    public void setCurrentActivityToolbar(ActionBar actionBar) {
        toolbar = actionBar;
    }
    
    /**
     * The passed callback is ignored. A new mode is started for this view only when none is
     * active; otherwise the existing one is returned, so repeated calls do not stack menus.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        HighlightActionModeCallBack hlc = new HighlightActionModeCallBack();
        if (mActionMode == null)
        {
            mActionMode = startActionModeForChild( PLANotesView.this, hlc );
        }
        return mActionMode;
    }
    
    /**
     * Finishes the mode and makes the action bar visible again if one was given through
     * `setCurrentActivityToolbar`.
     */
    private void endActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
        if(toolbar != null){
            toolbar.show();
        }
    }
    
    /**
     * Applies the colour to the stored range and then ends selection mode, clearing the page
     * selection.
     */
    @Override
    public void doHighlight(String hex) {
        highlightSelectedRange(mSelectedRange, hex);
        endSelectionMode( true );
    }
    
    public void doStylingForCurrentSelection(String style) {
        performStylingForSelectedRange(mSelectedRange, style);
    }

    public class HighlightActionModeCallBack implements ActionMode.Callback {

        HighlightsActionProvider                    mHighlightsActionProvider;

        /**
         * Delete and copy finish the mode and end selection mode with clearing. Clear-styling and
         * paste only finish the mode. The colour items end selection through `doHighlight`. The
         * style item toggles the toolbar and keeps the mode open. Exceptions are logged and
         * reported as not handled.
         */
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
        {
            try
            {
                // Handle item presses.
                switch (item.getItemId())
                {
                    case R.id.highlight_delete:
                        PLANotesView.this.deleteHighlight( PLANotesView.this.mSelectedRange );
                        mode.finish();
                        PLANotesView.this.endSelectionMode(true);
                        return true;
                    case R.id.highlight_copy:
                        PLANotesView.this.copyCurrentSelectedTextToClipboard();
                        mode.finish();
                        PLANotesView.this.endSelectionMode(true);
                        return true;
                    case R.id.clear_styling:
                        PLANotesView.this.removeStyling( PLANotesView.this.mSelectedRange );
                        mode.finish();
                        return true;
                    case R.id.item_paste:
                        pasteCurrentTextFromClipboard();
                        mode.finish();
                        return true;
                    case R.id.hl_blue:
                        PLANotesView.this.doHighlight( hlBlue );
                        mode.finish();
                        return true;
                    case R.id.hl_fucsia:
                        PLANotesView.this.doHighlight( hlFucsia );
                        mode.finish();
                        return true;
                    case R.id.hl_green:
                        PLANotesView.this.doHighlight( hlGreen );
                        mode.finish();
                        return true;
                    case R.id.hl_orange:
                        PLANotesView.this.doHighlight( hlOrange );
                        mode.finish();
                        return true;
                    case R.id.hl_yellow:
                        PLANotesView.this.doHighlight( hlYellow );
                        mode.finish();
                        return true;
                    case R.id.edit_note_style:
                        showOrHideEditionToolbar();
                        return true;
                    default:
                        break;
                }
            } catch (Exception e) {
                PlaLogger.appendLog( TAG , e );
            }

            return false;
        }

        /**
         * Uses the first item of the primary clip, which must exist, as the paste item is shown
         * only then. From Jelly Bean on, where `getHtmlText` exists, HTML is preferred and plain
         * text is the fallback; an item with neither is logged.
         */
        private void pasteCurrentTextFromClipboard() {
            ClipboardManager clipboard = (ClipboardManager) PlandroidApp.getContext().getSystemService( Context.CLIPBOARD_SERVICE );
            android.content.ClipData clip = clipboard.getPrimaryClip();
            android.content.ClipData.Item item = clip.getItemAt(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                String htmlText = item.getHtmlText();
                if (htmlText != null) {
                    insertHtmlFromClipboard( htmlText );
                } else {
                    CharSequence txt = item.getText();
                    if ( txt == null )
                    {
                        PlaLogger.appendLog( TAG, "<p class='warningMsg'>", "Clipboard contains an invalid data type" );
                    }
                    else
                    {
                        insertTextFromClipboard( txt.toString() );
                    }
                }
            } else {
                CharSequence txt = item.getText();
                if ( txt == null )
                {
                    PlaLogger.appendLog( TAG, "<p class='warningMsg'>", "Clipboard contains an invalid data type" );
                }
                else
                {
                    insertTextFromClipboard( txt.toString() );
                }
            }
        }

        private void insertTextFromClipboard(String aText) {
            if ( aText != null && !"".equals( aText ) ) {
                // quoted as a JS string literal so clipboard content cannot break out of it
                String script = "javascript:planotes.edition.insertTextFromClipboard(" + JSONObject.quote( aText ) + ");";
                PLANotesView.this.loadUrl( script );
            }
        }

        private void insertHtmlFromClipboard( String htmlText ) {
            if ( htmlText != null && !"".equals( htmlText ) ) {
                // quoted as a JS string literal so clipboard content cannot break out of it
                String script = "javascript:planotes.edition.insertHtmlFromClipboard(" + JSONObject.quote( htmlText ) + ");";
                PLANotesView.this.loadUrl( script );
            }
        }

        /**
         * Paste is shown only for plain-text or HTML clips, and copy, highlight, clear-styling and
         * style only for a non-empty selection. Returning true lets the mode start.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate the menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate( R.menu.planotes_context_menu, menu );

            mPasteItem = menu.findItem( R.id.item_paste );
            MenuItem copy = menu.findItem( R.id.highlight_copy );
            MenuItem highlight = menu.findItem( R.id.highlight_hl );
            MenuItem style = menu.findItem( R.id.edit_note_style );
            MenuItem clearStyling = menu.findItem( R.id.clear_styling );

            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getContext().getSystemService( Context.CLIPBOARD_SERVICE );
            if ( !clipboard.hasPrimaryClip() ) {
                mPasteItem.setVisible( false );
            } else if ( clipboard.getPrimaryClipDescription().hasMimeType( ClipDescription.MIMETYPE_TEXT_PLAIN ) ||
                    clipboard.getPrimaryClipDescription().hasMimeType( ClipDescription.MIMETYPE_TEXT_HTML ) ) {
                mPasteItem.setVisible( true );
            } else {
                mPasteItem.setVisible( false );
            }

            if ( mSelectionBounds != null && mSelectionBounds.left != mSelectionBounds.right ) {
                copy.setVisible( true );
                highlight.setVisible( true );
                clearStyling.setVisible( true );
                style.setVisible( true );
            } else {
                copy.setVisible( false );
                highlight.setVisible( false );
                clearStyling.setVisible( false );
                style.setVisible( false );
            }

            return true;
        }

        /**
         * Returning false tells the framework the menu was not changed.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

    }

    /**
     * Maps each toolbar button id to its style key and applies it to `mSelectedRange` without
     * leaving selection mode; unknown ids are ignored.
     */
    private final View.OnClickListener styleButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            switch ( view.getId() ) {
                case R.id.btnBold:
                    doStylingForCurrentSelection( fontBold );
                    break;
                case R.id.btnItalic:
                    doStylingForCurrentSelection( fontItalic );
                    break;
                case R.id.btnUnderline:
                    doStylingForCurrentSelection( fontUnderlined );
                    break;
                case R.id.btnFontYellow:
                    doStylingForCurrentSelection( fontYellow );
                    break;
                case R.id.btnFontBleu:
                    doStylingForCurrentSelection( fontBlue );
                    break;
                case R.id.btnFontGreen:
                    doStylingForCurrentSelection( fontGreen );
                    break;
                case R.id.btnFontRed:
                    doStylingForCurrentSelection( fontRed );
                    break;
                case R.id.btnAlignLeft:
                    doStylingForCurrentSelection(fontAlignedLeft);
                    break;
                case R.id.btnJustify:
                    doStylingForCurrentSelection( fontJustified );
                    break;
                case R.id.btnUli:
                    doStylingForCurrentSelection( addUli );
                    break;
                case R.id.btnOli:
                    doStylingForCurrentSelection( addOli );
                    break;

                default:
                    break;
            }
        }

    };

    @Override
    public void openPlabScriptureReference( String ref, String refType )
    {
        // The reference must split on `#` into exactly six parts, and the sixth is parsed as the
        // id. For example, "a#b#c#d#e#42" requests 42. A non-numeric id is logged, stays −1 and
        // requests nothing.
        String[] refElements = ref.split("#");
        if ( refElements.length == 6 )
        {
            String sId = refElements[ 5 ];
            int id = -1;
            try
            {
                 id = Integer.parseInt( sId );
            }
            catch ( NumberFormatException e )
            {
                PlaLogger.appendLog( TAG, e );
            }
            
            if ( mScriptureReferenceRequestListener != null && id > -1)
            {
                mScriptureReferenceRequestListener.onScriptureRequested( id );
            }
        }
    }

    // Nested Scroll implements
    @Override
    public boolean isNestedScrollingEnabled() {
        // Every `NestedScrollingChild` method delegates to the helper, which tracks the enabled
        // flag and the current nested-scrolling parent.
        return mNestedScrollingChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        mNestedScrollingChildHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return mNestedScrollingChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        mNestedScrollingChildHelper.stopNestedScroll();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return mNestedScrollingChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return mNestedScrollingChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return mNestedScrollingChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return mNestedScrollingChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Lets the helper stop any nested scroll still running when the view leaves the window.
        mNestedScrollingChildHelper.onDetachedFromWindow();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return mNestedScrollingChildHelper.hasNestedScrollingParent();
    }

    @Override
    protected void onScrollChanged( int l, int t, int oldl, int oldt ) {
        // It has to pay attention to the scrolling which carried out by User.
        super.onScrollChanged(l, t, oldl, oldt);
        
        // `dy` is how far the WebView actually scrolled, and `deltaY - dy` hands the leftover
        // finger movement to the parent. For example, a move of 30 with 20 scrolled passes 10 as
        // unconsumed. The parent's shift is applied to the last Y, the event copy and the running
        // offset.
        if ( isNestedScrollingEnabled() ) {
            int dy = t - oldt;
            if ( dispatchNestedScroll( 0, dy, 0, deltaY - dy, mScrollOffset ) ) {
                mLastMotionY -= mScrollOffset[1];
                vtev.offsetLocation( 0, mScrollOffset[1] );
                mNestedYOffset += mScrollOffset[1];
            }
        }
    }

    @Override
    public boolean onScaleBegin( ScaleGestureDetector detector ) {
        // A pinch ends any nested scroll so that the parent does not move while zooming.
        stopNestedScroll();
        return true;
    }

    @Override
    public boolean onScale( ScaleGestureDetector detector ) {
        // Returning false makes the detector keep measuring the scale from the same starting span.
        return false;
    }

    @Override
    public void onScaleEnd( ScaleGestureDetector detector ) {

    }

    @Override
    public void lastEditedContentReceived( String tsjiLastEditedContent )
    {
            // `setPlaNotesEditorListener` must have been called first, because the listener is
            // used without a check.
            this.mPlaNotesEditorListener.lastEditedContentReceived( tsjiLastEditedContent );
    }

    /**
     * Handles the reply to `getJsonHandleBounds` with the same conversion as `handleSelection`.
     * Setting `savedHeight` to the current height lets the next draw place the handles instead of
     * asking the page again. The start handler then resizes the layer and redraws.
     */
    @Override
    public void selectionHandleBoundsChanged( String boundsRectJson ) {
        try {
            JSONObject rectParts = new JSONObject(boundsRectJson);

            float factor = getDensityIndependentValue( getScale(), mContext );
            Rect bounds = new Rect();
            bounds.left = (int) ( getDensityDependentValue( rectParts.getInt( "left" ), this.getContext() ) * factor);
            bounds.top = (int) ( getDensityDependentValue( rectParts.getInt( "top" ), this.getContext() ) * factor);
            bounds.right = (int) ( getDensityDependentValue( rectParts.getInt( "right" ), this.getContext() ) * factor);
            bounds.bottom = (int) ( getDensityDependentValue( rectParts.getInt( "bottom" ), this.getContext() ) * factor);

            mSelectionBounds = bounds;
            savedHeight = getHeight();

            if ( !isInSelectionMode() ) {
                startSelectionMode();
            }

            startSelectionModeHandler.sendEmptyMessage( 0 );
        }
        catch ( JSONException e )
        {
            PlaLogger.appendLog( TAG + " - handleSelection", "<p class='exceptionMsg'>", e.toString() );
        }
    }

    /**
     * Called with true when selection mode starts and with false when it ends.
     */
    public interface EditionListener {
        void onSelectionModeActivated( boolean activated );
    }

    /**
     * Receives the note content the page returns, forwarded by `lastEditedContentReceived`.
     */
    public interface PlaNotesEditorListener {
        void lastEditedContentReceived( String tsjiLastEditedContent );
    }
}
