/*
 * Stand-in for SDL's surface view (SDLSurface), which is not served for this host. Its holder
 * gives the game a canvas over a frame buffer that the view then shows; the buffer takes the size
 * set through setFixedSize, else the view's. The surface is ready once the view has a size.
 */
package org.libsdl.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SDLSurface extends SurfaceView {
    public volatile boolean mIsSurfaceReady;
    /** The size the game renders at, as the activity last set it. */
    public static volatile int renderWidth, renderHeight;
    private final Holder holder = new Holder();

    public SDLSurface(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public static void setRenderSize(int width, int height) {
        renderWidth = width;
        renderHeight = height;
    }

    @Override
    public SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) return;
        holder.resize();
        if (!mIsSurfaceReady) {
            mIsSurfaceReady = true;
            for (SurfaceHolder.Callback c : holder.callbacks) c.surfaceCreated(holder);
        }
        Rect frame = holder.getSurfaceFrame();
        for (SurfaceHolder.Callback c : holder.callbacks) {
            c.surfaceChanged(holder, 0, frame.width(), frame.height());
        }
        ((SDLActivity) getContext()).onSurfaceReady();
    }

    @Override
    protected void onDetachedFromWindow() {
        mIsSurfaceReady = false;
        for (SurfaceHolder.Callback c : holder.callbacks) c.surfaceDestroyed(holder);
        super.onDetachedFromWindow();
    }

    /**
     * Frames appear because this draw copies the buffer, scaled to the view; a real SurfaceView
     * shows posted frames on its own surface and not through onDraw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (holder) {
            if (holder.buffer != null) {
                canvas.drawBitmap(holder.buffer, null, new Rect(0, 0, getWidth(), getHeight()), null);
            }
        }
    }

    private final class Holder implements SurfaceHolder {
        final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        // A valid Surface for the activity's checks; the frames themselves go to the buffer below.
        final Surface surface = android.media.ImageReader.newInstance(1, 1, android.graphics.PixelFormat.RGBA_8888, 1).getSurface();
        Bitmap buffer;
        int fixedWidth, fixedHeight;

        synchronized void resize() {
            int w = fixedWidth > 0 ? fixedWidth : getWidth(), h = fixedHeight > 0 ? fixedHeight : getHeight();
            if (w <= 0 || h <= 0 || buffer != null && buffer.getWidth() == w && buffer.getHeight() == h) return;
            buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }

        @Override public void addCallback(Callback callback) { callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        /**
         * Always false, where a real holder reports true while surfaceCreated callbacks run.
         */
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        /**
         * Ignored, while a real holder changes the surface's pixel format.
         */
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public void setSizeFromLayout() { setFixedSize(0, 0); }

        @Override
        public void setFixedSize(int width, int height) {
            fixedWidth = width;
            fixedHeight = height;
            resize();
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            if (!mIsSurfaceReady) return null;
            synchronized (this) {
                return buffer != null ? new Canvas(buffer) : null;
            }
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Only asks for a redraw, whereas a real SurfaceView posts the canvas's contents to
            // its surface.
            postInvalidate();
        }

        @Override
        public synchronized Rect getSurfaceFrame() {
            return buffer != null ? new Rect(0, 0, buffer.getWidth(), buffer.getHeight()) : new Rect();
        }

        @Override
        public Surface getSurface() {
            return mIsSurfaceReady ? surface : null;
        }
    }
}
