/*
 * Lets Robolectric tests decode GIFs as android.graphics.Movie objects. decodeStream parses the
 * whole stream with Glide's StandardGifDecoder, builds a Movie through its long-argument
 * constructor and stores the decoder on that movie's shadow. width, height and duration then
 * answer from that stored decoder, so they work only on movies this decodeStream produced.
 */
package com.didi.createstickers;

import android.graphics.Movie;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

/**
 * Robolectric has no native Movie (decodeStream answers null); this shadow reads a GIF's size and
 * total duration, all that ImageExportTask asks of a Movie, with Glide's GIF decoder.
 */
@Implements(Movie.class)
public class GifMovie {

    private StandardGifDecoder decoder;

    @Implementation
    protected static Movie decodeStream(InputStream is) {
        StandardGifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter()));
        // A zero offset is passed to read, and any result other than STATUS_OK gives null instead
        // of a movie.
        if (decoder.read(is, 0) != GifDecoder.STATUS_OK) {
            return null;
        }
        // Shadow.extract returns this class's instance bound to the new movie, so each movie keeps
        // its own decoder.
        Movie movie = ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
        ((GifMovie) Shadow.extract(movie)).decoder = decoder;
        return movie;
    }

    @Implementation
    protected int width() {
        return decoder.getWidth();
    }

    @Implementation
    protected int height() {
        return decoder.getHeight();
    }

    @Implementation
    protected int duration() {
        // Sums every frame's delay in milliseconds; three frames of 100 ms each give 300.
        int duration = 0;
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            duration += decoder.getDelay(i);
        }
        return duration;
    }
}
