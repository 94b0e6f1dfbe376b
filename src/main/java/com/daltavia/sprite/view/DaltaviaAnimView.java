/*
 * Draws one frame at a time from a drawable holding a horizontal strip of equal-width frames,
 * sizing itself to a single frame plus padding. The strip, frame count and frame delay come from
 * styled attributes at construction; setDrawable installs the drawable, applies any pending alpha
 * and bounds it to the whole strip. onDraw shifts and clips the canvas so only currentFrame shows,
 * while the FrameHandler built in the constructor advances currentFrame and invalidates through
 * delayed messages. startAnimation and stopAnimation post or cancel those messages and share the
 * handler's running flag.
 */
package com.daltavia.sprite.view;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.daltavia.sprite.ThemeAttrs;
import com.daltavia.sprite.logging.Logger;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class DaltaviaAnimView extends View{
    private Drawable drawable;
    /**
     * Size of the whole strip, not of one frame; set to -1 when there is no drawable.
     */
    private int intrinsicWidth;
    private int intrinsicHeight;
    private int drawableResId;
    private Uri uri;
    private int alpha;
    /**
     * View alpha mapped to 0..256 by onSetAlpha, multiplied with alpha when the drawable's alpha
     * is applied.
     */
    private int alphaScale;
    private ColorFilter colorFilter;
    /**
     * Set once onSetAlpha changes the scale; until then applyColorAndAlpha leaves the drawable
     * untouched.
     */
    private boolean  alphaDirty;

    private FrameHandler handler;
    private AtomicBoolean started;
    /**
     * Zero-based index of the frame onDraw shows, advanced modulo frameCount by FrameHandler.
     */
    int currentFrame;
    int frameCount;
    /**
     * Milliseconds between frames, used as the handler's message delay.
     */
    int frameDelay;
    
    public DaltaviaAnimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DaltaviaAnimView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        drawableResId = 0;
        alpha = 255;
        alphaScale = 256;
        alphaDirty = false;
        drawable = null;
        handler = new FrameHandler(this);
        started = new AtomicBoolean();
        
        // Attribute index 0 is the strip drawable, 1 the frame count (default 1) and 2 the frame
        // delay in milliseconds (default 80).
        TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttrs.styleIds, defStyle, 0);
        Drawable d = a.getDrawable(0);
        if (d != null && drawable != d) {
            drawableResId = 0;
            uri = null;
            // Sizes from before the new drawable, so a layout pass is requested only when the
            // intrinsic size changed.
            int oldWidth = intrinsicWidth;
            int oldHeight = intrinsicHeight;
            setDrawable(d);
            if (oldWidth != intrinsicWidth || oldHeight != intrinsicHeight) {
                requestLayout();
            }
            invalidate();
        }

        frameCount = a.getInteger(1, 1);
        frameDelay = a.getInteger(2, 80);
        currentFrame = 0;
        started.set(false);
        // The TypedArray must be recycled after all reads, so this stays last.
        a.recycle();
    }

    private void setDrawable(Drawable d) {
        // Detach the old drawable so its invalidations and scheduled callbacks stop reaching this
        // view.
        if (drawable != null) {
            drawable.setCallback(null);
            unscheduleDrawable(drawable);
        }
        drawable = d;
        if (d != null) {
            // With this view as callback, the drawable's redraw requests arrive through
            // invalidateDrawable and are accepted by verifyDrawable.
            d.setCallback(this);
            if (d.isStateful()) {
                d.setState(getDrawableState());
            }
            intrinsicWidth = d.getIntrinsicWidth();
            intrinsicHeight = d.getIntrinsicHeight();
            applyColorAndAlpha();
            if (drawable != null) {
                // Bounds cover the whole strip; onDraw picks the visible frame by clipping, not by
                // resizing.
                drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
            }
        } else {
            intrinsicHeight = -1;
            intrinsicWidth = -1;
        }
    }

    private void applyColorAndAlpha() {
        if (drawable != null && alphaDirty) {
            // Mutating first keeps the filter and alpha from changing other drawables that share
            // the same state.
            drawable  = drawable.mutate();
            drawable.setColorFilter(colorFilter);
            // For example alpha 255 and alphaScale 256 give 255*256>>8 = 255; alphaScale 129 gives
            // 127.
            drawable.setAlpha(alpha * alphaScale >> 8);
        }
    }

    public final synchronized void startAnimation() {
        Logger.logInfoWithModule("DaltaviaAnimView", "--------------------startAnimation");
        // A second call while frames are running is ignored, so no duplicate message chain starts.
        if (handler.running)
            return;
        // Clearing both message kinds before posting 0 leaves exactly one chain queued.
        handler.removeMessages(1);
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
    }

    public final synchronized void stopAnimation() {
        handler.removeMessages(0);
        handler.removeMessages(1);
        // Clearing running also stops a message 1 that is handled later from rescheduling itself.
        handler.running = false;
    }

    @Override
    public void invalidateDrawable(Drawable dr) {
        if (dr == drawable) {
            invalidate();
        } else {
            super.invalidateDrawable(dr);
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (drawable != null) {
            drawable.setVisible(getVisibility() == View.VISIBLE, false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (drawable != null) {
            drawable.setVisible(false, false);
        }
    }

    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawable != null && intrinsicWidth != 0 && intrinsicHeight !=0) {
            int saveCount = canvas.getSaveCount();
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop());
            // Show only the current frame of the horizontal sprite strip
            int frameWidth = intrinsicWidth / frameCount;
            // With a 400-pixel strip and frameCount 4, frameWidth is 100; frame 2 starts at 200,
            // the canvas shifts left by 200 and the clip keeps 200..300, so that frame lands at
            // the content origin.
            int startWidth = currentFrame * frameWidth;
            canvas.translate(-startWidth, 0);
            canvas.clipRect(startWidth, 0, startWidth + frameWidth, intrinsicHeight);
            drawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = null;
        // Lazy load only when no drawable is set, trying the resource id first and then the uri.
        if (drawable == null) {
            Resources res = getResources();
            if (res != null) {
                if (drawableResId != 0) {
                    try {
                        d = res.getDrawable(drawableResId);
                    } catch (Exception e) {
                        Logger.logWarnWithModule("Daltavia Anim View", "Unable to find resource: " + drawableResId);
                        uri = null;
                    }
                    setDrawable(d);
                } else if (uri != null) {
                    String scheme = uri.getScheme();
                    // Content and file uris are opened through the ContentResolver; any other uri
                    // string is treated as a file path.
                    if (ContentResolver.SCHEME_CONTENT.equals(scheme) ||
                            ContentResolver.SCHEME_FILE.equals(scheme)) {
                        try {
                            InputStream istream = getContext().getContentResolver().openInputStream(uri);
                            d = Drawable.createFromStream(istream, null);
                        } catch (Exception e) {
                            Logger.logWarnWithModule("ImageView", "Unable to open content: " + uri);
                        }
                    } else {
                        d = Drawable.createFromPath(uri.toString());
                    }

                    if (d == null) {
                        System.out.println("resolveUri failed on bad bitmap uri: " + uri);
                        uri = null;
                    }
                    setDrawable(d);
                }
            }
        }

        int w;
        int h;
        if (drawable == null) {
            w = h = 0;
            intrinsicWidth = intrinsicHeight = -1;
        } else {
            // Measured content is one frame wide, the strip width divided by frameCount, at the
            // strip's full height.
            w = intrinsicWidth / frameCount;
            h = intrinsicHeight;
            // Clamping to 1 keeps a drawable with an unknown (-1) or zero size measurable.
            if (w <= 0) w = 1;
            if (h <= 0) h = 1;
        }

        int pleft = getPaddingLeft();
        int pright = getPaddingRight();
        int ptop = getPaddingTop();
        int pbottom = getPaddingBottom();
        // Padding is added to the frame size, the suggested minimum wins if larger, and
        // resolveSize applies the parent's constraint.
        int widthSize  = resolveSize(Math.max(w + (pleft + pright), getSuggestedMinimumWidth()), widthMeasureSpec);
        int heightSize = resolveSize(Math.max(h + (ptop + pbottom), getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected boolean onSetAlpha(int alpha) {
        boolean handled = true;

        if (getBackground() == null) {
            // Maps 0..255 onto 0..256: 255 becomes 256 and 128 becomes 129, so the later >>8 keeps
            // full opacity at 255.
            alpha += alpha >> 7;
            if (alphaScale != alpha) {
                alphaScale = alpha;
                alphaDirty = true;
                applyColorAndAlpha();
            }
        } else {
            // With a background, returning false lets the framework apply alpha to the whole view
            // instead.
            handled = false;
        }
        return handled;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (drawable != null) {
            drawable.setVisible(visibility == View.VISIBLE, false);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return drawable == who || super.verifyDrawable(who);
    }
    
}
