// Stand-in for the GIF animation drawable library kept under lib.gifanimationdrawable, not served
// here. Frames are decoded with Glide's GIF decoder (Maven Central, unpacked from its AAR by the pom).
package es.elralor.android.clicblue.lib.gifanimationdrawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** A looping animation of every frame of a GIF file, each a BitmapDrawable shown for its own delay. */
public class GifAnimationDrawable extends AnimationDrawable {

	/**
	 * Decodes the whole file before returning.
	 * @param inline: true to decode on the calling thread, the only way this class decodes
	 * @throws IOException if the file can't be read or isn't a decodable GIF
	 */
	public GifAnimationDrawable(Resources res, File file, boolean inline) throws IOException {
		StandardGifDecoder decoder = new StandardGifDecoder(new NewBitmapProvider());
		if (decoder.read(Files.readAllBytes(file.toPath())) != GifDecoder.STATUS_OK || decoder.getFrameCount() == 0) {
			throw new IOException("Not a decodable GIF: " + file);
		}
		for (int i = 0; i < decoder.getFrameCount(); i++) {
			decoder.advance();
			Bitmap frame = decoder.getNextFrame();
			if (frame == null) {
				throw new IOException("Couldn't decode frame " + i + " of " + file);
			}
			addFrame(new BitmapDrawable(res, frame), decoder.getNextDelay());
		}
		// On from the start, so it plays whenever it's shown: setVisible(true, true) replays it from the first frame
		start();
	}

	// Hands the decoder new storage every time, so each frame keeps its own bitmap.
	private static class NewBitmapProvider implements GifDecoder.BitmapProvider {
		public Bitmap obtain(int width, int height, Bitmap.Config config) { return Bitmap.createBitmap(width, height, config); }
		public void release(Bitmap bitmap) { }
		public byte[] obtainByteArray(int size) { return new byte[size]; }
		public void release(byte[] bytes) { }
		public int[] obtainIntArray(int size) { return new int[size]; }
		public void release(int[] array) { }
	}
}
