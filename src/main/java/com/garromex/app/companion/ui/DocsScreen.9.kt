package com.garromex.app.companion.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.garromex.app.DocsApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun DocImage(block: DocsApi.Block.Image, manual: DocsApi.Manual, metrics: GbaTextMetrics, label: GbaTextMetrics, source: DocsSource) {
    // The version is part of the key, so a picture replaced under the same src gets a new cache
    // entry instead of showing the old bitmap.
    val key = "${block.src}@${block.version}"
    // Seed from the LRU cache so re-mounts don't flash the placeholder.
    val cached = imageCache[key]
    val bitmap by produceKeyedState<ImageBitmap?>(cached, key) {
        // A cache hit skips the load entirely.
        if (value != null) return@produceKeyedState
        // Decoding runs on the IO dispatcher to keep file and bitmap work off the main thread.
        value = withContext(Dispatchers.IO) { loadDocImage(source, manual, block, key) }
    }
    val img = bitmap
    // Missing or non-positive sizes fall back to 1.5; 800×400 gives 2.0.
    val ratio = if (block.width > 0 && block.height > 0) (block.width.toFloat() / block.height) else 1.5f
    // Pictures fill the manual column width, capped at 560 dp.
    val imgMax = 560.dp
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = metrics.u * 5),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Modifier order matters: widthIn caps before fillMaxWidth fills, aspectRatio then derives
        // height from that width, and padding between the two backgrounds leaves a metrics.u-wide
        // frame.
        Box(
            Modifier
                .widthIn(max = imgMax)
                .fillMaxWidth()
                .aspectRatio(ratio)
                // Frame: a dark-panel border around the image well.
                .background(OptionColors.frameDark)
                .padding(metrics.u)
                .background(OptionColors.imageWell),
            contentAlignment = Alignment.Center,
        ) {
            // Alt text stands in until a bitmap arrives, and stays if loading yields null.
            if (img != null) {
                Image(bitmap = img, contentDescription = block.alt, modifier = Modifier.fillMaxSize())
            } else {
                Text(
                    block.alt,
                    color = Color(0xFFB8B8C4),
                    style = readingStyle(metrics, 0.5f),
                    modifier = Modifier.padding(metrics.u * 8),
                )
            }
        }
        block.caption?.let {
            Spacer(Modifier.height(metrics.u * 3))
            Text(
                it,
                color = OptionColors.readingMuted,
                style = readingStyle(metrics, 0.52f),
                modifier = Modifier.widthIn(max = imgMax),
            )
        }
    }
}
