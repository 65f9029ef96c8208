/*
 * Holds one shared composable lambda that draws the filled Close icon at 15 dp with no content
 * description, so callers only pass the tint colour.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAproGomb {
  // Close icon tinted with the given colour
  @JvmField
  var closeIcon: @Composable (Color) -> Unit = @Composable { szin ->
    Icon(
      imageVector = Icons.Filled.Close,
      contentDescription = null,
      modifier = Modifier.size(15.dp),
      tint = szin,
    )
  }
}
