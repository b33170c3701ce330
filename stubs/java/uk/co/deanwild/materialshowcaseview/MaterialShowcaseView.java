/*
 * Stand-in for uk.co.deanwild.materialshowcaseview.MaterialShowcaseView (MaterialShowcaseView library).
 * The library is not served by any Maven registry, so the app builds against this.
 * A plain overlay over the activity: a mask with a hole (circle, or rectangle) over the target view
 * and the content text above or below it; a touch dismisses it when dismissOnTouch is set.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {

    private static final String PREFS_NAME = "material_showcaseview_prefs";
    private static final int SHAPE_PADDING = 10;

    private final TextView contentTextView;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private View target;
    private boolean dismissOnTouch = false;
    private boolean rectangleShape = false;
    private boolean renderOverNavigationBar = false;
    private long delay = 0;
    private Runnable onDismissed;

    MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);
        maskPaint.setColor(0xDD000000);
        contentTextView = new TextView(context);
        contentTextView.setTextColor(Color.WHITE);
        contentTextView.setTextSize(18);
        contentTextView.setPadding(48, 24, 48, 24);
        addView(contentTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dismissOnTouch) {
                    dismiss();
                }
            }
        });
    }

    void setConfig(ShowcaseConfig config) {
        delay = config.getDelay();
    }

    // Adds the overlay to the activity (over the navigation bar only when asked) and shows it after the delay
    void show(Activity activity, Runnable onDismissed) {
        this.onDismissed = onDismissed;
        ViewGroup parent = renderOverNavigationBar
                ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        setVisibility(INVISIBLE);
        parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(VISIBLE);
            }
        }, delay);
    }

    private void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
        onDismissed.run();
    }

    // The target's bounds in this overlay's coordinates
    private Rect targetBounds() {
        int[] own = new int[2];
        int[] at = new int[2];
        getLocationInWindow(own);
        target.getLocationInWindow(at);
        int left = at[0] - own[0];
        int top = at[1] - own[1];
        return new Rect(left, top, left + target.getWidth(), top + target.getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The text goes below a target in the upper half, above one in the lower half
        Rect bounds = targetBounds();
        int height = MeasureSpec.getSize(heightMeasureSpec);
        LayoutParams params = (LayoutParams) contentTextView.getLayoutParams();
        if (bounds.centerY() < height / 2) {
            params.gravity = Gravity.TOP;
            params.topMargin = bounds.bottom + SHAPE_PADDING;
            params.bottomMargin = 0;
        } else {
            params.gravity = Gravity.BOTTOM;
            params.topMargin = 0;
            params.bottomMargin = height - bounds.top + SHAPE_PADDING;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect bounds = targetBounds();
        maskPath.reset();
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (rectangleShape) {
            maskPath.addRect(bounds.left - SHAPE_PADDING, bounds.top - SHAPE_PADDING,
                    bounds.right + SHAPE_PADDING, bounds.bottom + SHAPE_PADDING, Path.Direction.CW);
        } else {
            maskPath.addCircle(bounds.exactCenterX(), bounds.exactCenterY(),
                    Math.max(bounds.width(), bounds.height()) / 2f + SHAPE_PADDING, Path.Direction.CW);
        }
        canvas.drawPath(maskPath, maskPaint);
        super.onDraw(canvas);
    }

    static boolean hasFired(Context context, String showcaseID) {
        return preferences(context).getBoolean("fired_" + showcaseID, false);
    }

    static void setFired(Context context, String showcaseID) {
        preferences(context).edit().putBoolean("fired_" + showcaseID, true).apply();
    }

    // Lets the showcase (or sequence) with this id show again
    public static void resetSingleUse(Context context, String showcaseID) {
        preferences(context).edit().remove("fired_" + showcaseID).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static class Builder {

        private final MaterialShowcaseView showcaseView;

        public Builder(Activity activity) {
            showcaseView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            showcaseView.target = target;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            showcaseView.contentTextView.setText(text);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            showcaseView.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder withRectangleShape() {
            showcaseView.rectangleShape = true;
            return this;
        }

        public Builder renderOverNavigationBar() {
            showcaseView.renderOverNavigationBar = true;
            return this;
        }

        public MaterialShowcaseView build() {
            return showcaseView;
        }
    }
}
