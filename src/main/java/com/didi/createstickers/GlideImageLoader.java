/*
 * Implements the image picker's loading engine on top of Glide, turning each request into a
 * center-cropped load into the given ImageView. Full-size loads are resized to the requested width
 * and height at high priority. Thumbnails are forced to a square of the given size, with the
 * placeholder shown until the image arrives. The GIF thumbnail loads as a plain bitmap, so it
 * shows a still frame just like an ordinary thumbnail.
 */
package com.didi.createstickers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;

import image.picker.engine.loader.ImageEngine;

public class GlideImageLoader implements ImageEngine {

    @Override
    public void loadImage(Context context, int width, int height,
                                       ImageView imageView, Uri uri) {
        RequestOptions options = new RequestOptions()
                .override(width, height)
                .priority(Priority.HIGH)
                .centerCrop();

        Glide.with(context)
                .load(uri)
                .apply(options)
                .into(imageView);
    }

    @Override
    public void loadGifImage(Context context, int width, int height,
                                       ImageView imageView, Uri uri) {
        RequestOptions options = new RequestOptions()
                .override(width, height)
                .priority(Priority.HIGH)
                .centerCrop();

        // asGif makes Glide decode the uri as an animated GIF so the view plays it, unlike
        // loadImage, which lets Glide pick the type.
        Glide.with(context)
                .asGif()
                .load(uri)
                .apply(options)
                .into(imageView);
    }

    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder,
                                        ImageView imageView, Uri uri) {
        RequestOptions options = new RequestOptions()
                .override(resize, resize)
                .centerCrop()
                .placeholder(placeholder);

        Glide.with(context)
                .asBitmap()
                .load(uri)
                .apply(options)
                .into(imageView);
    }

    @Override
    public void loadGifThumbnail(Context context, int resize, Drawable placeholder,
                                          ImageView imageView, Uri uri) {
        RequestOptions options = new RequestOptions()
                .override(resize, resize)
                .centerCrop()
                .placeholder(placeholder);

        // asBitmap decodes only a still image, so an animated GIF shows a single frame here.
        Glide.with(context)
                .asBitmap()
                .load(uri)
                .apply(options)
                .into(imageView);
    }
}
