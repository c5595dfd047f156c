/*
 * An image view that shows a live MJPEG camera feed. Frames are decoded on a background thread and
 * handed to the main thread for display. init stores the camera settings and the connection, and
 * can show a still image from the app assets. Playback starts and stops as the view is shown,
 * hidden or detached. In direct mode frames are read from the camera's own connection. When that
 * host cannot be resolved or reached, the view switches to relayed mode: it asks the connection
 * manager to stream the camera URL and pipes the relayed packet data into the same frame reader.
 */
package pl.ixmevan.remote.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

import pl.ixmevan.dea.ByteArray;
import pl.ixmevan.dea.DEAManager;
import pl.ixmevan.dea.DEAPacketEvent;
import pl.ixmevan.dea.DEAProtocol;
import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.events.EventListener;
import pl.ixmevan.remote.CameraSettings;
import pl.ixmevan.remote.util.MjpegInputStream2;

public class MjpegView extends AppCompatImageView {
    /**
     * Message codes for the main-thread handler: a decoded frame to show, or a request to shut the
     * executor down.
     */
    public static final int SEND_IMAGE = 111;
    public static final int ERROR_IMAGE = 112;
    public static final int REFRESH_RATE = 200;
    protected final Logger log = Logger.getLogger(this.getClass().getName());
    private ScheduledFuture<?> future;
    /**
     * Volatile because the reader loop on an executor thread polls it while stopPlayback clears it
     * from another thread.
     */
    private volatile boolean isPlaying;
    private boolean isAttached;
    private CameraSettings camera;
    private MjpegInputStream2 mjpegInputStream;
    private ScheduledExecutorService executor;
    private int displayWidth;
    private int displayHeight;
    private boolean isFullscreen;
    private Canvas canvas;
    private Rect rect;
    private Bitmap tempBitmap;
    /**
     * Bound to the main looper, so every view update from the reader thread passes through here.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message message) {
            switch (message.what) {
                case SEND_IMAGE:
                    Bitmap bitmap = (Bitmap) message.obj;
                    if (!isFullscreen) {
                        MjpegView.this.setImageBitmap(bitmap);
                    } else {
                        MjpegView.this.canvas.drawBitmap(bitmap, null, MjpegView.this.rect, new Paint());
                        MjpegView.this.setImageDrawable(new BitmapDrawable(MjpegView.this.getResources(), tempBitmap));
                    }
                    break;
                // Shutting down stops further periodic reader runs from starting; a run already in
                // progress keeps going, and isPlaying and the stream are left as they are.
                case ERROR_IMAGE:
                    if (executor != null) {
                        executor.shutdown();
                    }
                    break;
            }
        }
    };

    private ConnectionManager remoteConnection;
    /**
     * Starts true. switchToNonDirect sets it to false, and nothing in this view sets it back.
     */
    public boolean isDirect = true;

    public MjpegView(Context context) {
        super(context);
    }

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Synchronized together with startPlayback and stopPlayback. It clears the image and, if the
     * camera names an image, decodes images/<name> from the app assets as a still picture; read
     * errors are only printed.
     */
    public synchronized void init(CameraSettings camera, ConnectionManager remoteConnection) {
        log.fine("init " + remoteConnection);
        this.camera = camera;
        this.remoteConnection = remoteConnection;

        // Only stored here; setUpLayoutParams applies the size when playback starts outside
        // fullscreen.
        setResolution(camera.getWidth(), camera.getHeight());
        setImageDrawable(null);

        if (this.camera.getImage() != null) {
            try {
                final InputStream is = this.getContext().getAssets().open("images/" + camera.getImage());
                if (is != null) {
                    final Bitmap bmp = BitmapFactory.decodeStream(is);
                    is.close();
                    this.setImageBitmap(bmp);
                } else {
                    System.err.println("Empty stream!!!!!!");
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called for visibility changes of this view or of any ancestor. isShown checks the whole
     * chain, so playback runs only while this view and all its parents are visible and attached.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (isShown()) {
            startPlayback();
        } else {
            stopPlayback();
        }
    }

    /**
     * A second start is harmless, because startPlayback returns early while already playing.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (isShown()) {
            startPlayback();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        isAttached = false;
        log.fine("onDetachedFromWindow");
        super.onDetachedFromWindow();
        stopPlayback();
    }

    /**
     * Does nothing while already playing, or until init has supplied a camera with an address.
     */
    public synchronized void startPlayback() {
        if (!isPlaying && camera != null && camera.getAddress() != null) {
            isPlaying = true;
            // Any earlier executor is shut down. The new pool has two threads, so the stream
            // request and the frame reader can run at the same time.
            if (executor != null) {
                executor.shutdown();
            }
            executor = Executors.newScheduledThreadPool(2);
            if (!isFullscreen) {
                setUpLayoutParams();
            }

            // In relayed mode the stream request runs on the executor, and onStream is registered
            // before the reader opens its pipe.
            if (!isDirect) {
                executor.execute(new StreamRequestor());
                // 163: MJPEG data packets relayed by the server
                DEAManager.getInstance().session.addHandler(163, onStream);
            }

            // The reader starts at once, and each time a run ends the next one starts one second
            // later, so the stream is reopened until playback stops.
            future = executor.scheduleWithFixedDelay(new MjpegViewRunnable(), 0, 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Undoes startPlayback: it stops the relay, interrupts the reader, closes the stream and shuts
     * the executor down. Clearing isPlaying first makes the reader loops exit.
     */
    public synchronized void stopPlayback() {
        if (isPlaying) {
            isPlaying = false;

            if (!isDirect) {
                // Calls stream with false, the counterpart of StreamRequestor's call with true.
                remoteConnection.stream(camera.getUrl(), false);
                DEAManager.getInstance().session.removeHandler(163, onStream);
            }

            // cancel(true) interrupts the reader thread. The stream is then closed and cleared, so
            // the next start opens a fresh one.
            if (future != null) {
                future.cancel(true);
                try {
                    if (mjpegInputStream != null) {
                        mjpegInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                mjpegInputStream = null;
                future = null;
            }
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }

        }
    }

    /**
     * Values of zero or below are kept, but setUpLayoutParams then leaves the layout untouched.
     */
    public void setResolution(int width, int height) {
        this.displayWidth = width;
        this.displayHeight = height;
    }

    /**
     * Applies the stored camera size as a fixed layout width and height. The view must already
     * have layout params, that is, it must be inside a parent.
     */
    public void setUpLayoutParams() {
        if (this.displayWidth > 0 && this.displayHeight > 0) {
            ViewGroup.LayoutParams params = this.getLayoutParams();
            params.width = this.displayWidth;
            params.height = this.displayHeight;
            this.setLayoutParams(params);
        }
    }


    /**
     * Carries the relayed data: onStream writes into pipedOut and the reader decodes from pipedIn.
     * Both are created again each time the reader opens a relayed stream.
     */
    public PipedOutputStream pipedOut;
    public PipedInputStream pipedIn;


    /**
     * Reader loop run by the executor. It opens a stream if none is open, then decodes frames and
     * posts each one to the handler until playback stops.
     */
    private class MjpegViewRunnable implements Runnable {

        @Override
        public void run() {
            try {
                Bitmap bitmap;
                while (isPlaying) {
                    try {
                        if (mjpegInputStream == null) {
                            if (isDirect) {
                                mjpegInputStream = new MjpegInputStream2(camera.connect().getInputStream());
                            } else {
                                log.info("Open camera stream via Base");
                                // onStream writes only while pipedOut is non-null, so data that
                                // arrives before this line runs is not written anywhere.
                                pipedIn = new PipedInputStream(pipedOut = new PipedOutputStream());
                                mjpegInputStream = new MjpegInputStream2(pipedIn);
                            }
                        }
                        while (isPlaying) {
                            bitmap = mjpegInputStream.readMjpegFrame();
                            // A null frame ends this run with the stream still open, and the next
                            // scheduled run reuses it.
                            if (bitmap == null) {
                                return;
                            }
                            handler.obtainMessage(SEND_IMAGE, bitmap).sendToTarget();
                        }

                    } catch (EOFException e) {
                        if (mjpegInputStream != null) {
                            mjpegInputStream.close();
                            mjpegInputStream = null;
                        }
                    } catch (UnknownHostException e) {
                        if (switchToNonDirect(e)) return;
                    } catch (ConnectException e) {
                        if (switchToNonDirect(e)) return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The broken stream is dropped, so the next run opens it again.
                IOUtils.closeQuietly(mjpegInputStream);
                mjpegInputStream = null;
            }
        }
    }

    /**
     * Handles packets on whatever thread the session delivers them. Only packets whose URL equals
     * this camera's URL are written, as raw bytes, into the pipe that the reader decodes.
     */
    private EventListener<DEAPacketEvent> onStream = new EventListener<DEAPacketEvent>() {
        @Override
        public void onEvent(DEAPacketEvent event) {
            if (camera.getUrl().equals(event.packet.getString(DEAProtocol.A_URL))) {
                try {
                    if (pipedOut != null) {
                        ByteArray ba = event.packet.getByteArray(DEAProtocol.A_DATA);
                        pipedOut.write(ba.bytes, 0, ba.length());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Returns true, telling the caller to stop: when already relayed, and after restarting playback
     * in relayed mode, whose own reader takes over.
     */
    private boolean switchToNonDirect(Exception e) {
        if (!isDirect) {
            log.log(Level.SEVERE, "Cannot stream from camera via server", e);
            return true;
        }
        // Both calls run on the reader thread itself. The stop cancels this thread's own future
        // and shuts down its executor before startPlayback creates a new one.
        stopPlayback();
        log.info("Switching camera to stream via Base");
        isDirect = false;
        startPlayback();
        return true;
    }

    /**
     * Asks the connection manager to start streaming the camera URL; it runs on the executor, off
     * the main thread.
     */
    private class StreamRequestor implements Runnable {

        @Override
        public void run() {
            remoteConnection.stream(camera.getUrl(), true);
        }
    }
}
