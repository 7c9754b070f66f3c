package com.le.share.streaming.rtmp;

import java.io.InputStream;
import java.util.Random;

public abstract class StreamSource
{
	protected InputStream input = null;
	protected long randomSeed = 0L;
	protected int channel = 0;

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

	public abstract void start();

	public abstract void stop();
}
