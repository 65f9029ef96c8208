package hu.mitedor.android.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hu.mitedor.android.R
import hu.mitedor.core.model.VillageViewResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A natively-drawn falu: the background fills the canvas, each building is drawn at its own
 * offset from the shared sprite sheet, and the transparent foreground wall sits on top. Level
 * labels are placed per building at its label position.
 */
private val LabelBoxWidth = 40.dp

@Composable
fun VillageView(
    view: VillageViewResponse,
    modifier: Modifier = Modifier,
    /** Called with the key of the tapped building. Null = no tap gestures. Taps are matched
     *  against the building slots in canvas space. */
    onBuildingTap: ((String) -> Unit)? = null,
) {
    if (!view.available) {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A blank server reason falls back to the local "not uploaded yet" text.
            Text(
                view.reason.ifBlank { stringResource(R.string.a_falukep_grafikaja_meg_nincs_feltoltve) },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        return
    }

    val images = LocalAssetImages.current
    // Keyed on the image ids only, so new images reset to the loading text rather than showing the
    // old composite. The effect below is keyed on the whole view and recomposites on any change.
    var composed by remember(view.background, view.sheet, view.wall) {
        mutableStateOf<ImageBitmap?>(null)
    }
    LaunchedEffect(view, images) {
        // With no image loader, composed stays null and the loading text remains.
        if (images != null) {
            val background = images.load(view.background)
            val sheet = images.load(view.sheet)
            val wall = view.wall?.let { images.load(it) }
            // Compositing runs on Dispatchers.Default, so the full-canvas bitmap work stays off
            // the main thread.
            composed = withContext(Dispatchers.Default) {
                composeVillage(view, background, sheet, wall)
            }
        }
    }

    // Canvas size reported by the server, falling back to 660×465.
    val canvasW = view.width.takeIf { it > 0 } ?: 660
    val canvasH = view.height.takeIf { it > 0 } ?: 465
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(canvasW.toFloat() / canvasH),
    ) {
        val bitmap = composed
        if (bitmap == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    stringResource(R.string.a_falukep_toltodik),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Returning here means no tap gestures exist while the composite is loading.
            return@BoxWithConstraints
        }
        // Scale from tap pixels to canvas pixels, computed in composition and passed to the
        // gesture.
        val maxWidthPx = with(LocalDensity.current) { maxWidth.toPx() }
        // Canvas pixels per layout pixel, so a tap maps straight into building coordinates. For
        // example, a 660-wide canvas shown 330 px wide gives 2, and a tap at x = 100 hits canvas x
        // = 200. It stays 0 until the width is measured, which leaves tap gestures off.
        val canvasPerPx = if (maxWidthPx > 0f) canvasW / maxWidthPx else 0f
        val villageLabel = stringResource(R.string.a_falu_latkepe)
        Image(
            bitmap = bitmap,
            contentDescription = villageLabel,
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (onBuildingTap != null && canvasPerPx > 0f) Modifier.pointerInput(
                        view, canvasPerPx,
                    ) {
                        // The pointerInput keys restart this detector when the view or scale
                        // changes. Without them it would keep hit-testing against the buildings
                        // and scale captured when it first started.
                        detectTapGestures { tap ->
                            val cx = tap.x * canvasPerPx
                            val cy = tap.y * canvasPerPx
                            // Last-in-list wins on overlap, matching the composer's draw order:
                            // where slot bounds collide, tap the visible (front) building.
                            val hit = view.buildings.lastOrNull { b ->
                                b.w > 0 && b.h > 0 &&
                                    cx >= b.x && cx < b.x + b.w &&
                                    cy >= b.y && cy < b.y + b.h
                            }
                            if (hit != null) onBuildingTap(hit.key)
                        }
                    } else Modifier,
                ),
            contentScale = ContentScale.FillWidth,
        )
        // Level badges at dp = canvas px × (maxWidth / canvasW) — the same scale the canvas
        // uses (FillWidth keeps full width).
        val perCanvasPx = maxWidth.value / canvasW
        for (b in view.buildings.filter { it.hasLabel }) {
            // Centres the 40 dp badge on labelX. With labelX 330, a 660 canvas and maxWidth 330
            // dp, left is 165 − 20 = 145 dp.
            val left = ((b.labelX ?: 0) * perCanvasPx).dp - LabelBoxWidth / 2
            val top = ((b.labelY ?: 0) * perCanvasPx).dp
            Box(
                modifier = Modifier
                    .offset(x = left, y = top)
                    .width(LabelBoxWidth),
                contentAlignment = Alignment.TopCenter,
            ) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(3.dp))
                        .background(Color(0xFFEDDDB4))
                        .border(1.dp, Color(0xFFA98F66), RoundedCornerShape(3.dp))
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        b.level.toString(),
                        color = Color(0xFF332615),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        softWrap = false,
                    )
                }
            }
        }
    }
}

/** Composite the falu: background under, each sheet sprite at its own offset, the wall layer
 *  on top. Returns null without a sheet; a missing background or wall is skipped, as are
 *  sprites that don't fit inside the sheet. */
internal fun composeVillage(
    view: VillageViewResponse,
    background: ImageBitmap?,
    sheet: ImageBitmap?,
    wall: ImageBitmap?,
): ImageBitmap? {
    val sheetBitmap = sheet?.asAndroidBitmap() ?: return null
    // This fallback must match canvasW/canvasH in VillageView, or taps and level badges would be
    // scaled against a different size than the drawn bitmap.
    val width = view.width.takeIf { it > 0 } ?: 660
    val height = view.height.takeIf { it > 0 } ?: 465
    val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    // The background and wall are stretched to the full canvas, whatever their own pixel size.
    val full = Rect(0, 0, width, height)
    background?.asAndroidBitmap()?.let { bg ->
        canvas.drawBitmap(
            bg, Rect(0, 0, bg.width, bg.height), full, null,
        )
    }
    // Buildings draw in list order, so later ones cover earlier ones; the tap lookup's lastOrNull
    // depends on this order.
    view.buildings.forEach { b ->
        if (b.w > 0 && b.h > 0 && b.sx + b.w <= sheetBitmap.width && b.sy + b.h <= sheetBitmap.height) {
            canvas.drawBitmap(
                sheetBitmap,
                Rect(b.sx, b.sy, b.sx + b.w, b.sy + b.h),
                Rect(b.x, b.y, b.x + b.w, b.y + b.h),
                null,
            )
        }
    }
    // The wall is drawn last, over every building.
    wall?.asAndroidBitmap()?.let { wlayer ->
        canvas.drawBitmap(
            wlayer, Rect(0, 0, wlayer.width, wlayer.height), full, null,
        )
    }
    return out.asImageBitmap()
}
