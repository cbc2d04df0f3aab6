/*
 * Gives the user a white drawing surface and passes the result to ImageEditingActivity.
 * DrawingView keeps a backing bitmap sized to the view and a live path. Touch events extend the
 * path, lifting the finger burns it into the bitmap, and onDraw paints the bitmap with the
 * unfinished stroke on top. Accepting hands ImageStorage.prepareForEditing's result to
 * ImageEditingActivity's static sourceBitmap, passes the drawing's width and height as extras and
 * finishes this screen. System-bar insets become margins on the root layout.
 */
package com.garvelix.pencilsketch.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.garvelix.pencilsketch.R;

import util.ImageStorage;

/**
 * A blank white canvas the user draws on with a finger. On accept the drawing goes to
 * ImageEditingActivity the way ImagePreprocessActivity hands over a picture.
 */
public class CanvasActivity extends AppCompatActivity {

    private DrawingView drawingView;

    private void setupInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.root_layout),
                (v, insets) -> applyMarginInsets(v, insets));
    }

    /**
     * Margins rather than padding move the whole root clear of the system bars; returning CONSUMED
     * stops the insets from reaching child views.
     */
    private static WindowInsetsCompat applyMarginInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)
                v.getLayoutParams();
        mlp.leftMargin = bars.left;
        mlp.bottomMargin = bars.bottom;
        mlp.rightMargin = bars.right;
        mlp.topMargin = bars.top;
        v.setLayoutParams(mlp);
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_canvas);
        setupInsets();
        drawingView = findViewById(R.id.drawing_view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the preprocess screen's menu, which supplies the accept action handled below.
        getMenuInflater().inflate(R.menu.menu_image_editing_preprocess, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_accept) {
            // The bitmap stays null until the view has been laid out; in that case accepting does
            // nothing but still consumes the click.
            Bitmap drawing = drawingView.bitmap;
            if (drawing != null) {
                ImageEditingActivity.sourceBitmap = ImageStorage.prepareForEditing(drawing);
                Intent intent = new Intent(this, ImageEditingActivity.class);
                // hd_width and hd_height carry the full drawing size, read from the bitmap before
                // preparation.
                intent.putExtra("hd_width", drawing.getWidth());
                intent.putExtra("hd_height", drawing.getHeight());
                startActivity(intent);
                // Finishing removes the canvas, so going back from the editor does not return to
                // it.
                finish();
            }
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the drawing in a white bitmap of its own size; each finger stroke is drawn into it as
     * a dark path.
     */
    public static class DrawingView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        /**
         * Holds every finished stroke. It is recreated blank on each size change, so a resize
         * drops what was drawn.
         */
        private Bitmap bitmap;
        private Canvas canvas;

        public DrawingView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setColor(Color.DKGRAY);
            paint.setStyle(Paint.Style.STROKE);
            // 8 dp converted to pixels, for example 24 px at density 3.
            paint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Every size change, including the first layout, replaces the bitmap with a new white
            // one of the view's size.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas viewCanvas) {
            // Finished strokes come from the bitmap, and the stroke in progress is painted over
            // them each frame until the finger lifts.
            viewCanvas.drawBitmap(bitmap, 0, 0, null);
            viewCanvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Events other than down, move and up, such as a cancel, fall to the default branch
            // and return false without a redraw.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    // On lift the path is drawn into the backing bitmap and reset, so only the
                    // current stroke is ever held as a path.
                    canvas.drawPath(path, paint);
                    path.reset();
                    break;
                default:
                    return false;
            }
            invalidate();
            return true;
        }
    }
}
