/*
 * Wraps the multipart body's output stream in a counting stream so a listener sees upload progress
 * while the entity is written. writeTo reads the content length and the current maxProgress, then
 * hands both to a new CountingOutputStream. Each write adds its bytes to a running total and
 * scales it to the range 0 to maxProgress. The listener is called only when that integer value
 * rises. setMaxProgress must be called before writeTo to affect an upload.
 */
package com.nortarix.android.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * 监控上传百分比！
 */
public class CustomMultiPartEntity extends MultipartEntity {
	
	private static final int DETAULT_MAX_PROGRESS = 100;

	private int maxProgress = DETAULT_MAX_PROGRESS;
	
    private final ProgressListener listener;

    public CustomMultiPartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }
    
    public CustomMultiPartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    public CustomMultiPartEntity(HttpMultipartMode mode, final String boundary, final Charset charset, final ProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    public void setMaxProgress(int max){
    	this.maxProgress = max;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // The total size and the scale are fixed when the stream is built, so changing maxProgress
        // during a write has no effect on it.
        super.writeTo(new CountingOutputStream(outstream, this.listener, getContentLength(), maxProgress));
    }

    public static interface ProgressListener {
        void onProgress(long progress);
    }

    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred;
		private long totalSize = 1L;
		private int maxProgress = DETAULT_MAX_PROGRESS;
		private long progress = 0;

        public CountingOutputStream(final OutputStream out, final ProgressListener listener, long totalSize, int maxProgress) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
            this.totalSize = totalSize;
            this.maxProgress = maxProgress;
            // Starting at -1 makes the first write report even when its scaled value is 0.
            this.progress = -1;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            this.transferred += len;
            if(listener != null){
            	// Integer division rounds down, so 512 of 2048 bytes with a scale of 100 gives 25.
            	// The multiplication is done in long, so large bodies do not overflow int.
            	long p = this.transferred * maxProgress / this.totalSize;
            	// Only strictly higher values are reported, so the listener never sees the same
            	// step twice or a drop.
            	if(p > progress){
            		progress  = p;
            		listener.onProgress(progress);
            	}
            }
        }

        @Override
        public void write(int b) throws IOException {
            // This is the single-byte path, so it counts one byte; bulk writes use the overridden
            // array method instead.
            out.write(b);
            this.transferred++;
            if(listener != null){
            	long p = this.transferred * maxProgress / this.totalSize;
            	if(p > progress){
            		progress  = p;
            		listener.onProgress(progress);
            	}
            }
        }
    }

}
