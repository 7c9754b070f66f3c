package com.le.share.streaming.rtmp;

import android.os.ParcelFileDescriptor;

import com.le.audio.AudioSink;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public abstract class StreamSource
{
	protected InputStream input = null;
	protected long randomSeed = 0L;
	protected int channel = 0;
	/** Write end of the pipe that prepare makes; the encoder writes its records to it. */
	protected FileOutputStream output = null;
	protected RtmpPublisher publisher = null;
	/** 1: packets keep the timestamp of their record; 2: RtmpPublisher takes its TimestampSource's. */
	protected int timestampMode = 1;
	private AudioSink audioSink = null;

	public StreamSource() {
		// The first random value is thrown away, and the seed comes from a second generator.
		new Random().nextInt();
		this.randomSeed = new Random().nextInt();
    }

	public final void setInput(InputStream paramInputStream)
	{
		this.input = paramInputStream;
	}

	public final void setChannel(int paramInt)
	{
		this.channel = paramInt;
	}

	/**
	 * Gives this source a fresh pipe: the reader reads its read end, the encoder writes to getOutput.
	 */
	public final void prepare() {
		try {
			ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
			setInput(new ParcelFileDescriptor.AutoCloseInputStream(pipe[0]));
			this.output = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
		} catch (IOException e) {
			throw new IllegalStateException("cannot create pipe", e);
		}
	}

	public final FileOutputStream getOutput() {
		return this.output;
	}

	public final void setPublisher(RtmpPublisher publisher) {
		this.publisher = publisher;
	}

	public final void setAudioSink(AudioSink sink) {
		this.audioSink = sink;
	}

	public final AudioSink getAudioSink() {
		return this.audioSink;
	}

	public final int getTimestampMode() {
		return this.timestampMode;
	}

	/**
	 * Reads exactly length bytes. At end of stream it waits for more, since Robolectric's createPipe
	 * is a file that ends where the writer has got to, until stop closes the input or interrupts
	 * the thread; false then.
	 */
	protected final boolean readFully(byte[] buffer, int length) throws IOException {
		int done = 0;
		while (done < length) {
			int n = this.input.read(buffer, done, length - done);
			if (n < 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return false;
				}
				continue;
			}
			done += n;
		}
		return true;
	}

	/** Big-endian 32-bit value at offset. */
	protected static int readInt(byte[] data, int offset) {
		return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
				| ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}

	public abstract void start();

	public abstract void stop();
}
