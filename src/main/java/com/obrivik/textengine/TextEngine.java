package com.obrivik.textengine;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;

/**
 * The text engine is the controlling object associated with
 * a device.
 * <p>
 * It creates {@link Renderer} and image instances which are
 * used for the actual rendering work.
 * <p>
 *
 */
public class TextEngine {

    /**
     * Handle of the native context.
     */
    long fAggContext = 0;

    final Device fDevice;

    /**
     * Static: one handler is shared by all engines, and log calls from any engine go to it.
     */
    private static LogHandler sLogHandler;

    /**
     * Create an instance of a text engine.
     */
    public TextEngine(Device device, FontCache fontCache) {
        // createContext is native, so the library must already be loaded, for example through
        // createFontAccessor. Otherwise this call throws UnsatisfiedLinkError.
        fAggContext = createContext(fontCache.fFontCache);
        this.fDevice = device;
    }

    /**
     * Loads the native library and initializes it.
     */
    static synchronized void loadLibrary() {
        Library.load();
        // initLibrary runs on every call, even when Library.load reports the library as already
        // loaded.
        initLibrary();
    }

    /**
     * Registers a log handler for log output, causing any
     * existing log handlers to be discarded.
     *
     * @param handler the log handler to be used by the text engine
     */
    public static void setLogHandler(LogHandler handler) {
        sLogHandler = handler;
    }

    /**
     * Disposes of this text engine, releasing its native context.
     */
    public final void dispose() {
        // Zero marks a disposed engine. dispose may be called repeatedly and frees the context
        // only once.
        if (fAggContext != 0)
            disposeContext(fAggContext);
        fAggContext = 0;
    }

    public final boolean isDisposed() {
        return fAggContext == 0;
    }

    public final void checkDisposed() {
        if (isDisposed()) SWT.error(SWT.ERROR_GRAPHIC_DISPOSED);
    }

    /**
     * Returns the device in which the text engine was created.
     *
     * @return the device
     */
    public final Device getDevice() {
        return fDevice;
    }

    /**
     * Create a renderer for current text engine.
     */
    public TextEngineRenderer createRenderer() {
        checkDisposed();
        return new TextEngineRenderer(this);
    }

    public TextEngineImage createImage(int width, int height) {
        checkDisposed();
        // The image receives only the device, not this engine's context.
        return new TextEngineImage(fDevice, width, height);
    }

    /**
     * Create a FontAccessor, loading the native library if needed.
     */
    public static FontAccessor createFontAccessor() {
        loadLibrary();
        return new FontAccessor();
    }

    /**
     * This setting controls whether rendering will be performed in true RGB
     * or with a gray scale palette.
     *
     * @param grayscale if true, rendering will be performed grayscale, or color
     *        otherwise
     */
    public final void setGrayScale(boolean grayscale) {
        setGrayScale(fAggContext, grayscale);
    }

    public static void log(String category, String level, String message) {
        // With no handler registered, messages are dropped.
        if (sLogHandler != null) {
            sLogHandler.log(category, level, message);
        }
    }

    private static native void initLibrary();

    private native long createContext(long fontCache);
    private native void disposeContext(long context);

    private native void setGrayScale(long context, boolean grayscale);
}
