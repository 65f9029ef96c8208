package hu.mitedor.android.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.core.model.BuildOrder

private fun cancelBuildingOrder(
    model: GameViewModel,
    order: BuildOrder,
    context: Context,
) {
    model.cancelBuild(order.id, epuletNeve(context, order.building))
}

@Composable
private fun AproGomb(
    leiras: String,
    enabled: Boolean,
    onClick: () -> Unit,
    jel: @Composable (Color) -> Unit,
) {
    // The icon gets this tint through jel, so it dims with the button: 0.75 alpha when enabled,
    // 0.3 when disabled.
    val tint = MaterialTheme.colorScheme.onSurfaceVariant
        .copy(alpha = if (enabled) 0.75f else 0.3f)
    // The clip bounds the ripple to the circle. The description labels this icon-only control.
    Box(
        modifier = Modifier
            .size(26.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = leiras },
        contentAlignment = Alignment.Center,
    ) { jel(tint) }
}

/**
 * „Befejez” gomb az árával (érmével), PIROSAN, ha nincs rá elég pont.
 */
@Composable
private fun BefejezGomb(ar: Int, pont: Int, busy: Boolean, onClick: () -> Unit) {
    // Equal cost is affordable. Only a higher cost disables, so ar 5 with pont 5 stays enabled.
    val nincsPont = ar > pont
    TextButton(
        onClick = onClick,
        enabled = !busy && !nincsPont,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
    ) {
        Text(stringResource(R.string.befejez), style = MaterialTheme.typography.labelMedium)
        // A price of zero or below shows only the label, without coin or number.
        if (ar > 0) {
            Spacer(Modifier.width(4.dp))
            AssetIcon("res.coin", size = 13.dp)
            Spacer(Modifier.width(2.dp))
            // An explicit color overrides the disabled tint, so an unaffordable price stays red.
            Text(
                ar.toString(),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                color = if (nincsPont) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.tertiary,
            )
        }
    }
}
