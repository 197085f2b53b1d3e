package com.pelritia.unitejnv.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.zhihu.matisse.engine.ImageEngine

/**
 * Draws the picker's thumbnails and images with Fresco, the app's image loader. The picker hands
 * plain ImageViews, so the decoded bitmap is fetched from Fresco's pipeline and set on the view; the
 * placeholder shows meanwhile. GIFs load as still images.
 */
class MyImageEngine(private val activity: AppCompatActivity) : ImageEngine {

    override fun loadThumbnail(
        context: Context, resize: Int, placeholder: Drawable?, imageView: ImageView, uri: Uri
    ) {
        load(imageView, uri, resize, resize, placeholder)
    }

    override fun loadGifThumbnail(
        context: Context, resize: Int, placeholder: Drawable?, imageView: ImageView, uri: Uri
    ) {
        load(imageView, uri, resize, resize, placeholder)
    }

    override fun loadImage(context: Context, resizeX: Int, resizeY: Int, imageView: ImageView, uri: Uri) {
        load(imageView, uri, resizeX, resizeY, null)
    }

    override fun loadGifImage(context: Context, resizeX: Int, resizeY: Int, imageView: ImageView, uri: Uri) {
        load(imageView, uri, resizeX, resizeY, null)
    }

    override fun supportAnimatedGif(): Boolean = false

    private fun load(imageView: ImageView, uri: Uri, width: Int, height: Int, placeholder: Drawable?) {
        // A recycled grid cell can be bound again before an earlier fetch ends: the tag names the
        // uri the view shows now, and a late result for another uri is dropped.
        imageView.tag = uri
        imageView.setImageDrawable(placeholder)
        val request = ImageRequestBuilder.newBuilderWithSource(uri).apply {
            if (width > 0 && height > 0) {
                resizeOptions = ResizeOptions(width, height)
            }
        }.build()

        val dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, activity)
        val subscriber = object : BaseBitmapDataSubscriber() {
            override fun onNewResultImpl(bitmap: Bitmap?) {
                // The pipeline frees its bitmap once this returns, so the view gets a copy.
                if (bitmap != null && imageView.tag == uri && !activity.isDestroyed) {
                    imageView.setImageBitmap(bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false))
                }
            }

            // On failure the placeholder stays.
            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>?) {}
        }
        // The callback runs on the UI thread, or immediately if it is already there.
        dataSource.subscribe(subscriber, UiThreadImmediateExecutorService.getInstance())
    }
}
